/*
 * Builds a fixed-size Swing window in which the player sets up a new game and sends the chosen
 * settings to the server as a CREATE_CHALLENGE_ACTION protocol. showWindow calls initWindow, which
 * creates the Stage once, and then buildScene, which clears and rebuilds every sprite; several
 * defaults (mode, map, supply amount, reinforcement) are drawn at random on each build. The Stage
 * routes control events to actionPerformed, where a mode change reloads the map list, a map change
 * refreshes the player and team boxes and the preview, and a supply change refreshes the unit
 * count and minimum levels. The create button validates the name, submits, and hides the window,
 * while popupShown blocks all other input until an error dialog is closed.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.CommonTextField;
import base.KImage;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as the Stage's action and key listener; the key callbacks are empty, so only actions
 * change any state.
 */
public class CreateChallengeWindow extends BaseFrame implements ActionListener, KeyListener, ChangeListener{
	private static final long serialVersionUID = 1L;

	/** Angezeigte Breite des Fensters. */
	private static final int windowWidth = 592;
	
	/** Angezeigte Höhe des Fensters. */
	private static final int windowHeight = 538;
	
	/**
	 * Sprite name of the unit-count text, set in addInfoLabels and looked up again through the
	 * stage in actionPerformed.
	 */
	private static final String maxUnitTextName = "Max Unit Text";
	
	/**
	 * Action command of the create button, used both when the button is built and when
	 * actionPerformed matches its event.
	 */
	private static final String createButtonText = "Spiel erstellen";
	
	/**
	 * Parent screen; the constructor takes the game context and the server from it.
	 */
	private GameListScreen app;

	/** Stage, die das Fenster zum Anzeigen nutzt. */
	private Stage stage;
	
	/** Erzeugt die Sprites des Fensters. */
	private SpriteFactory spriteFactory;


	/** Server, der benutzt wird. */
	private Server server;
	
	/**
	 * Game mode ids from the server event map, sorted ascending; entry i of GameModeBox shows the
	 * name for gameModeIds.get(i).
	 */
	private List<Byte> gameModeIds;
	
	/**
	 * Shared context that provides the balance tables, the player profile, server events per mode,
	 * dialogs, the protocol factory and the client.
	 */
	private GameContext gameData;
	
	/**
	 * Stays -1 until addControls picks a random mode; findMapByName uses it as the key into the
	 * server events.
	 */
	private byte selectedGameMode = -1;
	
	/**
	 * Map shown in the preview and used for the player and team boxes; null when a selected name
	 * has no match in the current mode.
	 */
	private MapInfo selectedMap = null;
	
	/**
	 * Unit-count texts, picked by the same index as the chosen amount in the balance's
	 * moneyAmounts; for example, index 2 shows "7".
	 */
	private String[] unitCountOptions = new String[]{"3", "5", "7", "10", "15"};
	
	/**
	 * Reinforcement option, enabled only for unlocked maps; its state is read in submitChallenge.
	 */
	private JCheckBox reinforcementBox;
	
	/**
	 * Closed-battle option, sent as LOCKED.
	 */
	private JCheckBox lockedBox;
	
	/**
	 * Map preview in the MapBackground group; it has no image until updateForMap runs.
	 */
	private ImageSprite mapImage;
	
	private TextSprite mapNameLabel;
	
	/**
	 * Game name input, prefilled with the server nick; it is trimmed before validation and before
	 * sending.
	 */
	private CommonTextField nameField;
	
	/**
	 * Reinforcement label, drawn grey while the selected map is not unlocked.
	 */
	private TextSprite reinforcementLabel;
	
	/**
	 * Source of all random defaults: mode, map, supply amount and the reinforcement checks.
	 */
	private Random random = new Random();
	
	/**
	 * True while a validation dialog is open; actionPerformed then accepts only ClosePopup.
	 */
	private boolean popupShown = false;
	
	/**
	 * Only stores references; no window or sprite exists until showWindow.
	 */
	public CreateChallengeWindow(GameListScreen app) {
		this.app = app;
		this.gameData = app.getHost();
		this.server = app.getServer();
	}
	
