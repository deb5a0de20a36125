package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ModuleTestSupport.edt;
import static unnamed.ModuleTestSupport.await;

import ani.Sprite;

import base.module.Protocol;

import java.awt.Container;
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
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import solravan.util.TileType;

/** The SolraVan editor's jobs S1–S9 (shared/JOBS.md), each through the module as the launcher starts it. */
public class SolraVanJobsTest extends ModuleTestCase<SolraVanHarness> {
	@Before
	public void start() throws Exception {
		t = new SolraVanHarness();
	}

	/** S1: the window shows a map on the stage, the plugin tabs and menus, and the connection is up. */
	@Test
	public void s1StartShowsEditorWithDefaultMap() throws Exception {
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(t.panel.getStage());
		assertTrue(frame.isShowing());
		assertEquals("SolraVan Map-Editor - Default", frame.getTitle());
		assertEquals(32 * 32, t.panel.getTiles().size());
		Point last = t.panel.toHexPoint(31, 31);
		assertNotNull(t.panel.getStage().getSprite("0:0"));
		assertNotNull(t.panel.getStage().getSprite(last.x + ":" + last.y));
		assertEquals("Tiles", t.panel.getTabbedPane().getTitleAt(0));
		assertEquals("Objects", t.panel.getTabbedPane().getTitleAt(1));
		String menus = "";
		for (int i = 0; i < t.panel.getMenuBar().getMenuCount(); i++) {
			menus += t.panel.getMenuBar().getMenu(i).getText() + " ";
		}
		assertEquals("Map Bearbeiten Tiles Objects ", menus);
		assertTrue(t.panel.getConnection().isConnected());
	}

	/** S2: a map the server sends (here in answer to Download) replaces header, teams, tiles and objects. */
	@Test
	public void s2LoadsMapSentByServer() throws Exception {
		t.tab("Objects");
		t.click(20, 20); // a start point on the old map, gone after the load
		t.download("Flussufer");
		assertTrue(await(() -> t.panel.getMapHeader().mapName.equals("Flussufer")));

		assertEquals(10, t.panel.getMapHeader().xSize);
		assertEquals(8, t.panel.getMapHeader().ySize);
		assertEquals(2, t.panel.getMapHeader().gameMode);
		assertEquals(1, t.panel.getMapHeader().playerTeam[1]);
		assertEquals(80, t.panel.getTiles().size());
		assertEquals(TileType.CASTLE, t.tile(0, 3).getType());
		assertEquals(TileType.WATER, t.tile(5, 0).getType());
		Point start = t.panel.toHexPoint(0, 3);
		assertNotNull(t.panel.getStage().getSprite(start.x + ":" + start.y + ":0:0"));
		Point old = t.panel.toHexPoint(20, 20);
		assertNull(t.panel.getStage().getSprite(old.x + ":" + old.y + ":0:0"));
		edt(() -> mouse(MouseEvent.MOUSE_MOVED, 2, 3));
		assertTrue(t.status(), t.status().contains("Festung mit Namen Festung"));
	}

