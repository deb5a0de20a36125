/*
 * Builds and runs the team-selection lobby on the shared stage. buildLobby lays out the
 * background, sound button, header and one player-list panel per team, or a single panel in
 * free-for-all. Clicks reach actionPerformed, which turns command strings such as "Team:n",
 * "Bot:n", "Color:n" and "APPROVE:name" into protocol messages for the game client. Server updates
 * arrive through updatePlayerList, showMessage, showError, setUnitLabel and updateTimer, which
 * change context.getPlayers(), the index-aligned teamMembers and teamSprites lists, and the colour
 * swatches. setContext must run first because it sets up the stage and lists the other methods
 * use. lobbyLocked, set by setBotsVisible, blocks bot, join-response, remove and announce
 * commands.
 */
package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.ImageBox;
import base.KImage;
import base.module.Protocol;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telvotia.graphic.TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException;

public class LobbyScreen extends LobbyState implements ActionListener, MouseMotionListener {
    /**
     * Played after a colour click when takenColors does not contain the chosen code; lowBeepSound
     * is used when it does.
     */
    private static final String mediumBeepSound = "beep_medium_001.au";
    private static final String lowBeepSound = "beep_low_001.au";
    /**
     * Horizontal pitch in pixels between colour swatches. With 8 swatches on a 240 px panel, left
     * = 120 - 104 + 2 = 18, so swatch 0 sits at 20 and swatch 7 at 111.
     */
    private static final int colorCellSize = 13;
    /**
     * This value and the two below go to stage.alignSprites in layoutJoinRequests, together with a
     * row limit of 3.
     */
    private static final int alignOffsetX = -11;
    private static final int alignSpacingY = 54;
    private static final int alignOffsetY = -9;
    /**
     * Used as the second coordinate of the LOBBY_PLAYER_JOIN group origin in buildLobby.
     */
    private static final int leftMargin = 20;

    /**
     * Must be a compile-time constant because setUnitLabel uses it as a case label; code 30
     * rebuilds the colour swatches.
     */
    private static final int unusedCode = 30;

    /**
     * Indexed [numTeams - 2][team][0 for x, 1 for y] as fractions. x is scaled by the stage
     * default width; y is scaled by 362 and offset by 118. Example: with 3 teams, team 1 is (.75,
     * .25), so y = 118 + (int) 90.5 = 208. The rows cover 2 to 5 teams.
     */
    private float SLOT_POSITIONS[][][] = new float[][][] {
            { { .25f, .5f }, { .75f, .5f } },
            { { .25f, .5f }, { .75f, .25f }, { .75f, .75f } },
            { { .25f, .3f }, { .25f, .7f }, { .75f, .3f }, { .75f, .7f } },
            { { .25f, .3f }, { .25f, .7f }, { .75f, .17f }, { .75f, .5f }, { .75f, .83f } }
    };

    /**
     * Prefix for team-button commands "Team:n", where n is the 0-based team index handed to
     * sendSetTeam.
     */
    public static final String TEAM_PREFIX = "Team";
    private static final String BOT_PREFIX = "Bot";
    /**
     * Swatch sprite IDs are localNick + "Color:" + i and hover IDs are localNick + "ColorHover:" +
     * i. The click command is "Color:i".
     */
    public static final String COLOR_PREFIX = "Color";
    private static final String START_LABEL = "Start";
    /**
     * Used both as the announce button's caption and as its action command, which actionPerformed
     * matches.
     */
    private static final String ANNOUNCE_LABEL = "Ankündigen";
    /**
     * Single outline sprite that updateColorMarkers re-parents onto whichever swatch is currently
     * selected.
     */
    private static final String OUTLINE_SPRITE = "outline";

    private Stage stage;

    /**
     * One list of player keys per team panel, kept at the same index as teamSprites. In
     * free-for-all both lists have one element and every player goes to index 0.
     */
    private List<List<String>> teamMembers;
    /**
     * Every pending join name in arrival order, duplicates excluded. joinRequestSprites holds only
     * the "minus" root sprite of the at most three rows on screen.
     */
    private List<String> joinRequests;
    private List<Sprite> joinRequestSprites;
    private List<PlayerListSprite> teamSprites;

    /**
     * Set once in buildLobby; it decides between the single "team" panel and the numbered "teamN"
     * panels everywhere below.
     */
    private boolean freeForAll = false;
    private boolean startButtonAdded = false;
    /**
     * Colour codes greyed out because another team holds them. Rebuilt on each updateColorMarkers
     * pass and read to pick the beep sound.
     */
    private Set<Byte> takenColors = new HashSet<Byte>();
    /**
     * Remembers that the hand cursor was set, so mouseMoved restores the default cursor once on
     * leaving rather than on every move.
     */
    private boolean cursorOverSprite;
    /**
     * Only changes the header text, dropping the "choose a team" clause.
     */
    private boolean noTeamChoice = false;

    private TutorialThread tutorial;
    /**
     * Ensures the swatches are first built only once, on the first player update after the local
     * player id is known.
     */
    private boolean firstUpdate = true;
    private boolean announceAdded = false;
    /**
     * While true, bot, approve, decline, remove and announce commands are ignored, and
     * repositioned remove buttons are hidden.
     */
    private boolean lobbyLocked = false;

    @Override
    public void setContext(GameWindow context) {
        // context is an inherited field that buildLobby and every handler below read, so it is
        // assigned before anything else.
        this.context = context;
        joinRequests = new ArrayList<String>();
        joinRequestSprites = new ArrayList<Sprite>();

        // The join-request lists are created before this call because later handlers assume they
        // exist.
        buildLobby();

        // A tutorial is only created for this map; elsewhere tutorial stays null and
        // actionPerformed skips the tutorial checks.
        if (context.getMapHeader().mapName.equals("newTutorial3")) {
            context.clearChatSprites();

            tutorial = new TeamSelectionTutorial(this, stage, context);
            tutorial.start();
        }
    }

