/*
 * Interface through which a screen reaches shared game state and UI services: the stage, server,
 * channel and protocol, balance values, player profile and tutorial state, plus dialogs and screen
 * switches. SettingsScreen reads getStage, getServer, getProfile and getTutorialState once in
 * attach and keeps the results, so later setters take effect for it only after another attach.
 */
package unnamed;

import ani.Sprite;
import ani.Stage;

import base.module.Channel;
import base.module.Protocol;
import base.module.Server;

import java.util.List;
import java.util.Map;

public interface GameContext {

	void setClient(ProtocolSender sender);

	void setProtocol(Protocol protocol);

	void setBalance(GameBalance balance);

	void setRecords(PlayerRecord[] records);

	void setUnitDefinitions(List<UnitDefinition> rooms);

	void setUnitSpecs(List<ActionDef> items);

	void setBarracksLevel(byte mode);

	Stage getStage();

	Protocol getProtocol();

	ProtocolSender getClient();

	Server getServer();

	GameBalance getBalance();

	void setProfile(PlayerState2 profile);

	PlayerState2 getProfile();

	void setClassMatches(List<ClassMatch> badges);

	List<ClassMatch> getClassMatches();

	void setMissions(List<MenuEntry> menus);

	Map<Byte, UnitDefinition> getUnitsById();

	List<UnitDefinition> getUnitDefinitions();

	void startTutorial(String title);

	void showBarracks();

	void setFlag(boolean flag);

	void setAchievements(List<UnitType> achievements);

	String formatTime(long time);

	byte getBarracksLevel();

	void setServerEvents(Map<Byte, List<MapInfo>> serverEvents);

	Map<Byte, List<MapInfo>> getServerEvents();

	void openCreateDialog();

	void reconnect();

	void showPopup(String command, byte mode);

	/**
	 * SettingsScreen passes label and action arrays of equal length, then positions the returned
	 * Sprite and later matches the action strings in actionPerformed; addDialogOn also takes an
	 * explicit Stage.
	 */
	Sprite addDialog(int type, String text, String[] options, String[] actions);

	Sprite addDialogOn(int type, String text, String[] options, String[] actions, Stage stage);

	/**
	 * SettingsScreen calls this before clearing its own popup flag on every dialog answer.
	 */
	void hideDialogs();

	void setStage(Stage stage);

	void showIntro();

	void setTabs(TabEntry[] tabs, List<MarketItem> items);

	Channel getChannel();

	void showHallOfFame();

	void setAchievementInfo(String label, PlayerState2 profile, Achievement[] buttons, NamedIndex[] buttonTypes);

	String getUserName();

	Achievement[] getAchievements();

	void setPendingVisit(String subtitle);

	PlayerState2 getCurrentProfile();

	NamedIndex[] getNamedIndexes();

	void setTutorialState(TutorialState tutorialState);

	void update();

	TutorialState getTutorialState();

	void showDisconnect(String footer);

	void setLoading(boolean loading);
}