	/** S3: painting tiles by clicking one and by dragging over several; the stage shows the new image. */
	@Test
	public void s3PaintsTilesByClickAndDrag() throws Exception {
		t.tab("Tiles");
		t.tabButton("Tiles", TileType.WATER.ordinal(), null);
		t.click(4, 4);
		assertEquals(TileType.WATER, t.tile(4, 4).getType());
		Set<Object> images = new HashSet<Object>();
		Point hex = t.panel.toHexPoint(4, 4);
		t.panel.getStage().getSprite(hex.x + ":" + hex.y).getAllImagesInUse(images);
		assertTrue(images.contains(t.panel.getServer().getImage(TileType.WATER.getImagePath(1))));

		t.tabButton("Tiles", TileType.FOREST.ordinal(), null);
		edt(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 6, 2);
			mouse(MouseEvent.MOUSE_DRAGGED, 7, 2);
			mouse(MouseEvent.MOUSE_DRAGGED, 8, 2);
			mouse(MouseEvent.MOUSE_RELEASED, 8, 2);
			return null;
		});
		for (int column = 6; column <= 8; column++) {
			assertEquals(TileType.FOREST, t.tile(column, 2).getType());
		}
		assertEquals(TileType.PLAINS, t.tile(9, 2).getType());
	}

	/** A mouse event at the middle of the tile, as the stage receives it. */
	private Object mouse(int id, int column, int row) {
		Point hex = t.panel.toHexPoint(column, row);
		Point2D.Double p = t.panel.toPoint2D(hex.x, hex.y);
		t.panel.getStage().dispatchEvent(new MouseEvent(t.panel.getStage(), id, System.currentTimeMillis(),
				MouseEvent.BUTTON1_DOWN_MASK, (int) p.x, (int) p.y, 1, false, MouseEvent.BUTTON1));
		return null;
	}

	/** S4: the tab shows its object type buttons; each type is placed, described, its layer hidden, and removed again. */
	@Test
	public void s4PlacesDescribesHidesAndRemovesEachObjectType() throws Exception {
		t.tab("Objects");
		// the fifth type's button lies fully in sight
		assertTrue(await(() -> SolraVanHarness.findAll((Container) t.panel.getTabbedPane().getComponentAt(1), JToggleButton.class).get(4)
				.getVisibleRect().height == 90));
		String[][] types = { { "Start Point", "0", "Startpunkt", "Show Start Positions", "START_POINTS" },
				{ "House", "3", "Haus", "Show Houses", "HOUSES" }, { "Fortress", "3", "Festung", "Show Fortresses", "Fortresses" },
				{ "Winzone", "1", "Winzone", "Show Winzones", "Winzones" },
				{ "ScriptObject", "2", "Nodename: Tor", "Show ScriptNodes", "ScriptObjects" } };
		for (int i = 0; i < types.length; i++) {
			final String[] type = types[i];
			t.tabButton("Objects", -1, type[0]);
			if (type[0].equals("ScriptObject")) {
				edt(() -> {
					SolraVanHarness.findAll(t.panel.getTabbedPane(), JTextField.class).get(0).setText("Tor");
					return null;
				});
			}
			t.click(3, 5 + i);
			Point hex = t.panel.toHexPoint(3, 5 + i);
			String prefix = hex.x + ":" + hex.y + ":" + type[1] + ":";
			assertNotNull(type[0], objectSprite(prefix));
			assertTrue(t.status(), t.status().contains(type[2]));

			t.menu(type[3]);
			assertEquals(0, t.panel.getStage().getSprite(type[4]).lastAnimationStep().opacity);
			t.menu(type[3]);
			// shown again: the object is seen at its place
			final Sprite object = objectSprite(prefix);
			assertTrue(type[0], await(() -> {
				Point at = SolraVanHarness.place(t.panel.getStage(), object, object.getWidth() / 2.0, object.getHeight() / 2.0);
				return t.panel.getStage().getSpritesAt(at.x, at.y).contains(object);
			}));

			t.menu("Entfernen");
			t.click(3, 5 + i);
			t.menu("Entfernen");
			assertNull(type[0], objectSprite(prefix));
		}
	}

	private Sprite objectSprite(String idPrefix) throws Exception {
		return edt(() -> {
			for (String data : new String[] { "0", "Haus,-1;1", "Festung,-1;0", "Domination", "Tor" }) {
				Sprite s = t.panel.getStage().getSprite(idPrefix + data);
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
		t.tab("Tiles");
		t.tabButton("Tiles", TileType.MOUNTAINS.ordinal(), null);
		t.click(2, 2);
		t.tab("Objects");
		t.click(2, 2);
		Point hex = t.panel.toHexPoint(2, 2);
		assertNotNull(t.panel.getStage().getSprite(hex.x + ":" + hex.y + ":0:0"));

		t.menu("R\u00fcckg\u00e4ngig");
		assertNull(t.panel.getStage().getSprite(hex.x + ":" + hex.y + ":0:0"));
		assertEquals(TileType.MOUNTAINS, t.tile(2, 2).getType());
		t.menu("R\u00fcckg\u00e4ngig");
		assertEquals(TileType.PLAINS, t.tile(2, 2).getType());
	}

	/** S6: a complete map is saved and sent: header, teams, all tiles and the objects reach the server and come back. */
	@Test
	public void s6SavesAndSendsMapOnServer() throws Exception {
		t.tab("Objects");
		t.click(1, 1); // start point of player 1
		edt(() -> {
			SolraVanHarness.findAll(t.panel.getTabbedPane(), JComboBox.class).get(0).setSelectedIndex(1);
			return null;
		});
		t.click(30, 30); // player 2

		t.menu("Auf Server speichern");
		Protocol saved = t.received("SAVE_MAP_ON_SERVER");
		assertNotNull(saved);
		assertEquals("Player", saved.getString("USER"));
		assertEquals("Default", saved.get("MAP_HEADER").getString("MAP_NAME"));
		assertEquals(2, saved.getArray("TEAM_NUMBER").size());
		assertEquals(32 * 32, saved.getArray("TILE_UPDATE").size());
		assertEquals(2, saved.getArray("GAME_OBJECT").size());
		assertTrue(await(() -> new File(t.folder, "Default.map").exists()));

		t.menu("An Server senden");
		assertNotNull(t.received("SEND_MAP_TO_SERVER"));

		t.click(15, 15); // not saved: gone when the saved map comes back
		Point unsaved = t.panel.toHexPoint(15, 15), second = t.panel.toHexPoint(30, 30);
		t.download("Default");
		assertTrue(await(() -> t.panel.getStage().getSprite(unsaved.x + ":" + unsaved.y + ":0:1") == null));
		assertNotNull(t.panel.getStage().getSprite(second.x + ":" + second.y + ":0:1"));
	}

	/** S7: the map manager lists the server's maps, downloads one and removes one (after asking). */
	@Test
	public void s7MapManagerRefreshesDownloadsAndRemoves() throws Exception {
		t.menu("Map Manager");
		Window manager = SolraVanHarness.visibleWindow(MapManagerWindow.class);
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
		assertTrue(await(() -> t.panel.getMapHeader().mapName.equals("Flussufer")));

		SwingUtilities.invokeLater(() -> remove.doClick(0));
		assertTrue(SolraVanHarness.answerDialog(JOptionPane.YES_OPTION).contains("Flussufer"));
		assertTrue(await(() -> !new File(t.folder, "Flussufer.map").exists()));
		assertTrue(await(() -> list.getModel().getSize() == 0)); // the last map is gone from the list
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
		t.menu("Neue Map");
		MapInformationWindow info = SolraVanHarness.visibleWindow(MapInformationWindow.class);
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
		assertEquals("Inselreich", t.panel.getMapHeader().mapName);
		assertEquals(3, t.panel.getMapHeader().numPlayers);
		assertEquals(1, t.panel.getMapHeader().playerTeam[2]);
		assertEquals(12 * 9, t.panel.getTiles().size());
		assertNotNull(t.tile(11, 8));
		assertNull(t.tile(12, 8));
		assertEquals("SolraVan Map-Editor - Inselreich", ((JFrame) SwingUtilities.getWindowAncestor(t.panel.getStage())).getTitle());
	}

	/** S9: the map with its objects is saved to a local file and restored after a new map. */
	@Test
	public void s9SavesLocallyAndRestores() throws Exception {
		t.tab("Tiles");
		t.tabButton("Tiles", TileType.STREET.ordinal(), null);
		t.click(5, 5);
		t.tab("Objects");
		t.click(6, 6);
		File file = new File(t.folder, "local.sav");
		edt(() -> {
			t.panel.saveLocal(file);
			return null;
		});

		t.menu("Neue Map");
		edt(() -> { // the map information window it opens is left with the default header
			for (Window w : Window.getWindows()) {
				if (w instanceof MapInformationWindow) {
					w.dispose();
				}
			}
			return null;
		});
		assertEquals(TileType.PLAINS, t.tile(5, 5).getType());

		edt(() -> {
			t.panel.loadLocal(file);
			return null;
		});
		assertEquals(TileType.STREET, t.tile(5, 5).getType());
		Point hex = t.panel.toHexPoint(6, 6);
		assertNotNull(t.panel.getStage().getSprite(hex.x + ":" + hex.y + ":0:0"));
	}
}
