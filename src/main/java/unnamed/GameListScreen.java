/*
 * Runs the challenge list screen on a shared stage: show() clears and rebuilds the "Main" sprite
 * group, drawing the static panel first and then one row per entry from the list passed to
 * setEntries. Mouse movement and clicks arrive as callbacks from the stage, and their handlers
 * read and write the shared fields entries, selectedEntry, hoveredEntry and popupOpen to move the
 * hover and selection overlays and to redraw the detail panel on the right. The buttons send
 * CHALLENGE_ACTION protocols through the host's client. ACTION_TYPE 0 refreshes, 1 joins by name,
 * 3 is sent with no entry selected, and 5 answers the reconnect popup. attach must run before
 * show, and setEntries must be called before show, because buildEntryList and the mouse handlers
 * dereference entries. A tutorial set through onTutorialStep sees every action first and can block
 * those it does not allow.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.layout.Orientation;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import evnotix.challenges.ChallengeHandler$ParseException;
import evnotix.tutorial.EvnoTixTutorial;

/**
 * The stage is given this object as key, mouse, motion and action listener in attach, so the
 * keyboard and mouse callbacks below come through SettingsListener. ChangeListener supplies only
 * stateChanged, which the scroll bar drives.
 */
public class GameListScreen implements SettingsListener, ChangeListener
{
    /**
     * These strings serve as sprite IDs, as click functions and as the action commands that
     * actionPerformed compares against. mouseMoved also looks for joinAction to find the join
     * controls under the cursor.
     */
    public static final String refreshAction = "Refresh";
    public static final String joinAction = "Join";
    public static final String createAction = "Create";
    private GameContext host;
    private Stage stage;
    private SpriteFactory spriteBuilder;
    private Protocol protocolFactory;
    private ProtocolSender sender;
    private Server server;
    private PlayerState2 playerState;
    private EvnoTixTutorial tutorial;
    /**
     * Indices into this list are written into sprite IDs such as "GameEntryBack:3". The order set
     * by the sort in buildEntryList must therefore stay the same while those sprites exist.
     */
    private List<UnitType> entries;
    /**
     * Pixel offset added to scrollBase. stateChanged keeps it at zero or below, so the list moves
     * upward as the bar moves.
     */
    private int scrollOffset = 0;
    /**
     * Vertical position of EntryScrollGroup inside MainBox. buildEntryList sets it to -230.
     */
    private int scrollBase;
    /**
     * Index of the row whose hover overlay is currently shown, or -1 when none is shown.
     */
    private int hoveredEntry = -1;
    /**
     * Index of the clicked entry, or -1. With -1 the join button reads "Sofort spielen", and
     * joinSelected sends ACTION_TYPE 3 instead of a join by name.
     */
    public volatile int selectedEntry = -1;
    /**
     * Guards against registering this object with the stage twice when attach is called again
     * without detach.
     */
    private boolean listening = false;
    /**
     * Created lazily by openCreateDialog and reused on later opens.
     */
    private CreateChallengeWindow createDialog;
    /**
     * Kept so that showDetails can switch its label between joining the selected game and playing
     * at once.
     */
    private ButtonSprite joinButton;
    private boolean popupOpen = false;
    /**
     * Time stamp of the last buildEntryList run. mouseMoved ignores motion for one second after
     * it.
     */
    private long lastRefresh;

    @Override
    public void attach(GameContext host)
    {
        this.host = host;
        this.stage = host.getStage();
        this.spriteBuilder = new SpriteFactory(this.stage);
        this.protocolFactory = host.getProtocol();
        this.sender = host.getClient();
        this.server = host.getServer();
        this.playerState = host.getProfile();

        // Registers the listeners only once. detach resets the flag, so the next attach registers
        // them again.
        if(!listening)
        {
            listening = true;
            stage.addKeyListener(this);
            stage.addMouseListener(this);
            stage.addMouseMotionListener(this);
            stage.setActionListener(this);
        }
    }

    @Override
    public void detach()
    {
        // The tutorial is cancelled before the listeners are removed, so it cannot act on a screen
        // that is being torn down.
        if(tutorial != null)
        {
            tutorial.cancel();
        }
        stage.removeKeyListener(this);
        stage.removeMouseListener(this);
        stage.removeMouseMotionListener(this);
        stage.setActionListener(null);
        stage.removeAll();
        listening = false;
    }

    @Override
    public void keyTyped(KeyEvent event)
    {
        // UNUSED
    }

    @Override
    public void keyPressed(KeyEvent event)
    {
        // UNUSED
    }

