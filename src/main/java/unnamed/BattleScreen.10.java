package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.CommonTextField;
import base.KImage;
import base.Timeoutable;
import base.module.Protocol;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.Map;
import java.util.Stack;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

/**
 * Die Schlachtansicht.
 */
public class BattleScreen implements EditorView, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener {

	private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";
	private static final String buttonLargeHoverPath = "pics/telvotia/_interface/buttons/button-large-noglow_hover";
	private static final String buttonGreenLargePath = "pics/telvotia/_interface/buttons/button-green-large-noglow";

	private static final String previousLabel = "Vorherige";
	private static final String nextLabel = "Nächste";

	private long lastActionTime = 0;

	private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
	private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";
	private static final String CHAT_STICKY_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-enabled_hover.png";
	private static final String CHAT_STICKY_DISABLED_ICON = "pics/telvotia/chat_toggle_sticky-disabled.png";

	private static final int CHAT_PANEL_WIDTH = 609;
	private static final int CHAT_PANEL_HEIGHT = 225;

	private static final Object HAMMER_UNIT_TYPE;
	private static final Object COMMANDER_UNIT_TYPE;

	/** The {@link GameWindow} belonging to this screen. */
	public GameWindow game;
	
	private Stage stage;

	private Map<Integer, Unit> unitsById;
	private int tileWidth;
	private int tileHeight;
	private KImage[] borderImages;

	private byte activeTeam = -1;

	private MinimapSprite mapLayer;

	private int viewOffsetX, viewOffsetY;
	private float zoom = 1.0f;

	private ButtonSprite readyButton;
	private boolean boardEnabled;
	private Unit selectedUnit;
	private byte mode;
	private boolean actionAllowed;

	private CommonTextField chatInput;
	private boolean chatVisible = false;
	private boolean chatFocused = false;
	private boolean chatStayVisible = false;
	private TextPanelSprite chatPanel;

	private ButtonSprite previousUnitButton;
	private ButtonSprite nextUnitButton;

	private static final String CHAT_GROUP_ID = "chat";

	private AudioClip ambientSound;

	private boolean skipFirstChange = true;

	private int hoverRange = 0;
	private boolean teamChatEnabled = true;

	private SoundEffectCache battleModel;
	/** Units that have been killed. */
	private Stack<Unit> deadUnits;
	private int currentPlayer = 0;

	private boolean foodInfoExpanded = false;
	private boolean needsLayout = false;
	private Sprite foodInfoBox;

	private ReinforcementBoxSprite reinforcementInfoSprite;
	private ImageSprite reinforcementInfoButton;
	private ImageSprite foodInfoButton;
	private byte pendingPopupAction = -1;
	private boolean gameOver = false;
	private byte forfeitCount = 0;
	private boolean pendingSelect = false;
	private boolean busy = false;
	private long lastTickTime = 0;

	private final void fireProjectile2(Unit attacker, Unit target, Point2D.Double targetPos, Point2D.Double startPos) {
		try {
			double deltaX = targetPos.x - startPos.x;
			double deltaY = targetPos.y - startPos.y;
			double length = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
			double acos = Math.acos(deltaX / length);
			// acos alone loses the sign of deltaY, so the larger of acos and asin is signed by
			// deltaY. For deltaX=3, deltaY=4 both are about 0.927 rad and the angle stays
			// positive. For deltaY=-4 it becomes -0.927.
			double angle = Math.max(acos, Math.asin(deltaY / length)) * Math.signum(deltaY);
			// signum(0) is 0, which would turn a shot pointing straight left (deltaX<0, deltaY=0,
			// acos=π) into angle 0. This restores π there.
			if (deltaY == 0 && acos == Math.PI) {
				angle = acos;
			}

			// canHammerHit is called with the target as the acting unit. Mode 5 wins over mode 3.
			// Either way the target is marked acted until createUnitTimeout's deadline puts it
			// back into mode 1.
			if (target.isSelected()) {
				if (canHammerHit(target, attacker)) {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) stage
							.getSprite("Unit:" + target.getSerial());
					selectedSprite.setMode(5,
							selectedSprite.getAnchor(), game, -1, false);
					target.setActed(true);
					game.getServer().addTimeoutable(createUnitTimeout(target));
				}
				else if (target.getUnitType().hasAlternates()) {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) stage
							.getSprite("Unit:" + target.getSerial());
					selectedSprite.setMode(3, selectedSprite.getAnchor(), game, -1, false);
					target.setActed(true);
					game.getServer().addTimeoutable(createUnitTimeout(target));
				}
			}

