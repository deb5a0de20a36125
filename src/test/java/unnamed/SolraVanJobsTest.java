package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.SolraVanHarness.edt;
import static unnamed.SolraVanHarness.await;

import ani.Sprite;

import base.module.Protocol;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import solravan.util.TileType;

/** The SolraVan editor's jobs S1–S9 (shared/JOBS.md), each through the module as the launcher starts it. */
public class SolraVanJobsTest {
	private SolraVanHarness h;

	@Before
	public void start() throws Exception {
		h = new SolraVanHarness();
	}

	@After
	public void stop() throws Exception {
		h.stop();
	}

	/** S1: the window shows a map on the stage, the plugin tabs and menus, and the connection is up. */
	@Test
	public void s1StartShowsEditorWithDefaultMap() throws Exception {
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(h.panel.getStage());
		assertTrue(frame.isShowing());
		assertEquals("SolraVan Map-Editor - Default", frame.getTitle());
		assertEquals(32 * 32, h.panel.getTiles().size());
		Point last = h.panel.toHexPoint(31, 31);
		assertNotNull(h.panel.getStage().getSprite("0:0"));
		assertNotNull(h.panel.getStage().getSprite(last.x + ":" + last.y));
		assertEquals("Tiles", h.panel.getTabbedPane().getTitleAt(0));
		assertEquals("Objects", h.panel.getTabbedPane().getTitleAt(1));
		String menus = "";
		for (int i = 0; i < h.panel.getMenuBar().getMenuCount(); i++) {
			menus += h.panel.getMenuBar().getMenu(i).getText() + " ";
		}
		assertEquals("Map Bearbeiten Tiles Objects ", menus);
		assertTrue(h.panel.getConnection().isConnected());
	}

	/** S2: a map the server sends (here in answer to Download) replaces header, teams, tiles and objects. */
	@Test
	public void s2LoadsMapSentByServer() throws Exception {
		h.tab("Objects");
		h.click(20, 20); // a start point on the old map, gone after the load
		h.download("Flussufer");
		assertTrue(await(() -> h.panel.getMapHeader().mapName.equals("Flussufer")));

		assertEquals(10, h.panel.getMapHeader().xSize);
		assertEquals(8, h.panel.getMapHeader().ySize);
		assertEquals(2, h.panel.getMapHeader().gameMode);
		assertEquals(1, h.panel.getMapHeader().playerTeam[1]);
		assertEquals(80, h.panel.getTiles().size());
		assertEquals(TileType.CASTLE, h.tile(0, 3).getType());
		assertEquals(TileType.WATER, h.tile(5, 0).getType());
		Point start = h.panel.toHexPoint(0, 3);
		assertNotNull(h.panel.getStage().getSprite(start.x + ":" + start.y + ":0:0"));
		Point old = h.panel.toHexPoint(20, 20);
		assertNull(h.panel.getStage().getSprite(old.x + ":" + old.y + ":0:0"));
		edt(() -> mouse(MouseEvent.MOUSE_MOVED, 2, 3));
		assertTrue(h.status(), h.status().contains("Festung mit Namen Festung"));
	}

