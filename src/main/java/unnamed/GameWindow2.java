/*
 * A Swing window that hosts one animation Stage and switches between game screens as data arrives
 * through the GameContext callbacks. Each show or set method for a screen creates that screen on
 * first use and detaches the previous screen when the type changes. It then attaches and shows the
 * new screen, sets the title and default stage size, and re-places the frame only when the screen
 * type changed or nothing was shown yet. Screens read back stored data such as profile, unit
 * definitions and hall of fame entries through the getters. The class also builds popup dialogs,
 * the money display and border shading on the stage, and tears everything down when the frame
 * closes.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.ImageBox;
import base.KImage;
import base.module.Channel;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import evnotix.tutorial.EvnoTixTutorial;

public class GameWindow2 implements WindowListener, GameContext
{
	/**
	 * Parallel size tables indexed by requestType, so both must stay the same length; index 7
	 * (547 x 350) is the settings screen size.
	 */
	public static final int[] screenWidths = new int[] {757, 768, 681, 681, 757, 801, 768, 547};
	public static final int[] screenHeights = new int[] {606, 676, 539, 676, 606, 597, 676, 350};
	public static final String closePopupLabel = "Close Popup";
	private JFrame frame;
	private Server server;
	private ProtocolSender handler;
	private Protocol protocol;
	private boolean initialized = false;
	private Stage stage;
	/**
	 * The one screen attached at a time; null until the first show method runs, so showPopup,
	 * startTutorial and windowClosed check it, while showDisconnect does not.
	 */
	private SettingsListener currentScreen;
	private GoldMineScreen goldmineScreen;
	private BarracksScreen barracksScreen;
	private MissionsScreen missionsScreen;
	private GameListScreen challengesScreen;
	private MarketScreen marketScreen;
	private GameBalance panel;
	private PlayerState2 playerData;
	private List<ClassMatch> inventory;
	private Map<Byte, UnitDefinition> techMap;
	private List<UnitDefinition> technologies;
	/**
	 * Groups digits in thousands with no decimals and at least one digit, so 1234567 becomes
	 * 1,234,567 and 0 becomes 0; the separator follows the default locale.
	 */
	private DecimalFormat moneyFormat = new DecimalFormat("###,##0");
	private SpriteFactory popUpBuilder;
	/**
	 * Mirrors the level last passed to the barracks screen, so getBarracksLevel works even before
	 * that screen is shown.
	 */
	private byte barracksLevel;
	private Map<Byte, List<MapInfo>> categoryMap;
	private IntroHandler introScreen;
	/**
	 * Index into screenWidths and screenHeights, so it must lie in 0..7; any other value,
	 * including a negative byte, throws ArrayIndexOutOfBoundsException in initialize.
	 */
	private byte requestType;
	private Channel channel;
	private AchievementScreen hallOfFameScreen;
	private String userName;
	/**
	 * Starts as an empty array so getAchievements has an array to return before setAchievementInfo
	 * runs.
	 */
	private Achievement[] items = new Achievement[0];
	private PlayerState2 userData;
	private NamedIndex[] groups;
	private SettingsScreen settingsScreen;
	private TutorialState settingsData;
	private ImageSprite loadingSprite;
	
	/**
	 * With a null frame a new BaseFrame is made; otherwise the given frame is reused and its first
	 * content component removed, so a reused frame must hold at least one component.
	 */
	public GameWindow2(Server server, Channel channel, JFrame frame, byte requestType) {
		if(frame == null)
			this.frame=new BaseFrame();
		else {
			frame.getContentPane().remove(0);
			this.frame = frame;
		}
		this.requestType = requestType;
		this.frame.setTitle("TelvoTia");
		this.server = server;
		this.channel = channel;
		// Runs last because the stage size comes from requestType and the images come from server,
		// both set above.
		this.initialize();
	}
	
	/**
	 * The initialized flag makes repeat calls do nothing; the stage, the loading spinner and the
	 * listener are set up once.
	 */
	private final void initialize() {
		if(initialized)
			return;
		// DISPOSE_ON_CLOSE makes closing the frame fire windowClosed, which is where this class
		// tears down.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.stage = new Stage(server,
				screenWidths[requestType],
				screenHeights[requestType],
				10000);
		this.stage.forceSize(
				screenWidths[requestType],
				screenHeights[requestType]);
		this.stage.setScalingEnabled(false);
		this.stage.setBackground(Color.BLACK);
		this.stage.setDefaultCursor(Cursor.getDefaultCursor());
		stage.setFocusable(true);
		// Shared factory for image sprites on this stage, used here for the spinner and in setFlag
		// for the money icons.
		this.popUpBuilder = new SpriteFactory(this.stage);
		WindowPlacer.place(frame, stage, screenWidths[requestType], screenHeights[requestType], false);
		// Creates the main group at 0,0; every sprite given mainGroup as its group belongs to it.
		stage.addGroup(GameWindow2.mainGroup).addAnimationStep(new AnimationStep(0, 0));
		// Centers the spinner on the stage and keeps it in loadingSprite so setLoading can toggle
		// it later.
		SpriteFactory factory = popUpBuilder;
		(loadingSprite = factory.addImage(
				-1,
				server.getImage("pics/telvotia/_interface/icons/icon_refreshlist-refreshing.gif"),
				null,
				GameWindow2.mainGroup,
				stage.getDefaultWidth()/2,
				stage.getDefaultHeight()/2,
				null))
				.addAnimationStep(new TimedAnimationStep(0, 2f));
		// Loads the shared images for these sprite types before any screen or dialog builds them.
		ButtonSprite.loadImages(server);
		DisplayBox.loadImages(server);
		TipBubbleSprite.loadImages(server);
		frame.addWindowListener(this);
		initialized = true;
	}

	@Override
	public void setClient(ProtocolSender handler) {
		this.handler = handler;
	}

	@Override
	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
	}

	/**
	 * Fires after dispose, including the one in reconnect. setClient must have been called by
	 * then, as the connection is closed unconditionally.
	 */
	@Override
	public void windowClosed(WindowEvent e) {
		if(currentScreen != null)
			currentScreen.detach();
		handler.close();
		stage.removeAll();
		stage.setEnabled(false);
		frame.removeAll();
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void setBalance(GameBalance panel) {
		this.panel = panel;
	}

	@Override
	public synchronized void setRecords(PlayerRecord[] records) {
		if(goldmineScreen == null)
			goldmineScreen = new GoldMineScreen();
		// True on the first screen so the frame is placed once; it stays false when the same
		// screen type is shown again.
		boolean layoutChanged = currentScreen == null;
		if(currentScreen != null && !(currentScreen instanceof GoldMineScreen)) {
			currentScreen.detach();
			layoutChanged = true;
		}
		currentScreen = goldmineScreen;
		// Attach and show run even when the goldmine screen is already current; after missions,
		// for example, setRecords detaches missions and re-places the frame at 757 x 606, while a
		// second setRecords only refreshes.
		currentScreen.attach(this);
		// Unlike setTabs, the data is handed over after attach.
		goldmineScreen.setMines(records);
		frame.setTitle("TelvoTia Goldmine");
		stage.setDefaultSize(757, 606);
		if(layoutChanged)
			WindowPlacer.place(frame, stage, 757, 606, false);
		currentScreen.show();
	}

	@Override
	public void setTutorialState(TutorialState tutorialState) {
		if(settingsScreen == null)
			settingsScreen = new SettingsScreen();
		// Kept before the screen is shown so getTutorialState can return it.
		this.settingsData = tutorialState;
		boolean layoutChanged = currentScreen == null;
		if(currentScreen != null && !(currentScreen instanceof SettingsScreen)) {
			currentScreen.detach();
			layoutChanged = true;
		}
		currentScreen = settingsScreen;
		currentScreen.attach(this);
		frame.setTitle("TelvoTia Einstellungen");
		// Uses table index 7 rather than requestType, so settings always opens at 547 x 350.
		stage.setDefaultSize(screenWidths[7], screenHeights[7]);
		if(layoutChanged)
			WindowPlacer.place(frame, stage, screenWidths[7], screenHeights[7], false);
		currentScreen.show();
	}
	
	@Override
	public synchronized void setMissions(List<MenuEntry> menus) {
		if(missionsScreen == null)
			missionsScreen = new MissionsScreen();
		// Same switch steps as setRecords, at 681 x 539.
		boolean layoutChanged = currentScreen == null;
		if(currentScreen != null && !(currentScreen instanceof MissionsScreen)) {
			currentScreen.detach();
			layoutChanged = true;
		}
		currentScreen = missionsScreen;
		currentScreen.attach(this);
		missionsScreen.setMissions(menus);
		frame.setTitle("TelvoTia Missionen");
		stage.setDefaultSize(681, 539);
		if(layoutChanged)
			WindowPlacer.place(frame, stage, 681, 539, false);
		currentScreen.show();
	}

	@Override
	public synchronized void setAchievements(List<UnitType> unitTypes) {
		if(challengesScreen == null)
			challengesScreen = new GameListScreen();
		boolean layoutChanged = currentScreen == null;
		if(currentScreen != null && !(currentScreen instanceof GameListScreen)) {
			currentScreen.detach();
			layoutChanged = true;
		}
		currentScreen = challengesScreen;
		currentScreen.attach(this);
		// Entries are passed after attach, as in setRecords.
		challengesScreen.setEntries(unitTypes);
		frame.setTitle("TelvoTia Herausforderungen");
		stage.setDefaultSize(681, 676);
		if(layoutChanged)
			WindowPlacer.place(frame, stage, 681, 676, false);
		currentScreen.show();
		// Only this screen brings the frame to the front.
		this.frame.toFront();
	}

	@Override
	public void setTabs(TabEntry[] categories, List<MarketItem> items) {
		if(marketScreen == null)
			marketScreen = new MarketScreen();
		// Categories and items are set before the switch, so the market screen has its data before
		// attach.
		marketScreen.setCategories(categories);
		marketScreen.setItems(items);
		boolean layoutChanged = currentScreen == null;
		if(currentScreen != null && !(currentScreen instanceof MarketScreen)) {
			currentScreen.detach();
			layoutChanged = true;
		}
		currentScreen = marketScreen;
		currentScreen.attach(this);
		frame.setTitle("TelvoTia Markt");
		stage.setDefaultSize(801, 597);
		if(layoutChanged)
			WindowPlacer.place(frame, stage, 801, 597, false);
		currentScreen.show();
	}

	/**
	 * Takes no data; barracks data comes through setUnitSpecs and setBarracksLevel, which create
	 * the screen early if needed.
	 */
	@Override
	public synchronized void showBarracks() {
		if(barracksScreen == null)
			barracksScreen = new BarracksScreen();
		boolean layoutChanged = currentScreen == null;
		if(currentScreen != null && !(currentScreen instanceof BarracksScreen)) {
			currentScreen.detach();
			layoutChanged = true;
		}
		currentScreen = barracksScreen;
		currentScreen.attach(this);
		frame.setTitle("TelvoTia Baracke");
		stage.setDefaultSize(768, 676);
		if(layoutChanged)
			WindowPlacer.place(frame, stage, 768, 676, false);
		currentScreen.show();
	}
	
	@Override
	public void setUnitDefinitions(List<UnitDefinition> technologies) {
		// Rebuilt on each call, so old ids drop out; the byte cast wraps ids above 127, for
		// example 200 becomes -56, and a duplicate id keeps the last definition.
		this.techMap = new HashMap<Byte, UnitDefinition>();
		this.technologies = technologies;
		for(UnitDefinition t: this.technologies)
			this.techMap.put((byte)t.getId(), t);
	}

	@Override
	public List<UnitDefinition> getUnitDefinitions() {
		return technologies;
	}
	
	@Override
	public Map<Byte, UnitDefinition> getUnitsById() {
		return techMap;
	}

	@Override
	public void setUnitSpecs(List<ActionDef> actions) {
		// Created here if needed so unit specs can arrive before showBarracks.
		if(barracksScreen == null)
			barracksScreen = new BarracksScreen();
		barracksScreen.setUnitSpecs(actions);
	}

	@Override
	public void setBarracksLevel(byte level) {
		if(barracksScreen == null)
			barracksScreen = new BarracksScreen();
		barracksScreen.setBarracksLevel(level);
		this.barracksLevel = level;
	}

	@Override
	public Stage getStage() {
		return stage;
	}
	
	@Override
	public Protocol getProtocol() {
		return protocol;
	}
	
	@Override
	public ProtocolSender getClient() {
		return handler;
	}
	
	@Override
	public Server getServer() {
		return server;
	}
	
	@Override
	public GameBalance getBalance() {
		return panel;
	}
	
	@Override
	public void setProfile(PlayerState2 profile) {
		this.playerData = profile;
	}

	@Override
	public PlayerState2 getProfile() {
		return playerData;
	}

	@Override
	public void setClassMatches(List<ClassMatch> badges) {
		this.inventory = badges;
	}

	@Override
	public List<ClassMatch> getClassMatches() {
		return inventory;
	}

	/**
	 * Loads a tutorial class by simple name from evnotix.tutorial. It needs a public no-arg
	 * constructor. Nothing starts when no screen is shown or a tutorial is already running.
	 * Reflection failures are only printed, and a class that is not a EvnoTixTutorial
	 * throws ClassCastException.
	 */
	@Override
	public void startTutorial(String name) {
		// The tutorial is attached to the current screen and this stage, so a screen must be shown
		// first.
		if(currentScreen != null
				&& !currentScreen.isTutorialRunning()) {
			try {
				Class<?> clazz = Class.forName("evnotix.tutorial." + name);
				EvnoTixTutorial tutorial = (EvnoTixTutorial)clazz.newInstance();
				tutorial.attach(currentScreen, stage, this);
				tutorial.start();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setFlag(boolean gold) {
		// MoneyBox gets steps at x width-135 then width/2 and MaxBox the reverse; with a 757 wide
		// stage that is 622 then 378 and 378 then 622, both at y 33.
		DisplayBox moneyBox = new DisplayBox(1, "MoneyBox", 220, 27);
		moneyBox.setGroupID(GameWindow2.mainGroup);
		moneyBox.addAnimationStep(new AnimationStep(stage.getDefaultWidth()-135, 33));
		moneyBox.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2, 33));
		stage.addSprite(moneyBox);
		
		// Reads playerData, so setProfile must have been called first, or this throws
		// NullPointerException.
		String moneyString = moneyFormat.format(playerData.gold);
		// The label depends on the flag, and the second box shows rubies when it is true and
		// storage capacity when it is false.
		TextSprite moneyString1 = new TextSprite(2, gold?"Gold:":"Gesamt:", 14, Font.BOLD, Color.WHITE, Color.BLACK);
		moneyString1.setGroupID("MoneyBox");
		moneyString1.addAnimationStep(new AnimationStep(-65, 0));
		stage.addSprite(moneyString1);
		popUpBuilder.addImage(
				2,
				server.getImage("pics/telvotia/_interface/icons/icon-blackglow_gold-short.png"),
				null,
				"MoneyBox",-20,0,null);

		
		TextSprite moneyString2 = new TextSprite("MoneyString", 2, moneyString, 14, Font.BOLD,
				Color.WHITE, Color.BLACK, -1);
		moneyString2.setGroupID("MoneyBox");
		// Shifts the value right by half its measured width; a 60 pixel wide string gets x 30.
		moneyString2.addAnimationStep(new AnimationStep(0 + (moneyString2.getWidth()/2),
				0));
		stage.addSprite(moneyString2);

		
		DisplayBox maxBox = new DisplayBox(1, "MaxBox", 220, 27);
		maxBox.setGroupID(GameWindow2.mainGroup);
		maxBox.addAnimationStep(new AnimationStep(stage.getDefaultWidth()/2, 33));
		maxBox.addAnimationStep(new AnimationStep(stage.getDefaultWidth()-135, 33));
		stage.addSprite(maxBox);
		if(gold) {
			TextSprite moneyString3 = new TextSprite("MaxMoneyString1", 2, "Rubine:", 14, Font.BOLD,
					Color.WHITE, Color.BLACK, -1);
			moneyString3.setGroupID("MaxBox");
			moneyString3.addAnimationStep(new AnimationStep(-65, 0));
			stage.addSprite(moneyString3);
			String moneyString4 = moneyFormat.format(playerData.rubies);
			popUpBuilder.addImage(
					2,
					server.getImage("pics/telvotia/_interface/icons/icon-blackglow_hc-big.png"),
					null,
					"MaxBox",-15,0,null);
			
			TextSprite moneyString5 = new TextSprite("MaxMoneyString2", 2, moneyString4, 14, Font.BOLD,
					Color.WHITE, Color.BLACK, -1);
			moneyString5.setGroupID("MaxBox");
			// The same half-width shift plus 5, so a 60 pixel wide string gets x 35.
			moneyString5.addAnimationStep(new AnimationStep(5 + (moneyString5.getWidth()/2),
					0));
			stage.addSprite(moneyString5);
		} else {
			TextSprite moneyString3 = new TextSprite("MaxMoneyString1", 2, "Kapazität:", 14, Font.BOLD,
					Color.WHITE, Color.BLACK, -1);
			moneyString3.setGroupID("MaxBox");
			moneyString3.addAnimationStep(new AnimationStep(-65, 0));
			stage.addSprite(moneyString3);
			String moneyString4 = moneyFormat.format(playerData.storageCapacity);
			popUpBuilder.addImage(
					2,
					server.getImage("pics/telvotia/_interface/icons/icon-blackglow_gold-short.png"),
					null,
					"MaxBox",-15,0,null);
			
			TextSprite moneyString5 = new TextSprite("MaxMoneyString2", 2, moneyString4, 14, Font.BOLD,
					Color.WHITE, Color.BLACK, -1);
			moneyString5.setGroupID("MaxBox");
			moneyString5.addAnimationStep(new AnimationStep(5 + (moneyString5.getWidth()/2),
					0));
			stage.addSprite(moneyString5);
		}
	}

	@Override
	public String formatTime(long seconds) {
		return moneyFormat.format(seconds);
	}

	@Override
	public byte getBarracksLevel() {
		return barracksLevel;
	}

	@Override
	public void setServerEvents(
			Map<Byte, List<MapInfo>> categoryMap) {
		this.categoryMap = categoryMap;
	}

	@Override
	public Map<Byte, List<MapInfo>> getServerEvents() {
		return categoryMap;
	}

	@Override
	public void openCreateDialog() {
		// Does nothing unless the challenges screen is the current one.
		if(currentScreen instanceof GameListScreen)
			challengesScreen.openCreateDialog();
	}

	@Override
	public void reconnect() {
		// Only disposes the frame; the teardown itself happens in windowClosed.
		frame.dispose();
	}

	@Override
	public void showPopup(String label, byte key) {
		if(currentScreen != null)
			currentScreen.handleCommand(label, key);
	}

	@Override
	public Sprite addDialogOn(int baseId, String context, String[] labels, String[] tips, Stage stage) {
		setStage(stage);
		int width = 352, height = 321;
		FrameSprite dialog = new FrameSprite(baseId+2, "PopUp", width, height, ImageBox.getInstance(
			"dialog-generic", -1, "telvotia/_interface/boxes-n-bubbles"));
		stage.addSprite(dialog);
		RectangleSprite backdrop = new RectangleSprite(baseId+0, "BackgroundDarkener",
				Color.GRAY, new java.awt.Rectangle(stage.getDefaultWidth(),
				stage.getDefaultHeight()));
		backdrop.addAnimationStep(new AnimationStep(0,
				stage.getDefaultWidth()/2,
				stage.getDefaultHeight()/2, 128));
		stage.addSprite(backdrop);
		// Inner box is 352-38 by 321-105, that is 314 x 216, raised 33 above the dialog center.
		DisplayBox displayBox = new DisplayBox(baseId+1, null, width-38, height-105);
		displayBox.setGroupID(dialog.getID());
		displayBox.addAnimationStep(new AnimationStep(0, -33));
		stage.addSprite(displayBox);
		// Labels should be null or hold at least one entry, because the button count is a divisor
		// in the alignment below.
		if(labels != null) {
			List<Sprite> buttons = new ArrayList<Sprite>();
			for(int i = 0; i < labels.length; i++) {
				String label = labels[i];
				ButtonSprite button = new ButtonSprite(baseId+3, null,
					"pics/telvotia/_interface/buttons/button-large-noglow",
					"pics/telvotia/_interface/buttons/button-large-noglow_hover",
					55, 16, label, 14, Color.WHITE, Color.BLACK,
					tips != null && tips.length > i?tips[i]:label, false, true);
				button.setGroupID(dialog.getID());
				stage.addSprite(button);
				buttons.add(button);
			}
			int totalWidth = 0;
			for(Sprite b: buttons)
				totalWidth += b.getWidth();
			// For two buttons 100 pixels wide each, total is 200, so this passes start -50, y
			// 321/2-40 = 120 and step 110; a single button starts at 0.
			stage.alignSprites(buttons,
					buttons.size()==1?0:(-totalWidth/(2*buttons.size())),
					height/2-40, 0, totalWidth/buttons.size() + 10,
					0, true);
		}
		TextSprite infoText = new TextSprite(baseId+3, context, 14, Font.BOLD, Color.WHITE, Color.BLACK,
				displayBox.getWidth()-10);
		infoText.setGroupID(dialog.getID());
		infoText.addAnimationStep(new AnimationStep(0, -33));
		stage.addSprite(infoText);
		return dialog;
	}

	@Override
	public Sprite addDialog(int baseId, String context, String[] labels, String[] tips) {
		return addDialogOn(baseId, context, labels, tips, stage);
	}

	@Override
	public void setStage(Stage s) {
		s.removeSpritesOfGroup("PopUp");
		s.removeSprite("PopUp");
		s.removeSprite("BackgroundDarkener");
	}

	@Override
	public void hideDialogs() {
		setStage(stage);
	}

	@Override
	public void showIntro() {
		if(introScreen == null)
			introScreen = new IntroHandler();
		boolean layoutChanged = currentScreen == null;
		if(currentScreen != null && !(currentScreen instanceof IntroHandler)) {
			currentScreen.detach();
			layoutChanged = true;
		}
		currentScreen = introScreen;
		currentScreen.attach(this);
		frame.setTitle("TelvoTia Intro");
		stage.setDefaultSize(757, 606);
		if(layoutChanged)
			WindowPlacer.place(frame, stage, 757, 606, false);
		currentScreen.show();
	}

	@Override
	public Channel getChannel() {
		return channel;
	}

	@Override
	public void showHallOfFame() {
		if(hallOfFameScreen == null)
			hallOfFameScreen = new AchievementScreen();
		boolean layoutChanged = currentScreen == null;
		if(currentScreen != null && !(currentScreen instanceof AchievementScreen)) {
			currentScreen.detach();
			layoutChanged = true;
		}
		currentScreen = hallOfFameScreen;
		currentScreen.attach(this);
		frame.setTitle("TelvoTia Ruhmeshalle");
		stage.setDefaultSize(768, 676);
		if(layoutChanged)
			WindowPlacer.place(frame, stage, 768, 676, false);
		currentScreen.show();
	}

	@Override
	public void setAchievementInfo(String userName, PlayerState2 playerData, Achievement[] buttons, NamedIndex[] namedIndexes) {
		this.userName = userName;
		this.items = buttons;
		this.userData = playerData;
		this.groups = namedIndexes;
		// Stores the hall of fame data first, as showHallOfFame shows that screen and reads it.
		showHallOfFame();
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public PlayerState2 getCurrentProfile() {
		return userData;
	}

	@Override
	public NamedIndex[] getNamedIndexes() {
		return groups;
	}

	@Override
	public Achievement[] getAchievements() {
		return items;
	}

	@Override
	public void setPendingVisit(String nick) {
		// Created here if needed so a nick can be queued before the hall of fame is shown.
		if(hallOfFameScreen == null)
			hallOfFameScreen = new AchievementScreen();
		hallOfFameScreen.setPendingVisit(nick);
	}

	@Override
	public void update() {
		KImage[] task = new KImage[3];
		// bottom/top borders
		task[0] = server.getImage("pics/telvotia/windowshading_bl.png");
		task[1] = server.getImage("pics/telvotia/windowshading_bc.png");
		task[2] = server.getImage("pics/telvotia/windowshading_br.png");
		Sprite sprite = new ShadingSprite(3000010, null, task,
				stage.getDefaultWidth(), task[0].getHeight(null));
		sprite.setGroupID(GameWindow2.mainGroup);
		sprite.addAnimationStep(new AnimationStep(
				sprite.getWidth()/2,
				stage.getDefaultSize().height-sprite.getHeight()/2-1));
		stage.addSprite(sprite);
		sprite = new ShadingSprite(3000010, null, task,
				stage.getDefaultWidth(), task[0].getHeight(null));
		sprite.setGroupID(GameWindow2.mainGroup);
		sprite.addAnimationStep(new AnimationStep(
				0, sprite.getWidth()/2,
				sprite.getHeight()/2+1, 1f, 0.5f, -1, false));
		stage.addSprite(sprite);
		// left/right borders
		task[0] = server.getImage("pics/telvotia/windowshading_cl.png");
		task[1] = server.getImage("pics/telvotia/windowshading_cl.png");
		task[2] = server.getImage("pics/telvotia/windowshading_cl.png");
		sprite = new ShadingSprite(3000010, null, task,
				task[0].getWidth(null), stage.getDefaultSize().height-20, true);
		sprite.setGroupID(GameWindow2.mainGroup);
		sprite.addAnimationStep(new AnimationStep(
				0, sprite.getWidth()/2,
				sprite.getHeight()/2+10, 1f, 0.0f, -1, false));
		stage.addSprite(sprite);
		sprite = new ShadingSprite(3000010, null, task,
				task[0].getWidth(null), stage.getDefaultSize().height-20, true);
		sprite.setGroupID(GameWindow2.mainGroup);
		sprite.addAnimationStep(new AnimationStep(
				0, stage.getDefaultWidth()-sprite.getWidth()/2,
				sprite.getHeight()/2+10, 1f, 0.5f, -1, false));
		stage.addSprite(sprite);
	}

	@Override
	public TutorialState getTutorialState() {
		return settingsData;
	}

	@Override
	public void showDisconnect(String reason) {
		hideDialogs();
		// The dialog gets no buttons, so the user cannot close it, and it is centered on the
		// stage.
		addDialog(100, reason, null, null).addAnimationStep(
				new AnimationStep(stage.getDefaultWidth()/2,
						stage.getDefaultHeight()/2));
		// Requires a current screen, because currentScreen is not null-checked here.
		currentScreen.setPopupOpen(true);
	}

	/**
	 * Shows or hides the loading spinner that initialize puts in the main group.
	 */
	@Override
	public void setLoading(boolean loading) {
		// loadingSprite is set in initialize, which the constructor runs, so it is never null
		// here.
		loadingSprite.setVisible(loading);
	}
	
	/**
	 * Group name shared by the stage group made in initialize and every sprite tied to it.
	 */
	public static final String mainGroup = "Main";
}