	/**
	 * The stage and sprite factory are created only on the first call; later calls reuse them and
	 * only reload relief images, re-place and show the frame.
	 */
	private final void initWindow(){
		ReliefBox.loadImages(server);
		
		setTitle("TelvoTia - Spiel eröffnen");
		
		if(this.stage == null){
			this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.stage = new Stage(app.getServer(), windowWidth, windowHeight, 10000);
			this.stage.forceSize(windowWidth, windowHeight);
			this.stage.setScalingEnabled(false);
			this.stage.setBackground(ColorUtil.parseColor("19,71,47"));
			this.stage.setDefaultCursor(Cursor.getDefaultCursor());
			this.stage.setFocusable(true);
			// The stage forwards sprite actions and key events to this window.
			this.stage.setActionListener(this);
			this.stage.addKeyListener(this);
			
			this.spriteFactory = new SpriteFactory(this.stage);
		}
		
		// The window is always placed at its fixed size and never maximized.
		boolean maximized = false;
		WindowPlacer.place(this, this.stage, windowWidth, windowHeight, maximized);
		
		setVisible(true);
	}
	

	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Any other event while a dialog is open is dropped; ClosePopup clears the flag and hands
		// the stage back to the context.
		if(this.popupShown){
			if(e.getActionCommand().equals("ClosePopup")){
				this.popupShown = false;
				this.gameData.setStage(stage);
			}
			
			return;
		}
		