	/** S3: painting tiles by clicking one and by dragging over several; the stage shows the new image. */
	@Test
	public void s3PaintsTilesByClickAndDrag() throws Exception {
		h.tab("Tiles");
		h.tabButton("Tiles", TileType.WATER.ordinal(), null);
		h.click(4, 4);
		assertEquals(TileType.WATER, h.tile(4, 4).getType());
		Set<Object> images = new HashSet<Object>();
		Point hex = h.panel.toHexPoint(4, 4);
		h.panel.getStage().getSprite(hex.x + ":" + hex.y).getAllImagesInUse(images);
		assertTrue(images.contains(h.panel.getServer().getImage(TileType.WATER.getImagePath(1))));

		h.tabButton("Tiles", TileType.FOREST.ordinal(), null);
		edt(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 6, 2);
			mouse(MouseEvent.MOUSE_DRAGGED, 7, 2);
			mouse(MouseEvent.MOUSE_DRAGGED, 8, 2);
			mouse(MouseEvent.MOUSE_RELEASED, 8, 2);
			return null;
		});
		for (int column = 6; column <= 8; column++) {
			assertEquals(TileType.FOREST, h.tile(column, 2).getType());
		}
		assertEquals(TileType.PLAINS, h.tile(9, 2).getType());
	}

	/** A mouse event at the middle of the tile, as the stage receives it. */
	private Object mouse(int id, int column, int row) {
		Point hex = h.panel.toHexPoint(column, row);
		Point2D.Double p = h.panel.toPoint2D(hex.x, hex.y);
		h.panel.getStage().dispatchEvent(new MouseEvent(h.panel.getStage(), id, System.currentTimeMillis(),
				MouseEvent.BUTTON1_DOWN_MASK, (int) p.x, (int) p.y, 1, false, MouseEvent.BUTTON1));
		return null;
	}

	/** S4: each object type is placed, described, its layer hidden, and removed again. */
	@Test
	public void s4PlacesDescribesHidesAndRemovesEachObjectType() throws Exception {
		h.tab("Objects");
		String[][] types = { { "Start Point", "0", "Startpunkt", "Show Start Positions", "START_POINTS" },
				{ "House", "3", "Haus", "Show Houses", "HOUSES" }, { "Fortress", "3", "Festung", "Show Fortresses", "Fortresses" },
				{ "Winzone", "1", "Winzone", "Show Winzones", "Winzones" },
				{ "ScriptObject", "2", "Nodename: Tor", "Show ScriptNodes", "ScriptObjects" } };
		for (int i = 0; i < types.length; i++) {
			final String[] type = types[i];
			h.tabButton("Objects", -1, type[0]);
			if (type[0].equals("ScriptObject")) {
				edt(() -> {
					SolraVanHarness.findAll(h.panel.getTabbedPane(), JTextField.class).get(0).setText("Tor");
					return null;
				});
			}
			h.click(3, 5 + i);
			Point hex = h.panel.toHexPoint(3, 5 + i);
			String prefix = hex.x + ":" + hex.y + ":" + type[1] + ":";
			assertNotNull(type[0], objectSprite(prefix));
			assertTrue(h.status(), h.status().contains(type[2]));

			h.menu(type[3]);
			assertEquals(0, h.panel.getStage().getSprite(type[4]).lastAnimationStep().opacity);
			h.menu(type[3]);

			h.menu("Entfernen");
			h.click(3, 5 + i);
			h.menu("Entfernen");
			assertNull(type[0], objectSprite(prefix));
		}
	}

	private Sprite objectSprite(String idPrefix) throws Exception {
		return edt(() -> {
			for (String data : new String[] { "0", "Haus,-1;1", "Festung,-1;0", "Domination", "Tor" }) {
				Sprite s = h.panel.getStage().getSprite(idPrefix + data);
				if (s != null) {
					return s;
				}
			}
			return null;
		});
	}

	/** S5: undo takes back the last changes, newest first: an object, then a painted tile. */
	@Test
	public void s5UndoTakesBackObjectThenTile() throws Exception {
		h.tab("Tiles");
		h.tabButton("Tiles", TileType.MOUNTAINS.ordinal(), null);
		h.click(2, 2);
		h.tab("Objects");
		h.click(2, 2);
		Point hex = h.panel.toHexPoint(2, 2);
		assertNotNull(h.panel.getStage().getSprite(hex.x + ":" + hex.y + ":0:0"));

		h.menu("R\u00fcckg\u00e4ngig");
		assertNull(h.panel.getStage().getSprite(hex.x + ":" + hex.y + ":0:0"));
		assertEquals(TileType.MOUNTAINS, h.tile(2, 2).getType());
		h.menu("R\u00fcckg\u00e4ngig");
		assertEquals(TileType.PLAINS, h.tile(2, 2).getType());
	}

	/** S6: a complete map is saved and sent: header, teams, all tiles and the objects reach the server and come back. */
	@Test
	public void s6SavesAndSendsMapOnServer() throws Exception {
		h.tab("Objects");
		h.click(1, 1); // start point of player 1
		edt(() -> {
			SolraVanHarness.findAll(h.panel.getTabbedPane(), JComboBox.class).get(0).setSelectedIndex(1);
			return null;
		});
		h.click(30, 30); // player 2

		h.menu("Auf Server speichern");
		Protocol saved = h.server.waitFor("SAVE_MAP_ON_SERVER", SolraVanHarness.TIMEOUT);
		assertNotNull(saved);
		assertEquals("Player", saved.getString("USER"));
		assertEquals("Default", saved.get("MAP_HEADER").getString("MAP_NAME"));
		assertEquals(2, saved.getArray("TEAM_NUMBER").size());
		assertEquals(32 * 32, saved.getArray("TILE_UPDATE").size());
		assertEquals(2, saved.getArray("GAME_OBJECT").size());
		assertTrue(await(() -> new File(h.folder, "Default.map").exists()));

		h.menu("An Server senden");
		assertNotNull(h.server.waitFor("SEND_MAP_TO_SERVER", SolraVanHarness.TIMEOUT));

		h.click(15, 15); // not saved: gone when the saved map comes back
		Point unsaved = h.panel.toHexPoint(15, 15), second = h.panel.toHexPoint(30, 30);
		h.download("Default");
		assertTrue(await(() -> h.panel.getStage().getSprite(unsaved.x + ":" + unsaved.y + ":0:1") == null));
		assertNotNull(h.panel.getStage().getSprite(second.x + ":" + second.y + ":0:1"));
	}

	/** S7: the map manager lists the server's maps, downloads one and removes one (after asking). */
	@Test
	public void s7MapManagerRefreshesDownloadsAndRemoves() throws Exception {
		h.menu("Map Manager");
		Window manager = edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof MapManagerWindow && w.isShowing()) {
					return w;
				}
			}
			return null;
		});
		assertNotNull(manager);
		@SuppressWarnings("unchecked")
		JList<String> list = SolraVanHarness.findAll(manager, JList.class).get(0);
		JButton refresh = button(manager, "Refresh"), remove = button(manager, "Remove"), download = button(manager, "Download");

		edt(() -> {
			refresh.doClick(0);
			return null;
		});
		assertTrue(await(() -> list.getModel().getSize() == 1 && "Flussufer".equals(list.getModel().getElementAt(0))));

		edt(() -> {
			list.setSelectedIndex(0);
			download.doClick(0);
			return null;
		});
		assertTrue(await(() -> h.panel.getMapHeader().mapName.equals("Flussufer")));

		SwingUtilities.invokeLater(() -> remove.doClick(0));
		assertTrue(SolraVanHarness.answerDialog(JOptionPane.YES_OPTION).contains("Flussufer"));
		assertTrue(await(() -> !new File(h.folder, "Flussufer.map").exists()));
	}

	private static JButton button(Window window, String text) {
		for (JButton b : SolraVanHarness.findAll(window, JButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	/** S8: a new map, then its information is edited: name, size and players reach the editor. */
	@Test
	public void s8EditsMapInformationOfNewMap() throws Exception {
		h.menu("Neue Map");
		MapInformationWindow info = edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof MapInformationWindow && w.isShowing()) {
					return (MapInformationWindow) w;
				}
			}
			return null;
		});
		assertNotNull(info);
		edt(() -> {
			List<JTextField> fields = SolraVanHarness.findAll(info, JTextField.class);
			fields.get(0).setText("Inselreich");
			fields.get(1).setText("12");
			fields.get(2).setText("9");
			fields.get(3).setText("3");
			fields.get(6).setText("0,1,1");
			button(info, "OK").doClick(0);
			return null;
		});
		assertFalse(info.isDisplayable());
		assertEquals("Inselreich", h.panel.getMapHeader().mapName);
		assertEquals(3, h.panel.getMapHeader().numPlayers);
		assertEquals(1, h.panel.getMapHeader().playerTeam[2]);
		assertEquals(12 * 9, h.panel.getTiles().size());
		assertNotNull(h.tile(11, 8));
		assertNull(h.tile(12, 8));
		assertEquals("SolraVan Map-Editor - Inselreich", ((JFrame) SwingUtilities.getWindowAncestor(h.panel.getStage())).getTitle());
	}

	/** S9: the map with its objects is saved to a local file and restored after a new map. */
	@Test
	public void s9SavesLocallyAndRestores() throws Exception {
		h.tab("Tiles");
		h.tabButton("Tiles", TileType.STREET.ordinal(), null);
		h.click(5, 5);
		h.tab("Objects");
		h.click(6, 6);
		File file = new File(h.folder, "local.sav");
		edt(() -> {
			h.panel.saveLocal(file);
			return null;
		});

		h.menu("Neue Map");
		edt(() -> { // the map information window it opens is left with the default header
			for (Window w : Window.getWindows()) {
				if (w instanceof MapInformationWindow) {
					w.dispose();
				}
			}
			return null;
		});
		assertEquals(TileType.PLAINS, h.tile(5, 5).getType());

		edt(() -> {
			h.panel.loadLocal(file);
			return null;
		});
		assertEquals(TileType.STREET, h.tile(5, 5).getType());
		Point hex = h.panel.toHexPoint(6, 6);
		assertNotNull(h.panel.getStage().getSprite(hex.x + ":" + hex.y + ":0:0"));
	}
}
