/*
 * Builds and runs a hall-of-fame screen for achievements on an ani Stage, and reacts to its
 * keyboard, mouse, wheel, slider and button input. attach copies its collaborators and data out of
 * the GameContext, indexes achievements by name, and registers the object as a listener once;
 * detach undoes that and clears the stage. show removes the "Main" group and rebuilds it. While a
 * tutorial runs and nothing has been built yet, it draws an inactive frame with a build button;
 * otherwise it draws the frame, the points and friends box, the category tabs and the scrolling
 * achievement list. Input handlers change the shared category, scroll, hover and popup state and
 * then call show again, or send ACHIEVEMENT_ACTION protocols to the server (type 0 asks for a
 * player's data, type 1 claims an achievement). Sprite IDs such as "FriendClickShape:<name>",
 * "MainSchieber" and "ScrollGroup" act as the keys that link the builders to the handlers.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.layout.Orientation;

import base.CommonTextField;
import base.Filter;
import base.KImage;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import evnotix.tutorial.EvnoTixTutorial;

/**
 * Acts as key, mouse, motion, wheel and action listener of the stage, and as change listener for
 * the two scroll bars it creates.
 */
public class AchievementScreen implements SettingsListener, ChangeListener, MouseWheelListener {

    /**
     * The collaborators below are taken from the context in attach and stay null until attach has
     * run.
     */
    private GameContext context;
    private Stage stage;
    private SpriteFactory spriteBuilder;
    private Protocol protocolFactory;
    private ProtocolSender serverLink;
    private Server server;
    private GameBalance categoryData;
    private PlayerState2 ownStats;
    /**
     * Guards listener registration so that repeated attach calls do not register this object
     * twice; detach resets it.
     */
    private boolean initialized;
    /**
     * Set through onTutorialStep. When it is non-null, it can veto actions and makes show draw the
     * inactive frame until building is set.
     */
    private EvnoTixTutorial tutorial;
    /**
     * Nick of the player whose hall is shown. It is compared with server.getNick() to decide
     * between "own hall" wording and claim or progress controls.
     */
    private String nick;
    private Achievement[] achievements;
    /**
     * Keyed by achievement name, not id. Handlers look up the part after the colon in
     * "AchievementReward:<name>" and "ClaimReward:<name>".
     */
    private Map<String, Achievement> achievementsById;
    /**
     * Player to request when show finds no loaded data. show sends the request once and then
     * clears it.
     */
    private String pendingVisit;
    /**
     * Last value of the main slider. buildAchievementList writes it back onto the new slider, so a
     * rebuild keeps the slider position, and a category change resets it to 0.
     */
    private float scrollPosition = 0f;
    private int scrollOffset;
    private int friendScrollOffset;
    /**
     * -1 selects every category. It matches the synthetic "Alle" tab, whose count is -1.
     */
    private int category = -1;
    /**
     * Replaced by buildFrame on every full show. VisitOther reads the text of the current field.
     */
    private CommonTextField nameField;
    private PlayerState2 viewedStats;
    /**
     * Sorted in place by points inside buildToplist.
     */
    private NamedIndex[] friends;
    /**
     * Name of the friend whose hover rectangle is currently shown, kept so the next mouse move can
     * hide it again.
     */
    private String hoveredFriend = null;
    /**
     * While true, mouse moves are ignored and actionPerformed handles only bubble clicks and
     * "Close Popup".
     */
    private boolean popupOpen = false;
    /**
     * Once set by the build button, show takes the full-screen branch even while a tutorial runs.
     */
    private boolean building = false;
    /**
     * When false, both slider handlers snap their slider back to 0 instead of scrolling.
     */
    private boolean scrollEnabled = true;
    /**
     * Stays null until the first buildAchievementList, which is why mouseWheelMoved checks it.
     */
    private ScrollBar mainScroll;

    /**
     * Typing and key presses are ignored; only the key release below is acted on.
     */
    @Override
    public void keyTyped(KeyEvent event) {
    }

    @Override
    public void keyPressed(KeyEvent event) {
    }

    /**
     * Wenn die ESC-Taste gedrückt wurde, baue das Interface neu auf.
     */
    @Override
    public void keyReleased(KeyEvent event) {
        // Key code 27 is KeyEvent.VK_ESCAPE. Escape rebuilds the screen only while
        // ColorUtil.escapeRefreshEnabled is set.
        if (ColorUtil.escapeRefreshEnabled && event.getKeyCode() == 27) {
            // A full rebuild keeps category and scrollPosition, because show reads them from the
            // fields.
            show();
        }
    }

    /**
     * Clicks on friends are handled on release; press and click events are ignored.
     */
    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        // Hits only the invisible per-friend click rectangles that buildToplist creates with the
        // ID "FriendClickShape:<name>".
        Vector s = stage.getSpritesAt(event.getX(), event.getY(), new Filter() {
            public boolean matchesFilter(Object sprite) {
                return ((Sprite) sprite).getID() != null && ((Sprite) sprite).getID().startsWith("FriendClickShape:");
            }
        });