    @Override
    public void onEnter() {
        // Detaching both listeners stops this lobby from handling stage events after another state
        // takes over. The cursor is reset because mouseMoved may have left the hand cursor set.
        try {
            stage.setActionListener(null);

            stage.removeMouseMotionListener(this);
            stage.setDefaultCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            stage.removeAll();
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void buildLobby() {
        // buildStage has to run before getStage below returns the stage this screen keeps.
        context.buildStage();

        // Free-for-all applies when every player is its own team on a map that is not two-player,
        // or when there is one team. Example: 4 players with 4 teams gives free-for-all; 2 players
        // with 2 teams does not.
        if (context.getNumTeams() == context.getMapHeader().numPlayers && context.getMapHeader().numPlayers != 2 ||
                context.getNumTeams() == 1)
            freeForAll = true;

        // A two-player map has no team buttons, so the header also leaves out the team choice.
        if (freeForAll || context.getMapHeader().numPlayers == 2)
            noTeamChoice = true;

        stage = context.getStage();

        // The stage is cleared before this screen registers itself, so only lobby sprites and
        // handlers remain.
        stage.removeAll();
        stage.setActionListener(this);
        stage.addMouseMotionListener(this);

        // Root group at the origin; team panels, glass, timer and start/announce buttons are
        // attached to it.
        stage.addGroup("ALL_LOBBY_TILES");
        stage.getSprite("ALL_LOBBY_TILES").addAnimationStep(new AnimationStep(0, 0));

        // Nested group that holds the join-request rows, so layoutJoinRequests can align them in
        // one place.
        stage.addGroup("LOBBY_PLAYER_JOIN", "ALL_LOBBY_TILES");
        stage.getSprite("LOBBY_PLAYER_JOIN").addAnimationStep(new AnimationStep(30, leftMargin));

        context.buildChat();

        // The chat sprite may be missing after buildChat, so the text panel is cleared only when
        // it exists.
        TextPanelSprite chat = (TextPanelSprite) stage.getSprite("chat");
        if (chat != null)
            chat.clearTextPanel();

        addBackground(stage);
        context.setBottomPanel("Bereit!", false);

        addSoundButton();

        context.buildWindowShading();

        // The team clause is inserted only when noTeamChoice is false; the rest of the header is
        // fixed.
        context.setTopPanelWithHeader("##°+9501°°>CENTER<>{textborder}<16W° " + "_Teamauswahl°r°#°+9505°°W°Wähle dir "
                + (noTeamChoice ? "" : "ein °[255,193,193]°Team °W°und ")
                + "eine °[255,193,193]°Farbe °W°aus und klicke dann auf \"\"°5° °r°°[255,193,193]°"
                + "Bereit" + "!°5° °r°°W°\"\".", null);

        // The glass strip is only added when isLocalTurn holds; showError adds it later for a
        // client that gains host controls.
        if (context.isLocalTurn())
            addGlassBackground();

        // Team panels are built last, so the lists exist before any player update arrives.
        buildTeamSprites();
    }

    private final void addSoundButton() {
        try {
            // The button's command is "Sound", which actionPerformed toggles. Its x subtracts half
            // the icon width from width - 9; with a 30 px icon on a 1024 px stage x = 1000.
            KImage soundOn = context.getImage("pics/telvotia/sound_on.gif");
            KImage soundOnHover = context.getImage("pics/telvotia/sound_on_hover.gif");

            context.getSpriteBuilder().addImage(
                    3000005,
                    soundOn,
                    soundOnHover,
                    null,

                    stage.getDefaultWidth() - 9 - soundOn.getWidth(null) / 2,
                    40 - soundOn.getHeight(null) / 2,

                    "Sound");
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void buildTeamSprites() {
        // Both lists are rebuilt together so their indices keep matching.
        teamSprites = new ArrayList<PlayerListSprite>();
        teamMembers = new ArrayList<List<String>>();

        if (freeForAll) {
            // Free-for-all uses one panel with ID "team" sized for every player, centred
            // horizontally at y 299.
            PlayerListSprite teamSprite = new PlayerListSprite(3000000,
                    "team",
                    context.getMapHeader().numPlayers,
                    false,
                    context.getServer(),
                    freeForAll);
            teamSprite.setGroupID("ALL_LOBBY_TILES");
            teamSprite.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, 299));
            stage.addSprite(teamSprite);

            teamMembers.add(new ArrayList<String>());
            teamSprites.add(teamSprite);

            if (context.isLocalTurn()) {
                // Sprite ID and command are both "Bot:-1", so sendMetaInfo receives -1 for the
                // shared panel.
                ButtonSprite button = new ButtonSprite(3000000,
                        BOT_PREFIX + ":-1",
                        "button_sw",
                        "button-hover_sw",
                        37, 9, "+Bot", 16, Color.WHITE, Color.BLACK,
                        BOT_PREFIX + ":-1");

                button.setGroupID(teamSprite.getID());
                button.addAnimationStep(new AnimationStep(teamSprite.getWidth() / 2 - button.getWidth() / 2, -teamSprite.getHeight() / 2 - button.getHeight() / 2 + 5));
                stage.addSprite(button);
            }

            teamSprite.setHighlightedName(context.getPendingMessage());
        } else {
            // Integer division, e.g. 6 players across 3 teams gives 2 rows per panel.
            int playersPerTeam = context.getMapHeader().numPlayers / context.getNumTeams();

            for (int teamCount = 0; teamCount < context.getNumTeams(); teamCount++) {
                // Panel IDs are 1-based ("team1", "team2", ...), matching the "team" + (team + 1)
                // lookups in addColorSprites, refreshPlayerSprites and addBotButtons.
                PlayerListSprite teamSprite = new PlayerListSprite(3000000,
                        "team" + (teamCount + 1),
                        playersPerTeam,
                        context.getMapHeader().numPlayers != 2,
                        context.getServer(),
                        freeForAll);
                teamSprite.setGroupID("ALL_LOBBY_TILES");
                // Position comes from SLOT_POSITIONS for the current team count; see the worked
                // example at the field.
                teamSprite.addAnimationStep(new AnimationStep(
                        (int) (SLOT_POSITIONS[context.getNumTeams() - 2][teamCount][0] * stage.getDefaultWidth()),
                        118 + (int) (SLOT_POSITIONS[context.getNumTeams() - 2][teamCount][1] * 362)));
                stage.addSprite(teamSprite);
                teamSprites.add(teamSprite);

                // Team buttons exist only on maps that are not two-player. The sprite ID is
                // 1-based ("Team:2" for team index 1), but the command is 0-based ("Team:1"), so
                // sendSetTeam gets the index.
                if (context.getMapHeader().numPlayers != 2) {
                    ButtonSprite button = new ButtonSprite(3000000,
                            TEAM_PREFIX + ":" + (teamCount + 1),
                            "pics/telvotia/_interface/buttons/button-large-noglow",
                            "pics/telvotia/_interface/buttons/button-large-noglow_hover",
                            43, 9, "Team " + (teamCount + 1), 16, Color.WHITE, Color.BLACK,
                            TEAM_PREFIX + ":" + (teamCount),
                            false, true);

                    button.setGroupID(teamSprite.getID());
                    button.setLayer(-2);
                    button.addAnimationStep(new AnimationStep(0, -teamSprite.getHeight() / 2 + button.getHeight() - 9));
                    stage.addSprite(button);
                }

                if (context.isLocalTurn()) {
                    // Same 1-based ID and 0-based command split as the team button; setBotsVisible
                    // finds it by the 1-based ID. On two-player maps it moves 48 px up to take the
                    // place of the missing team button.
                    ButtonSprite button = new ButtonSprite(3000000,
                            BOT_PREFIX + ":" + (teamCount + 1),
                            "pics/telvotia/_interface/buttons/button-large-noglow",
                            "pics/telvotia/_interface/buttons/button-large-noglow_hover",
                            43, 9, "+Bot", 16, Color.WHITE, Color.BLACK,
                            BOT_PREFIX + ":" + (teamCount),
                            false, true);
                    button.setGroupID(teamSprite.getID());
                    button.setLayer(-2);
                    button.addAnimationStep(new AnimationStep(teamSprite.getWidth() / 2 - button.getWidth() / 2, -teamSprite.getHeight() / 2 + button.getHeight() - 9
                            + (context.getMapHeader().numPlayers == 2 ? -48 : 0)));
                    stage.addSprite(button);
                }

                // The member list is added in the same iteration as the panel, keeping teamMembers
                // and teamSprites index-aligned.
                teamMembers.add(new ArrayList<String>());
                teamSprite.setHighlightedName(context.getPendingMessage());
            }
        }
    }

    private final void addGlassBackground() {
        try {
            Sprite glass = new FrameSprite(2999999,
                    "topglass", 1028, 256, ImageBox.getInstance("glass_pattern", -1, "telvotia"));
            glass.setGroupID("ALL_LOBBY_TILES");
            glass.addAnimationStep(new AnimationStep(glass.getWidth() / 2 - 10, 21));
            stage.addSprite(glass);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // A finished bubble resumes the tutorial and an unfinished one is opened. The command
            // then continues through the checks below.
            if (event.getActionCommand().equals("BUBBLECLICK")) {
                TipBubbleSprite source = (TipBubbleSprite) event.getSource();

                if (source.isFinished()) {
                    if (tutorial != null)
                        tutorial.resumeWaiting();
                } else {
                    source.open();
                }
            }

            // The tutorial can veto a command; a vetoed command skips all handling below,
            // including its sound.
            if (tutorial != null && !tutorial.isAllowed(event.getActionCommand()))
                return;

            if (tutorial != null)
                tutorial.actionPerformed(event);

            // Toggles the static GameWindow.soundEnabled flag and swaps both images on the clicked
            // sprite. This command also reaches the final else branch.
            if (event.getActionCommand().equals("Sound")) {
                if (GameWindow.soundEnabled) {
                    GameWindow.soundEnabled = false;
                    ((ImageSprite) event.getSource()).setImage(context.getImage("pics/telvotia/sound_off.gif"));
                    ((ImageSprite) event.getSource()).setHoverImage(context.getImage("pics/telvotia/sound_off_hover.gif"));
                } else {
                    GameWindow.soundEnabled = true;
                    ((ImageSprite) event.getSource()).setImage(context.getImage("pics/telvotia/sound_on.gif"));
                    ((ImageSprite) event.getSource()).setHoverImage(context.getImage("pics/telvotia/sound_on_hover.gif"));
                }
            }

            // Only a branch that sets this plays a sound, and only while sound is enabled.
            String sound = null;

            // A separate if from the chain below, so a Bot command is also passed to
            // UnitChooserDialog.handleAction through the final else. The number after the colon is
            // the 0-based team, or -1 in free-for-all.
            if (event.getActionCommand().startsWith(BOT_PREFIX) && !lobbyLocked) {
                sendMetaInfo(Integer.parseInt(event.getActionCommand().split(":")[1]));
                sound = "pics/telvotia/_sounds/menu/button_small_junggle_converted.wav";
            }

            // Team changes are not blocked by lobbyLocked.
            if (event.getActionCommand().startsWith(TEAM_PREFIX)) {
                sendSetTeam(Integer.parseInt(event.getActionCommand().split(":")[1]));
                sound = "pics/telvotia/_sounds/menu/button_small_junggle_converted.wav";
            } else if (event.getActionCommand().equals("OPEN_SBOX")) {
                context.getChannel().sendMsg(
                        "/sb-open",
                        false,
                        true);
            } else if (event.getActionCommand().equals("Ready")) {
                sendReady();
                sound = "pics/telvotia/_sounds/menu/button_accept_junggle.wav";
            } else if (event.getActionCommand().startsWith(COLOR_PREFIX)) {
                // split(":")[1] keeps only the text between the first and second colon; the same
                // holds for the name in APPROVE, DECLINE and REMOVE.
                byte parseByte = Byte.parseByte(event.getActionCommand().split(":")[1]);

                // The colour is only sent when it differs from the code the local player's team
                // entry currently holds in getTeamColors, which is indexed by team.
                if (parseByte != context.getTeamColors().get(context.getOrCreateLocalPlayer().team).colorCode) {
                    sendSetColor(parseByte);

                    // The beep is chosen from takenColors as it stood before the server replies.
                    sound = takenColors.contains(parseByte) ? lowBeepSound : mediumBeepSound;
                }
            } else if (event.getActionCommand().startsWith("APPROVE") && !lobbyLocked) {
                respondToJoin(event.getActionCommand().split(":")[1], true);
                sound = "pics/telvotia/_sounds/menu/button_small_junggle_converted.wav";
            } else if (event.getActionCommand().startsWith("DECLINE") && !lobbyLocked) {
                respondToJoin(event.getActionCommand().split(":")[1], false);
                sound = "pics/telvotia/_sounds/menu/button_small_junggle_converted.wav";
            } else if (event.getActionCommand().startsWith("REMOVE") && !lobbyLocked) {
                sendRemovePlayer(event.getActionCommand().split(":")[1]);
                sound = "pics/telvotia/_sounds/menu/button_small_junggle_converted.wav";
            } else if (event.getActionCommand().equals(START_LABEL)) {
                sendStart();
                sound = "pics/telvotia/_sounds/menu/button_small_junggle_converted.wav";
            } else if (event.getActionCommand().equals(ANNOUNCE_LABEL) && !lobbyLocked) {
                sendAnnounce();
                sound = "pics/telvotia/_sounds/menu/button_small_junggle_converted.wav";
            } else {
                // Any command not matched above goes to the unit chooser dialog, including Sound,
                // Bot and BUBBLECLICK.
                UnitChooserDialog.handleAction(event, context, true);
            }

            if (sound != null && GameWindow.soundEnabled)
                context.playSound(sound);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void sendAnnounce() {
        try {
            // Lobby actions share this ACTION shape: an UNIT_ID code plus a HEX_POSITION whose X
            // carries a value. Here the code is -8 and both coordinates are 0.
            Protocol protocol = context.getProtocol().newProtocol("ACTION");
            protocol.setInt("UNIT_ID", -8);

            Protocol hexPosition = protocol.newProtocol("HEX_POSITION");
            hexPosition.setInt("X_POSITION", 0);
            hexPosition.setInt("Y_POSITION", 0);

            protocol.set("HEX_POSITION", hexPosition);
            context.getGameClient().send(protocol);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    public void sendRemovePlayer(String name) {
        try {
            // Sends the player's key as USER; the server's update then drops the player from the
            // lobby.
            Protocol protocol = context.getProtocol().newProtocol("REMOVE_PLAYER");
            protocol.setString("USER", name);
            context.getGameClient().send(protocol);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void sendSetTeam(int team) {
        try {
            Protocol protocol = context.getProtocol().newProtocol("ACTION");
            // Code -1, with the 0-based team index in X_POSITION.
            protocol.setInt("UNIT_ID", -1);

            Protocol hexPosition = protocol.newProtocol("HEX_POSITION");
            hexPosition.setInt("X_POSITION", team);
            hexPosition.setInt("Y_POSITION", 0);

            protocol.set("HEX_POSITION", hexPosition);
            context.getGameClient().send(protocol);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    public void sendMetaInfo(int bot) {
        try {
            // Meta type 29 carries the bot's team as decimal text, so "-1" for free-for-all and
            // "0", "1", ... otherwise.
            Protocol protocol = context.getProtocol().newProtocol("META_INFO");
            protocol.setByte("META_INFORMATION", (byte) 29);
            protocol.setString("TEXT", bot + "");

            context.getGameClient().send(protocol);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void sendReady() {
        try {
            Protocol protocol = context.getProtocol().newProtocol("ACTION");
            // Code -3, with no payload in the position.
            protocol.setInt("UNIT_ID", -3);

            Protocol hexPosition = protocol.newProtocol("HEX_POSITION");
            hexPosition.setInt("X_POSITION", 0);
            hexPosition.setInt("Y_POSITION", 0);

            protocol.set("HEX_POSITION", hexPosition);
            context.getGameClient().send(protocol);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void sendStart() {
        try {
            Protocol protocol = context.getProtocol().newProtocol("ACTION");
            // Code -5, with no payload in the position.
            protocol.setInt("UNIT_ID", -5);

            Protocol hexPosition = protocol.newProtocol("HEX_POSITION");
            hexPosition.setInt("X_POSITION", 0);
            hexPosition.setInt("Y_POSITION", 0);

            protocol.set("HEX_POSITION", hexPosition);
            context.getGameClient().send(protocol);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void sendSetColor(byte color) {
        try {
            Protocol protocol = context.getProtocol().newProtocol("ACTION");
            // Code -4; the colour byte is widened to int for X_POSITION.
            protocol.setInt("UNIT_ID", -4);

            Protocol hexPosition = protocol.newProtocol("HEX_POSITION");
            hexPosition.setInt("X_POSITION", color);
            hexPosition.setInt("Y_POSITION", 0);

            protocol.set("HEX_POSITION", hexPosition);
            context.getGameClient().send(protocol);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    @Override
    public void updatePlayerList(List<UnitType2> list) {
        try {
            // Merges the server's list into context.getPlayers(). A team of -1 means the player
            // left, and the player is removed.
            for (UnitType2 user : list) {
                if (user.team != -1) {
                    boolean found = false;

                    for (UnitType2 knownUser : context.getPlayers()) {
                        if (knownUser.key.equals(user.key)) {
                            found = true;

                            // team is not copied here on purpose: movePlayerToTeam compares the
                            // old team with user.team to update the panel lists, then sets the
                            // field itself.
                            knownUser.colorCode = user.colorCode;
                            knownUser.ready = user.ready;
                            knownUser.level = user.level;
                            knownUser.xp = user.xp;
                            knownUser.xpToGo = user.xpToGo;
                            knownUser.unitIds = user.unitIds;
                            knownUser.reinforcementIds = user.reinforcementIds;

                            movePlayerToTeam(knownUser, user.team);

                            break;
                        }
                    }

                    // A new player is added to getPlayers before addPlayerSprites, so that
                    // method's player count already includes them.
                    if (!found) {
                        UnitType2 newUser = new UnitType2(user.key);
                        newUser.colorCode = user.colorCode;
                        newUser.ready = user.ready;
                        newUser.level = user.level;
                        newUser.xp = user.xp;
                        newUser.xpToGo = user.xpToGo;
                        newUser.unitIds = user.unitIds;
                        newUser.reinforcementIds = user.reinforcementIds;

                        context.getPlayers().add(newUser);

                        addPlayerSprites(newUser);
                        movePlayerToTeam(newUser, user.team);
                    }
                } else {
                    removePlayer(user);
                }

                // The local player mirror is updated even when the player was just removed with
                // team -1.
                if (user.key.equals(context.getLocalNick())) {
                    context.getOrCreateLocalPlayer().colorCode = user.colorCode;
                    context.getOrCreateLocalPlayer().level = user.level;
                    context.getOrCreateLocalPlayer().ready = user.ready;
                    // count is copied onto the local player only, not onto the lobby entries.
                    context.getOrCreateLocalPlayer().team = user.team;
                    context.getOrCreateLocalPlayer().xp = user.xp;
                    context.getOrCreateLocalPlayer().points = user.points;
                    context.getOrCreateLocalPlayer().xpToGo = user.xpToGo;
                    context.getOrCreateLocalPlayer().unitIds = user.unitIds;
                    context.getOrCreateLocalPlayer().reinforcementIds = user.reinforcementIds;

                    // Once the server reports ready, the Ready button turns green and is disabled
                    // so it cannot be sent again.
                    if (user.ready) {
                        ButtonSprite sprite = (ButtonSprite) stage.getSprite("Ready");
                        sprite.setImagePath("pics/telvotia/_interface/buttons/button-green-large-noglow");
                        sprite.setEnabled(false);
                    }
                }
            }

            // Rows are repositioned only after the whole list has been applied, so row indices
            // reflect the final membership.
            refreshPlayerSprites();

            // Swatches need the local player's panel and row, so they are built the first time the
            // id is known, and only then.
            if (firstUpdate && context.getLocalPlayerId() != -1) {
                firstUpdate = false;

                addColorSprites();
                updateColorMarkers();
            }
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void removePlayer(UnitType2 user) {
        // Uses the team stored on the player (index 0 in free-for-all) to take them off the right
        // panel, and skips this when they were never on one. It then drops their remove button and
        // their entry in getPlayers.
        for (int index = 0; index < context.getPlayers().size(); index++) {
            if (context.getPlayers().get(index).key.equals(user.key)) {
                int team = context.getPlayers().get(index).team;

                if (team >= 0) {
                    teamMembers.get(freeForAll ? 0 : team).remove(user.key);
                    teamSprites.get(freeForAll ? 0 : team).removeEntry(context.getPlayers().get(index));
                }

                stage.removeSprite(user.key + "REMOVE");
                stage.repaint();

                context.getPlayers().remove(index);
            }
        }
    }

    private final void movePlayerToTeam(UnitType2 player, int team) {
        try {
            // Does nothing for a negative target team or when the player is already on that team.
            if (team >= 0 && player.team != team) {
                if (player.team >= 0) {
                    teamMembers.get(freeForAll ? 0 : player.team).remove(player.key);
                    teamSprites.get(freeForAll ? 0 : player.team).removeEntry(player);

                    // Swatches are parented to the old panel, so the local player's are torn down
                    // on leaving. A player without a team yet gets them on first placement
                    // instead.
                    if (player.key.equals(context.getLocalNick()))
                        removeColorSprites();
                } else {
                    if (player.key.equals(context.getLocalNick()))
                        addColorSprites();
                }

                teamMembers.get(freeForAll ? 0 : team).add(player.key);
                teamSprites.get(freeForAll ? 0 : team).addEntry(player);

                // Set last because the removal above needs the old team.
                player.team = team;
            }
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void addPlayerSprites(UnitType2 playerName) {
        // Host controls appear only when isLocalTurn holds: a remove button for each other player,
        // Start once at least two players exist, and Announce.
        if (context.isLocalTurn()) {
            if (!playerName.key.equals(context.getLocalNick())) {
                ImageSprite removeButton = new ImageSprite(3000000,
                        playerName.key + "REMOVE",
                        context.getImage("pics/telvotia/button_x.png"),
                        context.getImage("pics/telvotia/button_x_hover.png"),
                        context.getImage("pics/telvotia/button_x.png"),
                        "REMOVE:" + playerName.key);

                stage.addSprite(removeButton);
            }

            if (context.getPlayers().size() > 1)
                addStartButton();

            addAnnounceButton();
        }

        // Here the player still has whatever team UnitType2(key) gave it; updatePlayerList moves
        // it to the real team right after.
        movePlayerToTeam(playerName, playerName.team);
    }

    private final void addAnnounceButton() {
        // The flag makes repeated calls add the button only once. It sits 20 px plus half its
        // width from the left, near the bottom edge.
        if (!announceAdded) {
            ButtonSprite announce = new ButtonSprite(3000000,
                    "Announce",
                    "pics/telvotia/_interface/buttons/button-large-noglow",
                    "pics/telvotia/_interface/buttons/button-large-noglow_hover",
                    51, 25, ANNOUNCE_LABEL, 16,
                    Color.WHITE, Color.BLACK,
                    ANNOUNCE_LABEL, false, true);

            announce.setGroupID("ALL_LOBBY_TILES");
            announce.setLayer(-3);
            announce.addAnimationStep(new AnimationStep(20 + announce.getWidth() / 2,
                    stage.getDefaultSize().height - (61 - announce.getHeight() / 2)));
            stage.addSprite(announce);

            announceAdded = true;
        }
    }

    private final void addStartButton() {
        // Guarded like the announce button. The sprite ID and command are "Start", and it sits
        // with its centre at x 981.
        if (!startButtonAdded) {
            ButtonSprite start = new ButtonSprite(3000000,
                    START_LABEL,
                    "pics/telvotia/_interface/buttons/button-large-noglow",
                    "pics/telvotia/_interface/buttons/button-large-noglow_hover",
                    51, 45, "Starten", 16,
                    Color.WHITE, Color.BLACK,
                    START_LABEL, false, true);

            start.setGroupID("ALL_LOBBY_TILES");
            start.setLayer(-3);
            start.addAnimationStep(new AnimationStep(981 - start.getWidth() / 2,
                    stage.getDefaultSize().height - (61 - start.getHeight() / 2)));
            stage.addSprite(start);

            startButtonAdded = true;
        }
    }

    private final void removeColorSprites() {
        // Uses the same palette choice as addColorSprites, so exactly the swatch and hover IDs
        // that were created are removed, along with the outline.
        Color[] colourList = freeForAll ? GameConstants.PALETTE_COLORS : GameConstants.PLAYER_COLORS;

        for (int colourIndex = 0; colourIndex < colourList.length; colourIndex++) {
            stage.removeSprite(context.getLocalNick() + COLOR_PREFIX + ":" + colourIndex);
            stage.removeSprite(context.getLocalNick() + COLOR_PREFIX + "Hover:" + colourIndex);
        }

        stage.removeSprite(OUTLINE_SPRITE);
    }

    private final void addColorSprites() {
        if (context.getLocalPlayer() != null) {
            // For a local player with a negative team in team mode this looks up "team0", which is
            // never created, so no swatches are built.
            PlayerListSprite teamSprite = (PlayerListSprite) stage.getSprite("team" + (freeForAll ? "" : context.getLocalPlayer().team + 1));

            if (teamSprite != null) {
                KImage dummyImages = context.getImage("pics/telvotia/colorselection_hover.png");
                KImage normImages = context.getImage("pics/telvotia/colorselection_empty.png");
                Color[] colourList = freeForAll ? GameConstants.PALETTE_COLORS : GameConstants.PLAYER_COLORS;

                for (int colourIndex = 0; colourIndex < colourList.length; colourIndex++) {
                    KImage localImages = context.getImage("pics/telvotia/colorselection_col_" + colourIndex + ".gif");

                    // Each swatch carries the "Color:i" command. Its hover overlay below is
                    // attached to it with no command, so only the swatch reacts to clicks.
                    ImageSprite colorSprite = new ImageSprite(3000000,
                            context.getLocalNick() + COLOR_PREFIX + ":" + colourIndex,
                            localImages,
                            null,
                            null,
                            COLOR_PREFIX + ":" + colourIndex);

                    colorSprite.setGroupID(teamSprite.getID());

                    // left puts the swatch row against the panel's right half. top starts at the
                    // panel's top edge, skips the 43 px team button when present, then adds 26 px
                    // per row plus 23. Example: height 200 and row 1 in team mode give -100 + 43 +
                    // 26 + 23 = -8.
                    int left = teamSprite.getWidth() / 2 - colourList.length * colorCellSize + 2;
                    int top = -teamSprite.getHeight() / 2 + (!freeForAll && context.getMapHeader().numPlayers != 2 ? 43 : 0)
                            + teamSprite.indexOfEntry(context.getOrCreateLocalPlayer()) * 26 + 26 - 3;

                    colorSprite.addAnimationStep(new AnimationStep(left + colourIndex * colorCellSize + 2, top));
                    stage.addSprite(colorSprite);

                    ImageSprite colorHoverSprite = new ImageSprite(3000001,
                            context.getLocalNick() + COLOR_PREFIX + "Hover:" + colourIndex,
                            normImages,
                            dummyImages,
                            null,
                            null);

                    colorHoverSprite.setGroupID(colorSprite.getID());
                    colorHoverSprite.addAnimationStep(new AnimationStep(0, 0));
                    stage.addSprite(colorHoverSprite);
                }

                // The outline is created once and left unplaced here; updateColorMarkers attaches
                // it to the selected swatch.
                if (stage.getSprite(OUTLINE_SPRITE) == null) {
                    ImageSprite outlineSprite = new ImageSprite(3000002,
                            OUTLINE_SPRITE,
                            context.getImage("pics/telvotia/colorselection_selected.png"),
                            null,
                            null,
                            null);

                    stage.addSprite(outlineSprite);
                }
            }
        }
    }

    private final void refreshPlayerSprites() {
        try {
            // Re-parents the local player's swatches to their current panel and row, and deletes
            // any ":BLANKED1" overlay so updateColorMarkers can rebuild greying from the current
            // colours.
            for (List<String> players : teamMembers) {
                for (int playerIndex = 0; playerIndex < players.size(); playerIndex++) {
                    UnitType2 player = findPlayer(players.get(playerIndex));

                    if (player != null) {
                        if (player.key.equals(context.getLocalNick())) {
                            PlayerListSprite teamSprite = teamSprites.get(freeForAll ? 0 : player.team);
                            Color[] colourList = freeForAll ? GameConstants.PALETTE_COLORS : GameConstants.PLAYER_COLORS;

                            for (int colorIndex = 0; colorIndex < colourList.length; colorIndex++) {
                                Sprite colorSprite = stage.getSprite(context.getLocalNick() + COLOR_PREFIX + ":" + colorIndex);

                                if (colorSprite != null) {
                                    colorSprite.setGroupID(teamSprite.getID());

                                    int offsetX = teamSprite.getWidth() / 2 - colourList.length * colorCellSize + 2;
                                    int slot = teamSprite.indexOfEntry(context.getOrCreateLocalPlayer());

                                    colorSprite.addAnimationStep(new AnimationStep(offsetX + colorIndex * colorCellSize + 2, -teamSprite.getHeight() / 2
                                            + (!freeForAll && context.getMapHeader().numPlayers != 2 ? 43 : 0) + slot * 26 + 26 - 3));
                                    stage.removeSprite(colorSprite.getID() + ":BLANKED1");
                                }
                            }
                        }

                        // For the host, each other player's remove button is moved onto that
                        // player's panel row at x = 238 minus its width, using the same row
                        // formula as the swatches.
                        if (context.isLocalTurn() && !player.key.equals(context.getLocalNick())) {
                            ImageSprite sprite = (ImageSprite) stage.getSprite(player.key + "REMOVE");

                            if (sprite != null) {
                                sprite.setGroupID("team" + (freeForAll ? "" : player.team + 1));

                                int shiftX = -238 + sprite.getWidth();
                                int offsetX = 238 - sprite.getWidth();

                                sprite.addAnimationStep(new AnimationStep(offsetX, -teamSprites.get(0).getHeight() / 2 + (!freeForAll && context.getMapHeader().numPlayers != 2 ? 43 : 0)
                                        + teamSprites.get(freeForAll ? 0 : player.team).indexOfEntry(player) * 26 + 26 - 3));

                                // While locked, repositioned buttons get the zero-valued step, the
                                // same value setBotsVisible uses to hide them.
                                if (lobbyLocked) {
                                    sprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
                                }
                            }
                        }
                    }
                }
            }

            // Runs after repositioning so the overlays and outline attach to swatches that are
            // already in place.
            updateColorMarkers();
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void updateColorMarkers() {
        // Clearing first means a colour released by another team stops counting as taken. Nothing
        // is added while the swatches do not exist yet.
        takenColors.clear();

        for (GridPosition slot : context.getTeamColors()) {
            // A colour held by another team gets an n/a overlay on the matching swatch. The local
            // team's own entry moves the outline onto its selected swatch.
            if (slot.team != context.getOrCreateLocalPlayer().team) {
                ImageSprite colorSprite = (ImageSprite) stage.getSprite(context.getOrCreateLocalPlayer().key + COLOR_PREFIX + ":"
                        + slot.colorCode);

                if (colorSprite != null) {
                    ImageSprite blank = new ImageSprite(3000000,
                            colorSprite.getID() + ":BLANKED1",
                            context.getImage("pics/telvotia/colorselection_col-na_" + slot.colorCode + ".gif"),
                            null,
                            null,
                            null);

                    blank.setGroupID(colorSprite.getID());
                    blank.addAnimationStep(new AnimationStep(0, 0));
                    stage.addSprite(blank);

                    takenColors.add(slot.colorCode);
                }
            } else {
                Sprite selectedSprite = stage.getSprite(context.getOrCreateLocalPlayer().key + COLOR_PREFIX + ":"
                        + context.getTeamColors().get(context.getOrCreateLocalPlayer().team).colorCode);

                if (selectedSprite != null) {
                    Sprite outline = stage.getSprite(OUTLINE_SPRITE);
                    outline.setGroupID(selectedSprite.getID());
                    outline.addAnimationStep(new AnimationStep(0, 0));
                }
            }
        }
    }

    private final UnitType2 findPlayer(String playerName) {
        try {
            // Linear search by key; returns null when no player matches.
            for (UnitType2 user : context.getPlayers())
                if (user.key.equals(playerName))
                    return user;
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }

        return null;
    }

    @Override
    public void updateTimer(long remaining) {
        try {
            // remaining is narrowed to int for the timer, which is placed at (504, 65) under the
            // lobby root.
            TimerSprite clock = new TimerSprite(3000000,
                    (int) remaining,
                    0, 18, 1, Color.WHITE);

            clock.setGroupID("ALL_LOBBY_TILES");
            clock.addAnimationStep(new AnimationStep(504, 65));
            stage.addSprite(clock);
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    @Override
    public void showMessage(String text) {
        // Repeated requests for the same name are ignored. Only the first three pending names get
        // rows; the rest are only counted in layoutJoinRequests.
        if (GameConstants.debugLog)
            System.out.println(text + " möchte dem Spiel beitreten!");

        if (!joinRequests.contains(text)) {
            joinRequests.add(text);

            if (joinRequestSprites.size() < 3)
                addJoinRequestSprites(text);

            layoutJoinRequests();
        }
    }

    private final void respondToJoin(String playerName, boolean accept) {
        if (GameConstants.debugLog)
            System.out.println("approve: " + playerName);

        // Sends the decision and drops the name along with its row. It then refills up to three
        // rows from the remaining names; names already on screen are skipped by
        // addJoinRequestSprites. Example: 5 pending with 3 shown; answering one leaves 4 pending,
        // the fourth gets a row, and "(1 weitere...)" follows.
        Protocol protocol = context.getProtocol().newProtocol("APPROVE_PLAYER");
        protocol.setString("USER", playerName);
        protocol.setBoolean("APPROVE", accept);
        context.getGameClient().send(protocol);

        joinRequests.remove(playerName);
        joinRequestSprites.remove(stage.getSprite(playerName + "minus"));
        stage.removeSprite(playerName + "minus");

        for (String pendingRequests : joinRequests) {
            if (joinRequestSprites.size() >= 3)
                break;

            addJoinRequestSprites(pendingRequests);
        }

        layoutJoinRequests();
    }

    private final void layoutJoinRequests() {
        // The overflow note is always removed and re-added, so its count stays current. Example: 5
        // pending gives " (2 weitere...)" after the third row's text.
        stage.alignSprites(joinRequestSprites, alignOffsetX, alignSpacingY, 3, alignOffsetY);

        stage.removeSprite("moreThanThree");

        if (joinRequests.size() > 3 && joinRequestSprites.size() >= 3) {
            Sprite first = joinRequestSprites.get(2);

            if (first != null) {
                // The row's text sprite ID is name + "minusplaintext", which matches the minus
                // sprite's ID plus "plaintext".
                Sprite plainText = stage.getSprite(first.getID() + "plaintext");

                TextSprite moreText = new TextSprite("moreThanThree",
                        3000000,
                        " (" + (joinRequests.size() - 3) + " weitere...)", 15, 1, Color.WHITE, null, -1);
                moreText.setGroupID(plainText.getID());
                moreText.addAnimationStep(new AnimationStep(plainText.getWidth() / 2 + moreText.getWidth() / 2, 0));
                stage.addSprite(moreText);
            }
        }

        stage.repaint();
    }

    private final void addJoinRequestSprites(String name) {
        // The minus sprite is the row root and carries the DECLINE command; plus, name and text
        // hang off it. x offsets add half widths. Example: minus 20, plus 20, name 60 gives nameX
        // = 20 + 10 + 30 - 5 = 55.
        if (stage.getSprite(name + "minus") == null) {
            ImageSprite minus = new ImageSprite(3000000,
                    name + "minus",
                    context.getImage("pics/telvotia/button-small_x.png"),
                    context.getImage("pics/telvotia/button-small_x_hover.png"),
                    context.getImage("pics/telvotia/button-small_x.png"),
                    "DECLINE:" + name);
            minus.setGroupID("LOBBY_PLAYER_JOIN");
            stage.addSprite(minus);

            joinRequestSprites.add(minus);

            ImageSprite plus = new ImageSprite(3000000,
                    name + "plus",
                    context.getImage("pics/telvotia/button-small_ok.png"),
                    context.getImage("pics/telvotia/button-small_ok_hover.png"),
                    context.getImage("pics/telvotia/button-small_ok.png"),
                    "APPROVE:" + name);
            plus.setGroupID(name + "minus");
            plus.addAnimationStep(new AnimationStep(minus.getWidth() - 8, 0));
            stage.addSprite(plus);

            TextSprite nameText = new TextSprite(3000000,
                    name, 15, 1, Color.WHITE);
            nameText.setGroupID(name + "minus");

            int nameX = minus.getWidth() + plus.getWidth() / 2 + nameText.getWidth() / 2 - 5;

            nameText.addAnimationStep(new AnimationStep(nameX, 0));
            stage.addSprite(nameText);

            TextSprite plainText = new TextSprite(name + "minusplaintext",
                    3000000,
                    " will dem Spiel beitreten.", 15, 0, Color.WHITE, null, -1);

            plainText.setGroupID(name + "minus");
            plainText.addAnimationStep(new AnimationStep(nameX + nameText.getWidth() / 2 + plainText.getWidth() / 2, 0));
            stage.addSprite(plainText);
        }
    }

    @Override
    public void showError(String message) {
        // Gives a host client its controls: glass, remove buttons for every other member, start,
        // announce and bot buttons. It also highlights message on every panel.
        // refreshPlayerSprites positions the new remove buttons.
        try {
            if (context.isLocalTurn()) {
                addGlassBackground();

                for (List<String> players : teamMembers) {
                    for (String player : players) {
                        if (!context.getLocalNick().equals(player)) {
                            ImageSprite removeButton = new ImageSprite(3000000,
                                    player + "REMOVE",
                                    context.getImage("pics/telvotia/button_x.png"),
                                    context.getImage("pics/telvotia/button_x_hover.png"),
                                    context.getImage("pics/telvotia/button_x.png"),
                                    "REMOVE:" + player);

                            stage.addSprite(removeButton);
                        }
                    }
                }
            }

            for (PlayerListSprite teamSprite : teamSprites)
                teamSprite.setHighlightedName(message);

            refreshPlayerSprites();
            addStartButton();
            addAnnounceButton();
            addBotButtons();

            // setBotsVisible(true) also clears lobbyLocked.
            if (lobbyLocked)
                setBotsVisible(true);

            stage.repaint();
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void addBotButtons() {
        // Bot IDs are 1-based and commands 0-based, as in buildTeamSprites. In free-for-all each
        // iteration instead builds the "Bot:-1" button on the single "team" panel.
        for (int team = 0; team < context.getNumTeams(); team++) {
            Sprite teamSprite = stage.getSprite("team" + (freeForAll ? "" : team + 1));

            ButtonSprite bot = new ButtonSprite(3000000,
                    BOT_PREFIX + ":" + (team + 1),
                    "button_sw",
                    "button-hover_sw",
                    37, 9, "+Bot", 16, Color.WHITE, Color.BLACK,
                    BOT_PREFIX + ":" + team);
            bot.setGroupID(teamSprite.getID());

            if (freeForAll) {
                bot = new ButtonSprite(3000000,
                        BOT_PREFIX + ":-1",
                        "button_sw",
                        "button-hover_sw",
                        37, 9, "+Bot", 16, Color.WHITE, Color.BLACK,
                        BOT_PREFIX + ":-1");
                bot.setGroupID(teamSprite.getID());
                bot.addAnimationStep(new AnimationStep(teamSprite.getWidth() / 2 - bot.getWidth() / 2, -teamSprite.getHeight() / 2 - bot.getHeight() / 2 + 5));
            } else {
                bot.addAnimationStep(new AnimationStep(teamSprite.getWidth() / 2 - bot.getWidth() / 2, -teamSprite.getHeight() / 2 + bot.getHeight() - 3
                        + (context.getMapHeader().numPlayers == 2 ? -48 : 0)));
            }

            stage.addSprite(bot);
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        try {
            // Shows the hand cursor over any clickable sprite. Leaving resets the cursor once,
            // guarded by cursorOverSprite.
            if (stage.getSpritesAtWithSomeClick(event.getX(), event.getY()).size() > 0) {
                stage.setDefaultCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                cursorOverSprite = true;
            } else if (cursorOverSprite) {
                stage.setDefaultCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                cursorOverSprite = false;
            }
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    @Override
    public void setUnitLabel(byte code, String value) {
        try {
            // Code 30 (unusedCode) rebuilds swatches and markers. Code 34 shows bots and remove
            // buttons only when value is "End", and locks the lobby otherwise. Other codes are
            // ignored.
            switch (code) {
                case unusedCode:
                    addColorSprites();
                    updateColorMarkers();
                    break;
                case 34:
                    setBotsVisible(value.equals("End"));
                    break;
            }
        } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
        }
    }

    private final void setBotsVisible(boolean visible) {
        // The lock is the inverse of visibility. Bot and remove buttons fade over 500 to 255 when
        // shown or to 0 when hidden.
        lobbyLocked = !visible;

        for (int team = 0; team < context.getNumTeams(); team++) {
            Sprite bot = stage.getSprite(BOT_PREFIX + ":" + (team + 1));

            if (freeForAll)
                bot = stage.getSprite(BOT_PREFIX + ":-1");

            if (bot != null)
                bot.addAnimationStep(new TimedAnimationStep(500, visible ? 255 : 0, false));
        }

        for (UnitType2 player : context.getPlayers()) {
            Sprite remove = stage.getSprite(player.key + "REMOVE");

            if (remove != null)
                remove.addAnimationStep(new TimedAnimationStep(500, visible ? 255 : 0, false));
        }
    }

    /**
     * When a sprite's animation stops, this queues four 20000-delay steps visiting (0,0),
     * (width,0), (0,height) and (width, default height). The last step carries a fresh observer,
     * so the tour restarts each time it ends.
     */
    public static class StageCornerTour implements AnimationStepStopObserver {
        private Stage stage;

        public StageCornerTour(Stage stage) {
            this.stage = stage;
        }

        public void animationStoped(Sprite sprite) {
            try {
                int delay = 20000;

                sprite.addAnimationStep(new AnimationStep(delay, 0, 0, 1, 0, -1, false));
                sprite.addAnimationStep(new AnimationStep(delay, stage.getWidth(), 0, 1, 0, -1, false));
                sprite.addAnimationStep(new AnimationStep(delay, 0, stage.getHeight(), 1, 0, -1, false));

                AnimationStep step = new AnimationStep(delay, stage.getWidth(), stage.getDefaultSize().height, 1, 0, -1, false);
                step.setStopObserver(new StageCornerTour(stage));

                sprite.addAnimationStep(step);
            } catch (TelvoTiaTeamSelectionImpl$ArrayOutOfBoundsException e) {
            }
        }
    }
}
