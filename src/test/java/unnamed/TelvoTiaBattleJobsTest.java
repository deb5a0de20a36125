package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ModuleTestSupport.await;
import static unnamed.ModuleTestSupport.edt;

import ani.Sprite;
import ani.Stage;

import base.TextPanel;
import base.module.Protocol;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * TelvoTia jobs T7–T9 (shared/JOBS.md): the battle board, its input and its chat, each run through
 * the module as the launcher joins it (lobby → unit selection → battle) against the stand-in server.
 * The local player fields a Kämpfer (unit 1 at hex 1,2) and a Bogenschütze (unit 2 at 2,3); Rivale's
 * units 3, 4 and 5 (Kämpfer, Bogenschütze, Kämpfer) stand at 5,8, 6,9 and 4,8 (host/telvotia-data.txt).
 */
public class TelvoTiaBattleJobsTest extends ModuleTestCase<TelvoTiaTestSupport> {
	private BattleScreen battle;

	/**
	 * Lobby Start → unit selection (units 0 and 1) → Ready → the battle, once "initandstart" registered
	 * the board's listeners and the board is built; returns 2 s after the first phase timer, when the
	 * board takes clicks.
	 */
	static BattleScreen enterBattle(TelvoTiaTestSupport t) throws Exception {
		t.click("Start");
		assertTrue(await(() -> TelvoTiaTestSupport.listener(t.stage()) instanceof UnitSelectionScreen));
		// the units the unit selection (T5) adds, sent on the module's connection as its strip sends them
		t.sendAction(-2, 0, 1);
		t.sendAction(-2, 1, 1);
		t.click("Ready");
		assertTrue(await(() -> TelvoTiaTestSupport.listener(t.stage()) instanceof BattleScreen));
		assertNotNull(t.action(-12));
		Thread.sleep(2200);
		return (BattleScreen) TelvoTiaTestSupport.listener(t.stage());
	}

	private void startBattle(String... settings) throws Exception {
		t = TelvoTiaTestSupport.start(settings);
		battle = enterBattle(t);
	}

	private Unit unitAt(final int x, final int y) throws Exception {
		return edt(() -> battle.findAt(new Point(x, y)).getUnit());
	}

	/** The component point at the centre of the hex's tile sprite. */
	private Point screenPoint(int x, int y) throws Exception {
		final Sprite tile = t.sprite(x + ":" + y);
		return TelvoTiaTestSupport.place(t.stage(), tile, tile.getWidth() / 2.0, tile.getHeight() / 2.0);
	}

	/** Press, release and click of the mouse button on the hex, as AWT hands them to the stage's listeners. */
	private void click(int x, int y, final int button) throws Exception {
		final Point p = screenPoint(x, y);
		final Stage stage = t.stage();
		final int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		edt(() -> {
			long now = System.currentTimeMillis();
			stage.dispatchEvent(new MouseEvent(stage, MouseEvent.MOUSE_PRESSED, now, mask, p.x, p.y, 1, false, button));
			stage.dispatchEvent(new MouseEvent(stage, MouseEvent.MOUSE_RELEASED, now, 0, p.x, p.y, 1, false, button));
			stage.dispatchEvent(new MouseEvent(stage, MouseEvent.MOUSE_CLICKED, now, 0, p.x, p.y, 1, false, button));
			return null;
		});
	}