        if (s.size() > 0) {
            Sprite click = (Sprite) s.get(0);
            // The click function of these rectangles is "FriendClick:<name>". If the tutorial
            // rejects it, neither the request nor the sound happens.
            if (tutorial != null && !tutorial.isAllowed((String) click.getClickFunction())) {
                return;
            }

            // Takes the name after the first colon of the ID, so "FriendClickShape:<name>" yields
            // "<name>", and requests that player's hall.
            visitProfile(((Sprite) s.get(0)).getID().split(":")[1]);
            stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav"), 0, null);
        }
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mouseDragged(MouseEvent event) {
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        // With a popup dialog open, hover highlights and tooltips stay as they are.
        if (popupOpen) {
            return;
        }

        // Wenn ein Freund gehovert wurde, muss man sich die ID des letzten merken um das Ganze wieder
        // auszublenden, wenn man mit der Maus nicht mehr auf ihm ist
        if (hoveredFriend != null) {
            // The step with a second argument of 0 matches the state buildToplist gives hover
            // rectangles at creation, which hides the highlight.
            Sprite s = stage.getSprite("FriendHoverShape:" + hoveredFriend);
            if (s != null) {
                s.addAnimationStep(new TimedAnimationStep(0, 0, false));
            }
            // Cleared even when the sprite is gone, for example after a rebuild, so a stale name
            // is never reused.
            hoveredFriend = null;
        }

        // Das Tooltip soll nunmehr nicht mehr angezeigt werden
        spriteBuilder.hideTooltip();

        // Matches the reward chest images, whose click function is "AchievementReward:<name>".
        Vector s = stage.getSpritesAt(event.getX(), event.getY(), new Filter() {
            public boolean matchesFilter(Object sprite) {
                return ((Sprite) sprite).getClickFunction() != null && ((String) ((Sprite) sprite).getClickFunction()).startsWith("AchievementReward:");
            }
        });

        // Taucht das Sprite auf?
        if (s.size() > 0) {

            // ID auslesen
            String id = ((String) ((Sprite) s.get(0)).getClickFunction()).split(":")[1];

            // Wenn mit der Maus auf einem Reward gehovert wird, soll ein Tooltip mit der
            // Beschreibung des Rewards angezeigt werden
            if (achievementsById.get(id).reward.length() > 0) {
                // The tooltip is shown only for rewards with non-empty text, prefixed with
                // "Belohnung: ". The name from the click function must be a key that attach put
                // into achievementsById.
                spriteBuilder.showTooltip(event.getPoint(), "Belohnung: " + achievementsById.get(id).reward);
            }
        } else {

            // Wenn ein Freund gehovert wurde, blende ein Rechteck um das Item ein
            Vector s2 = stage.getSpritesAt(event.getX(), event.getY(), new Filter() {
                public boolean matchesFilter(Object sprite) {
                    return ((Sprite) sprite).getID() != null && ((Sprite) sprite).getID().startsWith("FriendClickShape:");
                }
            });

            // Friend highlighting is only tried when no reward sprite lies under the pointer, so a
            // reward tooltip takes priority.
            if (s2.size() > 0) {
                // Remembered so that the next mouseMoved call can hide this highlight first.
                hoveredFriend = ((Sprite) s2.get(0)).getID().split(":")[1];
                Sprite s3 = stage.getSprite("FriendHoverShape:" + hoveredFriend);
                if (s3 != null) {
                    // The value 128, compared with 0 when hiding, makes the hover rectangle
                    // appear.
                    s3.addAnimationStep(new TimedAnimationStep(0, 128, false));
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The tutorial can veto any command, bubble clicks included. Allowed commands are passed
        // to it before this screen reacts.
        if (tutorial != null && !tutorial.isAllowed(event.getActionCommand())) {
            return;
        }

        if (tutorial != null) {
            tutorial.actionPerformed(event);
        }

        // Hat der Spieler auf die Fragezeichen-Sprechblase geklickt?
        if (event.getActionCommand().equals("BUBBLECLICK")) {
            // The event source is assumed to be a TipBubbleSprite whenever the command is
            // BUBBLECLICK.
            TipBubbleSprite bubble = (TipBubbleSprite) event.getSource();

            // A bubble that has finished wakes the tutorial; otherwise the click opens the bubble.
            if (bubble.isFinished()) {
                if (tutorial != null) {
                    tutorial.wake();
                }
            } else {
                bubble.open();
            }
        } else if (popupOpen) {
            // While a popup is open, every command except "Close Popup" falls through without
            // effect.
            if (event.getActionCommand().equals("Close Popup")) {
                context.hideDialogs();
                // Clearing the flag re-enables hover handling in mouseMoved.
                popupOpen = false;
            }
        } else if (event.getActionCommand().equals("BuildButton")) {
            // Must be set before show, so that show leaves the tutorial branch and builds the full
            // screen.
            building = true;
            show();
            // Sound für das Drücken von "Ruhmeshalle Bauen"
            stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_build_klankbeeld_converted.wav"), 0, null);
            // Ein Kategorie-Tab wurde angeklickt
        } else if (event.getActionCommand().startsWith("CATEGORY:")) {

            // Lies die Kategorien-ID aus
            this.category = Byte.parseByte(event.getActionCommand().split(":")[1]);

            // Scrolle die Liste wieder nach oben durch
            ScrollBar s = (ScrollBar) stage.getSprite("MainSchieber");
            // Byte.parseByte also accepts "-1" from the "Alle" tab. Storing the zeroed value means
            // buildAchievementList recreates the slider at the top.
            s.setValue(0.0F);
            this.scrollPosition = s.getValue();

            // Liste neu bauen
            show();

            // Sound für das Drücken eines Tabs
            stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav"), 0, null);
            // Der "Topliste"-Button wurde angeklickt
        } else if (event.getActionCommand().equals("Toplist")) {
            // Blende eine vereinfachte Topliste ein
            context.getChannel().sendServerMsg("/showtoplist telvotia:" + nick, false, true);
            // Sound für das Anklicken des "Topliste"-Buttons
            stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav"), 0, null);
        } else if (event.getActionCommand().equals("VisitOther") && nameField != null && nameField.getText().length() > 0) {
            // Wechsle zu dem Profil des Spielers, der im Textfeld eingegeben wurde
            visitProfile(nameField.getText());
            // Sound für das Drücken des "Besuchen" Buttons
            stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav"), 0, null);
        } else if (event.getActionCommand().startsWith("ClaimReward:")) {
            // Der Spieler darf die Errungenschaft abholen
            claimReward(achievementsById.get(event.getActionCommand().split(":")[1]).id);
            // Sound zum Anklicken des Feldes
            stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_getReward_JustinBW_converted.wav"), 0, null);
        }
    }

    /**
     * Sends the numeric id of the achievement as decimal text, while the handler locates the
     * achievement by its name.
     */
    private final void claimReward(int achievementId) {
        // ACTION_TYPE 1 claims an achievement; visitProfile uses 0 with a player name instead.
        Protocol newProtocol = protocolFactory.newProtocol("ACHIEVEMENT_ACTION");
        newProtocol.setByte("ACTION_TYPE", 1);
        newProtocol.setString("TEXT_DATA", "" + achievementId);
        serverLink.send(newProtocol);
        // Marks the player's own hall, so a later show that finds no loaded data requests it.
        pendingVisit = nick;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // Event kam von dem Hauptschieber
        if (event.getSource() instanceof ScrollBar && ((Sprite) event.getSource()).getID().equals("MainSchieber")) {

            // Hole den Schieber aus der ID
            ScrollBar source = (ScrollBar) stage.getSprite("MainSchieber");

            // Nur fortfahren, wenn der Schieber existiert
            if (source != null) {

                // Mehr als sieben Achievements in einer Kategorie?
                List<Achievement> achievementsForCategory = achievementsForCategory(category);

                // A category needs more than seven entries before it scrolls.
                if (achievementsForCategory.size() > 7 && scrollEnabled) {
                    // Each row is 80 px tall and the range covers size minus 6 rows. For example,
                    // 10 achievements and a slider value of 47.535 give 4 * 80 * -47.535 / 95.07 =
                    // -160, which is applied to ScrollGroup.
                    this.scrollOffset = (int) ((float) (Math.ceil(achievementsForCategory.size() - 6) * 80.0) * -source.getValue() / 95.07f);
                    stage.getSprite("ScrollGroup").addAnimationStep(new TimedAnimationStep(Integer.MAX_VALUE, scrollOffset));
                } else {
                    // Short lists, or disabled scrolling, force the slider back to the top.
                    source.setValue(0.0F);
                }
                // Saved so the next rebuild restores the same slider value.
                scrollPosition = source.getValue();
            }
        } else if (event.getSource() instanceof ScrollBar && ((Sprite) event.getSource()).getID().equals("FriendSchieber")) {

            // Hole den Schieber aus der ID
            ScrollBar source = (ScrollBar) stage.getSprite("FriendSchieber");

            // This slider exists only when buildToplist found friends, so friends is non-null
            // here.
            if (source != null) {
                // Mehr als acht Freunde eines Spielers?
                if (friends.length > 8 && scrollEnabled) {
                    // Friend rows are 18 px apart. For example, 12 friends at a slider value of
                    // 95.07 give 4 * 18 * -1 = -72, and the group goes to 5 + -72 = -67, where 5
                    // is the start y buildToplist gives FriendScroll.
                    this.friendScrollOffset = (int) ((float) (Math.ceil(friends.length - 8) * 18.0) * -source.getValue() / 95.07f);
                    stage.getSprite("FriendScroll").addAnimationStep(new TimedAnimationStep(Integer.MAX_VALUE, 5 + friendScrollOffset));
                } else {
                    source.setValue(0.0F);
                }
            }
        }
    }

    /**
     * Returns a new list in the current order of the achievements array; -1 keeps everything.
     * stateChanged uses it only for its size.
     */
    private final List<Achievement> achievementsForCategory(int category) {
        List<Achievement> achievementsInCategory = new ArrayList<Achievement>();

        for (Achievement acm : achievements) {
            if (category == -1 || category == acm.category) {
                achievementsInCategory.add(acm);
            }
        }

        return achievementsInCategory;
    }

    @Override
    public void attach(GameContext context) {
        // Every attach refreshes all references from the context, including profile, achievements
        // and friends.
        this.context = context;
        this.stage = this.context.getStage();
        this.spriteBuilder = new SpriteFactory(this.stage);
        this.protocolFactory = this.context.getProtocol();
        this.serverLink = this.context.getClient();
        this.server = this.context.getServer();
        this.categoryData = this.context.getBalance();
        this.ownStats = this.context.getProfile();
        this.nick = this.context.getUserName();
        this.viewedStats = this.context.getCurrentProfile();
        this.achievements = this.context.getAchievements();
        this.friends = this.context.getNamedIndexes();

        // Rebuilt on each attach. If two achievements share a name, the later one wins.
        this.achievementsById = new HashMap<String, Achievement>();

        for (Achievement achievement : achievements) {
            achievementsById.put(achievement.name, achievement);
        }

        // Registration happens only on the first attach or after detach, which resets the flag.
        if (!initialized) {

            initialized = true;

            this.stage.addKeyListener(this);
            this.stage.addMouseListener(this);
            this.stage.addMouseMotionListener(this);
            this.stage.setActionListener(this);
            this.stage.addMouseWheelListener(this);
        }
    }

    @Override
    public void detach() {

        // Tutorial beenden, da ersatzlose Schließung des Interfaces.
        if (tutorial != null) {
            // Closing the screen ends a running tutorial, because there is no screen to continue
            // it on.
            tutorial.cancel();
        }

        stage.removeKeyListener(this);
        stage.removeMouseListener(this);
        stage.removeMouseMotionListener(this);
        stage.setActionListener(null);
        stage.removeMouseWheelListener(this);
        // Clears every sprite, not just the "Main" group.
        stage.removeAll();

        // Allows the next attach to register the listeners again.
        initialized = false;
    }

    /**
     * Diese Methode baut den Inhalt der Ruhmeshalle zusammen
     */
    @Override
    public void show() {

        // Entferne alles
        stage.removeGroupRecursive("Main");

        // Baue das Hauptfenster
        stage.addGroup("Main").addAnimationStep(new AnimationStep(0, 0));

        // Läuft das Tutorial und wurde die Ruhmeshalle noch nicht gebaut?
        if (tutorial != null && !building) {

            // Baue den inaktiven Rahmen
            buildFrame(false);

            // Baue den Button zum Erstellen der Ruhmeshalle
            addBuildButton();

        } else if (nick != null && achievements != null) {
            // The full branch needs both nick and achievements. buildFrame runs first because it
            // creates the ItemBox and ToplistBox groups that the later builders attach their
            // sprites to.
            buildFrame(true);

            // Toplisten Box bauen
            buildToplist();

            // Kategorien-Leiste bauen
            buildCategoryTabs();

            // Scrollable Inhalt für Errungenschaften im Spiel bauen
            buildAchievementList();

            // Noch keine Daten vorhanden: die vorgemerkte Ruhmeshalle anfordern
        } else if (pendingVisit != null) {
            // Without data, only an empty "Main" group is drawn, and the pending player is
            // requested once before the field is cleared.
            visitProfile(pendingVisit);
            pendingVisit = null;
        }

        // Runs on every branch, including the empty one.
        context.update();
    }

    /**
     * The button's command "BuildButton" makes actionPerformed set building and rebuild into the
     * full screen.
     */
    private final void addBuildButton() {

        // Bau-Button
        ButtonSprite buildButton = new ButtonSprite(2, "BuildButton", "pics/telvotia/_interface/buttons/button-small-blackglow", "pics/telvotia/_interface/buttons/button-small-blackglow_hover", 37, 14, "Ruhmeshalle Bauen", 12, Color.WHITE, Color.BLACK, "BuildButton", false, true);
        buildButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        buildButton.setGroupID("Main");
        buildButton.addAnimationStep(new AnimationStep(134, 95));
        stage.addSprite(buildButton);
    }

    private final void buildToplist() {

        // Titel und Punkte
        TextSprite tTitle = spriteBuilder.addText(1, "Punkte gesammelt", "ToplistBox", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
        // The x offset depends on the text width so that labels line up on one edge, while the
        // values placed at 70 - width / 2 line up on the other.
        tTitle.addAnimationStep(new AnimationStep(tTitle.getWidth() / 2 - 97, -15));

        // Blende Punktezahl
        String pointsText = context.formatTime(viewedStats.points);
        TextSprite t = spriteBuilder.addText(1, pointsText, "ToplistBox", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
        t.addAnimationStep(new AnimationStep(70 - t.getWidth() / 2, -15));

        // Titel und Position
        tTitle = spriteBuilder.addText(2, "Aktueller Rang", "ToplistBox", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
        tTitle.addAnimationStep(new AnimationStep(tTitle.getWidth() / 2 - 97, 8));

        // Blende Position
        t = spriteBuilder.addText(2, (viewedStats.rank == 0 ? "-" : viewedStats.rank) + "", "ToplistBox", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
        // A rank of 0, set in the line above, is shown as "-".
        t.addAnimationStep(new AnimationStep(70 - t.getWidth() / 2, 8));

        final RectangleSprite line = spriteBuilder.addRectangle(1, "ToplistBox", false, Color.WHITE, new Rectangle(220, 22), 0, 8, null);
        line.addAnimationStep(new TimedAnimationStep(0, 64, false));

        // Goldmedaille
        spriteBuilder.addNamedImage(1, "GoldMedal", server.getImage("pics/telvotia/_interface/icons/icon-darkglow_medal-gold.png"), null, "ToplistBox", -73, 43, null);
        // Each medal count is placed relative to its medal image group rather than to ToplistBox.
        TextSprite points2 = spriteBuilder.addText(1, viewedStats.goldMedals + "", "GoldMedal", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
        points2.addAnimationStep(new AnimationStep(20 + points2.getWidth() / 2, 0));

        // Silbermedaille
        spriteBuilder.addNamedImage(1, "SilverMedal", server.getImage("pics/telvotia/_interface/icons/icon-darkglow_medal-silver.png"), null, "ToplistBox", -9, 43, null);
        points2 = spriteBuilder.addText(1, viewedStats.silverMedals + "", "SilverMedal", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
        points2.addAnimationStep(new AnimationStep(20 + points2.getWidth() / 2, 0));

        // Bronzemedaille
        spriteBuilder.addNamedImage(1, "BronzeMedal", server.getImage("pics/telvotia/_interface/icons/icon-darkglow_medal-bronze.png"), null, "ToplistBox", 55, 43, null);
        points2 = spriteBuilder.addText(1, viewedStats.bronzeMedals + "", "BronzeMedal", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
        points2.addAnimationStep(new AnimationStep(20 + points2.getWidth() / 2, 0));

        // Topliste
        ButtonSprite toplistButton = new ButtonSprite(1, "Toplist", "pics/telvotia/_interface/buttons/button-small-blackglow", "pics/telvotia/_interface/buttons/button-small-blackglow_hover", 37, 44, "Topliste", 12, Color.WHITE, Color.BLACK, "Toplist", false, true);
        toplistButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        toplistButton.setGroupID("ToplistBox");
        toplistButton.addAnimationStep(new AnimationStep(0, -49));
        stage.addSprite(toplistButton);

        // With friends, the box shows a sorted, scrollable friend list; otherwise it shows the
        // viewed player's nick, avatar and level badge.
        if (friends != null && friends.length > 0) {

            // Blende die Freundes-Box ein
            DisplayBox displayBox = new DisplayBox(1, "FriendBox", 220, 193);
            displayBox.setGroupID("Main");
            displayBox.addAnimationStep(new AnimationStep(134, 565));
            stage.addSprite(displayBox);

            // Titel
            spriteBuilder.addText(1, "Deine Freunde", displayBox.getID(), 14, 1, Color.WHITE, Color.BLACK, 0, 0).addAnimationStep(new AnimationStep(0, -85));

            // Bilder Im Normalzustand
            KImage[] icons = new KImage[3];
            // Up, knob and down images in normal, hover and pressed states, the same set used for
            // the main list slider.
            icons[0] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up.png");
            icons[1] = server.getImage("pics/telvotia/_interface/buttons/scroll_knob.png");
            icons[2] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down.png");

            // Bilder im "Hover"-Status
            KImage[] icons2 = new KImage[3];
            icons2[0] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up_hover.png");
            icons2[1] = server.getImage("pics/telvotia/_interface/buttons/scroll_knob_hover.png");
            icons2[2] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down_hover.png");

            // Bilder im angeklickten Status
            KImage[] icons3 = new KImage[3];
            icons3[0] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up_press.png");
            icons3[1] = server.getImage("pics/telvotia/_interface/buttons/scroll_knob_press.png");
            icons3[2] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down_press.png");

            // Schieber
            ScrollBar scroller = new ScrollBar(3, "FriendSchieber", icons, icons2, icons3, server.getImage("pics/telvotia/_interface/buttons/scroll_bar-right.png"), 23, 163, Orientation.Vertical);
            scroller.setGroupID(displayBox.getID());
            scroller.addAnimationStep(new AnimationStep(92, 9));
            // Changes arrive in stateChanged under the ID "FriendSchieber".
            scroller.setChangeListener(this);
            stage.addSprite(scroller);

            // Erstelle einen scrollbaren Bereich für die Freundesliste
            stage.addGroup("FriendScrollClip", displayBox.getID()).addAnimationStep(new AnimationStep(-110, -65, new Rectangle(200, 160)));
            // FriendScroll is the group that stateChanged moves. Its start y of 5 is the base that
            // stateChanged adds to.
            Sprite g = stage.addGroup("FriendScroll", "FriendScrollClip");
            g.addAnimationStep(new AnimationStep(0, 5));

            // Y-Position der aktuellen Zeile
            int cache = 5;

            // Sortiere die Freunde absteigend nach ihren Punkten
            Arrays.sort(friends, new Comparator() {

                // Orders by points, highest first. Arrays.sort on objects is stable, so friends
                // with equal points keep their previous relative order.
                public int compareFriends(NamedIndex t1, NamedIndex t2) {
                    if (t1.points < t2.points) {
                        return 1;
                    } else if (t2.points < t1.points) {
                        return -1;
                    } else {
                        return 0;
                    }
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareFriends((NamedIndex) o1, (NamedIndex) o2);
                }
            });

            // Each friend row gets a hidden hover rectangle, an invisible click rectangle on layer
            // 3, the name and the points. Rows step 18 px from y 5, so the third friend sits at y
            // 41.
            for (NamedIndex triple : friends) {

                // Fläche, die beim Hovern das Sprite hinterlegt
                spriteBuilder.addNamedRectangle(1, "FriendHoverShape:" + triple.name, g.getID(), false, Color.WHITE, new Rectangle(195, 18), 97, cache, null).addAnimationStep(new TimedAnimationStep(0, 0, false));

                // Fügt ein Klick-Quadrat hinzu (das dient dazu, dass der Klick auf den Freund irgendwo auf dem Sprite funktioniert)
                RectangleSprite shape = spriteBuilder.addNamedRectangle(3, "FriendClickShape:" + triple.name, g.getID(), false, Color.MAGENTA, new Rectangle(200, 18), 100, cache, "FriendClick:" + triple.name);
                // The click rectangle is not drawn; mouseReleased and mouseMoved find it by its ID
                // prefix.
                shape.setInvisible(true);
                shape.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                t = spriteBuilder.addText(1, triple.name, g.getID(), 12, 1, Color.WHITE, Color.BLACK, 0, 0);
                t.addAnimationStep(new AnimationStep(13 + t.getWidth() / 2, cache));

                // Zero points are shown as "-".
                t = spriteBuilder.addText(1, "" + (triple.points != 0 ? triple.points : "-"), g.getID(), 12, 1, Color.WHITE, Color.BLACK, 0, 0);
                t.addAnimationStep(new AnimationStep(180 - t.getWidth() / 2, cache));
                cache += 18;
            }
        } else {

            // Freundes-Box
            DisplayBox displayBox = new DisplayBox(1, "FriendBox", 220, 193);
            displayBox.setGroupID("Main");
            displayBox.addAnimationStep(new AnimationStep(134, 565));
            stage.addSprite(displayBox);

            tTitle = spriteBuilder.addText(1, nick, displayBox.getID(), 14, 1, Color.WHITE, Color.BLACK, 0, 0);
            tTitle.addAnimationStep(new AnimationStep(0, -85));

            // Blende das Avatar Icon
            spriteBuilder.addImage(1, server.getImage(viewedStats.avatarImage), null, displayBox.getID(), 0, 0, null);

            // Blende das Level Icon
            spriteBuilder.addNamedImage(1, "UserLevelBack", getLevelIcon(viewedStats.level), null, displayBox.getID(), tTitle.getWidth() / 2 + 15, -85, null);
            // The level number is drawn on top of the level icon group created in the line above.
            spriteBuilder.addText(2, viewedStats.level + "", "UserLevelBack", 11, 1, Color.WHITE, Color.BLACK, 0, 1);
        }
    }

    /**
     * Diese Methode gibt die Icon-Datei für ein Spieler-Level zurück
     *
     * @param level Das Level des Spielers
     * @return Das Icon oder null, wenn kein Level vorhanden ist
     */
    private final KImage getLevelIcon(int level) {

        if (level > 0) {
            // The file index is levelForXp(level) + 1 after "00"; for example, a result of 2
            // selects "level-icon_003_2px.png".
            return server.getImage("pics/telvotia/level-icon_00" + (GameWindow.levelForXp(level) + 1) + "_2px." + "png");
        }

        return null;
    }

    private final void buildCategoryTabs() {

        // Erstelle für jede Kategorie ein Tab (Kategorie-Tabs: Kategorien-Toolbox)
        NamedCount[] allPresetsArray = new NamedCount[categoryData.offers.length + 1];
        // Slot 0 is a synthetic "Alle" entry with count -1; the offers follow. Each tab's command
        // is "CATEGORY:<count>", which actionPerformed parses into category.
        allPresetsArray[0] = new NamedCount("Alle", -1);
        for (int i = 1; i < allPresetsArray.length; i++) {
            allPresetsArray[i] = categoryData.offers[i - 1];
        }

        final List<TextSprite> createTabs = new ArrayList<TextSprite>();

        // Merke, ob gerade das erste Tab gebaut wird
        boolean allSelected = true;

        // all sums the tab widths so that the alignSprites call after the loop can start the row
        // at 515 - all / 2, centring it on 515, the x that buildFrame gives ItemBox.
        int all = 0;
        int yPosition = -2;

        for (NamedCount cat : allPresetsArray) {

            // Tab erzeugen
            TextSprite t = spriteBuilder.addNamedText(3, "CATEGORY:" + cat.count, cat.name, "Main", 15, 1, (category == cat.count) ? Color.WHITE : ColorUtil.parseColor("136,210,248"), Color.BLACK, 0, 3);

            // Tab-Breite und Gesamtbreite aller bisherigen Tabs
            int tabWidth = t.getWidth() + 18;
            // Each tab is its text width plus 18; for example, text 45 px wide gives a tab 63 px
            // wide.
            all += tabWidth;

            // Box
            final RectangleSprite r = spriteBuilder.addRectangle(3, t.getID(), true, Color.BLUE, new Rectangle(tabWidth, 24), 0, 0, "CATEGORY:" + cat.count);

            // Cursor-Anzeige
            r.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            // The invisible box is the clickable area that carries the CATEGORY command.
            r.setInvisible(true);
            createTabs.add(t);

            // Erzeuge die Box für den Hintergrund und dem Relief-Effekt
            if (allSelected) {
                // Only the first tab gets the left edge pieces. Later tabs draw only a top-left
                // corner shifted 4 px right.
                spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_cl.png"), null, t.getID(), -tabWidth / 2, 2 + yPosition, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-4, -7, 8, 16)));
                spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tl.png"), null, t.getID(), -tabWidth / 2, -t.getHeight() / 2 + yPosition, null);
            } else {
                spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tl.png"), null, t.getID(), -tabWidth / 2 + 4, -t.getHeight() / 2 + yPosition, null);
            }

            // Falls die Box zu breit ist, so muss ein Füllstück eingesetzt werden
            if (tabWidth <= 63) {
                // A tab no wider than 63 px needs a single top strip, clipped to tabWidth - 12.
                spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), null, t.getID(), 0, -t.getHeight() / 2 + yPosition, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-tabWidth / 2 + 4, -4, tabWidth - 12, 8)));
            } else {

                // Füllstücke einbauen, bis die Box voll ist

                // Zählt den aktuellen Steckplatz
                int slot = 0;

                // Wider tabs get 63 px strips until the width is covered, and the last strip is
                // cut to fit. For example, tabWidth 150 gives strips of 63, 63 and 8 centred at x
                // -36, 27 and 63.
                while (slot < tabWidth - 2) {

                    // Ermittle, wie breit der Block sein muss
                    int ds = (slot + 63) <= (tabWidth - 16) ? 63 : tabWidth - slot - 16;

                    // Baue diesen Block ein
                    spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), null, t.getID(), -tabWidth / 2 + slot + ds / 2 + 8, -t.getHeight() / 2 + yPosition, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-ds / 2, -4, ds, 8)));

                    {
                        // Erweitere die Position
                        slot += 63;
                    }
                }
            }

            // Right corner and right edge close every tab.
            spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tr.png"), null, t.getID(), tabWidth / 2 - 4, -t.getHeight() / 2 + yPosition, null);
            spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_cr.png"), null, t.getID(), tabWidth / 2 - 4, 2 + yPosition, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-4, -7, 8, 16)));

            // Nicht ausgewählte Tabs erhalten eine untere Kante
            if (category != cat.count) {

                // Only unselected tabs get a bottom edge, so the selected tab stays open toward
                // the list. For example, width 63 gives one strip of 63 - 0 - 3 = 60 at x 1.
                int slot2 = 0;
                int width = tabWidth;

                while (slot2 < width) {

                    // Ermittle, wie breit der Block sein muss
                    int ds = (slot2 + 63) <= (width - 2) ? 63 : width - slot2 - 3;

                    // Baue diesen Block ein
                    spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_bc.png"), null, t.getID(), -width / 2 + slot2 + ds / 2 + 2, 7, null).addAnimationStep(new TimedAnimationStep(new Rectangle(-ds / 2, -4, ds, 8)));

                    {
                        // Erweitere die Position
                        slot2 += 63;
                    }
                }
            }

            // Nur das erste Tab erhält die linke Kante
            allSelected = false;
        }

        // Positioniere alle Sprites gleichmäßig
        stage.alignSprites(createTabs, 515 - all / 2, 101, 0, 16);
    }

    /**
     * Diese Methode baut die Liste mit den Achievements zusammen.
     */
    private final void buildAchievementList() {

        // Baue einen Clip-Bereich für die Errungenschaften
        Sprite tooltip = stage.addGroup("Scroll Background", "ItemBox");
        // The rectangle 482 x 541 around the ItemBox centre limits what is visible of the scrolled
        // rows.
        tooltip.addAnimationStep(new AnimationStep(0, 0));
        tooltip.addAnimationStep(new TimedAnimationStep(new Rectangle(-241, -270, 482, 541)));

        // Erzeuge einen scrollbaren Inhalt für alle Achievements
        stage.addGroup("ScrollGroup", "Scroll Background").addAnimationStep(new AnimationStep(0, 0));

        // Schieberleiste im rechten Bereich der Liste: Bilder Im Normalzustand
        KImage[] icons = new KImage[3];
        icons[0] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up.png");
        icons[1] = server.getImage("pics/telvotia/_interface/buttons/scroll_knob.png");
        icons[2] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down.png");

        // Bilder im "Hover"-Status
        KImage[] icons2 = new KImage[3];
        icons2[0] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up_hover.png");
        icons2[1] = server.getImage("pics/telvotia/_interface/buttons/scroll_knob_hover.png");
        icons2[2] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down_hover.png");

        // Bilder im angeklickten Status
        KImage[] icons3 = new KImage[3];
        icons3[0] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up_press.png");
        icons3[1] = server.getImage("pics/telvotia/_interface/buttons/scroll_knob_press.png");
        icons3[2] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down_press.png");

        // Schieber
        mainScroll = new ScrollBar(3, "MainSchieber", icons, icons2, icons3, server.getImage("pics/telvotia/_interface/buttons/scroll_bar-right.png"), 23, 543, Orientation.Vertical);
        mainScroll.setGroupID("ItemBox");
        mainScroll.addAnimationStep(new AnimationStep(224, -4));
        // Restoring scrollPosition keeps the slider where it was before the rebuild.
        mainScroll.setValue(scrollPosition);
        mainScroll.setChangeListener(this);
        stage.addSprite(mainScroll);

        // Errungenschaften
        // X-Position der Errungenschaftsboxen
        int cache = -12;

        // Y-Position der nächsten Errungenschaftsbox
        int yCache = -240;

        // Sortiere alle Achievements erst nach der Reihe, dann nach dem Rang
        Arrays.sort(achievements, new Comparator() {

            // Sorts by series, then by rank, both ascending. The sort works in place on the field,
            // so achievementsForCategory and getAchievements see this order afterwards.
            public int compareAchievements(Achievement t1, Achievement t2) {
                if (t1.series < t2.series) {
                    return -1;
                } else if (t1.series > t2.series) {
                    return 1;
                } else if (t1.rank < t2.rank) {
                    return -1;
                } else if (t1.rank > t2.rank) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareAchievements((Achievement) o1, (Achievement) o2);
            }
        });
        // Rows that pass the category filter are stacked 80 px apart from y -240, so the fourth
        // shown row sits at y 0.
        for (Achievement achievement : achievements) {

            // Wird diese Errungenschaft gerade angezeigt?
            if (category == -1 || category == achievement.category) {

                // Errungenschaftsbox
                RectangleSprite toolbox = spriteBuilder.addNamedRectangle(1, "Achievement:" + achievement.name + ":B", "ScrollGroup", true, Color.BLUE, new Rectangle(457, 80), cache, yCache, null);
                // The box is invisible and serves as the parent group of the row's sprites through
                // its ID "Achievement:<name>:B".
                toolbox.setInvisible(true);

                // Lass einen grauen Balken hinter dem Titel der Errungenschaft erscheinen
                spriteBuilder.addRectangle(1, toolbox.getID(), false, Color.GRAY, new Rectangle(457, 21), 0, -15, null).addAnimationStep(new TimedAnimationStep(0, 90, false));

                // Bild-Rahmen
                ImageSprite img = spriteBuilder.addNamedImage(3, "AchievementImage:" + achievement.name, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/achievement-frame_" + achievement.rank + ".png"), null, toolbox.getID(), 0, 0, null);
                // The frame file is chosen by rank ("achievement-frame_<rank>.png"); the picture
                // inside switches to its "-disabled.gif" form while not achieved.
                img.addAnimationStep(new AnimationStep(-187, 10));

                // Bild
                spriteBuilder.addNamedImage(2, null, server.getImage(achievement.image + (achievement.achieved ? ".gif" : "-disabled.gif")), null, img.getID(), 0, 0, null);

                // Titel
                TextSprite t = spriteBuilder.addText(1, achievement.name, toolbox.getID(), 14, 1, Color.WHITE, Color.BLACK, 0, -15);
                t.addAnimationStep(new AnimationStep(-147 + t.getWidth() / 2, -15));

                // Beschreibung
                t = spriteBuilder.addText(1, achievement.description, toolbox.getID(), 12, 1, ColorUtil.parseColor("222,220,220"), Color.BLACK, 0, 0);
                // Wraps the description at 310 px; the y offset then uses the wrapped height.
                t.setWordWrap(true, 310);
                t.setLineSpacing(4);
                t.addAnimationStep(new AnimationStep(-147 + t.getWidth() / 2, -3 + t.getHeight() / 2));

                // Belohnung
                if (achievement.reward.length() > 0) {
                    // The chest's click function "AchievementReward:<name>" is what mouseMoved
                    // looks for. The chest is open once the achievement is achieved.
                    spriteBuilder.addImage(2, server.getImage("pics/telvotia/_interface/icons/icon_reward_chest_" + (achievement.achieved ? "open" : "closed") + ".gif"), null, toolbox.getID(), 200, -15, "AchievementReward:" + achievement.name);
                }

                // Fortschritt
                if (achievement.progress != achievement.goal && (!achievement.achieved && nick.equals(server.getNick()))) {

                    // Reached only on the player's own hall, for an achievement that is not
                    // achieved and whose progress differs from its goal.
                    BarSprite fortschritt = new BarSprite(1, "EmptyProgressBar:" + achievement.name, server.getImage("pics/telvotia/_interface/bars/bar-small_empty_left.png"), server.getImage("pics/telvotia/_interface/bars/bar-small_empty_center.png"), server.getImage("pics/telvotia/_interface/bars/bar-small_empty_right.png"), 160);
                    fortschritt.setGroupID(toolbox.getID());
                    fortschritt.addAnimationStep(new AnimationStep(145, 40));
                    stage.addSprite(fortschritt);

                    t = spriteBuilder.addText(2, context.formatTime(achievement.progress) + " / " + context.formatTime(achievement.goal), fortschritt.getID(), 12, 1, Color.WHITE, Color.BLACK, 0, 0);
                    // For example, progress 30 of goal 120 gives 0.25, so the green bar is clipped
                    // to 40 of its 160 px, starting at x -80.
                    float percent = ((float) achievement.progress / (float) achievement.goal);
                    BarSprite fortschritt2 = new BarSprite(1, "ProgressBar:" + achievement.name, server.getImage("pics/telvotia/_interface/bars/bar-small_green_left.png"), server.getImage("pics/telvotia/_interface/bars/bar-small_green_center.png"), server.getImage("pics/telvotia/_interface/bars/bar-small_green_right.png"), 160);
                    fortschritt2.setGroupID(fortschritt.getID());
                    fortschritt2.addAnimationStep(new AnimationStep(0, 0, new Rectangle(-80, -9, (int) (160 * percent), 18)));
                    stage.addSprite(fortschritt2);

                    // Datum
                } else if (achievement.achieved) {

                    // Errungenschaft ist eingetragen. Ist das Datum gesetzt?
                    if (achievement.achievedDate != -1) {
                        // Datum liegt als JJJJMMTT vor und wird als TT.MM.JJJJ angezeigt
                        String rawData = achievement.achievedDate + "";
                        // -1 means no date. The decimal text must have at least eight digits, or
                        // substring throws.
                        String date = rawData.substring(6, 8) + ".";
                        date += rawData.substring(4, 6) + ".";
                        date += rawData.substring(0, 4);
                        t = spriteBuilder.addText(2, date, toolbox.getID(), 12, 1, Color.WHITE, Color.BLACK, 145, 40);
                    }

                    // Die Errungenschaft kann abgeholt werden
                } else if (nick.equals(server.getNick())) {
                    // Reached on the player's own hall for an achievement that is not achieved and
                    // whose progress equals its goal. The button command "ClaimReward:<name>"
                    // leads to claimReward.
                    ButtonSprite abholen = new ButtonSprite(1, "ClaimReward:" + achievement.name, "pics/telvotia/_interface/buttons/button-small-blackglow", "pics/telvotia/_interface/buttons/button-small-blackglow_hover", 28, 5, "Errungenschaft abholen", 12, Color.WHITE, Color.BLACK, "ClaimReward:" + achievement.name, false, true);
                    abholen.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    abholen.setGroupID(toolbox.getID());
                    abholen.addAnimationStep(new AnimationStep(145, 40));
                    stage.addSprite(abholen);
                }

                // Verschiebe
                yCache += 80;
            }
        }
    }

    private final void buildFrame(boolean exists) {

        // Titel
        String sTitle = nick.equals(server.getNick()) ? "Deine Ruhmeshalle" : "Ruhmeshalle von " + nick;
        // The heading reads "Deine Ruhmeshalle" only when nick equals the server nick.
        TextSprite title = spriteBuilder.addText(1, sTitle, "Main", 16, 1, Color.WHITE, Color.BLACK, 57, 37);
        title.addAnimationStep(new TimedAnimationStep(26 + title.getWidth() / 2, 37));

        // Zeige das Ruhmeshalle Bild. Wurde noch keine Ruhmeshalle gebaut, mache das Bild
        // farblos
        spriteBuilder.addImage(1, server.getImage("pics/telvotia/_artwork/dialogs/image-achievements" + (!exists ? "_inactive" : "") + ".png"), null, "Main", 134, 181, null);

        // Haupt-Füllfläche
        PanelSprite panel = new PanelSprite(0, "Background", server.getImage("pics/telvotia/panel_pattern.gif"), 3, 1, 0, 0);
        panel.setGroupID("Main");
        // Every panel is anchored at the stage centre; panel2 and panel3 differ only in their clip
        // rectangles, one above and one below.
        panel.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
        stage.addSprite(panel);

        // Hintergrund für das Inhaltsbereich der Metaspiel-Fenster: Lage und Füllung
        PanelSprite panel2 = new PanelSprite(2, "Background2", server.getImage("pics/telvotia/panel_pattern.gif"), 3, 1, 0, 0);
        panel2.setGroupID("Main");
        panel2.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2, new Rectangle(-110, -560, 482, stage.getDefaultHeight() / 2)));
        stage.addSprite(panel2);

        // Hintergrund für das Inhaltsbereich der Metaspiel-Fenster: Lage und Füllung
        PanelSprite panel3 = new PanelSprite(2, "Background3", server.getImage("pics/telvotia/panel_pattern.gif"), 3, 1, 0, 0);
        panel3.setGroupID("Main");
        panel3.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2, new Rectangle(-110, 323, 482, stage.getDefaultHeight() / 2)));
        stage.addSprite(panel3);

