package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.CommonTextField;
import base.KImage;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

public class BattleScreen implements Screen, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener
{
	private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";
	private static final String buttonLargeHoverPath = buttonLargePath + "_hover";
	private static final String buttonGreenLargePath = "pics/telvotia/_interface/buttons/button-green-large-noglow";
	
	private static final String previousLabel = "Vorherige";
	
	private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";

	private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";

	private static final String CHAT_STICKY_DISABLED_ICON = "pics/telvotia/chat_toggle_sticky-disabled.png";
	
	private static final String CHAT_STICKY_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-disabled_hover.png";

	private static final int CHAT_PANEL_HEIGHT = 225;
	
	private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
	
	private static final String[] COMPASS_DIRECTIONS;
	private static final byte[][] PALETTE_TABLE;
	private static final Object HAMMER_UNIT_TYPE;
	private static final Object COMMANDER_UNIT_TYPE;
	private static final Color HIGHLIGHT_COLOR;

	public GameWindow game;
	private Stage stage;
	private Map<Integer, Unit> unitsById;
	private LinkedHashMap<Point, Tile> tilesByPoint;
	private int tileWidth;
	private int tileHeight;
	private CommonTextField chatInput;
	private TextPanelSprite chatPanel;
	private Map<Point, BuildingSprite> cityTiles = new HashMap<Point, BuildingSprite>();
	private int hoverRange = 0;
	private boolean teamChatEnabled = true;
	private SoundEffectCache battleModel;
	private Map<String, WinningZone> flagSprites;
	private int[] flagCounts;
	private SpriteFactory spriteFactory;
	private int foodBonus = 0;
	private int bonusCount = 0;
	private ByteSize[] regions;
	private ReinforcementBoxSprite reinforcementInfoSprite;
	private ImageSprite reinforcementInfoButton;