			// Only animate shots fired if the attacker was selected
			if (attacker.isSelected()) {
				KImage projectileImage = null;
				if (target.getUnitType().getTitle() != null && !target.getUnitType().getTitle().isEmpty()) {
					projectileImage = SmileyUnitSprite.loadProjectileImage(target.getUnitType(), game);
				}
				Sprite projectile;

				if (projectileImage == null) {
					projectile = new BoxSprite(
							2000003,
							"Schuss" + System.nanoTime(),
							Color.BLACK,
							new Rectangle(0, 0));
				}
				else {
					projectile = new ImageSprite(
							2000003,
							"Schuss" + System.nanoTime(),
							projectileImage,
							null, null, null);
				}
				projectile.setGroupID("ALL_TILES");
				projectile.setIgnoreClipOffscreenSpritesEnabled(true);
				stage.addSprite(projectile);
				// Delay before the shot is fired
				final int ATTACK_DISPLAY_MILLIS = target.isSelected() ? target.getUnitType().getMinLevel() : 0;
				// Time the shot stays at the end point
				final int IMPACT_DELAY = target.getUnitType().getBonus();

				int x_Grid = target.getUnitType().getGrid()[(int) (Math.toDegrees(angle) / 360 / 6)][0];
				int y_Grid = target.getUnitType().getGrid()[(int) (Math.toDegrees(angle) / 360 / 6)][1]; 
				// Rotation is a fraction of a full turn: angle π gives 180/360 = 0.5. Unit types
				// that are not enabled fire unrotated.
				float rotation = (float) Math.toDegrees(target.getUnitType().isEnabled() ? angle : 0f) / 360;
				projectile.addAnimationStep(new AnimationStep(0,
						(int) startPos.x + x_Grid, (int) startPos.y + y_Grid, 1f, rotation, 0, false)); // Placing
																										// Shot
																										
				projectile.addAnimationStep(new TimedAnimationStep(ATTACK_DISPLAY_MILLIS)); 
				projectile.addAnimationStep(new AnimationStep(0,
						(int) startPos.x + x_Grid, (int) startPos.y + y_Grid, 1f, rotation, -1, false)); // Waiting
																										// before
																										// Shot
																										
				// Called when the projectile reaches the end point
				final AnimationStepStopObserver projectileDestroyObserver = createStopObserver(
						attacker.getSerial(),
						target, attacker);

				AnimationStep hitStep = new AnimationStep(500,
						(int) targetPos.x, (int) targetPos.y, 1f, rotation, -1,
						false);
				// The observer rides on the flight step, so it fires when the shot arrives, before
				// the IMPACT_DELAY hold at the end point.
				hitStep.setStopObserver(projectileDestroyObserver);
				projectile.addAnimationStep(hitStep); // Shot flying from start to end
				projectile.addAnimationStep(new AnimationStep(IMPACT_DELAY,
						(int) targetPos.x, (int) targetPos.y, 1f, rotation, 0, true)); // Waiting at the endpoint

				shakeSprite(
						stage.getSprite(attacker.getSerial() + ""),
						attacker.getPosition(), ATTACK_DISPLAY_MILLIS + 500,
						target.getUnitType().getOrder());

				playUnitSound(target.getUnitType(), ATTACK_DISPLAY_MILLIS + 500);
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	private final AnimationStepStopObserver createStopObserver(int left, Unit right, Unit layer2) {
		try {
			AnimationStepStopObserver projectileDestroyObserver = new UnitStopObserver(this, right, layer2, left);
			return projectileDestroyObserver;
		}
		catch (TelvoTiaGameManagerImpl$Exception alsoIgnored) {
			return null;
		}
	}

	/**
	 * The deadline is in nanoseconds: a max level of 800 gives now + 800,000,000 ns, i.e. 800 ms.
	 * The ID doubles as the sprite key looked up when time is up.
	 */
	private final Timeoutable createUnitTimeout(final Unit effectiveRange) {
		try {
			return new Timeoutable(
					GameUtils.currentNanos() + effectiveRange.getUnitType().getMaxLevel() * 1000000l, "Unit:" + effectiveRange.getSerial()) {

				@Override
				public void timeIsUpImpl() {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) BattleScreen.this.stage
							.getSprite(getID());
					// The sprite may have been removed before the deadline, so only the acted flag
					// is reset then.
					if (selectedSprite != null)
						selectedSprite.setMode(1, selectedSprite.getAnchor(), BattleScreen.this.game,
								-1, false);
					effectiveRange.setActed(false);
				}
			};
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {
			return null;
		}
	}

	private final void animateMelee(final Unit attacker, Unit target,
			Point2D.Double targetPos, Point2D.Double startPos) {
		try {
			// Sprite of the target unit
			Sprite unitSprite = stage.getSprite(target.getSerial() + "");
			// Direction from the start position to the target position
			Point2D.Double vector = new Point2D.Double(targetPos.x - startPos.x, targetPos.y - startPos.y);
			double length = Math.sqrt(Math.pow(vector.x, 2) + Math.pow(vector.y, 2));
			double angle = Math.acos(vector.x / length);
			double angle2 = Math.asin(vector.y / length);
			// cos(acos(v)) and sin(asin(v)) give back the unit vector, so the thrust point lies 10
			// px from the start toward the target. A vector of (6,8) yields start + (6,8).
			double thrustX = startPos.x
					+ Math.cos(angle) * 10.0;
			double thrustY = startPos.y
					+ Math.sin(angle2) * 10.0;
			if (target.isSelected()) {
				if (canHammerHit(target, attacker)) {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) stage
							.getSprite("Unit:" + target.getSerial());
					selectedSprite.setMode(5,
							selectedSprite.getAnchor(), game, -1, false);
					target.setActed(true);
					game.getServer().addTimeoutable(createUnitTimeout(target));
				}
				else if (target.getUnitType().hasAlternates()) {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) stage
							.getSprite("Unit:" + target.getSerial());
					selectedSprite.setMode(3, selectedSprite.getAnchor(), game, -1, false);
					target.setActed(true);
					game.getServer().addTimeoutable(createUnitTimeout(target));
				}
				else {
					// A plain target jolts 10 px in 50 ms, then eases back to its start over 500
					// ms.
					unitSprite.addAnimationStep(new AnimationStep(
							50, (int) thrustX, (int) thrustY, 1f, 0f, -1, false));
					unitSprite.addAnimationStep(new AnimationStep(500,
							(int) startPos.x, (int) startPos.y, 1f, 0f, -1, false));
				}
			}
			// Minor animations only if the attacker was selected
			if (attacker.isSelected()) {
				// Movement of the attacking unit
				shakeSprite(stage.getSprite(attacker.getSerial() + ""),
						attacker.getPosition(), 50,
						target.getUnitType().getOrder());
				AnimationStep ministerBack = new AnimationStep(75,
						(int) startPos.x, (int) startPos.y);
				// The stop observer sits on the last step queued on the target sprite, so it fires
				// only after any thrust steps queued above have finished.
				ministerBack.setStopObserver(createStopObserver(attacker.getSerial(), target, attacker));
				unitSprite.addAnimationStep(ministerBack);
				playUnitSound(target.getUnitType(), 500);
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	/**
	 * Checks whether a unit can use the HammerHit ability against the other unit.
	 */
	private final boolean canHammerHit(Unit attacker, Unit target) {
		// Only types with extra names qualify. A commander type qualifies against a unit of its
		// own team; a hammer type qualifies only while it holds the "HammerHitReady" action.
		if (attacker.getUnitType().hasExtraNames()) {
			if (attacker.getUnitType().getName().equals(COMMANDER_UNIT_TYPE)
					&& attacker.getTeam() == (target.getTeam()))
				return true;
			else if (attacker.getUnitType().getName().equals(HAMMER_UNIT_TYPE)
					&& attacker.hasAction("HammerHitReady")) {
				return true;
			}
		}
		return false;
	}

	private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";

	private static final String[] TERRAIN_NAMES;

	private static final String[] TERRAIN_IMAGE_EXTENSIONS;

	private static final String[] COMPASS_DIRECTIONS;

	private final void shakeSprite(final Sprite sprite,
			final Point tilePosition, final int duration, final int order) {
		double pixelX, pixelY;
		try {
			{
				Point2D.Double pixelPosition = pointToPixel(tilePosition);
				pixelX = pixelPosition.x;
				pixelY = pixelPosition.y;
			}

			// Earlier queued steps are dropped so the shake starts from the tile position and not
			// from a half-finished move.
			sprite.cancelAnimationSteps();
			sprite.addAnimationStep(new AnimationStep(
					duration, (int) pixelX, (int) pixelY, 1f, 0f, -1, false));
			final int shakeSpeed = 100;
			sprite.addAnimationStep(
					new AnimationStep(shakeSpeed,
							(int) pixelX, (int) pixelY - order, null));
			sprite.addAnimationStep(
					new AnimationStep(shakeSpeed,
							(int) pixelX, (int) pixelY, null));
			{
				// The second bounce is a quarter of the first, using integer division, with at
				// least 1 px. An order of 10 bounces 10 px then 2 px; an order of 3 bounces 3 px
				// then 1 px. The whole shake takes duration + 400 ms.
				int offset = Math.max(1, Math.round(order / 4));
				sprite.addAnimationStep(
						new AnimationStep(shakeSpeed,
								(int) pixelX, (int) pixelY - offset, null));
				sprite.addAnimationStep(
						new AnimationStep(shakeSpeed,
								(int) pixelX, (int) pixelY, null));
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	private final void showDamageText(Unit unit, DamageInfo damage,
			Point2D.Double damageDisplayPos) {
		int value = damage.amount;
		Color textColor = GameUtils.parseColor("255,0,0");
		Color outlineColor = Color.BLACK;
		int valueSign = 1;

		// In mode 2, or for a negative value, the shown sign is flipped. Mode 2 with 5 shows "-5"
		// in red; a value of -5 shows "5" in green.
		if (mode == 2
				|| value < 0) {
			if (mode == 2
					&& value > 0) {
				textColor = Color.red;
			}
			else {
				textColor = Color.GREEN;
			}
			valueSign = -1;
		}

		boolean isCritical = damage.hasFlag(6);
		boolean isShield = damage.hasFlag(7);
		// Critical overrides every colour chosen above and switches the outline to white. Shield
		// only changes the fill.
		if (isCritical) {
			textColor = GameUtils.parseColor("255,0,0");
			outlineColor = Color.WHITE;
		}
		else if (isShield) {
			textColor = GameUtils.parseColor("240,253,144");
		}

		TextSprite damageSprite = new TextSprite(2000004,
				valueSign * value + "", 14, 1, textColor, outlineColor);
		damageSprite.setGroupID("ALL_TILES");
		stage.addSprite(damageSprite);

		damageSprite.addAnimationStep(new AnimationStep((int) damageDisplayPos.x,
				(int) damageDisplayPos.y));
		// The number rises 35 px in 500 ms, optionally scales (1.5 critical, 0.75 shield) over 250
		// ms, then runs a final 750 ms step.
		TimedAnimationStep dStep = new TimedAnimationStep(500,
				(int) damageDisplayPos.x, (int) damageDisplayPos.y - 35);
		dStep.setTimeTransformer(new EaseInTransformer());
		damageSprite.addAnimationStep(dStep);
		if (isCritical) {
			damageSprite.addAnimationStep(
					new TimedAnimationStep(250, 1.5f));
		}
		else if (isShield) {
			damageSprite.addAnimationStep(
					new TimedAnimationStep(250, 0.75f));
		}
		damageSprite.addAnimationStep(
				new TimedAnimationStep(250 + 500, true));
	}

	private final void onUnitKilled(Unit removed) {
		Sprite dying = stage.getSprite(removed.getSerial() + "E");
		if (dying != null) {
			dying.addAnimationStep(new TimedAnimationStep(500, true));
		}
		// The child is looked up through unitsById by serial, so the instance stored in the map is
		// the one removed. Attack tiles are redrawn without the dead unit.
		if (selectedUnit != null
				&& selectedUnit.getChildren().contains(unitsById.get(removed.getSerial()))) {
			selectedUnit.getChildren().remove(unitsById.get(Integer.valueOf(removed.getSerial())));
			showAttackTiles(selectedUnit);
		}
		// A dead selected unit is deselected before it is pushed onto deadUnits.
		if (selectedUnit != null && selectedUnit.getSerial() == removed.getSerial()) {
			selectUnit2((Unit) null);
		}
		deadUnits.add(removed);
		updateFoodBar();
	}

	class SpriteAdder implements Runnable {
		private final Sprite sprite;

		public SpriteAdder(Sprite spriteToAdd) {
			this.sprite = spriteToAdd;
		}

		@Override
		public void run() {
			try {
				BattleScreen.this.stage.addSprite(sprite);
			}
			catch (TelvoTiaGameManagerImpl$Exception ignored) {}
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// gameOver is set whenever the forfeit popup is open. While it is set only the popup's two
		// commands are handled and every other command is dropped.
		if (gameOver) {
			if (e.getActionCommand().equals("ClosePopup")) {
				game.removePopUp();
				gameOver = false;
				game.playSound("pics/telvotia/_sounds/menu/button_cancel_acclivity_converted.wav");
			}
			else if (e.getActionCommand().equals("ForfeitYes")) {
				game.removePopUp();
				gameOver = false;
				// The first confirmation withdraws reinforcements; the second is the flight. After
				// two, "Forfeit" no longer opens a popup.
				forfeitCount++;
				game.getChannel().sendMsg("/forfeit", false, true);
				game.playSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav");
			}
			return;
		}
		// Every command below is ignored until the clock passes lastTickTime.
		if (System.currentTimeMillis() < lastTickTime) {
			return;
		}

		if (e.getActionCommand().equals("Reinforcement info click")) {
			reinforcementInfoSprite.cancelAnimationSteps();
			// The step aims at 0 while the box is expanded and at -1 while collapsed, then the
			// flag flips. The arrow image shows "up" once the box is expanded.
			reinforcementInfoSprite.addAnimationStep(
					new TimedAnimationStep(500, needsLayout ? 0 : -1, false));
			needsLayout = !needsLayout;
			reinforcementInfoButton.setImage(
					game.getImage(
							"pics/telvotia/_interface/buttons/dropdown_button-" +
									(needsLayout ? "up" : "down") + ".png"));
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("Food Info Click")) {
			foodInfoBox.cancelAnimationSteps();
			foodInfoBox.addAnimationStep(
					new TimedAnimationStep(500, foodInfoExpanded ? 0 : -1, false));
			foodInfoExpanded = !foodInfoExpanded;
			foodInfoButton.setImage(
					game.getImage(
							"pics/telvotia/_interface/buttons/dropdown_button-" +
									(foodInfoExpanded ? "up" : "down") + ".png"));
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("Forfeit") && forfeitCount < 2) {
			String popUpText =
					"Willst du wirklich den Rückzug antreten?#" +
							"Das bedeutet, dass deine Verstärkung abgezogen wird#" +
							"und du mit deinen Einheiten zurechtkommen musst. Selbst#" +
							"Verstärkung, die bereits im Anmarsch ist, wird umkehren#" +
							"                            und die Schlacht verlassen.                        ";
			if (forfeitCount == 1) {
				popUpText =
						"Willst du wirklich Fliehen?#" +
								"Falls du zwei Runden ohne Anzugreifen überstehst werden#" +
								"alle deine überlebenden Einheiten gerettet. Allerdings verzichtest#" +
								"du damit auf einen Großteil deiner Erfahrungspunkte und#" +
								"                           hast die Schlacht verloren.                             ";
			}
			game.showPopUp(3000020, popUpText, new String[] {
					"Ja",
					"Nein"
			}, new String[] {
					"ForfeitYes",
					"ClosePopup"
			}).addAnimationStep(
					new AnimationStep(stage.getDefaultWidth() / 2,
							stage.getDefaultHeight() / 2));
			gameOver = true;
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("SOUNDCLICK")) {
			// GameWindow.soundEnabled is static, so the mute state is shared by every window. The
			// event source must be an ImageSprite.
			if (GameWindow.soundEnabled) {
				battleModel.setMuted(true);
				GameWindow.soundEnabled = false;
				((ImageSprite) e.getSource()).setImage(game.getImage("pics/telvotia/sound_off.gif"));
				((ImageSprite) e.getSource()).setHoverImage(game.getImage("pics/telvotia/sound_off_hover.gif"));
			}
			else {
				battleModel.setMuted(false);
				GameWindow.soundEnabled = true;
				((ImageSprite) e.getSource()).setImage(game.getImage("pics/telvotia/sound_on.gif"));
				((ImageSprite) e.getSource()).setHoverImage(game.getImage("pics/telvotia/sound_on_hover.gif"));
			}
		}
		else if (e.getActionCommand().equals("TOGGLE_TEAM_CHAT")) {
			toggleTeamChat();
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("TOGGLE_CHAT_STAY_VISIBLE")) {
			toggleChatStayVisible();
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("OPEN_SBOX")) {
			game.getChannel().sendMsg("/sb-open", false, true);
		}
		else {
			if (e.getActionCommand().equals("READYBUTTON")) {
				// lastActionTime is compared in nanoseconds and needs a gap of more than 1000 ms.
				// 1,200,000,000 ns passes as 1200 ms; exactly 1000 ms does not.
				if (!actionAllowed || (GameUtils.currentNanos() - lastActionTime) / 1000000 <= 1000)
					return;
				// Creating end of turn protocol
				Protocol protocol = game.getProtocol().newProtocol("ACTION");
				protocol.setInt("UNIT_ID", -4);
				Protocol empty_position = protocol.newProtocol("HEX_POSITION");
				empty_position.setInt("X_POSITION", 0);
				empty_position.setInt("Y_POSITION", 0);
				protocol.set("HEX_POSITION", empty_position);
				game.getGameClient().sendProtocol(protocol);
				// All three turn buttons turn green and are disabled, so the end of turn cannot be
				// sent again from them until something re-enables them.
				readyButton.setImage(buttonGreenLargePath);
				readyButton.setEnabled(false);
				previousUnitButton.setImage(buttonGreenLargePath);
				previousUnitButton.setEnabled(false);
				nextUnitButton.setImage(buttonGreenLargePath);
				nextUnitButton.setEnabled(false);
				game.playSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav");
			}
			else if (e.getActionCommand().equals("RIGHTNEXTUNITBUTTON")) {
				if (boardEnabled) {
					currentPlayer++;
					selectNextUnit();
					game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
				}
			}
			else if (e.getActionCommand().equals("LEFTNEXTUNITBUTTON")) {
				if (boardEnabled) {
					currentPlayer--;
					selectNextUnit();
					game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
				}
			}
		}
	}
	
	private final void toggleChatStayVisible() {
		try {
			chatStayVisible = !chatStayVisible;
			ImageSprite chatSticky = (ImageSprite) stage.getSprite("toggleChatStayVisible");
			chatSticky.setNormalImage(
					game.getImage(
							chatStayVisible
									? "pics/telvotia/chat_toggle_sticky-enabled.png"
									: CHAT_STICKY_DISABLED_ICON));
			chatSticky.setHoverImage(
					game.getImage(
							chatStayVisible
									? CHAT_STICKY_ENABLED_HOVER_ICON
									: "pics/telvotia/chat_toggle_sticky-disabled_hover.png"));
			// Turning sticky on shows an unfocused chat. Turning it off fades a focused chat only
			// while the input is closed.
			if (chatStayVisible && !chatFocused) {
				showChat(false, true);
			}
			else if (!chatStayVisible && chatFocused && !chatVisible) {
				hideChat(false, true, false);
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	private final void toggleTeamChat() {
		ImageSprite teamChat = (ImageSprite) stage.getSprite("teamChat");
		if (teamChat != null) {
			teamChatEnabled = !teamChatEnabled;
			teamChat.setNormalImage(game
					.getImage(teamChatEnabled
							? "pics/telvotia/chat_toggle_team-enabled.png"
							: CHAT_TEAM_DISABLED_ICON));
			teamChat.setHoverImage(game
					.getImage(teamChatEnabled
							? CHAT_TEAM_ENABLED_HOVER_ICON
							: "pics/telvotia/chat_toggle_team-disabled_hover.png"));
		}
	}

	private final String getOtherTeamNames() {
		String result = "";
		UnitType2 me = game.getLocalPlayer();
		for (UnitType2 player : game.getPlayers2()) {
			// This collects players of the same rank with a different defense value. Their keys
			// are joined with commas, with no trailing comma; the result is empty when none match.
			if (me.defense != player.defense
					&& me.rank == player.rank) {
				if (!"".equals(result)) {
					result += ",";
				}
				result += player.key;
			}
		}

		return result;
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		try {
			if (e.getSource() instanceof TextPanelSprite) {
				// Pending unread butler messages are counted down first. Such a change does not
				// flash the chat.
				if (game.getUnreadButlerCount() > 0) {
					game.decrementUnreadButler();
				}
				else {
					// The first panel change is swallowed and does not flash the chat.
					if (skipFirstChange) {
						skipFirstChange = false;
					}
					else {
						// Showing and then hiding with a trailing delay flashes the chat for new
						// text.
						showChat(false, true);
						hideChat(false, false, true);
					}
				}
			}
			else if (e.getSource() instanceof MinimapSprite) {
				int lastClickX = mapLayer.getClickX();
				int lastClickY = mapLayer.getClickY();
				// The view offset is the negated pixel position of the clicked cell: cell 5 with
				// 64 px tiles at zoom 1.5 gives -480.
				viewOffsetX = (int) -(lastClickX * tileWidth * zoom);
				viewOffsetY = (int) -(lastClickY * tileHeight * zoom);
				recenterView();
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	private final void cancelChatAnimations(boolean forced) {
		stage.getSprite("chat").cancelAnimationSteps();
		// The input sprite's steps are kept unless the call is forced.
		if (forced) {
			stage.getSprite("chatinput").cancelAnimationSteps();
		}
	}

	private final void showChat(boolean forced, boolean interrupt) {
		if (interrupt) {
			cancelChatAnimations(forced);
		}
		chatFocused = true;
		int opacity = 0;
		
		// chatFocused was just set to true, so opacity always ends up 0xFF here.
		if (chatStayVisible && !forced) {
			opacity = 0xFF;
		}
		else if (chatFocused) {
			opacity = 0xFF;
		}
		Sprite chatOverlay = stage.getSprite("chat");
		if (chatOverlay != null) {
			chatOverlay.addAnimationStep(new TimedAnimationStep(
					500, opacity, false));
			// The input is opened only once. Focus, panel mouse events and editing are switched on
			// together only if the "chatinput" sprite exists.
			if (forced && !chatVisible) {
				chatVisible = true;
				Sprite chatBackdrop = stage.getSprite("chatinput");
				if (chatBackdrop != null) {
					chatBackdrop.addAnimationStep(new TimedAnimationStep(
							100, opacity, false));
					chatInput.requestFocus();
					chatPanel.setReceiveMouseEventsEnabled(true);
					chatInput.setEditable(true);
				}
			}
			((TextPanelSprite) chatOverlay).setVisibility(
					chatVisible);
		}

		Sprite chatToggle = stage.getSprite("toggleChatStayVisible");
		if (chatToggle != null) {
			chatToggle.addAnimationStep(new TimedAnimationStep(0, opacity, false));
		}

		chatToggle = stage.getSprite("teamChat");
		if (chatToggle != null) {
			chatToggle.addAnimationStep(new TimedAnimationStep(0, opacity, false));
		}
	}

	private final void hideChat(boolean forced, boolean interrupt, boolean trailing) {
		if (interrupt) {
			cancelChatAnimations(forced);
		}
		TimedAnimationStep hideStep;
		Sprite chatFront = stage.getSprite("chat");
		if (chatFront != null) {
			Sprite chatBackdrop = stage.getSprite("teamChat");
			Sprite chatSticky = stage.getSprite("toggleChatStayVisible");
			// A sticky chat is never faded: it is kept opaque and focused.
			if (chatStayVisible) {
				chatFocused = true;
				hideStep = new TimedAnimationStep(
						500, 0xFF, false);
				chatFront.addAnimationStep(hideStep);
			}
			else if (chatFocused && chatVisible == forced) {
				chatFocused = false;
				// With trailing, the chat stays for 4000 ms before the 1000 ms fade, so a new
				// message shows for about 5 s.
				if (trailing) {
					hideStep = new TimedAnimationStep(4000);
					chatFront.addAnimationStep(hideStep);
					
					if (chatSticky != null) {
						hideStep = new TimedAnimationStep(4000);
						chatSticky.addAnimationStep(hideStep);
					}
				}
				hideStep = new TimedAnimationStep(1000, 0x01, false);
				chatFront.addAnimationStep(hideStep);
				if (chatSticky != null) {
					hideStep = new TimedAnimationStep(1000, 0x00, false);
					chatSticky.addAnimationStep(hideStep);
				}
			}
			// Closing the input also turns off panel mouse events and editing, mirroring showChat.
			if (forced && chatVisible) {
				chatVisible = false;
				hideStep = new TimedAnimationStep(
						500, 0x01, false);
				Sprite chatToggle = stage.getSprite("chatinput");
				if (chatToggle != null) {
					chatToggle.addAnimationStep(hideStep);
					chatPanel.setReceiveMouseEventsEnabled(false);
					chatInput.setEditable(false);
				}
				if (chatBackdrop != null) {
					chatBackdrop.addAnimationStep(
							new TimedAnimationStep(500, 0x00, false));
				}
			}
			((TextPanelSprite) chatFront).setVisibility(
					chatVisible);
		}
	}

	@Override
	public void clear2() {
		// The ambient sound is stopped before the references are dropped. With stage null, the
		// screen cannot be used after this.
		if (ambientSound != null) {
			ambientSound.stop();
		}
		game = null;
		stage.removeAll();
		stage = null;
	}

}
