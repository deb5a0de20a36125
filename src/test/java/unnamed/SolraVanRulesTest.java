package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ModuleTestSupport.await;
import static unnamed.ModuleTestSupport.edt;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.Test;

import solravan.util.EditorTile;
import solravan.util.TileType;

import telvotia.datastructures.MapHeader;

/** The rules the SolraVan editor rests on: mirror painting, undo, the map check before sending, hex neighbours. */
public class SolraVanRulesTest extends ModuleTestCase<SolraVanHarness> {
	@Before
	public void start() throws Exception {
		t = new SolraVanHarness();
	}

	private void setHeader(int size, int gameMode) throws Exception {
		edt(() -> {
			MapHeader header = new MapHeader();
			header.xSize = size;
			header.ySize = size;
			header.gameMode = (byte) gameMode;
			t.panel.setMapHeader(header);
			return null;
		});
	}

	private int count(TileType type) throws Exception {
		return edt(() -> {
			int n = 0;
			for (EditorTile tile : t.panel.getTiles().values()) {
				n += tile.getType() == type ? 1 : 0;
			}
			return n;
		});
	}

	/** Each mirror mode also paints the one mirror tile (10 x 10 map, tile at column 3, row 2). */
	@Test
	public void mirrorModesPaintTheMirrorTile() throws Exception {
		setHeader(10, 1);
		t.tab("Tiles");
		Object[][] modes = { { "Horizontal Spiegeln", TileType.FOREST, new Point(3, 8) },
				{ "Vertikal Spiegeln", TileType.MOUNTAINS, new Point(7, 2) },
				{ "Am Mittelpunkt Spiegeln", TileType.WATER, new Point(6, 7) } };
		for (Object[] mode : modes) {
			TileType type = (TileType) mode[1];
			Point mirror = (Point) mode[2];
			t.tabButton("Tiles", type.ordinal(), null);
			t.menu((String) mode[0]);
			t.click(3, 2);
			t.menu((String) mode[0]);
			assertEquals((String) mode[0], type, t.tile(mirror.x, mirror.y).getType());
			assertEquals((String) mode[0], 2, count(type));
		}
	}

	/**
	 * Undo goes back one record at a time: an object removal is put back, a placement taken away, a
	 * mirrored paint restored in one step; painting a tile its own type writes no record, and undo with
	 * nothing left changes nothing.
	 */
	@Test
	public void undoRevertsTileAndObjectRecords() throws Exception {
		t.tab("Tiles");
		t.tabButton("Tiles", TileType.WATER.ordinal(), null);
		t.menu("Horizontal Spiegeln");
		t.click(4, 4);
		t.menu("Horizontal Spiegeln");
		t.click(4, 4);
		assertEquals(TileType.WATER, t.tile(4, 28).getType());

		t.tab("Objects");
		t.click(9, 9);
		t.menu("Entfernen");
		t.click(9, 9);
		t.menu("Entfernen");
		Point hex = t.panel.toHexPoint(9, 9);
		String startPoint = hex.x + ":" + hex.y + ":0:0";
		assertNull(t.panel.getStage().getSprite(startPoint));

		t.menu("R\u00fcckg\u00e4ngig");
		assertNotNull(t.panel.getStage().getSprite(startPoint));
		t.menu("R\u00fcckg\u00e4ngig");
		assertNull(t.panel.getStage().getSprite(startPoint));
		t.menu("R\u00fcckg\u00e4ngig");
		assertEquals(TileType.PLAINS, t.tile(4, 4).getType());
		assertEquals(TileType.PLAINS, t.tile(4, 28).getType());
		t.menu("R\u00fcckg\u00e4ngig");
		assertEquals(32 * 32, count(TileType.PLAINS));
	}

	/**
	 * Before sending, each player needs a start point (not in game mode 3), and in game mode 2 the
	 * number of win zones (one to seven) must be divisible by the number of teams; otherwise a message says why and
	 * nothing is sent.
	 */
	@Test
	public void mapCheckBeforeSending() throws Exception {
		t.menuLater("An Server senden");
		assertTrue(SolraVanHarness.answerDialog(0).contains("Startpunkte"));

		setHeader(32, 3);
		t.menu("An Server senden");
		assertTrue(await(() -> sent() == 1));

		setHeader(32, 2);
		t.tab("Objects");
		t.click(1, 1);
		edt(() -> {
			SolraVanHarness.findAll(t.panel.getTabbedPane(), JComboBox.class).get(0).setSelectedIndex(1);
			return null;
		});
		t.click(30, 30);
		t.menuLater("An Server senden");
		assertTrue(SolraVanHarness.answerDialog(0).contains("Winzones"));
		t.tabButton("Objects", -1, "Winzone");
		t.click(10, 10);
		t.menuLater("An Server senden");
		assertTrue(SolraVanHarness.answerDialog(0).contains("Winzones"));

		t.click(20, 20);
		t.menu("An Server senden");
		assertTrue(await(() -> sent() == 2));
		assertEquals(4, t.server.getReceived().get(t.server.getReceived().size() - 1).getArray("GAME_OBJECT").size());
	}

	private int sent() {
		return t.all("SEND_MAP_TO_SERVER").size();
	}

	/**
	 * Every tile knows the tiles around it: six inside the map, fewer at the edge, each link both ways
	 * (direction d and d + 3), the neighbours being the six nearest tiles on the stage; screen and hex
	 * points convert back and forth. A map restored from a file (neighbours are not saved) is linked again.
	 */
	@Test
	public void tilesKnowTheirHexNeighbours() throws Exception {
		EditorTile inner = t.tile(5, 5);
		assertEquals(6, inner.neighbours.size());
		assertEquals(2, t.tile(0, 0).neighbours.size());
		assertEquals(5, t.tile(0, 1).neighbours.size());

		final Point2D.Double p = t.panel.toPoint2D(inner.getPosition().x, inner.getPosition().y);
		List<EditorTile> byDistance = new ArrayList<EditorTile>(t.panel.getTiles().values());
		byDistance.sort((a, b) -> Double.compare(distance(a, p), distance(b, p)));
		assertTrue(inner.neighbours.values().containsAll(byDistance.subList(1, 7)));

		for (int row = 0; row < 32; row++) {
			for (int column = 0; column < 32; column++) {
				Point hex = t.panel.toHexPoint(column, row);
				assertEquals(new Point(column, row), t.panel.toScreenPoint(hex.x, hex.y));
			}
		}

		File file = new File(t.folder, "neighbours.sav");
		edt(() -> {
			t.panel.saveLocal(file);
			t.panel.loadLocal(file);
			return null;
		});
		for (EditorTile tile : t.panel.getTiles().values()) {
			for (byte d = 0; d < 6; d++) {
				EditorTile other = tile.neighbours.get(d);
				if (other != null) {
					assertSame(tile, other.neighbours.get((byte) ((d + 3) % 6)));
				}
			}
		}
		assertEquals(6, t.tile(5, 5).neighbours.size());
	}

	private double distance(EditorTile tile, Point2D.Double p) {
		return t.panel.toPoint2D(tile.getPosition().x, tile.getPosition().y).distance(p);
	}
}
