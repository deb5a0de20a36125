package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ModuleTestSupport.await;
import static unnamed.ModuleTestSupport.edt;

import java.awt.Point;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the TelvoTia battle rests on: hex distance and neighbours, path tracing, damage and death. */
public class TelvoTiaBattleRulesTest extends ModuleTestCase<TelvoTiaTestSupport> {
	/** The neighbour offsets in the order of the sides (Anchor's index, the server's PREDECESSOR). */
	private static final int[][] SIDES = {{0, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 0}, {-1, -1}};

	/** The six sides are one step away and face each other; BattleScreen.tileDistance agrees with Anchor.distance. */
	@Test
	public void hexDistanceAndNeighbours() {
		BattleScreen board = new BattleScreen();
		Point center = new Point(3, 3);
		for (int side = 0; side < 6; side++) {
			Point next = new Point(3 + SIDES[side][0], 3 + SIDES[side][1]);
			assertEquals(side, Anchor.direction(center, next));
			assertEquals((side + 3) % 6, Anchor.direction(next, center));
			assertEquals(Anchor.fromIndex(side), Anchor.between(center, next));
			assertEquals(1, Anchor.distance(center, next));
		}
		// the two corners of the 3x3 box that are no neighbours are two steps away
		assertEquals(-1, Anchor.direction(center, new Point(4, 2)));
		assertEquals(-1, Anchor.direction(center, new Point(2, 4)));
		assertEquals(2, Anchor.distance(center, new Point(4, 2)));
		assertEquals(-1, Anchor.distance(center, null));
		assertEquals(7, Anchor.distance(new Point(1, 1), new Point(8, 7)));
		for (int x = -3; x <= 3; x++) {
			for (int y = -3; y <= 3; y++) {
				Point p = new Point(x, y);
				assertEquals(p.toString(), Anchor.distance(center, p), board.tileDistance(center, p));
				assertEquals(Anchor.distance(center, p), Anchor.distance(p, center));
			}
		}
	}

	/** Following the previous links from a reachable hex back to the unit gives the path, destination first, without the start. */
	@Test
	@SuppressWarnings("unchecked")
	public void pathTracing() throws Exception {
		Map<Point, PathStep> tree = new LinkedHashMap<Point, PathStep>();
		// the unit stands at 1,1 (not in its own tree): 1,1 → 2,2 → 3,3 → 3,4, and a branch 1,1 → 1,2
		for (int[] step : new int[][] {{2, 2, 1, 1}, {3, 3, 2, 2}, {3, 4, 3, 3}, {1, 2, 1, 1}}) {
			tree.put(new Point(step[0], step[1]), new PathStep(new Point(step[0], step[1]), new Point(step[2], step[3])));
		}
		Method trace = BattleScreen.class.getDeclaredMethod("tracePath", Map.class, int.class, int.class);
		trace.setAccessible(true);
		BattleScreen board = new BattleScreen();
		List<PathStep> path = (List<PathStep>) trace.invoke(board, tree, 3, 4);
		assertEquals(Arrays.asList(new Point(3, 4), new Point(3, 3), new Point(2, 2)), path.stream().map(s -> s.position).collect(java.util.stream.Collectors.toList()));
		for (PathStep step : path) {
			assertTrue(Anchor.direction(step.previous, step.position) >= 0);
		}
		assertEquals(1, ((List<PathStep>) trace.invoke(board, tree, 1, 2)).size());
		// a hex the unit cannot reach has no path
		assertTrue(((List<PathStep>) trace.invoke(board, tree, 5, 5)).isEmpty());
	}

	/** UPDATE_TILES (refreshTiles) gives a hex its new terrain; the neighbours' borders are drawn from it. */
	@Test
	public void tileUpdateChangesTerrain() throws Exception {
		t = TelvoTiaTestSupport.start();
		final BattleScreen battle = TelvoTiaBattleJobsTest.enterBattle(t);
		edt(() -> {
			battle.refreshTiles(Arrays.asList(new TileInfo(new Point(0, 4), (byte) 2)));
			return null;
		});
		assertEquals(2, edt(() -> battle.findAt(new Point(0, 4)).terrain).intValue());
	}

	/**
	 * UPDATE_DAMAGE (updateDamage) takes hit points off, or sets them for source -1; at 0 the unit dies and leaves its hex
	 * with the next phase timer, with a knockback effect where its level asks for one.
	 */
	@Test
	public void damageAndDeath() throws Exception {
		t = TelvoTiaTestSupport.start();
		final BattleScreen battle = TelvoTiaBattleJobsTest.enterBattle(t);
		// Rivale's Bogenschütze, unit 4 (70 hit points)
		final Point hex = new Point(6, 9);
		final Unit archer = edt(() -> battle.findAt(hex).getUnit());
		assertEquals(70, archer.getHealth());
		edt(() -> {
			battle.updateDamage(Arrays.asList(new DamageUpdate(4, 30, 2, 2, 3)));
			return null;
		});
		assertEquals(40, archer.getHealth());
		edt(() -> {
			battle.updateDamage(Arrays.asList(new DamageUpdate(4, 10, -1, 6, 9)));
			return null;
		});
		assertEquals(60, archer.getHealth());
		assertTrue(archer.isAlive());

		// overkill clamps to 0; the dead unit keeps its hex until the next phase timer takes it off the board
		edt(() -> {
			battle.updateDamage(Arrays.asList(new DamageUpdate(4, 100, 2, 2, 3)));
			return null;
		});
		assertEquals(0, archer.getHealth());
		assertFalse(archer.isAlive());
		assertSame(archer, edt(() -> battle.findAt(hex).getUnit()));
		edt(() -> {
			// the archer's level dies with a knockback effect at the hex it leaves
			battle.handleMessage((byte) 33, "" + archer.getLevel());
			battle.setTimer((byte) 1, 60000L, false);
			return null;
		});
		assertNull(edt(() -> battle.findAt(hex).getUnit()));
		assertNull(archer.getPosition());
		assertTrue(await(() -> t.stage().getSprite("4") == null));
	}
}
