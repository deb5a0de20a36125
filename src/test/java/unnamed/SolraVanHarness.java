package unnamed;

import ani.Sprite;

import base.module.Protocol;

import host.SolraVanServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import solravan.util.EditorTile;

/**
 * Starts the SolraVan module as the launcher joins it (its own map folder, the stand-in map server) and
 * drives the editor it built on the event thread.
 */
final class SolraVanHarness extends ModuleTestSupport {
	final SolraVanServer server;
	final EditorPanel panel;
	final File folder;

	SolraVanHarness() throws Exception {
		this(Files.createTempDirectory("solravan-test").toFile());
	}

	private SolraVanHarness(File folder) throws Exception {
		super(launch("solravan", "mapFolder", folder.getPath()));
		this.folder = folder;
		server = (SolraVanServer) running.standInServer;
		// the module keeps its panel in a private field and has no getter
		panel = (EditorPanel) field(running.module, "editorPanel");
	}

	/** Ends the module (the windows, the launcher's parts) and removes its map folder. */
	public void stop() throws Exception {
		super.stop();
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
	}

	/** Asks the server for a map, as the map manager's Download does. */
	void download(String name) {
		Protocol download = panel.getProtocol().newProtocol("EDITOR_COMMAND");
		download.setString("USER", "Player");
		download.setString("COMMAND", "Download:" + name);
		panel.getConnection().send(download);
	}

	/** Clicks the menu item with the text (in any menu of the editor's menu bar). */
	void menu(String text) throws Exception {
		edt(() -> {
			menuItem(text).doClick(0);
			return null;
		});
	}

	/** Clicks the menu item later, for items that open a modal dialog. */
	void menuLater(String text) throws Exception {
		final JMenuItem item = edt(() -> menuItem(text));
		SwingUtilities.invokeLater(() -> item.doClick(0));
	}

	JMenuItem menuItem(String text) {
		for (int i = 0; i < panel.getMenuBar().getMenuCount(); i++) {
			JMenu menu = panel.getMenuBar().getMenu(i);
			for (Component c : menu.getMenuComponents()) {
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
					return (JMenuItem) c;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Shows the plugin tab with the title ("Tiles", "Objects"). */
	void tab(String title) throws Exception {
		edt(() -> {
			JTabbedPane tabs = panel.getTabbedPane();
			tabs.setSelectedIndex(tabs.indexOfTab(title));
			return null;
		});
	}

	/** Clicks a button in the tab with the title: the index-th one, or the one with the tool tip. */
	void tabButton(String title, int index, String toolTip) throws Exception {
		edt(() -> {
			JTabbedPane tabs = panel.getTabbedPane();
			List<JToggleButton> buttons = findAll((Container) tabs.getComponentAt(tabs.indexOfTab(title)), JToggleButton.class);
			for (JToggleButton b : buttons) {
				if (toolTip != null && toolTip.equals(b.getToolTipText())) {
					b.doClick(0);
					return null;
				}
			}
			buttons.get(index).doClick(0);
			return null;
		});
	}

	/** The tile at a screen position (column, row). */
	EditorTile tile(int column, int row) throws Exception {
		return edt(() -> panel.getTiles().get(panel.toHexPoint(column, row)));
	}

	/** A click at the tile's place on the stage, as a user makes it. */
	void click(int column, int row) throws Exception {
		Point hex = edt(() -> panel.toHexPoint(column, row));
		click(panel.getStage(), sprite(panel.getStage(), hex.x + ":" + hex.y));
	}

	/** The editor's status line (the last label of its window). */
	String status() throws Exception {
		return edt(() -> {
			List<JLabel> labels = findAll(SwingUtilities.getWindowAncestor(panel.getStage()), JLabel.class);
			return labels.get(labels.size() - 1).getText();
		});
	}

	/** Waits for a message dialog or confirm dialog, answers it with the value and returns its message. */
	static String answerDialog(int value) throws Exception {
		final JOptionPane pane = awaitValue(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && !findAll((JDialog) w, JOptionPane.class).isEmpty()) {
					return findAll((JDialog) w, JOptionPane.class).get(0);
				}
			}
			return null;
		}, "dialog");
		return edt(() -> {
			pane.setValue(Integer.valueOf(value));
			return String.valueOf(pane.getMessage());
		});
	}
}
