package unnamed;

import ani.Sprite;
import ani.Stage;

import base.module.Protocol;

import host.Launcher;
import host.SolraVanServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import solravan.util.EditorTile;

/**
 * Starts the SolraVan module as the launcher joins it (its own map folder, the stand-in map server) and
 * drives the editor it built on the event thread.
 */
final class SolraVanHarness {
	static final long TIMEOUT = 10000;

	final Launcher.Running running;
	final SolraVanServer server;
	final EditorPanel panel;
	final File folder;

	SolraVanHarness() throws Exception {
		folder = Files.createTempDirectory("solravan-test").toFile();
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("mapFolder", folder.getPath());
		// the module keeps its loading time at 2 s from loadStartTime: start as if that had passed
		settings.put("loadStartTime", "" + (System.nanoTime() - 3000000000L));
		running = Launcher.start("solravan", settings);
		server = (SolraVanServer) running.standInServer;
		// the module keeps its panel in a private field and has no getter
		Field field = unnamed.SolraVanModule.class.getDeclaredField("editorPanel");
		field.setAccessible(true);
		panel = (EditorPanel) field.get(running.module);
	}

	void stop() throws Exception {
		running.stop();
		// the stand-in stage runs its animation timer for good; stopped here so the JVM can end
		try {
			Field timer = Stage.class.getDeclaredField("timer");
			timer.setAccessible(true);
			((Timer) timer.get(panel.getStage())).stop();
		} catch (NoSuchFieldException e) {
			// a stage without that timer
		}
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
	}

	/** Runs the task on the event thread and returns its result. */
	static <T> T edt(Callable<T> task) throws Exception {
		final List<Object> result = new ArrayList<Object>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(task.call());
			} catch (Exception e) {
				result.add(e);
			}
		});
		if (result.get(0) instanceof Exception) {
			throw (Exception) result.get(0);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result.get(0);
		return t;
	}

	/** Waits until the condition (checked on the event thread) holds; false on timeout. */
	static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			if (edt(condition)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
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

	/** A click on the tile's sprite, as the stage hands it to its action listener (the panel). */
	void click(int column, int row) throws Exception {
		edt(() -> {
			Point hex = panel.toHexPoint(column, row);
			Sprite sprite = panel.getStage().getSprite(hex.x + ":" + hex.y);
			panel.actionPerformed(new ActionEvent(sprite, ActionEvent.ACTION_PERFORMED, String.valueOf(sprite.getClickFunction())));
			return null;
		});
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
		final List<JOptionPane> found = new ArrayList<JOptionPane>();
		if (!await(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					found.addAll(findAll((JDialog) w, JOptionPane.class));
				}
			}
			return !found.isEmpty();
		})) {
			throw new AssertionError("no dialog");
		}
		return edt(() -> {
			found.get(0).setValue(Integer.valueOf(value));
			return String.valueOf(found.get(0).getMessage());
		});
	}

	/** All components of the type under the root, in layout order. */
	static <T> List<T> findAll(Container root, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				list.add(type.cast(c));
			}
			if (c instanceof Container) {
				list.addAll(findAll((Container) c, type));
			}
		}
		return list;
	}
}