	@Override
	public void setRoutes(List<ActionDef> routeUpdates)
	{
		for (ActionDef newRoute : routeUpdates)
		{
			// The route's range field is used as the unit id. Updates for ids with no known unit
			// are skipped.
			Unit u = unitsById.get(newRoute.range);
			if (u != null)
			{
				Action a = new Action(newRoute);
				// One sprite ID per unit and action key. Removing it first means a repeated update
				// replaces the icon instead of stacking a second one, and a removal update clears
				// it.
				String spriteID = "Special:" + newRoute.range + ":" + a.key;
				stage.removeSprite(spriteID);

				// Actions are added only when the update is instant and the unit is alive. Every
				// other update, including one for a dead unit, takes the removal branch.
				if (newRoute.instant && u.isAlive())
				{
					u.getActions().add(a);
					if (!a.effect.equals(""))
					{
						ImageSprite sp = new ImageSprite(a.repeatable ? 2000000
							: 2000004, spriteID, game.getImage("pics/telvotia/" + a.effect), null, null, null);
						sp.setGroupID("" + newRoute.range);
						sp.addAnimationStep(new AnimationStep(0, 0));

						stage.addSprite(sp);

						// Grounded and Slowed also get a "behind" image. It is grouped under the
						// front sprite's ID so that it follows that sprite.
						if ((newRoute.key.equals("Grounded")) || (newRoute.key.equals("Slowed")))
						{
							ImageSprite shadow = new ImageSprite(2000000, spriteID + ":B",
								game.getImage("pics/telvotia/" + a.effect.replace("front", "behind")), null, null, null);
								shadow.setGroupID(spriteID);
								shadow.addAnimationStep(new AnimationStep(0, 0));

								stage.addSprite(shadow);
						}
					}
					// A ready hammer hit disables the unit. The sprite is re-set only when it is
					// already in mode 1, so its look picks up the new state.
					if ((u.getUnitType().getName().equals(BattleScreen.HAMMER_UNIT_TYPE)) && (a.key.equals("HammerHitReady")))
					{
						u.setDisabled(true);
						SmileyUnitSprite su = (SmileyUnitSprite) stage.getSprite("Unit:" + u.getSerial());
						if (su != null)
						{
							if (su.getModeIndex() == 1)
							{
								su.setMode(1, su.getAnchor(), game, -1, false);
							}
						}
					}
					if ((a.key.equals("CommandAura")) || (a.key.equals("HealAura")) || (a.key.equals("RangeAura")))
					{
						stage.addGroup("Unit:" + u.getSerial() + ":Aura", "" + u.getSerial())
							.addAnimationStep(new AnimationStep(0, 0, 0, 0));

						// Six offsets around the unit. With tileWidth 40 and tileHeight 30 they
						// are (-40,-45), (40,-45), (80,0), (40,45), (-40,45), (-80,0). The int
						// cast truncates, so 1.5 × 25 gives 37.
						int[] dx = new int[] { -tileWidth, tileWidth, 2 * tileWidth, tileWidth, -tileWidth, -2 * tileWidth };

						int[] dy = new int[] { (int)(-1.5D * tileHeight), (int)(-1.5D * tileHeight), 0, (int)(1.5D * tileHeight), (int)(1.5D * tileHeight), 0 };
						for (int i = 0; i < 6; i++)
						{
							ImageSprite corner = new ImageSprite(2000000, "Unit:" + u.getSerial() + ":Aura:" + i, game.getImage("pics/telvotia/range_center_2.png"), null, null, null);
							corner.setGroupID("Unit:" + u.getSerial() + ":Aura");
							corner.addAnimationStep(new AnimationStep(0, dx[i], dy[i], -1));
							stage.addSprite(corner);
						}
					}
				}
				else
				{
					u.getActions().remove(a);
					if ((u.getUnitType().getName().equals(BattleScreen.HAMMER_UNIT_TYPE)) && (a.key.equals("HammerHitReady")))
					{
						u.setDisabled(false);
						SmileyUnitSprite su = (SmileyUnitSprite) stage.getSprite("Unit:" + u.getSerial());
						if (su != null)
						{
							if (su.getModeIndex() == 1)
							{
								su.setMode(1, su.getAnchor(), game, -1, false);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void setLabels(List<PlayerState> updates)
	{
		for (PlayerState pPlayerState : updates)
		{
			// Width and height of the update are the city's grid coordinates, the key into
			// cityTiles.
			Point p = new Point(pPlayerState.getWidth(), pPlayerState.getHeight());
			if (cityTiles.containsKey(p))
			{
				BuildingSprite tileSprite = cityTiles.get(p);
				tileSprite.setLabel(pPlayerState.getTitle());
				tileSprite.setCount(pPlayerState.getType());
				// Take back what the previous owner added before the new owner is applied.
				// Otherwise a recaptured city would count twice. The local player's own city is
				// worth 150 and one bonus; a teammate's is worth 50.
				if ((pPlayerState.getState() == 1) && (tileSprite.getOwner() != null))
				{
					if (tileSprite.getOwner().defense == game.getOrCreateLocalPlayer().defense)
					{
						foodBonus -= 150;
						bonusCount--;
					}
					else if (tileSprite.getOwner().rank == game.getOrCreateLocalPlayer().rank)
						foodBonus -= 50;
				}
				// A negative mode means the city has no owner.
				if (pPlayerState.getMode() >= 0)
				{
					UnitType2 a = game.findPlayerByHandle(pPlayerState.getMode());
					if (a != null)
					{
						tileSprite.setOwner(a, game.getServer());
						if (pPlayerState.getState() == 1)
							if (game.getOrCreateLocalPlayer().defense == pPlayerState.getMode())
							{
								foodBonus += 150;
								bonusCount++;
							}
							else if (game.getOrCreateLocalPlayer().rank == a.rank)
								foodBonus += 50;
					}
				}
				else
					tileSprite.setOwner(null, game.getServer());
			}
			else
			{
				// First update for this grid point. The building and its name label are created
				// once, and later updates take the branch above.
				Point2D.Double pt = gridToPixel(pPlayerState.getWidth(), pPlayerState.getHeight());
				BuildingSprite building = new BuildingSprite(1999999, "City:" + p, pPlayerState.getType(), pPlayerState.getState());
				building.setLabel(pPlayerState.getTitle());
				String specialCityLabelSpriteID = "CityName:" + pPlayerState.getTitle();
				
				byte x = pPlayerState.getMode();
				CityNameSprite cityLabel = new CityNameSprite(2000006, specialCityLabelSpriteID, x, (byte)0, false, this.game, this.game.hasSpecialStart(), CityNameSprite.TileKind.CITY);
				cityLabel.setGroupID(building.getID());
				cityLabel.addAnimationStep(new AnimationStep(0, 0));
				building.setListener(cityLabel);
				if (pPlayerState.getMode() >= 0)
				{
					UnitType2 a = game.findPlayerByHandle(pPlayerState.getMode());
					if (a != null)
					{
						building.setOwner(a, game.getServer());
						if (pPlayerState.getState() == 1)
							if (game.getOrCreateLocalPlayer().defense == pPlayerState.getMode())
							{
								foodBonus += 150;
								bonusCount++;
							}
							else if (game.getOrCreateLocalPlayer().rank == a.rank)
								foodBonus += 50;
					}
				}
				else
					building.setOwner(null, game.getServer());
				building.setGroupID("ALL_TILES");
				building.addAnimationStep(new AnimationStep((int)pt.x, (int)pt.y));
				
				stage.addSprite(building);
				stage.addSprite(cityLabel);

				cityTiles.put(new Point(pPlayerState.getWidth(), pPlayerState.getHeight()), building);
			}
		}
		// The food bar is redrawn once per batch, after all bonus changes.
		updateFoodBar();
	}

	@Override
	public void refresh()
	{
		
		// Level indicator
		
		UnitType2 localPlayer = game.findPlayerByNick(game.getLocalNick());
		
		DisplayBox levelBack = new DisplayBox(3000001, "LevelBack", 208, 27);
		levelBack.setGroupID("ALL_UI_BACKGROUND_TILES");
		levelBack.addAnimationStep(new AnimationStep(117, 20));
		stage.addSprite(levelBack);
		
		KImage pic = game.getLevelImage((int) localPlayer.range);
		
		
		ImageSprite levelIcon = new ImageSprite(3000001, pic, null, null, null);
		levelIcon.setGroupID("ALL_UI_BACKGROUND_TILES");
		levelIcon.addAnimationStep(new AnimationStep(34, 20));
		
		stage.addSprite(levelIcon);
		
		TextSprite levelName = new TextSprite(3000002, "" + localPlayer.range, 11, 1, Color.WHITE, Color.BLACK);
		levelName.setStyle(1);
		levelName.setGroupID("ALL_UI_BACKGROUND_TILES");
		levelName.addAnimationStep(new AnimationStep(34, 20));
		stage.addSprite(levelName);
		
		
		Color rankColor = GameConstants.PALETTE_COLORS[((GridPosition) game.getTeams().get(localPlayer.rank)).row];
		TextSprite levelText = new TextSprite(3000002, TextFormatter.truncate(localPlayer.key, 168, ColorUtil.getFont(true, false, 11), "..."), 11, 1, rankColor, Color.BLACK);
		levelText.setGroupID("ALL_UI_BACKGROUND_TILES");
		levelText.addAnimationStep(new AnimationStep(117, 20));
		stage.addSprite(levelText);
		
		// The old button is always removed first. Repeated refreshes then keep at most one, and
		// none is left when team chat is unavailable.
		stage.removeSprite("teamChat");
		
		if (isTeamChatAvailable())
		{
			
			ImageSprite teamChatButton = new ImageSprite(3000000, "teamChat", game.getImage("pics/telvotia/chat_toggle_team-enabled.png"), game.getImage(CHAT_TEAM_ENABLED_HOVER_ICON), null, "TOGGLE_TEAM_CHAT");
			teamChatButton.setTooltipSprite(new TipBubbleSprite(3000001, "teamChatSpriteTooltip", "Nachrichten nur ans\neigene Team schicken\n(Strg+T)", (byte) 0, 11, 1, new Rectangle(0, 0)));
			teamChatButton.setGroupID("chatinput");
			teamChatButton.addAnimationStep(new AnimationStep(chatPanel.getWidth() / 2 + 19, -1));
			
			teamChatButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			stage.addSprite(teamChatButton);
		}
		else
			this.teamChatEnabled = false;
	}

	/**
	 * True only when getOtherTeamNames() returns a non-empty string and at least one other player
	 * shares the local player's rank and has a key not starting with "AI".
	 */
	private boolean isTeamChatAvailable()
	{
		boolean otherTeams = ! "".equals(getOtherTeamNames());
		if (otherTeams) {
			UnitType2 ownPlayer = this.game.getLocalPlayer();
			Iterator<UnitType2> players = this.game.getPlayers2().iterator();
			while (players.hasNext()) {
				UnitType2 player = players.next();
				if (ownPlayer.defense == player.defense) {
					continue;
				}
				if (ownPlayer.rank == player.rank && ! player.key.startsWith("AI")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void hide()
	{
		// Keeps the unsent chat text in the game when the screen is hidden. A failure leaves it
		// unsaved.
		try {
			game.setChatText(chatInput.getText());
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return;
		}
	}

	@Override
	public Tile findAt(Point mouse) {
		try {
			return (Tile)this.tilesByPoint.get(mouse);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return null;
		}
	}

	@Override
	public ByteGroup getTile(byte region)
	{
		try {
			return game.getByteGroup(region);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return null;
		}
	}

	@Override
	public void setOverlays(List<DominationUpdate> updates)
	{
		DominationUpdate du;
		for (Iterator it = updates.iterator(); it.hasNext(); ) { du = (DominationUpdate)it.next();
			// Lookup key is "x:y". The sprite's own ID is "Domination:x:y".
			String spriteID = du.x + ":" + du.y;
			if (this.flagSprites.containsKey(spriteID)) {
				// A team of -1 means the flag is neutral.
				GridPosition np = du.team != -1 ? (GridPosition) this.game.getTeams().get(du.team) : null;
				WinningZone ws = this.flagSprites.get(spriteID);
				GridPosition old = ws.getZone();

				// The old owner's count goes down before the new owner's goes up, so flagCounts
				// stays one entry per flag. If the owner is unchanged, the counts net to zero, but
				// the capture effect still plays.
				if (old != null) {
					this.flagCounts[old.column] -= 1;
					refreshFlagCount(old.column);
				}

				if ((du.team != -1) && (du.team == this.game.getOrCreateLocalPlayer().rank)) {
					ws.setZoneRecorded((GridPosition) this.game.getTeams().get(du.team), this.game.getServer(), true);
				} else {
					ws.setZoneRecorded(np, this.game.getServer(), false);
				}

				if (np != null) {
					this.flagCounts[np.column] += 1;
					refreshFlagCount(np.column);

					byte flagType = np.row;
					this.spriteFactory.addEffectSprite(2000000, this.game.getImage(

						"pics/telvotia/_units/effects/domination/flageffect_color-" + flagType + "...alwayscopy.gif"), null, ws.getID(), 0, 0, null).addAnimationStep(new TimedAnimationStep(1000, -1, true));
				}
			}
			else
			{
				Point2D.Double pixel = gridToPixel(du.x, du.y);
				WinningZone ws = new WinningZone(1999999, "Domination:" + du.x + ":" + du.y, this.game.getServer());

				GridPosition np = du.team != -1 ? (GridPosition) this.game.getTeams().get(du.team) : null;
				if ((np != null) && (np.column == this.game.getOrCreateLocalPlayer().rank)) {
					ws.setZoneRecorded(np, this.game.getServer(), true);
				} else {
					ws.setZoneRecorded(np, this.game.getServer(), false);
				}

				if (np != null) {
					this.flagCounts[np.column] += 1;
					refreshFlagCount(np.column);
				}

				ws.setGroupID("ALL_TILES");
				ws.addAnimationStep(new AnimationStep((int)pixel.x, (int)pixel.y));

				this.stage.addSprite(ws);
				this.flagSprites.put(spriteID, ws);
			}
		}
	}

	/**
	 * Shows "× n" for the zone. It does nothing if that zone has no count sprite.
	 */
	private void refreshFlagCount(int zone)
	{
		TextSprite flagSprite = (TextSprite)this.stage.getSprite("TeamFlagCount:" + zone);
		if (flagSprite != null)
			flagSprite.setText("\u00d7 " + this.flagCounts[zone]);
	}

	private final void updateTeamPoints(String teamPointUpdate)
	{
		// Expected format is "zone:points;zone:points". A part without a colon or with a
		// non-numeric number throws.
		String[] arr = teamPointUpdate.split(";");
		for (String p : arr)
		{
			String[] t = p.split(":");
			int zone = Integer.parseInt(t[0]);
			int nextPoints = getPendingPoints(zone);
			TextSprite pointsNextRoundText = (TextSprite)this.stage.getSprite("TeamPointsNextRound:" + t[0]);
			if ((pointsNextRoundText != null) && (nextPoints > 0))
			{
				pointsNextRoundText.setText("+  " + nextPoints);
				pointsNextRoundText.addAnimationStep(new AnimationStep(pointsNextRoundText.getWidth() / 2 - 2, 0));
			}
			else if (pointsNextRoundText != null)
			{
				pointsNextRoundText.addAnimationStep(new TimedAnimationStep(0, 0, false));
			}
			
			TextSprite teamPointText = (TextSprite)this.stage.getSprite("TeamPointText:" + t[0]);
			if (teamPointText != null)
			{
				teamPointText.setText(t[1]);
				
				
				// While pending points are shown, the total is shifted left by half its width plus
				// 10 to make room.
				teamPointText.addAnimationStep(new AnimationStep(nextPoints > 0 ? -teamPointText.getWidth()/2 -10 : 0, 0));
			}
			ImageSprite fullTeamBar = (ImageSprite)this.stage.getSprite("FullTeamBar:" + t[0]);
			int points = Integer.parseInt(t[1]);
			if (fullTeamBar != null)
			{
				// Fill is capped at 1. For example, 150 of 300 points clips the bar to half its
				// width. With maxPoints 0 the ratio is infinite (capped to 1) or NaN for 0 points,
				// which casts to width 0.
				float relFill = Math.min(1.0F, (float) points / this.game.getMapHeader().maxPoints);
				fullTeamBar.addAnimationStep(new TimedAnimationStep(new Rectangle(-fullTeamBar.getWidth() / 2, -fullTeamBar.getHeight() / 2, (int)(fullTeamBar.getWidth() * relFill), fullTeamBar.getHeight())));
			}
			ImageSprite teamMark = (ImageSprite)this.stage.getSprite("ExclamationMark:" + zone);
			// The mark is shown once current plus pending points reach maxPoints.
			if (points + nextPoints >= this.game.getMapHeader().maxPoints)
			{
				if (teamMark != null)
					teamMark.addAnimationStep(new TimedAnimationStep(0, -1, false));
			}
			else if (teamMark != null)
				teamMark.addAnimationStep(new TimedAnimationStep(0, 0, false));
		}
	}

	/**
	 * Each flag adds TEAM_SIZES[i] for its index, and 1 past the table's end. If TEAM_SIZES were
	 * {3, 2}, four flags would give 3 + 2 + 1 + 1 = 7.
	 */
	private final int getPendingPoints(int zone)
	{
		int flags = this.flagCounts[zone];
		if (flags > 0)
		{
			int nextPoints = 0;
			for (int i = 0; i < flags; i++)
				nextPoints += (i < GameConstants.TEAM_SIZES.length ? GameConstants.TEAM_SIZES[i] : 1);

			return nextPoints;
		}
		return 0;
	}

	@Override
	public void setCommands(ByteSize[] commands)
	{
		try {
			this.regions = commands;
			// Sorts the caller's array in place: ascending by height, with -1 entries last. Equal
			// heights compare as 0.
			Arrays.sort(this.regions, new Comparator()
			{
				public int compareEntries(ByteSize o1, ByteSize o2)
				{
					try {
						if (o1.height == o2.height) {
							return 0;
						}
						if (o1.height == -1) {
							return 1;
						}
						if (o2.height == -1) {
							return -1;
						}
						else return o1.height < o2.height ? -1 : o1.height > o2.height ? 1 : 0;
					} catch (TelvoTiaGameManagerImpl$Exception e) {
						return 0;
					}
				}

				@Override
				public int compare(Object o1, Object o2) {
					try {
						return compareEntries((ByteSize)o1, (ByteSize)o2);
					} catch (TelvoTiaGameManagerImpl$Exception e) {
						return 0;
					}
				}
			});
			// Both groups are cleared first so a shorter list leaves no stale entries.
			this.stage.removeSpritesOfGroup("ReinforcementBack");
			this.stage.removeSpritesOfGroup("ReinforcementQueueBox");
			int i = 0;


			// At most five entries go in the visible strip. The queue loop below continues from
			// this same i, so it runs only for entries past the fifth.
			for (i = 0; (i < this.regions.length) && (i < 5); i++) {

				UnitDefinition ut = this.game.getUnitDefinition(this.regions[i].width);
				Unit unit = new Unit(ut, this.game.getLocalPlayer().defense, this.game.getLocalPlayer().rank, 0, true);


				SmileyUnitSprite sus = new SmileyUnitSprite(3000004, "Reinforcement:" + i, unit, null, this.game);

				// The last flag marks entries whose height is 0 or less. Only positive heights get
				// a count label.
				sus.setMode(0, 5, this.game, 0, this.regions[i].height <= 0);
				sus.setGroupID("ReinforcementBack");

				// Entries step by 0.7 of the sprite width, matching the 0.7 scale. With width 60
				// the positions are -103, -61, -19, and so on.
				int x = (int)(-103.0F + 0.7F * sus.getWidth() * i);

				sus.addAnimationStep(new AnimationStep(0, x, (int)(15.0F + ut.getIconOffset()[1] * 0.7F), 0.7F, 0.0F, -1, false));
				this.stage.addSprite(sus);

				if (this.regions[i].height > 0)
				{
					TextSprite text = new TextSprite(3000005, "" + this.regions[i].height, 12, 1, Color.WHITE, Color.BLACK);


					text.setGroupID("ReinforcementBack");
					text.addAnimationStep(new AnimationStep(x, 0));
					this.stage.addSprite(text);
				}
			}
			int queueSize = this.regions.length - 5;
			float column = 45.5F;
			// One 45.5-pixel row per queued entry plus one extra row. For 7 entries that is 45.5 ×
			// 2 + 45.5 = 136.5, which becomes 136.
			reinforcementInfoSprite.setHeight((int)(column * queueSize + column));
			reinforcementInfoSprite.addAnimationStep(new TimedAnimationStep(745, 35 + reinforcementInfoSprite.getHeight() / 2));
			if (this.regions.length > 5)
			{
				reinforcementInfoButton.addAnimationStep(new TimedAnimationStep(0, -1, false));
			}
			else {
				reinforcementInfoButton.addAnimationStep(new TimedAnimationStep(0, 0, false));
			}
			for (; i < this.regions.length; i++) {

				UnitDefinition ut = this.game.getUnitDefinition(this.regions[i].width);
				Unit unit = new Unit(ut, this.game.getLocalPlayer().defense, this.game.getLocalPlayer().rank, 0, true);
				SmileyUnitSprite sus = new SmileyUnitSprite(3000004, "Reinforcement:" + i, unit, null, this.game);

				sus.setMode(0, 5, this.game, 0, this.regions[i].height <= 0);
				sus.setGroupID("ReinforcementQueueBox");

				int x = 0;
				// Rows start one row below the box's top edge. getHeight() / 2 is integer
				// division. With height 136, entry 5 sits at 45.5 - 68 = -22.5, which becomes -22,
				// and entry 6 at 23.
				int y = (int)(column - reinforcementInfoSprite.getHeight() / 2 + column * (i - 5)); 
				sus.addAnimationStep(new AnimationStep(0, x, (int)(y + 10 + ut.getIconOffset()[1] * 0.7F), 0.7F, 0.0F, -1, false));
				this.stage.addSprite(sus);

				if (this.regions[i].height > 0)
				{
					TextSprite text = new TextSprite(3000005, "" + this.regions[i].height, 12, 1, Color.WHITE, Color.BLACK);

					text.setGroupID("ReinforcementQueueBox");
					text.addAnimationStep(new AnimationStep(x, y));
					this.stage.addSprite(text);
				}
			}
			return;
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return;
		}
	}

	/**
	 * These static accessors give other classes access to private state and methods of a given
	 * screen.
	 */
	public static boolean isTeamChatEnabled(BattleScreen screen)
	{
		return screen.teamChatEnabled;
	}

	/**
	 * Returns null if creating the observer throws the game manager exception.
	 */
	public static AnimationStepStopObserver getStopObserver(BattleScreen renderer, Unit pUnit)
	{
		try {
			return renderer.createStopObserver(pUnit);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return null;
		}
	}

	public static SoundEffectCache getController(BattleScreen renderer)
	{
		return renderer.battleModel;
	}

	/**
	 * Returns false if the check throws the game manager exception.
	 */
	public static boolean canReach(BattleScreen graphicModel2, Unit u1, Unit u2)
	{
		try {
			return graphicModel2.canHammerHit(u1, u2);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return false;
		}
	}

	public static Stage getStage(BattleScreen battleRhombusModel)
	{
		return battleRhombusModel.stage;
	}

	/**
	 * Wraps one sprite so that adding it to the stage can be passed around and run as a Runnable.
	 */
	class SpriteAdder
		implements Runnable
	{
		private final Sprite sprite;

		public SpriteAdder(Sprite pSprite)
		{
			this.sprite = pSprite;
		}

		@Override
		public void run()
		{
			// An exception while adding is dropped, and the sprite is then not added.
			try {
				BattleScreen.getStage(BattleScreen.this).addSprite(this.sprite);
				return;
			} catch (TelvoTiaGameManagerImpl$Exception e) {
				return;
			}
		}
	}
}
