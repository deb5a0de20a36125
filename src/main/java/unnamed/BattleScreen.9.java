package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import base.KImage;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

public class BattleScreen implements TileUpdateListener, MouseListener, MouseMotionListener,
		KeyListener, ActionListener, ChangeListener {

	private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";
	private static final String buttonLargeHoverPath = "pics/telvotia/_interface/buttons/button-large-noglow_hover";
	private static final String buttonGreenLargePath = "pics/telvotia/_interface/buttons/button-green-large-noglow";
	private static final String previousLabel = "Vorherige", nextLabel = "Nächste";
	public static boolean debugMode;
	private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
	private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";
	private static final String CHAT_STICKY_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-enabled_hover.png";
	private static final String CHAT_STICKY_DISABLED_ICON = "pics/telvotia/chat_toggle_sticky-disabled.png";
	private static final String KILL_THE_KING_MODE = "kill the king player";
	private static final int INFO_PANEL_X = 609;
	private static final int INFO_PANEL_Y = 225;
	private static final int INFO_PANEL_HEIGHT = 345;
	private static final String CHAT_INPUT_ID = "chatinput";
	private static final String ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
	private static final String[] OWNER_SUFFIXES;
	private static final String[] TEAM_COLORS;
	public static final String[] ACTION_KEYS;
	private static final String LEFT_NEXT_UNIT_BUTTON = "Left Next Unit Button";
	private long lastActionTime = 0;

	public ImageLoader game;
	private Stage stage;
	/** All game units by id */
	private Map<Integer, Unit> unitsById;
	/* all game Tiles */
	private LinkedHashMap<Point, Tile> tilesByPoint;
	private ShapeSprite lineOverlay;
	private Sprite activeInfoSprite;
	private byte activeTeam = -1;
	private boolean animateUnits;
	private ButtonSprite movePhaseBar;
	private ButtonSprite forfeitButton;
	private Point bannerPosition = new Point(1002, 593);
	private ButtonSprite readyButton;
	private boolean canMove;
	/** Currently selected unit */
	private Unit selectedUnit;
	/* current phase: 0 = move phase, 1 = attack phase */
	private byte mode;
	private boolean actionAllowed;
	private boolean clickBlocked;

	/** units that are still movable or attackable this turn */
	private Queue<Unit> pendingUnits;

	/** units already handled this turn */
	private List<Unit> clearedUnits;
	private ButtonSprite previousUnitButton;
	private ButtonSprite nextUnitButton;
	private Unit defenderUnit;

	private SoundEffectCache battleModel;

	private Stack<Unit> deadUnits;

	private long lastClickTime;
	private SpriteFactory spriteFactory;
	private ImageSprite reinforcementInfoButton, foodInfoButton;
	private byte pendingPopupAction = -1;

	/** units whose death shows a knockback effect */
	private Set<Integer> knockbackTypes = new HashSet<Integer>();

	private long lastTickTime = 0;

	/**
	 * Defers adding a sprite to the stage through a Runnable. A failure to add is dropped
	 * silently.
	 */
	class SpriteAdder implements Runnable {
		private final Sprite sprite;

		public SpriteAdder(Sprite sprite) {
			this.sprite = sprite;
		}

		@Override
		public void run() {
			try {
				stage.addSprite(sprite);
			} catch (TelvoTiaGameManagerImpl$Exception e) {
				return;
			}
		}
	}

	@Override
	public void setTimer(byte mode, long globalDuration, boolean init) {
		refreshState();
		// Drains every queued death. A unit that is alive again by now is dropped without any
		// effect.
		while (!deadUnits.isEmpty()) {
			Unit unit = deadUnits.pop();
			if (unit.isAlive())
				continue;
			// The tile occupant is updated before the position is cleared, because the tile lookup
			// needs the old position.
			if (unit.getPosition() != null) {
				updateTileOccupant(tilesByPoint.get(unit.getPosition()), unit);
				unit.setPosition(null);
			}
			Sprite sprite = stage.getSprite(unit.getSerial() + "");
			if (sprite != null)
				sprite.addAnimationStep(new TimedAnimationStep(500, true));
			if (knockbackTypes.contains(unit.getLevel())) {
				Point2D.Double position = pointToPixel(unit.getPosition());
				ImageSprite back = spriteFactory.createImageSprite(2000002,
						game.getImage("pics/telvotia/_units/effects/knockback/effect_knockback_001...alwayscopy.gif"),
						null, "ALL_TILES", (int) (position.getX()), (int) (position.getY()), null);
				back.addAnimationStep(new TimedAnimationStep(0, 0, false));
				back.addAnimationStep(new TimedAnimationStep(1000, 0, false));
				back.addAnimationStep(new TimedAnimationStep(0, -1, false));
				back.addAnimationStep(new TimedAnimationStep(500, true));
			}
		}

		// Same phase and not an initial call: only the countdown is re-timed. The bar's current
		// step is replaced by one that shrinks the clip to zero width over globalDuration. The
		// return skips the banner, the button reset and the lastClickTime update.
		if (this.mode == mode && !init) {
			if (canMove) {
				AnimationStep current = movePhaseBar.lastAnimationStep();
				movePhaseBar.cancelAnimationSteps();
				int width = movePhaseBar.getWidth();
				int height = movePhaseBar.getHeight();
				Rectangle clip = new Rectangle(-width / 2, -height / 2, 0, height);

				movePhaseBar.addAnimationStep(current.deriveStep((int) globalDuration, clip));
			}
			return;
		}
		// Shares the monitor with setEffects and setMarkers, so phase changes never interleave
		// with unit updates.
		synchronized (this) {
			if (actionAllowed)
				lastActionTime = Utils.currentTime();
			if (canMove)
				moveBanner(globalDuration);
			readyButton.setBackgroundImage(buttonLargePath);
			readyButton.setInactive(true);
			previousUnitButton.setBackgroundImage(buttonLargePath);
			previousUnitButton.setInactive(true);
			nextUnitButton.setBackgroundImage(buttonLargePath);
			nextUnitButton.setInactive(true);
			pendingUnits.clear();
			clearedUnits.clear();

			showPhaseBanner(mode);
			if (mode == 0) {
				if (canMove) {
					selectUnit2(null);
				}
				showAttackTiles(null);
				if (canMove) {
					movePhaseBar.setText("Bewegungsphase");
					forfeitButton.setText("Bewegungsphase");
				}
				if (game.getMapHeader().gameMode != 3)
					game.playSound("pics/telvotia/_sounds/combat/jingle_nextPhase_cfork.wav");
			}
			else if (mode == 1) {
				if (canMove) {
					selectUnit2(null);
				}
				resetSprites();
				activeInfoSprite.addAnimationStep(new AnimationStep(0, 0, 0, 1.0f, 0.0f, 0, false));

				lineOverlay.addAnimationStep(new AnimationStep(0, 0, 0, 1.0f, 0.0f, 0, false));

				resetRangeMarkers();

				stage.removeSpritesOfGroup("Range Tiles");

				if (canMove) {
					movePhaseBar.setText("Angriffsphase");
					forfeitButton.setText("Angriffsphase");
				}
				if (game.getMapHeader().gameMode != 3)
					game.playSound("pics/telvotia/_sounds/combat/jingle_nextPhase_cfork.wav");
			}
			// This must stay after showPhaseBanner. That method compares the old this.mode with
			// the new mode to decide whether to play the banner and how long to delay it.
			this.mode = mode;
			updateUnitEffects(true, mode);
			clickBlocked = false;
			// Ready and next/previous buttons turn green and clickable only when allUnitsIdle()
			// holds. Otherwise they stay inactive from the reset above.
			if (allUnitsIdle()) {
				readyButton.setBackgroundImage(buttonGreenLargePath);
				readyButton.setInactive(false);
				previousUnitButton.setBackgroundImage(buttonGreenLargePath);
				previousUnitButton.setInactive(false);
				nextUnitButton.setBackgroundImage(buttonGreenLargePath);
				nextUnitButton.setInactive(false);
			}
		}
		lastClickTime = Utils.currentTime();
	}

	private final void showPhaseBanner(byte mode) {
		try {
			// Plays only for a real phase change. It is also skipped when the new mode equals
			// pendingPopupAction.
			if (canMove && this.mode != mode && mode != pendingPopupAction) {
				// Leaving the attack phase (this.mode == 1) delays the flash by 1000 ms and
				// shortens it to 1000 ms. Otherwise it runs 2000 ms with no delay, so it always
				// ends 2000 ms after this call.
				flashPhaseTitle(2000 - (this.mode == 1 ? 1000 : 0), (this.mode == 1 ? 1000 : 0));
				ImageSprite phaseChangeSprite = (ImageSprite) stage.getSprite("PhaseChangeSprite");
				phaseChangeSprite.cancelAnimationSteps();
				boolean changed = false;
				if (mode == 1) {
					phaseChangeSprite.setImage(game.getImage("pics/telvotia/_interface/intertitles/attack.png"));
					changed = true;
				} else if (mode == 0) {
					phaseChangeSprite.setImage(game.getImage("pics/telvotia/_interface/intertitles/move.png"));
					changed = true;
				}

				if (changed) {
					// elastic banner animation
					float xS1 = 0.98f, yS1 = 1.05f;
					float xS2 = 0.96f, yS2 = 1.1f;
					float xS3 = 0.94f, yS3 = 1.12f;
					float xS4 = 1.28f, yS4 = 0.78f;

					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(this.mode == 1 ? 1000 : 0));
					phaseChangeSprite.addAnimationStep(new AnimationStep(-phaseChangeSprite
							.getWidth() / 2, 323));
					phaseChangeSprite.addAnimationStep(new AnimationStep(400, 410, 323));
					// The x shift is width * (1 - scale). For example, width 200 and xS1 0.98 give
					// 410 + 4 = 414, so squashing keeps the banner anchored while it wobbles.
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(
							(50),
							410 + (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS1)), 323, xS1,
							yS1));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(
							(50),
							410 + (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS2)), 323, xS2,
							yS2));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(
							(50),
							410 + (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS1)), 323, xS1,
							yS1));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep((50), 410, 323, 1.0f, 1.0f));

					TimedAnimationStep stretch = new TimedAnimationStep(100, 390, 323);
					stretch.setTimeTransformer(new EaseInTransformer());
					phaseChangeSprite.addAnimationStep(stretch);
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(500, false));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(150,
							390, 323));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep((75),
							390 - (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS1)), 323, xS1, yS1));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep((75),
							390 - (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS3)), 323, xS3, yS3));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep((75),
							390 - (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS1)), 323, xS1, yS1));
					// Ends at 781 + width/2. 781 is the width of the flash overlay, so the banner
					// finishes wholly past its right edge.
					TimedAnimationStep finalStep = new TimedAnimationStep((400),
							781 + phaseChangeSprite.getWidth() / 2, 323, xS4, yS4);
					finalStep.setTimeTransformer(new EaseOutTransformer());
					phaseChangeSprite.addAnimationStep(finalStep);
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
				}
			}
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void flashPhaseTitle(int duration, int delay) {
		try {
			RectangleSprite background = new RectangleSprite(2999999, null,
					Utils.parseColor("0,0,0"),
					new Rectangle(781, 647), false);
			background.setGroupID("ALL_UI_TILES");
			background.addAnimationStep(new AnimationStep(0, 390, 366, 1.0f, 0.0f, 0, false));
			background.addAnimationStep(new TimedAnimationStep(delay));
			// The fade-in and fade-out each take 20% of duration, and the rest is the hold. For
			// 2000 ms that gives 400 ms to alpha 128, a 1200 ms hold and 400 ms back to 0.
			int flash = (int) (duration * 0.2);
			background.addAnimationStep(new TimedAnimationStep(flash, 128, false));
			background.addAnimationStep(new TimedAnimationStep(duration - (flash << 1), false));
			background.addAnimationStep(new TimedAnimationStep(flash, 0, true));
			stage.addSprite(background);
			// Set to now + duration. The delay passed in is not included.
			lastTickTime = System.currentTimeMillis() + duration;
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void moveBanner(long globalDuration) {
		movePhaseBar.cancelAnimationSteps();
		int movePhaseWidth = movePhaseBar.getWidth();
		int movePhaseHeight = movePhaseBar.getHeight();
		int x = bannerPosition.x - movePhaseWidth / 2;
		int y = bannerPosition.y;
		Rectangle rectangle = new Rectangle(-movePhaseWidth / 2, -movePhaseHeight / 2, movePhaseWidth, movePhaseHeight);

		movePhaseBar.addAnimationStep(new AnimationStep(x, y, rectangle));
		// A globalDuration of -1 means no countdown, and the bar stays at full width. Otherwise
		// the second step shrinks the clip width to 0 over globalDuration ms.
		if (globalDuration != -1) {
			Rectangle clip = new Rectangle(-movePhaseWidth / 2, -movePhaseHeight / 2, 0, movePhaseHeight);
			movePhaseBar.addAnimationStep(new AnimationStep((int) globalDuration, x, y, clip));
		}
	}

	@Override
	public void setEffects(List<AttackUpdate> effects) {
		synchronized(this) {
			// collect the data to draw for effects
			for(Unit unit : unitsById.values()) {
				// Links are rebuilt from scratch on every update, so an attack missing from
				// effects disappears.
				unit.getChildren().clear();
			}
			for(AttackUpdate effect :  effects) {
				// A negative targetId adds no link. The attacker id is expected to be present in
				// unitsById.
				if(effect.targetId >= 0)
					unitsById.get(effect.attackerId).getChildren().add(unitsById.get(effect.targetId));
				if(selectedUnit != null && selectedUnit.getSerial() == effect.attackerId) {
					showAttackTiles(selectedUnit);
				}
			}
		}
		stage.repaint();
	}
	
	@Override
	public void setMarkers(List<DamageUpdate> markers) {
		synchronized(this) {
			for(DamageUpdate marker: markers) {
				Unit unit = unitsById.get(marker.unitId);
				int previousTicksRemaining = unit.getHitsToKill();
				// A sourceId of -1 sets health absolutely, as the type's maximum minus amount. Any
				// other source subtracts from the current health.
				if(marker.sourceId == -1) {
					unit.setHealth(unit.getUnitType().getHealth() - marker.amount);
				} else {
					unit.setHealth(unit.getHealth() - marker.amount);
				}
				int newTicksRemaining = unit.getHitsToKill();
				// Health is always applied. With animateUnits off, every death, text and animation
				// below is skipped.
				if(!animateUnits)
					continue;
				if(!unit.isAlive()) {
					// unit died
					onUnitKilled(unit);
					SmileyUnitSprite sprite = (SmileyUnitSprite) stage.getSprite("Unit:" + unit.getSerial());
					if(sprite != null) {
						UnitDefinition unitType = unit.getUnitType();
						sprite.setMode(4, HexGeometry.BOTTOM_CENTER.getValue(), game, -1, false);
						// Units with attack -1 get a flag effect in their team's colour when they
						// die.
						if(unitType.getAttack() == -1) {
							ImageSprite flagEffectSprite = spriteFactory.createImageSprite(
									2000000,
									game.getImage("pics/telvotia/_units/effects/domination/flageffect_color-" +  ((GridPosition) game.getPlayers().get(unit.getTeam())).colorName + "...alwayscopy.gif"),
									null, sprite.getGroupID(), sprite.getCurrentAnimationStep().x - unitType.getAbsolutePosition()[0], sprite.getCurrentAnimationStep().y - (10 + unitType.getAbsolutePosition()[1]), null);
							flagEffectSprite.addAnimationStep(new TimedAnimationStep(1000, -1, true));
						}
					}
					// play the unit's death sound
					String extraNames = unit.getUnitType().getExtraNames();
					if (extraNames != null && !extraNames.equals("")) {
						AudioClip2 explode = battleModel.getClip("pics/telvotia/sounds/" + extraNames);
						if (explode != null)
							explode.play();
					}
				}
				// Damage text and hit animation appear only for selected units.
				if (!unit.isSelected())
					continue;
				Point2D.Double pixel = pointToPixel(unit.getPosition());
				// Damage a unit does to itself (sourceId == unitId) gets no text and no hit
				// animation.
				if(marker.sourceId != marker.unitId) {
					showDamageText(unit, marker, pixel);
				}
				if (defenderUnit != null && defenderUnit.getSerial() == unit.getSerial())
					showUnitInfo(unit);
				if(marker.sourceId != marker.unitId) {
					// The last argument is the number of hit-to-kill ticks lost by this marker. It
					// can be 0 when the damage did not cross a tick.
					animateHealthChange(unit, marker, pixel, previousTicksRemaining - newTicksRemaining);
				}
			}
		}
		stage.repaint();
	}

	private final void animateHealthChange(Unit unit, DamageUpdate marker, Point2D.Double unitPosition, int tickDifference) {
		try {
			Unit attacker = unitsById.get(marker.sourceId);
			if(attacker != null) {
				Point2D.Double sourcePosition = gridToPixel(marker.column, marker.row);
				if(attacker.getLevel() != activeTeam && attacker.isSelected()) {
					issueUnitAction(attacker, unit.getPosition());
				}
				UnitDefinition shooterUnitType = attacker.getUnitType();
				// Attack type 0 is melee, 1 and 2 are the two projectile variants. Any other value
				// shows no attack animation, but the shoot sound still plays.
				switch(shooterUnitType.getAttackType()) {
				case 0:
					animateMelee(unit, attacker, unitPosition, sourcePosition);
					break;
				case 1:
					fireProjectile2(unit, attacker, unitPosition, sourcePosition);
					break;
				case 2:
					// The damaged unit is passed first and the shooter second. Inside
					// fireProjectile, "sourceUnit" is therefore the target and "targetUnit" the
					// shooter, and the projectile flies from sourcePosition to unitPosition.
					fireProjectile(unit, attacker, unitPosition, sourcePosition);
					break;
				}
				String shootSound = shooterUnitType.pickShootSound();
				if (shootSound != null && !shootSound.equals("")) {
					AudioClip2 shootClip = battleModel.getClip("pics/telvotia/sounds/" + shootSound);
					if (shootClip != null)
						shootClip.play();
				}
			}
			// Only when at least one tick was lost. Both sprites blink to alpha 0, and they return
			// to 255 over 500 ms only if the unit survived.
			if(tickDifference > 0) {
				UnitDefinition targetUnitType = unit.getUnitType();
				SmileyUnitSprite effectSprite = (SmileyUnitSprite) stage.getSprite("Unit:" + unit.getSerial());
				effectSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
				UnitShadowSprite shadowSprite = (UnitShadowSprite) stage.getSprite("UnitShadow:" + unit.getSerial());
				shadowSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
				if(unit.isAlive()) {
					effectSprite.addAnimationStep(new TimedAnimationStep(500, 255, false));
					shadowSprite.addAnimationStep(new TimedAnimationStep(500, 255, false));
				}
				// create a copy of the unit sprite and animate it
				int unitPosX = 0 + targetUnitType.getAbsolutePosition()[0];
				int unitPosY = 10 + targetUnitType.getAbsolutePosition()[1];
				SmileyUnitSprite effectSprite2 = cloneSprite(effectSprite, null);
				// The clone shows the old tick count (current plus lost) and fades out over 500 ms
				// above the updated sprite.
				effectSprite2.setVisibleCount(effectSprite.unit.getHitsToKill() + tickDifference);
				effectSprite2.addAnimationStep(new AnimationStep(unitPosX, unitPosY));
				effectSprite2.addAnimationStep(new TimedAnimationStep(500, 0, true));
				stage.addSprite(effectSprite2);
				UnitShadowSprite shadowSprite2 = new UnitShadowSprite(
						shadowSprite.getZIndex(), null, shadowSprite.getUnit(), game.getServer());
				shadowSprite2.setGroupID(unit.getSerial() + "");
				shadowSprite2.setPointCount(effectSprite.unit.getHitsToKill() + tickDifference);
				int shadowPosX = 0 + targetUnitType.getShadowOffset()[0];
				int shadowPosY = 10 + targetUnitType.getShadowOffset()[1];
				shadowSprite2.addAnimationStep(new AnimationStep(
						shadowPosX, shadowPosY));
				shadowSprite2.addAnimationStep(new TimedAnimationStep(500, 0, true));
				stage.addSprite(shadowSprite2);
				if(targetUnitType.getExtra() != null && !targetUnitType.getExtra().equals("")) {
					SmileyUnitSprite effectSprite3 = cloneSprite(effectSprite, null);
					// This copy shows only the lost ticks and drifts 100 px upward while fading
					// out.
					effectSprite3.setVisibleCount(tickDifference);
					effectSprite3.setMode(4, 0, game, -1, false);
					effectSprite3.addAnimationStep(new AnimationStep(0, unitPosX, unitPosY, 0));
					effectSprite3.addAnimationStep(new AnimationStep(500, unitPosX, unitPosY,
							0));
					effectSprite3.addAnimationStep(new AnimationStep(500, unitPosX, unitPosY - 25,
							-1));
					effectSprite3.addAnimationStep(new AnimationStep(1000,
							unitPosX, unitPosY - 75, -1));
					effectSprite3.addAnimationStep(new AnimationStep(500, unitPosX, unitPosY - 100,
							0, true));
					effectSprite3.setVisibleCount(tickDifference);
					stage.addSprite(effectSprite3);
				}
			}
			if(!unit.isAlive()) {
				Sprite sprite = stage.getSprite(unit.getSerial() + "");
				sprite.addAnimationStep(new AnimationStep(500, (int) unitPosition.x, (int) unitPosition.y, 0));
			}
		} catch (TelvoTiaGameManagerImpl$Exception e) {}
	}
	
	/**
	 * Returns null if construction fails, so callers that dereference the result depend on it
	 * succeeding.
	 */
	private final SmileyUnitSprite cloneSprite(SmileyUnitSprite source, String attach) {
		try {
			SmileyUnitSprite result = new SmileyUnitSprite(
					source.getZIndex(), attach, source.unit, null, game);
			result.setGroupID(source.unit.getSerial() + "");
			result.setMode(source.getModeIndex(),
					source.getAlignment(), game, -1, false);
			return result;
		} catch (TelvoTiaGameManagerImpl$Exception e) {}
		return null;
	}

	private final void playUnitSound(UnitDefinition unitType, int delay) {
		String pickedSound = unitType.pickImpactSound();
		// Skipped when sound is disabled or the type has no impact sound. A positive delay lets
		// the sound line up with the projectile hit.
		if (pickedSound == null || pickedSound.equals("") || !ImageLoader.soundEnabled)
			return;
		AudioClip2 clip = battleModel.getClip("pics/telvotia/sounds/" + pickedSound);
		if (clip != null)
			stage.addSound(clip, delay, null);
	}

	private final void fireProjectile(Unit sourceUnit, Unit targetUnit, Point2D.Double targetPosition, Point2D.Double positionInPixel) {
		double deltaX = targetPosition.x - positionInPixel.x, deltaY = targetPosition.y - positionInPixel.y;
		double dist = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
		double xAngle = Math.acos(deltaX / dist);
		double yAngle = Math.max(xAngle, Math.asin(deltaY / dist)) * Math.signum(deltaY);
		// Straight left (deltaY 0, acos giving PI) would be multiplied by signum(0) = 0. This
		// restores the angle to PI.
		if (deltaY == 0 && xAngle == Math.PI)
			yAngle = xAngle;
		if (targetUnit.isSelected()) {
			// When the shooter is selected, it switches to an attack mode (5 or 3), is marked as
			// acted, and a timeout is registered for it.
			if(canHammerHit(targetUnit, sourceUnit)) {
				SmileyUnitSprite dudeSprite = (SmileyUnitSprite) stage.getSprite("Unit:" + targetUnit.getSerial());
				dudeSprite.setMode(5,
						dudeSprite.getDirection(), game, -1, false);
				targetUnit.setActed(true);
				game.getServer().addTimeoutable(createUnitTimeout(targetUnit));
			} else if(targetUnit.getUnitType().hasAlternates()) {
				SmileyUnitSprite dudeSprite = (SmileyUnitSprite) stage.getSprite("Unit:" + targetUnit.getSerial());
				dudeSprite.setMode(3,
						dudeSprite.getDirection(), game, -1, false);
				targetUnit.setActed(true);
				game.getServer().addTimeoutable(createUnitTimeout(targetUnit));
			}
		}
		// A type with an empty title shoots a plain black 10 px circle instead of an image.
		KImage backgroundFx = targetUnit.getUnitType().getTitle() != null && !targetUnit.getUnitType().getTitle().isEmpty() ? SmileyUnitSprite.loadProjectileImage(targetUnit.getUnitType(), game) : null;
		Sprite fxSprite = null;
		if (backgroundFx == null)
			fxSprite = new RectangleSprite(2000003, "Schuss" + System.nanoTime(), Color.BLACK,
					new Ellipse2D.Double(-5, -5, 10, 10));
		else 
			fxSprite = new ImageSprite(2000003, "Schuss" + System.nanoTime(), backgroundFx,
					null, null, null);
		fxSprite.setGroupID("ALL_TILES");
		fxSprite.setIgnoreClipOffscreenSpritesEnabled(true);
		stage.addSprite(fxSprite);
		// The wait before launch applies only to a selected shooter. Otherwise the projectile
		// starts at once.
		int minLevel = targetUnit.isSelected() ? targetUnit.getUnitType().getMinLevel() : 0;
		int lowLevel = targetUnit.getUnitType().getBonus();

		double yPos = Math.toDegrees(yAngle);
		int xOffset = targetUnit.getUnitType().getGrid()[(int) (yPos / 360 / 6.0)][0];
		int yOffset = targetUnit.getUnitType().getGrid()[(int) (yPos / 360 / 6.0)][1];
		double r = Math
				.toDegrees(targetUnit.getUnitType().isEnabled() ? yAngle : 0);
		// The start step is repeated: the first places it, the second holds it for minLevel ms,
		// and the rest switch the flag to -1 before flight.
		fxSprite.addAnimationStep(new AnimationStep(0, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, 0, false));
		fxSprite.addAnimationStep(new AnimationStep(minLevel, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, 0, false));
		fxSprite.addAnimationStep(new AnimationStep(0, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, 0, false));
		fxSprite.addAnimationStep(new AnimationStep(0, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, -1, false));
		fxSprite.addAnimationStep(new AnimationStep(0, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, -1, false));
		AnimationStep scaleStep = new ScaleStep(500, (int) targetPosition.x,
				(int) targetPosition.y, 0.01f, 0.05f, 1f,
				(float) r / 360.0f, -1, false);
		fxSprite.addAnimationStep(scaleStep);
		// The stop observer sits on the 500 ms travel step, so it fires on arrival rather than at
		// the end of the linger.
		scaleStep.setStopObserver(createStopObserver(sourceUnit.getSerial(), targetUnit, sourceUnit));
		// After arrival the projectile lingers lowLevel ms before its final step.
		fxSprite.addAnimationStep(new AnimationStep(lowLevel, (int) targetPosition.x,
				(int) targetPosition.y, 1f, (float) r / 360.0f, 0, true));
		// Shake and impact sound both start at minLevel + 500 ms, the moment the travel step ends.
		shakeSprite(stage.getSprite(sourceUnit.getSerial() + ""), sourceUnit.getPosition(), minLevel + 500, targetUnit.getUnitType().getAliasGroup());
		playUnitSound(targetUnit.getUnitType(), minLevel + 500);
	}
}