	/** Press and release of the key, as AWT hands them to the component that has the keyboard focus. */
	private void key(final int code, final int modifiers) throws Exception {
		edt(() -> {
			Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			long now = System.currentTimeMillis();
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED, now, modifiers, code, KeyEvent.CHAR_UNDEFINED));
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_RELEASED, now, modifiers, code, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/** Ready until the server got the n-th end of phase (ACTION -4), then the 2 s after the next phase timer in which the board ignores clicks. */
	private void endPhase(final int n) throws Exception {
		long end = System.currentTimeMillis() + TelvoTiaTestSupport.TIMEOUT;
		// the button takes no click in the first second of a phase and while the phase title flashes
		while (t.count(-4) < n && System.currentTimeMillis() < end) {
			t.click("Ready Button");
			await(() -> t.count(-4) >= n);
		}
		assertEquals(n, t.count(-4));
		Thread.sleep(2500);
	}

	/** Selects the own unit on the hex (left click) and right-clicks the target hex; returns the ACTION that reached the server. */
	private Protocol order(int x, int y, int toX, int toY) throws Exception {
		final Unit unit = unitAt(x, y);
		final int serial = unit.getSerial();
		click(x, y, MouseEvent.BUTTON1);
		// the selected unit is the one that burns
		assertTrue(await(() -> unit.isBurning()));
		final int before = t.count(serial);
		click(toX, toY, MouseEvent.BUTTON3);
		assertTrue(await(() -> t.count(serial) > before));
		Protocol order = t.all("ACTION").stream().filter(p -> p.getInt("UNIT_ID") == serial).reduce((a, b) -> b).get();
		assertEquals(toX, order.get("HEX_POSITION").getInt("X_POSITION"));
		assertEquals(toY, order.get("HEX_POSITION").getInt("Y_POSITION"));
		return order;
	}

	/** T7: INIT_CLIENT, NEW_UNITS, UPDATE_MOVES, INIT_CITIES … build the board: terrain, linked hexes, units on their hexes with health bars, cities, HUD; T6: the chooser on it. */
	@Test
	public void t7BoardIsBuiltFromTheMessages() throws Exception {
		startBattle();
		// INIT_CLIENT's tiles: the castle at 0,0 and water at 0,4; each hex is linked to its neighbours on the map, keyed by side
		assertEquals(7, edt(() -> battle.findAt(new Point(0, 0)).terrain).intValue());
		assertEquals(6, edt(() -> battle.findAt(new Point(0, 4)).terrain).intValue());
		assertEquals(2, edt(() -> battle.findAt(new Point(0, 0)).neighbors.size()).intValue());
		assertEquals(6, edt(() -> battle.findAt(new Point(3, 6)).neighbors.size()).intValue());
		for (Map.Entry<Byte, Tile> next : edt(() -> new HashMap<Byte, Tile>(battle.findAt(new Point(3, 6)).neighbors)).entrySet()) {
			assertEquals(Anchor.direction(new Point(3, 6), next.getValue().position), next.getKey().intValue());
		}
		// NEW_UNITS and UPDATE_MOVES: each unit on its hex, with its health bar
		int[][] units = {{1, 1, 2}, {2, 2, 3}, {3, 5, 8}, {4, 6, 9}, {5, 4, 8}};
		for (final int[] u : units) {
			assertTrue(await(() -> unitAt(u[1], u[2]) != null));
			assertEquals(u[0], unitAt(u[1], u[2]).getSerial());
			assertTrue(t.sprite(u[0] + ":Info") instanceof UnitHealthBarSprite);
			assertNotNull(t.sprite("Unit:" + u[0]));
		}
		assertEquals(100, unitAt(1, 2).getHealth());
		assertEquals(70, unitAt(6, 9).getHealth());
		// INIT_CITIES: the two cities with their names; UPDATE_DOMINATION: the neutral zone; the HUD: ready button and reinforcement box
		assertNotNull(t.sprite("CityName:Nordfeste"));
		assertNotNull(t.sprite("CityName:Suedfeste"));
		assertNotNull(t.sprite("Domination:1:7"));
		assertEquals("READYBUTTON", t.sprite("Ready Button").getClickFunction());
		assertNotNull(t.sprite("ReinforcementQueueBox"));

		// T6 in the battle: a box of the level-up chooser sends ACTION -9
		edt(() -> t.running.server.runCommand("smw2", "levelup", t.running.channel.getName(), null, null));
		t.clickCommand("UnitChosen:3");
		assertEquals(3, t.action(-9).get("HEX_POSITION").getInt("X_POSITION"));
	}

	/** T8: a click selects an own unit (ACTION -7, its reachable hexes marked), a right click moves it, Space selects the next unit, Ready ends the phase, an attack damages the enemy. */
	@Test
	public void t8SelectMoveEndTurnAndAttack() throws Exception {
		startBattle();
		click(1, 2, MouseEvent.BUTTON1);
		Protocol select = t.action(-7);
		assertEquals(1, select.get("HEX_POSITION").getInt("X_POSITION"));
		assertEquals(1, select.get("HEX_POSITION").getInt("Y_POSITION"));
		// UPDATE_POSSIBLE_MOVES → the hexes the Kämpfer (movement 3) reaches are marked, those four steps off not
		assertTrue(await(() -> t.stage().getSprite("3:3R") != null && t.stage().getSprite("4:4R") != null));
		assertNull(t.stage().getSprite("4:5R"));

		// the Bogenschütze (movement 2, range 2–3) moves two hexes towards the enemy: UPDATE_MOVES puts it there
		order(2, 3, 2, 5);
		assertTrue(await(() -> unitAt(2, 5) != null && unitAt(2, 5).getSerial() == 2 && unitAt(2, 3) == null));
		// Space selects the next unit that can still act: the Kämpfer (ACTION -7 for unit 1)
		final int selects = t.count(-7);
		final Stage stage = t.stage();
		edt(() -> {
			stage.dispatchEvent(new KeyEvent(stage, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
			return null;
		});
		assertTrue(await(() -> t.count(-7) > selects && unitAt(1, 2).isBurning()));
		// Ready: the move phase ends, the attack phase begins
		endPhase(1);
		// Rivale's Kämpfer at 5,8 (100 hit points) is three hexes away: the arrow takes 20
		order(2, 5, 5, 8);
		assertTrue(await(() -> unitAt(5, 8).getHealth() == 80));
	}

	/** T9: with a team mate TeamChatModifier makes chat lines team chat ("/t "), Ctrl+T turns that off; Forfeit → "/forfeit" → GAME_STATISTIC. */
	@Test
	public void t9TeamChatAndForfeit() throws Exception {
		// four seats: the approved guest joins the local player's team
		t = TelvoTiaTestSupport.start("players", "4");
		t.click("Gastplus");
		assertNotNull(t.received("APPROVE_PLAYER"));
		battle = enterBattle(t);
		final TextPanel panel = t.running.channel.getTextPanel();
		// a line from the chat input: the modifier prefixes "/t ", the host echoes it as team chat
		assertNotNull(t.sprite("teamChat"));
		edt(() -> {
			t.running.channel.sendMsg("Links vorbei!", false, false);
			return null;
		});
		assertTrue(await(() -> panel.getLines().contains("[Team] Player: Links vorbei!")));

		// Enter opens the chat input, which takes the keys; a click on the board gives them back: Ctrl+T turns team chat off
		final Stage stage = t.stage();
		assertTrue(await(() -> stage.isFocusOwner()));
		key(KeyEvent.VK_ENTER, 0);
		assertTrue(await(() -> !stage.isFocusOwner()));
		click(1, 2, MouseEvent.BUTTON1);
		key(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK);
		edt(() -> {
			t.running.channel.sendMsg("Hallo alle", false, false);
			return null;
		});
		assertTrue(await(() -> panel.getLines().contains("Player: Hallo alle")));
		key(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK);

		// with team chat on again: Forfeit asks first; "Ja" sends the host command, the game ends with the statistic
		t.clickCommand("Forfeit");
		t.clickCommand("ForfeitYes");
		assertNotNull(t.sprite("StatisticBack"));
	}
}
