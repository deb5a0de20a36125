package unnamed;

import ani.Sprite;
import ani.Stage;

import base.module.Channel;
import base.module.Protocol;
import base.module.Server;

import java.util.List;
import java.util.Map;

/**
 * Context shared by the screens. A screen reads the stage, server, profile and tutorial state from
 * it in attach, and sends server messages through getChannel.
 */
public interface GameContext {

	void setAvatar(ProtocolSender sender);

	void setProtocol(Protocol protocol);

	void setBalance(GameBalance balance);

	void setRecords(PlayerRecord[] records);

	void setRooms(List<UnitDefinition> rooms);

	void setItems(List<ActionDef> items);

	void setMode(byte mode);

	Stage getStage();

	Protocol getProtocol();

	ProtocolSender getAvatar();

	Server getServer();

	GameBalance getBalance();

	void setProfile(PlayerState2 profile);

	PlayerState2 getProfile();

	void setBadges(List<ClassMatch> badges);

	List<ClassMatch> getBadges();

	void setMenus(List<MenuEntry> menus);

	Map<Byte, UnitDefinition> getRoomMap();

	List<UnitDefinition> getRooms();

	void setTitle(String title);

	void clearScreen();

	void setFlag(boolean flag);

	void setAchievements(List<UnitType> achievements);

	String formatTime(long time);

	byte getMode();

	void setServerEvents(Map<Byte, List<MapInfo>> serverEvents);

	Map<Byte, List<MapInfo>> getServerEvents();

	void refresh();

	void reconnect();

	void sendCommand(String command, byte mode);

	/**
	 * Labels and action commands are parallel arrays: the label at index i goes with actions[i].
	 * The caller positions the returned sprite itself.
	 */
	Sprite addDialog(int type, String text, String[] options, String[] actions);

	Sprite addDialogOn(int type, String text, String[] options, String[] actions, Stage stage);

	void hideDialogs();

	void setStage(Stage stage);

	void pause();

	void setTabs(TabEntry[] tabs, List<MarketItem> items);

	Channel getChannel();

	void resume();

	void setButtons(String label, PlayerState2 profile, Achievement[] buttons, NamedIndex[] buttonTypes);

	String getLabel();

	Achievement[] getButtonSpecs();

	void setSubtitle(String subtitle);

	PlayerState2 getCurrentProfile();

	NamedIndex[] getNamedIndexes();

	void setTutorialState(TutorialState tutorialState);

	void update();

	TutorialState getTutorialState();

	void setFooter(String footer);

	void setLoading(boolean loading);
}