    @Override
    public void keyReleased(KeyEvent event)
    {
        // Escape rebuilds the whole screen through show, but only when the developer flag is set.
        if(ColorUtil.developerMode)
        {
            if(event.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                show();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent event)
    {
        // UNUSED
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
        // UNUSED
    }

    @Override
    public void mouseReleased(MouseEvent event)
    {
        // UNUSED
    }

    @Override
    public void mouseEntered(MouseEvent event)
    {
        // UNUSED
    }

    @Override
    public void mouseExited(MouseEvent event)
    {
        // UNUSED
    }

    @Override
    public void mouseDragged(MouseEvent event)
    {
        // UNUSED
    }

    @Override
    public void mouseMoved(MouseEvent event)
    {
        // Any tooltip disappears on every movement. The code below shows it again when the cursor
        // still rests on something that has one.
        spriteBuilder.hideTooltip();

        // For 1000 ms after buildEntryList ran, motion only hides the tooltip and changes no hover
        // or detail state.
        if(System.currentTimeMillis() - lastRefresh < 1000)
        {
            return;
        }

        // Takes down the previous hover overlay. Overlays are created with a last argument of 0 in
        // buildEntryList and are switched with -1 to show them.
        if(hoveredEntry >= 0)
        {
            Sprite sprite = stage.getSprite("GameEntryHover:" + hoveredEntry);
            if(sprite != null)
            {
                sprite.addAnimationStep(new AnimationStep(0, 0, 0, 0));
            }
            hoveredEntry = -1;
        }
        // Clears the detail panel and resets the join label before deciding again what to show.
        showDetails(-1);
        // Finds list row backgrounds under the cursor by their ID prefix.
        Vector tmp = stage.getSpritesAt(event.getX(), event.getY(), new Filter()
        {
            public boolean matchesFilter(Object object)
            {
                try
                {
                    Sprite sprite = (Sprite) object;
                    return sprite.getID() != null && sprite.getID().startsWith("GameEntryBack:");
                }
                catch(ChallengeHandler$ParseException e)
                {
                    return false;
                }
            }
        });
        if(tmp.size() > 0)
        {
            // The row index is the part of the ID after the colon, so "GameEntryBack:7" gives 7.
            int index = Integer.parseInt(((Sprite) tmp.get(0)).getID().split(":")[1]);
            hoveredEntry = index;
            // Hover overlays exist only for indices below entries.size(). With 5 entries,
            // buildEntryList draws 42 rows, and rows 5 to 41 return null here. Those padding rows
            // fall back to highlighting the selected entry.
            Sprite sprite = stage.getSprite("GameEntryHover:" + hoveredEntry);
            if(sprite != null)
            {
                sprite.addAnimationStep(new AnimationStep(0, 0, 0, -1));
                showDetails(index);
            }
            else if(selectedEntry >= 0)
            {
                sprite = stage.getSprite("GameEntryHover:" + selectedEntry);
                if(sprite != null)
                {
                    sprite.addAnimationStep(new AnimationStep(0, 0, 0, -1));
                    hoveredEntry = selectedEntry;
                }
                showDetails(selectedEntry);
            }
        }
        else
        {
            // The cursor is not over any row, so the selected entry keeps its highlight and its
            // details.
            Sprite sprite = stage.getSprite("GameEntryHover:" + selectedEntry);
            if(sprite != null)
            {
                sprite.addAnimationStep(new AnimationStep(0, 0, 0, -1));
                hoveredEntry = selectedEntry;
            }
            showDetails(selectedEntry);

            // Looks for sprites whose click function is "Join", meaning the join button and the
            // play icon. When one is under the cursor, a tooltip explains why the selection cannot
            // be joined.
            tmp = stage.getSpritesAt(event.getX(), event.getY(), new Filter()
            {
                public boolean matchesFilter(Object object)
                {
                    try
                    {
                        Sprite sprite = (Sprite) object;
                        return sprite.getClickFunction() != null && ((String) sprite.getClickFunction()).equals(joinAction);
                    }
                    catch(ChallengeHandler$ParseException e)
                    {
                    }

                    return false;
                }
            });
            if(tmp.size() > 0)
            {
                if(selectedEntry >= 0)
                {
                    if(entries.size() > selectedEntry && !isJoinable(selectedEntry))
                    {
                        UnitType type = entries.get(selectedEntry);
                        // The reasons are checked in order: game already running (not buildable),
                        // level too low, level too high, then send the owner a join request. For
                        // example, player level 5 with a minimum of 8 gives "Dein Level ist zu
                        // niedrig."
                        String text = "Not Join Reason";
                        if(!type.isBuildable)
                        {
                            text = "Spiel läuft bereits";
                        }
                        else if(type.moveRange > playerState.level)
                        {
                            text = "Dein Level ist zu niedrig.";
                        }
                        else if(type.healthPoints < playerState.level)
                        {
                            text = "Dein Level ist zu hoch.";
                        }
                        else if(type.isFlying && !type.isSpecial)
                        {
                            text = "Spielbesitzer Beitrittsgesuch schicken";
                        }
                        spriteBuilder.showTooltip(event.getPoint(), text);
                    }
                }
            }
        }

        // Takes the first clickable sprite under the cursor and picks a tooltip by its ID. The
        // info boxes get the click function "FakeClick" in buildMainPanel, which is what lets this
        // search find them.
        tmp = stage.getSpritesAtWithSomeClick(event.getX(), event.getY());
        if(tmp.size() > 0)
        {
            Sprite sprite = (Sprite) tmp.get(0);
            if(sprite.getID() != null && sprite.getID().equals("EmptyEnergyBar"))
            {
                spriteBuilder.showTooltip(event.getPoint(), "Dies zeigt deine Energie an.#Um eine Schlacht zu starten, brauchst#du mindestens einen Punkt Energie.");
            }
            else if(sprite.getID() != null && sprite.getID().equals("GameNameHover"))
            {
                spriteBuilder.showTooltip(event.getPoint(), "Das ist der Name dieser Herausforderung");
            }
            else if(sprite.getID() != null && sprite.getID().equals("MapBox"))
            {
                spriteBuilder.showTooltip(event.getPoint(), "Das ist die ausgewählte Karte");
            }
            else if(sprite.getID() != null && sprite.getID().equals("ModeBox"))
            {

                if(selectedEntry != -1 && entries.size() > selectedEntry)
                {
                    UnitType type = entries.get(selectedEntry);
                    String info = "";
                    // sightRange selects the mode explanation: 1 for Kill-the-King, 2 for
                    // Domination. Any other value leaves info empty, and the tooltip is shown with
                    // empty text.
                    switch(type.sightRange)
                    {
                        case 1:
                            info = "Im Kill-the-King-Spielmodus#musst du die gegnerischen#Königinnen ausschalten";
                            break;
                        case 2:
                            info = "Im Domination-Spielmodus#musst du die Flaggen besetzen#und halten";
                            break;
                    }
                    spriteBuilder.showTooltip(event.getPoint(), info);
                }
                else
                {
                    spriteBuilder.showTooltip(event.getPoint(), "Hier kannst du den Spielmodus#der gewählten Herausforderung sehen.");
                }
            }
            else if(sprite.getID() != null && (sprite.getID().equals("MinLevelBox") || sprite.getID().equals("MaxLevelBox")))
            {
                spriteBuilder.showTooltip(event.getPoint(), "Deine Spielerstufe muss gleich#oder zwischen diesen beiden Werten#liegen, um an der Herausforderung#teilzunehmen");
            }
            else if(sprite.getID() != null && sprite.getID().equals("FoodCountBox"))
            {
                spriteBuilder.showTooltip(event.getPoint(), "Dies gibt die Versorgungskosten der Schlacht an");
            }
            else if(sprite.getID() != null && sprite.getID().equals("ReinforcementBox"))
            {
                spriteBuilder.showTooltip(event.getPoint(), "Ist für diese Herausforderung Verstärkung aktiviert?");
            }
        }
    }

    /**
     * An entry can be joined when moveRange ≤ level ≤ healthPoints and isBuildable is true. An
     * index outside the list gives false. For example, bounds 3 and 10 with level 7 give true, and
     * level 11 gives false.
     */
    private final boolean isJoinable(int entryIndex)
    {
        boolean joinable = false;
        if(entryIndex >= 0 && entries.size() > entryIndex)
        {
            UnitType type = entries.get(entryIndex);

            joinable = type.moveRange <= playerState.level && type.healthPoints >= playerState.level && type.isBuildable;
        }
        return joinable;
    }

    private final void showDetails(int entryIndex)
    {
        // Removes every detail sprite first, so repeated calls replace the panel instead of
        // stacking copies.
        stage.removeSprite("GameNameTextSprite");
        stage.removeSpritesOfGroup("MapBox");
        stage.removeSprite("ModeNameSprite");
        stage.removeSprite("GameModeTextImageSprite");
        stage.removeSprite("MinLevelTextSprite");
        stage.removeSprite("MaxLevelTextSprite");
        stage.removeSprite("FoodSizeTextSprite");
        stage.removeSprite("ReinforcementTextSprite");
        // Removes player rows 0 to 9 together with the sprites grouped under each row.
        for(int i = 0; i < 10; i++)
        {
            stage.removeSpritesOfGroup("PlayerInfo:" + i);
            stage.removeSprite("PlayerInfo:" + i);
        }
        // For -1 or an index past the list, the panel stays empty and the button reads "Sofort
        // spielen". For a valid entry it reads "Spiel beitreten".
        if(entryIndex >= 0 && entries.size() > entryIndex)
        {
            if(joinButton != null)
            {
                joinButton.setText("Spiel beitreten");
            }
            UnitType type = entries.get(entryIndex);
            TextSprite sprite = spriteBuilder.addNamedText(3, "GameNameTextSprite", type.name, null, 15, 1, Color.WHITE, Color.BLACK, 548, 96);
            // A transparent box the size of the name text, grouped onto it, carries "FakeClick".
            // This lets mouseMoved find it as "GameNameHover" and show the name tooltip.
            spriteBuilder.addBox(4, "GameNameHover", sprite.getID(), true, Color.BLUE, new Rectangle(sprite.getWidth(), sprite.getHeight()), 0, 0, "FakeClick").setTransparent(true);
            // The map is fetched by its description with spaces replaced, so "Green Hills"
            // requests pics/smwminimap?id=Green%20Hills.
            String mapUrl = "pics/smwminimap?id=" + type.description.replace(" ", "%20");
            spriteBuilder.addNamedImage(3, "MapImage", server.getImage(mapUrl), null, "MapBox", 0, 0, null);
            spriteBuilder.addText(3, type.description, "MapBox", 12, 1, Color.WHITE, Color.BLACK, 0, 50);
            // sightRange indexes the name array here and the icon arrays below. A value outside
            // those arrays throws ArrayIndexOutOfBoundsException.
            String text = GameConstants.GAME_TYPE_NAMES[type.sightRange];
            sprite = spriteBuilder.addNamedText(3, "ModeNameSprite", text, "ModeBox", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
            // Adding half the text width keeps the left edge of the mode name at -63 whatever its
            // length. A 40-pixel-wide name is placed at -43.
            sprite.addAnimationStep(new AnimationStep(-63 + sprite.getWidth() / 2, 0));
            text = "pics/telvotia/_interface/icons/" + GameConstants.GAME_TYPE_ICONS_SMALL[type.sightRange];
            // The icon is placed at -14 + width / 2, which is 49 pixels right of the mode name's
            // own position.
            spriteBuilder.addNamedImage(3, "GameModeTextImageSprite", server.getImage(text), null, "ModeBox", -14 + sprite.getWidth() / 2, 0, null);
            spriteBuilder.addNamedText(3, "MinLevelTextSprite", "" + type.moveRange, "MinLevelBox", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
            spriteBuilder.addNamedText(3, "MaxLevelTextSprite", "" + type.healthPoints, "MaxLevelBox", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
            // type.id goes through host.formatTime, and the result is shown in the size box.
            spriteBuilder.addNamedText(3, "FoodSizeTextSprite", host.formatTime(type.id), "FoodCountBox", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
            spriteBuilder.addNamedText(3, "ReinforcementTextSprite", type.isRanged ? "Ja" : "Nein", "ReinforcementBox", 12, 1, Color.WHITE, Color.BLACK, 0, 0);

            // Draws one row per player reference, then free-slot rows up to attackRange. gray
            // starts false, so rows 0, 2, 4 get no stripe image.
            int i = 0;
            boolean gray = false;
            for(UnitType.Reference ref : type.references)
            {
                BoxSprite box = new BoxSprite(3, "PlayerInfo:" + i, Color.BLUE, new Rectangle(219, 22));
                box.setGroupID("PlayerBox");
                box.setTransparent(true);
                // Rows are 22 pixels apart starting at -105, so row 4 sits at -17.
                box.addAnimationStep(new AnimationStep(0, -105 + 22 * i));
                stage.addSprite(box);
                if(gray)
                {
                    spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/challenges_teamlistline.png"), null, box.getID(), 0, 0, null);
                }
                gray = !gray;
                spriteBuilder.addText(3, (i + 1) + " -", "PlayerInfo:" + i, 12, 1, Color.WHITE, Color.BLACK, -89, 0);
                // A non-negative level is passed to levelForXp, and the icon number is that result
                // plus one; a result of 2 loads level-icon_003_2px.png. A negative level uses icon
                // 1 and shows the label "Bot".
                KImage image = server.getImage("pics/telvotia/level-icon_00" + ((ref.level >= 0 ? (1 + GameWindow.levelForXp(ref.level)) : 1) + "_2px.png"));
                spriteBuilder.addImage(3, image, null, "PlayerInfo:" + i, -63, 0, null);
                spriteBuilder.addText(4, "" + (ref.level >= 0 ? ref.level : "Bot"), "PlayerInfo:" + i, 11, 1, Color.WHITE, Color.BLACK, -63, 0).setAlignment(1);
                // Player names are cut to 141 pixels with "...", then left-aligned at -28 by the
                // same half-width shift as the mode name.
                sprite = spriteBuilder.addText(3, TextFormatter.truncate(ref.key, 141, ColorUtil.getFont(true, false, 12), "..."), "PlayerInfo:" + i, 12, 1, Color.WHITE, Color.BLACK, 0, 0);
                sprite.addAnimationStep(new AnimationStep(-28 + sprite.getWidth() / 2, 0));

                i++;
            }
            // Fills the remaining slots. With 2 references and attackRange 4, rows 2 and 3 get the
            // free-slot overlay and the labels "3 -" and "4 -". If references already reach
            // attackRange, no free rows are drawn.
            while(i < type.attackRange)
            {
                BoxSprite box = new BoxSprite(3, "PlayerInfo:" + i, Color.BLUE, new Rectangle(219, 22));
                box.setGroupID("PlayerBox");
                box.setTransparent(true);
                box.addAnimationStep(new AnimationStep(0, -105 + 22 * i));
                stage.addSprite(box);
                spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/challenges_teamlistline_freeslot-overlay.png"), null, box.getID(), 0, 0, null);
                spriteBuilder.addText(3, (i + 1) + " -", "PlayerInfo:" + i, 12, 1, Color.WHITE, Color.BLACK, -89, 0);

                i++;
            }
        }
        else if(joinButton != null)
        {
            joinButton.setText("Sofort spielen");
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // While a popup is open, its two commands are handled here and return at once. Any other
        // command falls through, so the tutorial still receives it and bubble clicks still work.
        if(popupOpen)
        {
            if(event.getActionCommand().equals("Reconnect"))
            {
                host.hideDialogs();
                popupOpen = false;

                // Answering the reconnect popup sends ACTION_TYPE 5 with empty text and DATA1 0.
                Protocol reconnectProtocol = protocolFactory.newProtocol("CHALLENGE_ACTION");
                reconnectProtocol.setByte("ACTION_TYPE", 5);
                reconnectProtocol.setString("TEXT_DATA", "");
                reconnectProtocol.setInt("DATA1", 0);
                sender.send(reconnectProtocol);

                return;
            }
            else if(event.getActionCommand().equals("Close Popup"))
            {
                host.hideDialogs();
                popupOpen = false;

                return;
            }
        }

        if(tutorial != null)
        {
            // The tutorial receives every action, including ones it then disallows below.
            tutorial.actionPerformed(event);
        }

        // While a tutorial runs, only the actions it allows are handled.
        if(tutorial != null && !tutorial.isAllowed(event.getActionCommand()))
        {
            return;
        }

        if(event.getActionCommand().equals("BUBBLECLICK"))
        {
            // The source of a bubble click must be a TipBubbleSprite, or this cast fails. A
            // finished bubble wakes the tutorial, and an unfinished one has open() called on it.
            TipBubbleSprite bubble = (TipBubbleSprite) event.getSource();
            if(bubble.isFinished())
            {
                if(tutorial != null)
                {
                    tutorial.wake();
                }
            }
            else
            {
                bubble.open();
            }
        }
        else
        {
            // All list and button actions are ignored while a popup is open.
            if(popupOpen)
            {
                return;
            }

            if(event.getActionCommand().equals(refreshAction))
            {
                refreshList();
                stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav"), 0, null);
            }

            else if(event.getActionCommand().equals(joinAction))
            {
                joinSelected();
                stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav"), 0, null);
            }

            else if(event.getActionCommand().startsWith("GameEntryBack:"))
            {
                // Clicking a row first hides the old selection overlay and clears the details, so
                // only one row shows as selected.
                if(selectedEntry >= 0)
                {
                    Sprite sprite = stage.getSprite("GameEntrySelected:" + selectedEntry);
                    if(sprite != null)
                    {
                        sprite.addAnimationStep(new AnimationStep(0, 0, 0, 0));
                    }
                    selectedEntry = -1;
                }
                showDetails(-1);

                int index = Integer.parseInt(((Sprite) event.getSource()).getID().split(":")[1]);
                // Padding rows past the list set the selection to -1. With 5 entries, clicking row
                // 30 selects nothing, and showDetails(30) leaves the panel empty.
                selectedEntry = index < entries.size() ? index : -1;
                Sprite sprite = stage.getSprite("GameEntrySelected:" + selectedEntry);
                if(sprite != null)
                {
                    sprite.addAnimationStep(new AnimationStep(0, 0, 0, -1));
                }
                showDetails(index);

                stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav"), 0, null);
            }
            else if(event.getActionCommand().equals(createAction))
            {
                openCreateDialog();
                stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav"), 0, null);
            }
        }
    }

    public void openCreateDialog()
    {
        if(createDialog == null)
        {
            createDialog = new CreateChallengeWindow(this);
        }

        createDialog.showWindow();
    }

    private final void joinSelected()
    {
        // With no energy left, the energy value is drawn again in red over EnergyText. The method
        // does not return here, so the request below is still sent.
        if(playerState.energy <= 0)
        {
            TextSprite sprite = spriteBuilder.addText(5, "" + playerState.energy, "EnergyText", 12, 1, Color.RED, null, 0, 0);
            sprite.addAnimationStep(new TimedAnimationStep(500, 0, true));
        }

        // A joinable selection sends ACTION_TYPE 1 with the entry name. No selection sends
        // ACTION_TYPE 3 with empty text. A selected entry that cannot be joined sends nothing, and
        // mouseMoved shows the reason as a tooltip.
        if(isJoinable(selectedEntry))
        {
            UnitType type = entries.get(selectedEntry);
            if(type != null)
            {
                Protocol joinProtocol = protocolFactory.newProtocol("CHALLENGE_ACTION");
                joinProtocol.setByte("ACTION_TYPE", 1);
                joinProtocol.setString("TEXT_DATA", type.name);
                joinProtocol.setInt("DATA1", 0);
                sender.send(joinProtocol);
            }
        }
        else if(selectedEntry == -1)
        {
            Protocol quickProtocol = protocolFactory.newProtocol("CHALLENGE_ACTION");
            quickProtocol.setByte("ACTION_TYPE", 3);
            quickProtocol.setString("TEXT_DATA", "");
            quickProtocol.setInt("DATA1", 0);
            sender.send(quickProtocol);
        }
    }

    /**
     * Only sends the refresh request (ACTION_TYPE 0). The rows on screen are rebuilt by show, not
     * here.
     */
    private final void refreshList()
    {
        try
        {
            Protocol protocol = protocolFactory.newProtocol("CHALLENGE_ACTION");
            protocol.setByte("ACTION_TYPE", 0);
            protocol.setString("TEXT_DATA", "");
            protocol.setInt("DATA1", 0);

            sender.send(protocol);
        }
        catch(ChallengeHandler$ParseException e)
        {
        }
    }

    @Override
    public void show()
    {
        try
        {
            // Removes the previous Main group and everything in it before adding a fresh group, so
            // show can run repeatedly, for example from Escape in developer mode.
            stage.removeGroupRecursive("Main");
            stage.addGroup("Main").addAnimationStep(new AnimationStep(0, 0));

            // The selection is reset because the old row sprites and their indices are gone.
            selectedEntry = -1;
            hoveredEntry = -1;
            // The panel must come first: buildEntryList attaches the list, the loading icon and
            // the scroll bar to MainBox and Main, which buildMainPanel creates.
            buildMainPanel();
            buildEntryList();

            host.update();
        }
        catch(ChallengeHandler$ParseException e)
        {
        }
    }

    private final void buildEntryList()
    {
        try
        {
            // Starts the one-second window during which mouseMoved ignores motion.
            lastRefresh = System.currentTimeMillis();

            ImageSprite loadingIcon = spriteBuilder.addImage(5, server.getImage("pics/telvotia/_interface/icons/icon_refreshlist-refreshing.gif"), null, "MainBox", 0, 0, null);
            loadingIcon.addAnimationStep(new TimedAnimationStep(0, 2f));
            loadingIcon.addAnimationStep(new TimedAnimationStep(1000, true));

            // Sorts the caller's list in place: buildable entries first, then by name. For
            // example, b (not buildable), a and c (both buildable) become a, c, b.
            Collections.sort(entries, new Comparator()
            {
                @Override
                public int compare(Object objectOne, Object objectTwo)
                {
                    try
                    {
                        return compareEntries((UnitType) objectOne, (UnitType) objectTwo);
                    }
                    catch(ChallengeHandler$ParseException e)
                    {
                    }

                    return 0;
                }

                public int compareEntries(UnitType entryOne, UnitType entryTwo)
                {
                    if(entryOne.isBuildable && !entryTwo.isBuildable)
                    {
                        return -1;
                    }
                    if(!entryOne.isBuildable && entryTwo.isBuildable)
                    {
                        return 1;
                    }

                    return entryOne.name.compareTo(entryTwo.name);
                }
            });

            BoxSprite sprite;
            scrollBase = -230;
            stage.addGroup("EntryScrollGroup", "MainBox").addAnimationStep(new AnimationStep(0, scrollBase));
            boolean gray = true;
            // Fewer than 22 entries draw 42 rows to fill the box, and otherwise one row per entry.
            // 21 entries give 42 rows, and 30 entries give 30.
            for(int i = 0; i < (entries.size() < 22 ? 42 : entries.size()); i++)
            {
                // Rows alternate between a striped image and a transparent box. Both use the ID
                // and click function "GameEntryBack:i", so a click reaches actionPerformed with
                // that prefix.
                if(gray)
                {
                    ImageSprite imgSprite = spriteBuilder.addNamedImage(2, "GameEntryBack:" + i, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/challenges_listline.png"), null, "EntryScrollGroup", 0, 22 * i, "GameEntryBack:" + i);
                    imgSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
                    imgSprite.addAnimationStep(new TimedAnimationStep(1000));
                    imgSprite.addAnimationStep(new TimedAnimationStep(1000, -1, false));
                }
                else
                {
                    sprite = new BoxSprite(2, "GameEntryBack:" + i, Color.BLUE, new Rectangle(481, 22), false, "GameEntryBack:" + i);
                    sprite.setGroupID("EntryScrollGroup");
                    sprite.setTransparent(true);
                    sprite.addAnimationStep(new TimedAnimationStep(1000));
                    sprite.addAnimationStep(new AnimationStep(0, 22 * i));
                    stage.addSprite(sprite);
                }
                gray = !gray;
            }

            // Only real entries get a hand cursor, hidden hover and selected overlays, and their
            // text and icons. Padding rows stay empty.
            for(int i = 0; i < entries.size(); i++)
            {
                stage.getSprite("GameEntryBack:" + i).setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                spriteBuilder.addNamedImage(3, "GameEntryHover:" + i, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/challenges_listline_hover.png"), null, "GameEntryBack:" + i, 0, 0, null).addAnimationStep(new AnimationStep(0, 0, 0, 0));
                spriteBuilder.addNamedImage(3, "GameEntrySelected:" + i, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/challenges_listline_selected.png"), null, "GameEntryBack:" + i, 0, 0, null).addAnimationStep(new AnimationStep(0, 0, 0, 0));
                UnitType type = entries.get(i);
                // Special entries are tinted light green, and an entry that cannot be joined turns
                // grey, overriding that tint.
                Color color = type.isSpecial ? ColorUtil.parseColor("183,255,183") : Color.WHITE;
                color = isJoinable(i) ? color : ColorUtil.parseColor("205,205,205");
                TextSprite text = new TextSprite(3, TextFormatter.truncate(type.name, 180, stage.getFont(), "..."), 12, 1, color, Color.BLACK);
                text.setGroupID("GameEntryBack:" + i);
                text.addAnimationStep(new AnimationStep(-165 + text.getWidth() / 2, 0));
                stage.addSprite(text);
                // A padlock marks entries with isFlying set as well as entries that are not
                // buildable.
                if(type.isFlying)
                {
                    spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/icons/icon-whiteglow_padlock-grey.png"), (KImage)null, "GameEntryBack:" + i, -178, 0, null);
                }
                else if(!type.isBuildable)
                {
                    spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/icons/icon-whiteglow_padlock-grey.png"), (KImage)null, "GameEntryBack:" + i, -178, 0, null);
                }
                text = new TextSprite(3, host.formatTime(type.id), 12, 1, color, Color.BLACK);
                text.setGroupID("GameEntryBack:" + i);
                text.addAnimationStep(new AnimationStep(22 - text.getWidth() / 2, 0));
                stage.addSprite(text);

				// The icon sits 6 pixels left of the size text's left edge. Its file name adds
				// "-green" for special entries, otherwise "-grey" when not joinable; here the
				// special tint takes precedence over grey, the reverse of the text color.
				spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/other/char-blackoutline1px" + (type.isSpecial ? "-green" : (!isJoinable(i) ? "-grey" : "")) + "_food.png"), (KImage)null, "GameEntryBack:" + i, 22 - text.getWidth() - 6, 0, null);
                // Shows filled over total slots, for example "2 / 4".
                text = new TextSprite(3, "" + type.references.size() + " / " + type.attackRange, 12, 1, color, Color.BLACK);
                text.setGroupID("GameEntryBack:" + i);
                text.addAnimationStep(new AnimationStep(94, 0));
                stage.addSprite(text);
                spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/icons/" + GameConstants.GAME_TYPE_ICONS[type.sightRange]), null, "GameEntryBack:" + i, 145, 0, null);
            }

            KImage[] upImages = new KImage[3];
            upImages[0] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up.png");
            upImages[1] = server.getImage("pics/telvotia/_interface/buttons/scroll_knob.png");
            upImages[2] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down.png");
            KImage[] upHoverImages = new KImage[3];
            upHoverImages[0] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up_hover.png");
            upHoverImages[1] = server.getImage("pics/telvotia/_interface/buttons/scroll_knob_hover.png");
            upHoverImages[2] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down_hover.png");
            KImage[] downImages = new KImage[3];
            downImages[0] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-up_press.png");
            downImages[1] = server.getImage("pics/telvotia/_interface/buttons/scroll_knob_press.png");
            downImages[2] = server.getImage("pics/telvotia/_interface/buttons/scroll_button-down_press.png");

            ScrollBar scrollBar = new ScrollBar(3, "MainSchieber", upImages, upHoverImages, downImages, server.getImage("pics/telvotia/_interface/buttons/scroll_bar-right.png"), 23, 480, Orientation.Vertical);
            scrollBar.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            scrollBar.setGroupID("Main");
            scrollBar.addAnimationStep(new AnimationStep(383, 351));
            // Moving the bar calls stateChanged, which scrolls EntryScrollGroup.
            scrollBar.setChangeListener(this);
            stage.addSprite(scrollBar);
        }
        catch(ChallengeHandler$ParseException e)
        {
        }
    }

    private final void buildMainPanel()
    {
        // Builds the fixed parts of the screen. The IDs given here (EmptyEnergyBar, EnergyText,
        // MainBox, MapBox, ModeBox, the level, size and reinforcement boxes) are what showDetails,
        // mouseMoved and joinSelected look up.
        PanelSprite panel = new PanelSprite(0, null, server.getImage("pics/telvotia/panel_pattern.gif"), 3, 1, 0, 0);
        panel.setGroupID("Main");
        panel.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
        stage.addSprite(panel);

        TextSprite text = new TextSprite(1, "Herausforderungen", 16, 1, Color.WHITE, Color.BLACK);
        text.setGroupID("Main");
        text.addAnimationStep(new AnimationStep(97, 37));
        stage.addSprite(text);

        KImage rivetImg = server.getImage("pics/telvotia/_interface/other/rivet.png");
        spriteBuilder.addImage(1, rivetImg, null, "Main", 7, 8, null);
        spriteBuilder.addImage(1, rivetImg, null, "Main", 7, 63, null);
        spriteBuilder.addImage(1, rivetImg, null, "Main", 7, 79, null);
        spriteBuilder.addImage(1, rivetImg, null, "Main", 7, 669, null);
        spriteBuilder.addImage(1, rivetImg, null, "Main", stage.getDefaultWidth() - 7, 8, null);
        spriteBuilder.addImage(1, rivetImg, null, "Main", stage.getDefaultWidth() - 7, 63, null);
        spriteBuilder.addImage(1, rivetImg, null, "Main", stage.getDefaultWidth() - 7, 79, null);
        spriteBuilder.addImage(1, rivetImg, null, "Main", stage.getDefaultWidth() - 7, 669, null);

        panel = new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), 11, 1, 0, 0);
        panel.setGroupID("Main");
        panel.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, 74));
        stage.addSprite(panel);

        // Draw the energy box in the top right
        DisplayBox box = new DisplayBox(1, "EnergyBox", 220, 27);
        box.setGroupID("Main");
        box.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 135, 33));
        stage.addSprite(box);

        KImage[] barImages = new KImage[3];
        barImages[0] = server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_empty_left.png");
        barImages[1] = server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_empty_center.png");
        barImages[2] = server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_empty_right.png");
        int barWidth = 115;
        BarSprite bar = new BarSprite(2, "EmptyEnergyBar", barImages, barWidth);
        // "FakeClick" makes the bar clickable, so the tooltip search in mouseMoved finds it.
        bar.setClickFunction("FakeClick");
        bar.setGroupID(box.getID());
        bar.addAnimationStep(new AnimationStep(0, 0));
        stage.addSprite(bar);

        barImages = new KImage[3];
        barImages[0] = server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_energy_left.png");
        barImages[1] = server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_energy_center.png");
        barImages[2] = server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_energy_right.png");
        bar = new BarSprite(3, null, barImages, barWidth);
        bar.setGroupID("EmptyEnergyBar");
        bar.addAnimationStep(new AnimationStep(0, 0));
        // The filled bar is clipped to energy / 10 of its width. Energy 4 gives 4 / 10 × 115 = 46
        // pixels. At 10 or more, no clip step is added.
        if(playerState.energy < 10)
        {
            int effWidth = (int) (playerState.energy / 10f * barWidth);
            bar.addAnimationStep(new TimedAnimationStep(new Rectangle(-barWidth / 2, -11, effWidth, 22)));
        }
        stage.addSprite(bar);

        // joinSelected draws its red warning over this ID.
        TextSprite barText = new TextSprite("EnergyText", 4, "" + playerState.energy, 12, 1, Color.WHITE, Color.BLACK, -1);
        barText.setGroupID("EmptyEnergyBar");
        barText.addAnimationStep(new AnimationStep(0, 0));
        stage.addSprite(barText);
        spriteBuilder.addImage(2, server.getImage("pics/telvotia/_interface/icons/icon-blackglow_energy.png"), null, "EmptyEnergyBar", -81, 0, null);

        DisplayBox mainBoxImage = new DisplayBox(2, "MainBoxImage", 382, 485);
        mainBoxImage.setGroupID("Main");
        mainBoxImage.addAnimationStep(new AnimationStep(209, 354, new Rectangle(-191, -242, 382, 485)));
        stage.addSprite(mainBoxImage);

        // Transparent container that buildEntryList uses as the parent of the entry list and the
        // loading icon.
        BoxSprite boxSprite = new BoxSprite(2, "MainBox", Color.BLUE, new Rectangle(382, 485), true);
        boxSprite.setGroupID(mainBoxImage.getID());
        boxSprite.setTransparent(true);
        boxSprite.addAnimationStep(new AnimationStep(0, 0, new Rectangle(-191, -242, 360, 483)));
        stage.addSprite(boxSprite);

        // showDetails places the map image and description in this group, and mouseMoved gives it
        // a tooltip.
        box = new DisplayBox(2, "MapBox", 221, 126);
        box.setClickFunction("FakeClick");
        box.setGroupID("Main");
        box.addAnimationStep(new AnimationStep(547, 175));
        stage.addSprite(box);

        // The player rows from showDetails use this as their group ID.
        box = new DisplayBox(2, "PlayerBox", 221, 233);
        box.setGroupID("Main");
        box.addAnimationStep(new AnimationStep(547, 480));
        stage.addSprite(box);

        box = new DisplayBox(2, "ModeBox", 147, 27);
        box.setClickFunction("FakeClick");
        box.setGroupID("Main");
        box.addAnimationStep(new AnimationStep(584, 268));
        stage.addSprite(box);

        barText = new TextSprite(2, "Spielmodus", 12, 1, Color.WHITE, Color.BLACK);
        barText.setGroupID(box.getID());
        barText.addAnimationStep(new AnimationStep(-113, 0));
        stage.addSprite(barText);

        box = new DisplayBox(2, "MinLevelBox", 50, 27);
        box.setClickFunction("FakeClick");
        box.setGroupID("Main");
        box.addAnimationStep(new AnimationStep(536, 300));
        stage.addSprite(box);

        barText = new TextSprite(2, "Stufe min.", 12, 1, Color.WHITE, Color.BLACK);
        barText.setGroupID(box.getID());
        barText.addAnimationStep(new AnimationStep(-70, 0));
        stage.addSprite(barText);

        box = new DisplayBox(2, "MaxLevelBox", 50, 27);
        box.setClickFunction("FakeClick");
        box.setGroupID("Main");
        box.addAnimationStep(new AnimationStep(633, 300));
        stage.addSprite(box);

        barText = new TextSprite(2, "max.", 12, 1, Color.WHITE, Color.BLACK);
        barText.setGroupID(box.getID());
        barText.addAnimationStep(new AnimationStep(-44, 0));
        stage.addSprite(barText);

        box = new DisplayBox(2, "FoodCountBox", 50, 27);
        box.setClickFunction("FakeClick");
        box.setGroupID("Main");
        box.addAnimationStep(new AnimationStep(536, 333));
        stage.addSprite(box);

        barText = new TextSprite(2, "Größe", 12, 1, Color.WHITE, Color.BLACK);
        barText.setGroupID(box.getID());
        barText.addAnimationStep(new AnimationStep(-81, 0));
        stage.addSprite(barText);

        ImageSprite image = new ImageSprite(2, server.getImage("pics/telvotia/_interface/other/char-blackoutline2px_food.png"), null, null, null);
        image.setGroupID(box.getID());
        // The food icon is placed 6 pixels right of the label's position, shifted by half the
        // label width.
        image.addAnimationStep(new AnimationStep(-81 + barText.getWidth() / 2 + 6, 0));
        stage.addSprite(image);

        box = new DisplayBox(2, "ReinforcementBox", 50, 27);
        box.setClickFunction("FakeClick");
        box.setGroupID("Main");
        box.addAnimationStep(new AnimationStep(633, 333));
        stage.addSprite(box);

        image = new ImageSprite(2, server.getImage("pics/telvotia/_interface/icons/icon-blackoutline2px_reinforcement.png"), null, null, null);
        image.setGroupID(box.getID());
        image.addAnimationStep(new AnimationStep(-47, 0));
        stage.addSprite(image);

        spriteBuilder.addText(2, "Spielname", "Main", 12, 1, Color.WHITE, Color.BLACK, 57, 94);
        spriteBuilder.addText(2, "Verpflegung", "Main", 12, 1, ColorUtil.parseColor("195,195,195"), Color.BLACK, 228, 94);
        spriteBuilder.addText(2, "Spieler", "Main", 12, 1, ColorUtil.parseColor("195,195,195"), Color.BLACK, 305, 94);
        spriteBuilder.addText(2, "Modus", "Main", 12, 1, ColorUtil.parseColor("195,195,195"), Color.BLACK, 356, 94);

        TextSprite refreshLabel = spriteBuilder.addNamedText(2, "RefreshText", "Liste aktualisieren", "Main", 12, 1, ColorUtil.parseColor("136,210,248"), Color.BLACK, 345, 636);
        // A transparent clickable box over the label makes the text itself trigger Refresh.
        BoxSprite refreshSprite = new BoxSprite(3, refreshAction, Color.BLUE, new Rectangle(refreshLabel.getWidth(), refreshLabel.getHeight()), true, refreshAction);
        refreshSprite.setGroupID("RefreshText");
        refreshSprite.setTransparent(true);
        refreshSprite.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        refreshSprite.addAnimationStep(new AnimationStep(0, 0));
        stage.addSprite(refreshSprite);

        // The refresh icon carries the same Refresh click function as the label.
        spriteBuilder.addImage(2, server.getImage("pics/telvotia/_interface/icons/icon_refreshlist.gif"), server.getImage("pics/telvotia/_interface/icons/icon_refreshlist-refreshing.gif"), "Main", 282, 637, refreshAction);

        // The label starts as "Sofort spielen" because show resets the selection to none.
        joinButton = new ButtonSprite(2, joinAction, "pics/telvotia/_interface/buttons/button-large-noglow", "pics/telvotia/_interface/buttons/button-large-noglow_hover", 51, 14, "Sofort spielen", 16, Color.WHITE, Color.BLACK, joinAction, false, true);
        joinButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        joinButton.setGroupID("Main");
        joinButton.setTextOffset(-4);
        joinButton.addAnimationStep(new AnimationStep(546, 641));
        stage.addSprite(joinButton);

        // The play icon also carries joinAction, so it joins on click, and mouseMoved's join
        // search finds it.
        spriteBuilder.addImage(3, server.getImage("pics/telvotia/_interface/other/char-blackoutline2px_play.png"), null, "Main", 485, 636, joinAction);

        ButtonSprite createSprite = new ButtonSprite(2, createAction, "pics/telvotia/_interface/buttons/button-large-noglow", "pics/telvotia/_interface/buttons/button-large-noglow_hover", 51, 14, "Schlacht erstellen", 16, Color.WHITE, Color.BLACK, createAction, false, true);
        createSprite.setGroupID("Main");
        createSprite.setTextOffset(-4);
        createSprite.addAnimationStep(new AnimationStep(108, 641));
        createSprite.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        stage.addSprite(createSprite);
    }

    @Override
    public void onTutorialStep(EvnoTixTutorial tutorial)
    {
        try
        {
            // Stored so that actionPerformed can forward and filter actions, isTutorialRunning can
            // report on it, and detach can cancel it.
            this.tutorial = tutorial;
        }
        catch(ChallengeHandler$ParseException e)
        {
        }
    }

    public void setEntries(List<UnitType> entries)
    {
        try
        {
            // Keeps the caller's list rather than a copy. buildEntryList then sorts that same
            // list.
            this.entries = entries;
        }
        catch(ChallengeHandler$ParseException e)
        {
        }
    }

    @Override
    public void stateChanged(ChangeEvent event)
    {
        if(event.getSource() instanceof ScrollBar)
        {
            // Scrolls only when there are at least 23 entries. The offset is -(30 + (n − 23) × 22)
            // × value / 100. For 33 entries at value 50 this gives -(30 + 220) × 0.5 = -125.
            ScrollBar bar = (ScrollBar) stage.getSprite("MainSchieber");
            if(bar != null)
            {
                if(entries.size() >= 23)
                {
                    scrollOffset = (int) ((30 + (entries.size() - 23) * 22) * -bar.getValue() / 100f);

                    stage.getSprite("EntryScrollGroup").addAnimationStep(new TimedAnimationStep(Integer.MAX_VALUE, scrollBase + scrollOffset));
                }
                else
                {
                    // With 22 entries or fewer, the list does not scroll, and the bar is pushed
                    // back to 0.
                    bar.setValue(0f);
                }
            }
        }
    }

    @Override
    public boolean isTutorialRunning()
    {
        // A tutorial counts as running only while it has been set and isAlive reports true.
        return tutorial != null && tutorial.isAlive();
    }

    public Server getServer()
    {
        return this.server;
    }

    public GameContext getHost()
    {
        return this.host;
    }

    @Override
    public void handleCommand(String text, byte command)
    {
        // Command 1 opens a message popup whose Ok button sends "Close Popup". Command 0 offers
        // "Verbinden" and "Abbruch", mapped by position to "Reconnect" and "Close Popup". Any
        // other command is ignored.
        if(command == 1)
        {
            popupOpen = true;
            host.addDialog(20, text, new String[]
                    {
                            "Ok"
                    }, new String[]
                    {
                            "Close Popup"
                    }).addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
        }
        else if(command == 0)
        {
            popupOpen = true;
            host.addDialog(20, text, new String[]
                    {
                            "Verbinden", "Abbruch"
                    }, new String[]
                    {
                            "Reconnect", "Close Popup"
                    }).addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
        }
    }

    @Override
    public void setPopupOpen(boolean open)
    {
        try
        {
            // Lets other code clear or set the popup flag that actionPerformed uses to block list
            // actions.
            this.popupOpen = open;
        }
        catch(ChallengeHandler$ParseException e)
        {
        }
    }
}