		if(e.getSource() instanceof SelectBox) {
			SelectBox sy = (SelectBox) e.getSource();
			
			// The displayed name is turned back into its index in GAME_TYPE_NAMES, and reloading
			// the maps also picks a new random map.
			if (sy.getID().equals("GameModeBox")) {
				this.selectedGameMode = indexOfGameMode(sy.getSelectedItem());
				loadMapsForMode(selectedGameMode);
			}else if (sy.getID().equals("MapSelectBox")){
				this.selectedMap = findMapByName(sy.getSelectedItem());
				updateForMap(this.selectedMap);
			}else if (sy.getID().equals("MoneyCountSelectBox")){
				// The amounts are shown with dot separators, so the dots are removed before
				// parsing; for example, "1.500" becomes 1500.
				int money = Integer.parseInt(sy.getSelectedItem().replace(".", ""));
				
				// The box may list only some amounts, so its index can differ from the balance
				// index; the value is searched for in moneyAmounts, and that index i then selects
				// both the unit text and the minimum level.
				int i = 0;
				for(int m: this.gameData.getBalance().moneyAmounts){
					if(m == money){
						break;
					}
					
					i++;
				}
				
				TextSprite unitText = (TextSprite) stage.getSprite(maxUnitTextName);
				unitText.setText(unitCountOptions[i]);
				
				byte minLevel = this.gameData.getBalance().minLevels[i];
				// Offers levels from the minimum up to 30 inclusive; minLevel 5 gives 26 entries,
				// "5" to "30", which replace the old items.
				String[] options = new String[31-minLevel];
				for(int j = minLevel; j < 31; j++){
					options[j-minLevel] = ""+j;
				}
				
				SelectBox minLevelSelectBox = (SelectBox) stage.getSprite("MinLevelSelectBox");
				minLevelSelectBox.setItems(options);
			}else if (sy.getID().equals("MaxLevelSelectBox")){
				// A selected index whose value plus one is below the profile level is reset to
				// index level-1, or to the last index if the list is shorter. For example, level
				// 10 with index 3 becomes index 9, and level 40 with 29 items becomes index 28.
				if(sy.getSelectedIndex()+1 < this.gameData.getProfile().level){
					boolean levelBeyondItems = sy.getItems().length <= this.gameData.getProfile().level-1;
					
					if(levelBeyondItems){
						sy.setSelectedIndex(sy.getItems().length-1);
					}else{
						sy.setSelectedIndex(this.gameData.getProfile().level-1);
					}
				}
			}else if (sy.getID().equals("MinLevelSelectBox")){
				// A minimum above the player's level is moved back to the entry for the player's
				// level.
				int firstLevel = Integer.parseInt(sy.getItems()[0]);
				// Worked example: items start at "2" and the player is level 10; picking index 12
				// (12+2=14 > 10) resets to index 8, which is "10". Math.max keeps the index at 0
				// when the player's level is below the first entry.
				if(sy.getSelectedIndex()+firstLevel > this.gameData.getProfile().level){
					sy.setSelectedIndex(Math.max(0, this.gameData.getProfile().level-firstLevel));
				}
			}
		}else if(e.getActionCommand().equals(createButtonText)){
			// Only a valid name leads to submitting, the sound and hiding; an invalid name leaves
			// the window open behind a dialog.
			if(isNameValid()){
				submitChallenge();
				
				stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav"), 0L, null);
				
				setVisible(false);
			}
		}
	}
	
	/**
	 * Checks the trimmed name: an empty name or one over 25 characters opens a centred dialog
	 * whose Ok button sends ClosePopup, sets popupShown and returns false. A name of exactly 25
	 * characters passes.
	 */
	private final boolean isNameValid(){
		String gameName = nameField.getText().trim();
		
		if(gameName.length() == 0){
			Sprite dialog = this.gameData.addDialogOn(5, "Der Spielname darf nicht leer sein.", new String[]{"Ok"}, new String[]{"ClosePopup"}, this.stage);
			dialog.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2, stage.getDefaultHeight()/2));
			this.popupShown = true;
			return false;
		}else if(gameName.length() > 25){
			Sprite dialog = this.gameData.addDialogOn(5, "Der Spielname darf nicht länger als 25 Zeichen sein.", new String[]{"Ok"}, new String[]{"ClosePopup"}, this.stage);
			dialog.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2, stage.getDefaultHeight()/2));
			this.popupShown = true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads every value from the stage's select boxes by sprite ID, not from cached fields, so the
	 * sent values are exactly what is displayed.
	 */
	private final void submitChallenge(){
		SelectBox gameMode = (SelectBox) stage.getSprite("GameModeBox");
		SelectBox mapSelectBox = (SelectBox) stage.getSprite("MapSelectBox");
		SelectBox playerCountSelectBox = (SelectBox) stage.getSprite("PlayerCountSelectBox");
		SelectBox teamCountSelectBox = (SelectBox) stage.getSprite("TeamCountSelectBox");
		SelectBox moneyCountSelectBox = (SelectBox) stage.getSprite("MoneyCountSelectBox");
		SelectBox minLevelSelectBox = (SelectBox) stage.getSprite("MinLevelSelectBox");
		SelectBox maxLevelSelectBox = (SelectBox) stage.getSprite("MaxLevelSelectBox");
		
		String gameName = nameField.getText().trim();
		// The mode is taken again from the box text through indexOfGameMode, not from
		// selectedGameMode.
		byte gameModeName = indexOfGameMode(gameMode.getSelectedItem());
		String mapName = mapSelectBox.getSelectedItem();
		byte playerCount = Byte.parseByte(playerCountSelectBox.getSelectedItem());
		byte teamCount;
		// The "keine" entry built by updateTeamCountBox is sent as 0 teams.
		if(teamCountSelectBox.getSelectedItem().equals("keine")){
			teamCount = 0;
		}else{
			teamCount = Byte.parseByte(teamCountSelectBox.getSelectedItem());
		}
		// Uses the same dot-stripping parse as the supply handler.
		int food = Integer.parseInt(moneyCountSelectBox.getSelectedItem().replace(".", ""));
		byte minLevel = Byte.parseByte(minLevelSelectBox.getSelectedItem());
		byte maxLevel = Byte.parseByte(maxLevelSelectBox.getSelectedItem());
		
		Protocol p = this.gameData.getProtocol().newProtocol("CREATE_CHALLENGE_ACTION");
		p.setString("GAME_NAME", gameName);
		p.setByte("GAME_MODE", gameModeName);
		p.setString("MAP_NAME", mapName);
		p.setByte("PLAYER_COUNT", playerCount);
		p.setByte("TEAM_COUNT", teamCount);
		p.setInt("FOOD_COUNT", food);
		p.setBoolean("REINFORCEMENT", reinforcementBox.isSelected());
		p.setBoolean("LOCKED", lockedBox.isSelected());
		p.setByte("MIN_LEVEL", minLevel);
		p.setByte("MAX_LEVEL", maxLevel);

		// The finished protocol goes out through the context's client.
		ProtocolSender a = this.gameData.getClient();
		a.send(p);
	}
	
	/**
	 * Searches the current mode's map list linearly by exact name; returns null if the mode has no
	 * entry or no name matches.
	 */
	private final MapInfo findMapByName(String name){
		if(this.gameData.getServerEvents().containsKey(selectedGameMode)){
			for(MapInfo mi: this.gameData.getServerEvents().get(selectedGameMode)){
				if(mi.name.equals(name)){
					return mi;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Öffnet das Fenster und baut seinen Inhalt auf.
	 */
	public void showWindow(){
		// initWindow has to run first, because buildScene needs the stage and the sprite factory
		// it creates.
		initWindow();
		buildScene();
	}
	
	/**
	 * Erzeugt alle Sprites des Fensters.
	 */
	private final void buildScene(){
		// Clearing the stage lets a repeated showWindow start from scratch with new random
		// defaults.
		stage.removeAll();
		
		stage.addGroup("Main").addAnimationStep(new AnimationStep(0, 0));
		
		// addInfoLabels must come before addControls: the last step of addControls calls
		// updateForMap, which uses reinforcementLabel and the unit text created there.
		addBackground();
		addInfoLabels();
		addControls();
		addWindowShading();
	}
	
	/**
	 * Adds four edge strips. Bottom and top reuse the bottom images and span the full width; left
	 * and right repeat the side image three times and span the height minus 20. The top and right
	 * strips differ from the others by the 0.5f passed in their animation steps.
	 */
	private final void addWindowShading(){
		KImage[] bottomShadingImages = new KImage[3];
		bottomShadingImages[0] = this.server.getImage("pics/telvotia/windowshading_bl.png");
		bottomShadingImages[1] = this.server.getImage("pics/telvotia/windowshading_bc.png");
		bottomShadingImages[2] = this.server.getImage("pics/telvotia/windowshading_br.png");
		ShadingSprite bottomShading = new ShadingSprite(3000010, null, bottomShadingImages, stage.getDefaultWidth(), bottomShadingImages[0].getHeight(null));
		bottomShading.setGroupID("Main");
		// Centre y = height - h/2 - 1 places the strip's lower edge 1 pixel above the bottom of
		// the stage.
		bottomShading.addAnimationStep(new AnimationStep(bottomShading.getWidth()/2, stage.getDefaultSize().height-bottomShading.getHeight()/2-1));
		stage.addSprite(bottomShading);
		
		ShadingSprite topShading = new ShadingSprite(3000010, null, bottomShadingImages, stage.getDefaultWidth(), bottomShadingImages[0].getHeight(null));
		topShading.setGroupID("Main");
		topShading.addAnimationStep(new AnimationStep(0, topShading.getWidth()/2, topShading.getHeight()/2+1, 1f, 0.5f, -1, false));
		stage.addSprite(topShading);
		
		// The same array is filled again with the side image for the left and right strips.
		bottomShadingImages[0] = this.server.getImage("pics/telvotia/windowshading_cl.png");
		bottomShadingImages[1] = this.server.getImage("pics/telvotia/windowshading_cl.png");
		bottomShadingImages[2] = this.server.getImage("pics/telvotia/windowshading_cl.png");
		ShadingSprite leftShading = new ShadingSprite(3000010, null, bottomShadingImages, bottomShadingImages[0].getWidth(null),stage.getDefaultSize().height-20, true);
		leftShading.setGroupID("Main");
		// The +10 offset, with a height of stage height minus 20, makes the strip run from y=10 to
		// the stage height minus 10.
		leftShading.addAnimationStep(new AnimationStep(0, leftShading.getWidth()/2, leftShading.getHeight()/2+10, 1f, 0, -1, false));
		stage.addSprite(leftShading);
		
		leftShading = new ShadingSprite(3000010, null, bottomShadingImages, bottomShadingImages[0].getWidth(null),stage.getDefaultSize().height-20, true);
		leftShading.setGroupID("Main");
		// x = width - w/2 puts the right strip's outer edge on the stage's right border.
		leftShading.addAnimationStep(new AnimationStep(0, stage.getDefaultWidth()-leftShading.getWidth()/2, leftShading.getHeight()/2+10, 1f, 0.5f, -1, false));
		stage.addSprite(leftShading);
	}
	
	private final void addControls() {
		// Must run first, because the mode items and the random mode both come from gameModeIds.
		loadGameModes();
		
		int leftOff = -80;
		int switchWidth = 156;
		int switchHeight = 21;
		
		nameField = stage.addTextFieldSprite(2, "NameTextField", server.getNick(), 14, switchWidth, switchHeight, new AnimationStep(leftOff, -156), false, true, false);
		nameField.setBackground(Color.WHITE);
		nameField.setForeground(Color.BLACK);
		stage.getSprite("NameTextField").setGroupID("CutOut");
		spriteFactory.addNamedRectangle(1, null, "NameTextField", false, Color.WHITE, new Rectangle(switchWidth, switchHeight), 0, 0, null);
		
		// Entry i is named after gameModeIds.get(i), so indexOfGameMode can later turn the
		// selected text back into the id.
		String[] items = new String[gameModeIds.size()];
		for(int i = 0; i < gameModeIds.size(); i++){
			items[i] = GameConstants.GAME_TYPE_NAMES[gameModeIds.get(i)];
		}
		// nextInt needs a positive bound, so at least one mode must exist in the server events.
		int modeIndex = random.nextInt(gameModeIds.size());
		selectedGameMode = gameModeIds.get(modeIndex);
		SelectBox gameModeBox = new SelectBox("GameModeBox", 2, modeIndex, items, null, server);
		gameModeBox.setListener(this);
		gameModeBox.setSize(switchWidth, switchHeight);
		gameModeBox.setGroupID("CutOut");
		gameModeBox.addAnimationStep(new AnimationStep(leftOff, -119));
		stage.addSprite(gameModeBox);
		
		// The map, player-count and team-count boxes start empty; loadMapsForMode fills them at
		// the end of this method.
		items = new String[0];
		SelectBox mapBox = new SelectBox("MapSelectBox", 2, 0, items, null, server);
		mapBox.setListener(this);
		mapBox.setSize(switchWidth, switchHeight);
		mapBox.setGroupID("CutOut");
		mapBox.addAnimationStep(new AnimationStep(leftOff, -85));
		stage.addSprite(mapBox);
		
		spriteFactory.addImage(2, server.getImage("pics/telvotia/_interface/other/char-blackoutline2px_play.png"), null, "CutOut", 15, -85, null);
		
		SelectBox minPlayerSelectBox = new SelectBox("PlayerCountSelectBox", 2, 0, items, null, server);
		minPlayerSelectBox.setListener(this);
		minPlayerSelectBox.setSize(39, switchHeight);
		minPlayerSelectBox.setGroupID("CutOut");
		minPlayerSelectBox.addAnimationStep(new AnimationStep(-139, -51));
		stage.addSprite(minPlayerSelectBox);
		
		SelectBox teamCountSelectBox = new SelectBox("TeamCountSelectBox", 2, 0, items, null, server);
		teamCountSelectBox.setListener(this);
		teamCountSelectBox.setSize(57, switchHeight);
		teamCountSelectBox.setGroupID("CutOut");
		teamCountSelectBox.addAnimationStep(new AnimationStep(-31, -51));
		stage.addSprite(teamCountSelectBox);
		
		// Lists only amounts whose minimum level the player has reached; with minLevels {1,5,10}
		// and level 6, just the first two appear. There must be at least one, because the next
		// call picks a random index among them.
		List<String> moneyStrings = new ArrayList<String>();
		for(int i = 0; i < gameData.getBalance().moneyAmounts.length; i++){
			if(gameData.getBalance().minLevels[i] <= this.gameData.getProfile().level){
				moneyStrings.add(gameData.formatTime(gameData.getBalance().moneyAmounts[i]));
			}
		}
		
		SelectBox moneyAmountsSelectBox = new SelectBox("MoneyCountSelectBox", 2, random.nextInt(moneyStrings.size()), moneyStrings.toArray(new String[0]), null, server);
		moneyAmountsSelectBox.setListener(this);
		moneyAmountsSelectBox.setSize(71, switchHeight);
		moneyAmountsSelectBox.setGroupID("CutOut");
		moneyAmountsSelectBox.addAnimationStep(new AnimationStep(-38, 30));
		stage.addSprite(moneyAmountsSelectBox);
		
		reinforcementBox = new JCheckBox();
		CheckBoxSprite reinforcementSprite = new CheckBoxSprite(2, stage, null, 26, 26, reinforcementBox);
		reinforcementSprite.setGroupID("CutOut");
		reinforcementSprite.addAnimationStep(new AnimationStep(-5, 64, new Rectangle(-9,-6,13,13)));
		stage.addSprite(reinforcementSprite);
		// The initial 80% chance is overwritten when updateForMap runs at the end of this method.
		if(random.nextInt(100) < 80){
			reinforcementBox.setSelected(true);
		}

		lockedBox = new JCheckBox();
		CheckBoxSprite lockedSprite = new CheckBoxSprite(2, stage, null, 26, 26, lockedBox);
		lockedSprite.setGroupID("CutOut");
		lockedSprite.addAnimationStep(new AnimationStep(-5, 98, new Rectangle(-9,-6,13,13)));
		stage.addSprite(lockedSprite);
		
		mapImage = new ImageSprite(3, "MapImageSprite", null,null, null, null);
		mapImage.setGroupID("MapBackground");
		mapImage.addAnimationStep(new AnimationStep(0, 0));
		stage.addSprite(mapImage);
		
		mapNameLabel = spriteFactory.addText(3, "", "MapBackground", 14, 1, Color.WHITE, Color.BLACK, 0, 50);
		
		// Builds the 29 entries "2" to "30", shared by the minimum and maximum level boxes.
		items = new String[31-2];
		for(int i = 2; i < 31; i++){
			items[i-2] = ""+i;
		}
		// The minimum starts at index level-4, but not below 0; at level 10 that is index 6, "8".
		SelectBox minLevelSelectBox = new SelectBox("MinLevelSelectBox", 2, Math.max(0, this.gameData.getProfile().level-4), items, null, server);
		minLevelSelectBox.setListener(this);
		minLevelSelectBox.setSize(49, switchHeight);
		minLevelSelectBox.setGroupID("CutOut");
		minLevelSelectBox.addAnimationStep(new AnimationStep(230, 64));
		stage.addSprite(minLevelSelectBox);
		
		// The maximum starts at index level+4, capped at the last index; at level 10 that is index
		// 14, "16", and at level 30 it is capped to index 28, "30".
		SelectBox maxLevelSelectBox = new SelectBox("MaxLevelSelectBox", 2, Math.min(items.length-1, this.gameData.getProfile().level+4), items, null, server);
		maxLevelSelectBox.setListener(this);
		maxLevelSelectBox.setSize(49, switchHeight);
		maxLevelSelectBox.setGroupID("CutOut");
		maxLevelSelectBox.addAnimationStep(new AnimationStep(230, 98));
		stage.addSprite(maxLevelSelectBox);

		// Runs last, because it fills the boxes above and updates mapImage, mapNameLabel and
		// reinforcementLabel.
		loadMapsForMode(selectedGameMode);
	}
	
	/**
	 * Sorts the mode's list in place inside the shared server-event map, so the random index below
	 * points into the same order as the box items, and the box selection matches selectedMap.
	 */
	private final void loadMapsForMode(byte gameMode){
		SelectBox mapBox = (SelectBox) stage.getSprite("MapSelectBox");
		String[] mapNames = new String[]{};
		if(this.gameData.getServerEvents().containsKey(gameMode)){
			List<MapInfo> mapList = this.gameData.getServerEvents().get(gameMode);
			// Sortiert nach größter Spielerzahl, bei Gleichstand nach Name
			Collections.sort(mapList, new Comparator<Object>(){
				public int compare(Object o1, Object o2) {
					return compareMaps((MapInfo)o1, (MapInfo)o2);
				}
				
				private int compareMaps(MapInfo o1, MapInfo o2) {
					// Orders maps by the last entry of playerCounts, ascending, and breaks ties by
					// name ignoring case; last entries 4, 2 and 4 for maps "b", "c" and "A" give
					// the order c, A, b.
					if(o1.playerCounts[o1.playerCounts.length-1] < o2.playerCounts[o2.playerCounts.length-1]){
						return -1;
					}else if(o1.playerCounts[o1.playerCounts.length-1] == o2.playerCounts[o2.playerCounts.length-1]){
						return o1.name.compareToIgnoreCase(o2.name);
					}
					
					return 1;
				}
				
			});
			
			mapNames = new String[mapList.size()];
			for(int i = 0; i < mapList.size(); i++){
				MapInfo mi = mapList.get(i);
				mapNames[i] = mi.name;
			}
		}
		
		mapBox.setItems(mapNames);
		
		// Picks a random map from the mode's list; a later user choice goes through findMapByName
		// instead.
		int mapIndex = random.nextInt(this.gameData.getServerEvents().get(gameMode).size());
		selectedMap = this.gameData.getServerEvents().get(gameMode).get(mapIndex);
		mapBox.setSelectedIndex(mapIndex);
		
		updateForMap(selectedMap);
	}

	/**
	 * The player and team boxes are refreshed even for a null map, so they show no players and
	 * "keine"; the preview and reinforcement change only for a real map.
	 */
	private final void updateForMap(MapInfo map){
		updatePlayerCountBox(map);
		updateTeamCountBox(map);
		
		if(map != null){
			// A locked map disables and unchecks reinforcement and greys its label. An unlocked
			// map enables and checks it, and then it is unchecked again when nextInt(100) is 80 or
			// more, a 20-in-100 chance.
			reinforcementLabel.setColor(map.unlocked ? Color.WHITE : Color.GRAY);
			reinforcementBox.setEnabled(map.unlocked);
			reinforcementBox.setSelected(map.unlocked);
			
			if(random.nextInt(100) >= 80){
				reinforcementBox.setSelected(false);
			}
			
			// Spaces in the map name are encoded as %20 to build the preview image path.
			mapImage.setImage(server.getImage("pics/smwminimap?id="+map.name.replace(" ", "%20")+"&t...w_0.h_0.mx_50.my_76.png"));
			mapNameLabel.setText(map.name);
		}
	}
	
	private final void updateTeamCountBox(MapInfo map){
		SelectBox teamCountSelectBox = (SelectBox) stage.getSprite("TeamCountSelectBox");

		String[] items = new String[1];
		if(map != null){
			// Shows "keine" when the map allows exactly one player count and it equals its team
			// count (playerCounts {4}, teamCount 4); otherwise the only item is the team count
			// itself. Either way the box holds a single choice.
			if(map.playerCounts.length == 1 && map.playerCounts[0] == map.teamCount){
				items[0] = "keine";
			}else{
				items[0] = ""+map.teamCount;
			}
		}else{
			items[0] = "keine";
		}

		teamCountSelectBox.setItems(items);
	}
	
	/**
	 * Lists each allowed player count in map order and selects the last entry; with a null map the
	 * list is empty and the index passed is -1.
	 */
	private final void updatePlayerCountBox(MapInfo map){
		SelectBox minPlayerSelectBox = (SelectBox) stage.getSprite("PlayerCountSelectBox");

		String[] items = new String[0];
		if(map != null){
			items = new String[map.playerCounts.length];
			for(int i = 0; i < map.playerCounts.length; i++){
				items[i] = ""+map.playerCounts[i];
			}
		}

		minPlayerSelectBox.setItems(items);
		minPlayerSelectBox.setSelectedIndex(items.length-1);
	}
	
	/**
	 * Linear search by display name; an unknown name yields 0, not a failure value.
	 */
	private final byte indexOfGameMode(String name){
		for(byte i = 0; i < GameConstants.GAME_TYPE_NAMES.length; i++){
			if(GameConstants.GAME_TYPE_NAMES[i].equals(name)){
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Collects the modes present in the server events and sorts their ids ascending, which fixes
	 * the order of the mode box.
	 */
	private final void loadGameModes(){
		gameModeIds = new ArrayList<Byte>();
		Map<Byte, List<MapInfo>> gmm = this.gameData.getServerEvents();
		gameModeIds.addAll(gmm.keySet());
	
		Collections.sort(gameModeIds);
	}
	
	/**
	 * Creates the static captions and the sprites that later updates depend on:
	 * reinforcementLabel, the named unit-count text, and the DisplayBox named MapBackground, which
	 * is the group the map preview and map name use.
	 */
	private final void addInfoLabels(){
		int leftOff = -216;
		TextSprite nameLabel = spriteFactory.addText(2, "Spielname", "InfoCutOut", 12, 1, Color.WHITE, null, leftOff, -52);
		nameLabel.setLayer(0);
		
		TextSprite modeLabel = spriteFactory.addText(2, "Spielmodus", "InfoCutOut", 12, 1, Color.WHITE, null, leftOff+3, -16);
		modeLabel.setLayer(0);
		
		TextSprite mapLabel = spriteFactory.addText(2, "Karte", "InfoCutOut", 12, 1, Color.WHITE, null, leftOff-15, 18);
		mapLabel.setLayer(0);
		
		TextSprite gameTypeLabel = spriteFactory.addText(2, "Spieler", "InfoCutOut", 12, 1, Color.WHITE, null, leftOff-10, 52);
		gameTypeLabel.setLayer(0);
		
		TextSprite maxPlayerLabel = spriteFactory.addText(2, "Teams", "InfoCutOut", 12, 1, Color.WHITE, null, leftOff+127, 52);
		maxPlayerLabel.setLayer(0);

		DisplayBox mapBox = new DisplayBox(2, "MapBackground", 220, 126);
		mapBox.setGroupID("InfoCutOut");
		mapBox.addAnimationStep(new AnimationStep(140, -1));
		stage.addSprite(mapBox);

		spriteFactory.addText(2, "Versorgungsmaximum", "CutOut", 12, 1, Color.WHITE, null, -196, 29).setLayer(0);
		reinforcementLabel = spriteFactory.addText(2, "Verstärkung", "CutOut", 12, 1, Color.WHITE, null, -226, 64);
		reinforcementLabel.setLayer(0);
		
		spriteFactory.addText(2, "Geschlossene Schlacht", "CutOut", 12, 1, Color.WHITE, null, -195, 99).setLayer(0);
		
		spriteFactory.addText(2, "maximale Anzahl Einheiten", "CutOut", 12, 1, Color.WHITE, null, 96, 29).setLayer(0);
		// Starts at the first unit option; it is updated only when the supply box fires an action.
		spriteFactory.addNamedText(2, maxUnitTextName, unitCountOptions[0], "CutOut", 12, 0, Color.WHITE, null, 250, 29).setLayer(0);
		spriteFactory.addText(2, "Stufe min.", "CutOut", 12, 1, Color.WHITE, null, 48, 64).setLayer(0);
		spriteFactory.addText(2, "Stufe max.", "CutOut", 12, 1, Color.WHITE, null, 50, 99).setLayer(0);
		spriteFactory.addImage(2, server.getImage("pics/telvotia/_interface/icons/icon-whiteglow_food.png"), null, "CutOut", -84, 28, null);
		spriteFactory.addImage(2, server.getImage("pics/telvotia/_interface/other/char-blackoutline2px_play.png"), null, "CutOut", 5, 29, null);
		spriteFactory.addImage(2, server.getImage("pics/telvotia/_interface/icons/icon-blackoutline2px_reinforcement.png"), null, "CutOut", -28, 64, null);
		spriteFactory.addImage(2, server.getImage("pics/telvotia/icon_padlock.png"), null, "CutOut", -26, 99, null);
		
		// The button's action command is createButtonText, which is what actionPerformed checks to
		// start submitting.
		ButtonSprite readyButton = new ButtonSprite(2, 
				null, 
				"pics/telvotia/_interface/buttons/button-large-noglow", 
				"pics/telvotia/_interface/buttons/button-large-noglow_hover", 
				51, 
				14, 
				"Spiel eröffnen", 
				16,
				Color.WHITE, 
				Color.BLACK, 
				createButtonText, 
				false,
				true);
		readyButton.setTextOffset(-4);
		readyButton.setGroupID("CutOut");
		readyButton.addAnimationStep(new AnimationStep(0, 184));
		stage.addSprite(readyButton);
	}

	/**
	 * Lays out the backdrop: a pattern panel, the relief box named "CutOut" (the group name the
	 * controls use), inner rounded panels, rivets, and the header, knee and menu bars.
	 */
	private final void addBackground() {
		//Hintergrundbild
		PanelSprite background = new PanelSprite(0, null, server.getImage("pics/telvotia/panel_pattern.gif"), 3, 1, 0, 0);
		background.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2, stage.getDefaultHeight()/2));
		stage.addSprite(background);
		
		ReliefBox reliefBox = new ReliefBox(1, "CutOut", 566, 426);
		reliefBox.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2, stage.getDefaultHeight()/2+41));
		stage.addSprite(reliefBox);
		
		// The inner panel is 2 pixels smaller than the 566x426 relief box in each direction.
		RectangleSprite rs = new RectangleSprite(0, null, ColorUtil.parseColor("64,37,65"), new RoundRectangle2D.Float(0,0,566-2,426-2, 10,10));
		rs.setGroupID(reliefBox.getID());
		rs.addAnimationStep(new AnimationStep(0, 0));
		stage.addSprite(rs);
		
		// This panel is named "InfoCutOut", the group the info labels and the map box attach to.
		rs = new RectangleSprite(1, "InfoCutOut", ColorUtil.parseColor("108,87,109"), new RoundRectangle2D.Float(0,0,526,158, 25,25));
		rs.setGroupID(reliefBox.getID());
		rs.addAnimationStep(new AnimationStep(0, -103));
		stage.addSprite(rs);
		
		KImage rivet = server.getImage("pics/telvotia/_interface/other/rivet.png");
		// Places rivets near the four corners of the relief box.
		spriteFactory.addImage(2, rivet, null, reliefBox.getID(), -289, 217, null);
		spriteFactory.addImage(2, rivet, null, reliefBox.getID(), 289, 217, null);
		spriteFactory.addImage(2, rivet, null, reliefBox.getID(), -289, -214, null);
		spriteFactory.addImage(2, rivet, null, reliefBox.getID(), 289, -214, null);
		
		//Headerleiste
		PanelSprite headerLeftBox = new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), 10, 1, 0, 0);
		headerLeftBox.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2, 89));
		stage.addSprite(headerLeftBox);

		// Places rivets at the corners of the header area, inset 7 pixels from the stage edges.
		spriteFactory.addImage(1, rivet, null, null, 7, 7, null);
		spriteFactory.addImage(1, rivet, null, null, stage.getDefaultWidth()-7, 7, null);
		spriteFactory.addImage(1, rivet, null, null, 7, 76, null);
		spriteFactory.addImage(1, rivet, null, null, stage.getDefaultWidth()-7, 76, null);
		spriteFactory.addImage(1, server.getImage("pics/telvotia/sw_logo_small.png"), null, null, 495, 51, null);
		
		spriteFactory.addNamedText(1, null, "Spiel eröffnen", null, 16, 1, Color.WHITE, Color.BLACK, 81, 44);

		//Kniesaum
		PanelSprite kneeBox = new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), 9, 1, 0, 0);
		kneeBox.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2, 359, new Rectangle(-259, -4, 518, 8)));
		stage.addSprite(kneeBox);
		
		//Menüleiste
		PanelSprite slotLeft = new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), 5, 1, 0, 0);
		slotLeft.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2-128, 396, new Rectangle(-131, -4, 261, 8)));
		stage.addSprite(slotLeft);
		
		PanelSprite slotRight = new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), 5, 1, 0, 0);
		slotRight.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2+146, 396, new Rectangle(-113, -4, 226, 8)));
		stage.addSprite(slotRight);
	}
	
	
	/**
	 * Key events reach this window from the stage but are not handled.
	 */
	@Override
	public void keyTyped(KeyEvent e) {}
	
	@Override
	public void keyPressed(KeyEvent e) {}
	
	@Override
	public void keyReleased(KeyEvent e) {}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		// Only prints the event; no window state changes.
		System.out.println(e.toString());
	}
}