        // Trennlinie am unteren Rand
        spriteBuilder.addRectangle(2, "Main", false, new Color(197, 194, 205), new Rectangle(455, 1), stage.getDefaultWidth() / 2 + 121, stage.getDefaultHeight() / 2 + 322, null);

        // Rahmen
        KImage rivet = server.getImage("pics/telvotia/_interface/other/rivet.png");
        // Rivets sit at fixed offsets from the stage corners, taken from getDefaultWidth and
        // getDefaultHeight.
        spriteBuilder.addImage(1, rivet, null, "Main", 5, 8, null);
        spriteBuilder.addImage(1, rivet, null, "Main", 251, stage.getDefaultHeight() - 8, null);
        spriteBuilder.addImage(1, rivet, null, "Main", 263, stage.getDefaultHeight() - 8, null);
        spriteBuilder.addImage(1, rivet, null, "Main", 5, stage.getDefaultHeight() - 8, null);
        spriteBuilder.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 7, 8, null);
        spriteBuilder.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 7, 63, null);
        spriteBuilder.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 7, 79, null);
        spriteBuilder.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 7, stage.getDefaultHeight() - 8, null);

        PanelSprite box = new PanelSprite(3, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), 8, 1, 0, 0);
        box.setGroupID("Main");
        box.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 252, 74));
        stage.addSprite(box);
        ImageSprite boxCorner = new ImageSprite(1, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tl.png"), null, null, null);
        boxCorner.setGroupID("Main");
        boxCorner.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 508, 74));
        stage.addSprite(boxCorner);

        // Rechte Abschlusslinie
        PanelSprite cr = new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_cr.png"), 1, 10, 0, 0);
        cr.setGroupID("Main");
        cr.addAnimationStep(new AnimationStep(254, 398));
        stage.addSprite(cr);

        // "Name: [Textfeld]" Wrapper
        DisplayBox nFBack = new DisplayBox(3, "NameFieldBack", 220, 26);
        nFBack.setGroupID("Main");
        nFBack.addAnimationStep(new AnimationStep(487, 37));
        stage.addSprite(nFBack);

        // Suchfeld, um ein Spieler-Profil des Freundes zu besuchen
        nameField = stage.addTextFieldSprite(3, "NameField", "", 12, 198, 20, new AnimationStep(0, 0), false);
        stage.getSprite("NameField").setGroupID("NameFieldBack");
        stage.getSprite("NameField").addAnimationStep(new AnimationStep(5, 0));
        nameField.setForeground(Color.WHITE);

        // Label für das Feld (Name:)
        spriteBuilder.addText(3, "Name:", "NameFieldBack", 14, 1, Color.WHITE, Color.BLACK, -30 - nFBack.getWidth() / 2, 0);

        // "Zu bestimmtem Spielerprofil gehen" Button
        ButtonSprite goTo = new ButtonSprite(3, "VisitOther", "pics/telvotia/_interface/buttons/button-small-blackglow", "pics/telvotia/_interface/buttons/button-small-blackglow_hover", 37, 1, "Ruhmeshalle besuchen", 12, Color.WHITE, Color.BLACK, "VisitOther", false, true);
        // The command "VisitOther" is acted on only when the field text is non-empty.
        goTo.setTextStyle(1);
        goTo.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        goTo.setGroupID("Main");
        goTo.addAnimationStep(new AnimationStep(679, 37));
        stage.addSprite(goTo);

        // Toolbox für die Details zu der Errungenschaft und dessen Items
        DisplayBox item = new DisplayBox(1, "ItemBox", 482, 545);
        item.setGroupID("Main");
        item.addAnimationStep(new AnimationStep(515, 388));
        stage.addSprite(item);

        // Eigener Punktwert und Freundesliste
        DisplayBox toplist = new DisplayBox(1, "ToplistBox", 220, 136);
        toplist.setGroupID("Main");
        toplist.addAnimationStep(new AnimationStep(134, 376));
        stage.addSprite(toplist);
    }

    /**
     * Diese Methode zeigt die Ruhmeshalle eines anderen Spielers an.
     *
     * @param playerName Der Spitzname des Spielers.
     */
    private final void visitProfile(String playerName) {

        // Fordere die Daten des Spielers an
        Protocol p = protocolFactory.newProtocol("ACHIEVEMENT_ACTION");
        // Type 0 requests a player's hall by name. Nothing on the stage changes here.
        p.setByte("ACTION_TYPE", 0);
        p.setString("TEXT_DATA", playerName);

        serverLink.send(p);
    }

    /**
     * Setzt das laufende Tutorial
     */
    @Override
    public void onTutorialStep(EvnoTixTutorial tutorial) {
        // The stored tutorial gates actions and selects the inactive layout in show.
        this.tutorial = tutorial;
    }

    @Override
    public boolean isTutorialRunning() {
        return false;
    }

    @Override
    public void handleCommand(String payload, byte colorId) {

        // Wurde ein Popup angefordert?
        if (colorId == 1) {
            popupOpen = true;
            context.addDialog(20, payload, new String[]{"Ok"}, new String[]{"Close Popup"}).addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
        }
    }

    /**
     * Merkt sich den Spieler, dessen Ruhmeshalle als nächstes angezeigt werden soll
     *
     * @param name Nick des Spielers, der als nächstes angezeigt wird.
     */
    public void setPendingVisit(String name) {
        // Used by show only when no achievement data is loaded.
        this.pendingVisit = name;
    }

    /**
     * Diese Methode gibt die Errungenschaften eines Spielers zurück
     *
     * @return Errungenschaften des Spielers
     */
    public Achievement[] getAchievements() {
        // Returns the field itself, in the order left by the last buildAchievementList sort.
        return achievements;
    }

    public boolean isBuilding() {
        return building;
    }

    public void setCategory(int i) {
        // Takes effect on the next show; no rebuild happens here.
        this.category = i;
    }

    public boolean hasFriends() {
        // True only for a non-null, non-empty friends array, the same test buildToplist uses.
        return friends != null && friends.length > 0;
    }

    public void setScrollEnabled(boolean b) {
        // While disabled, slider changes snap both sliders back to 0.
        this.scrollEnabled = b;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Positive or negative wheel notches are passed straight to the main slider.
        int rotation = e.getWheelRotation();
        // Der Schieber existiert erst, wenn die Errungenschaftsliste gebaut wurde
        if (mainScroll != null) {
            mainScroll.scroll(rotation);
        }
    }

    @Override
    public void setPopupOpen(boolean open) {
        // Affects mouseMoved and actionPerformed, which both check the flag.
        this.popupOpen = open;
    }
}
