package unnamed;

import ani.AnimationStep;
import ani.Stage;

import java.util.List;

import telvotia.graphic.TelvoTiaLobbyManager$ArrayOutOfBoundsException;

/**
 * Base for lobby states. Subclasses must supply context handling, entry and the event reactions;
 * leaving and disposing do nothing unless overridden.
 */
public abstract class LobbyState {
	
	// fields
	/**
	 * The context from which to get what to do on event.
	 */
	public GameWindow	context;
	
	/**
	 * Sprite ID used for the lobby background.
	 */
	public static final int BACKGROUND_ID = -2;
	public static final int NO_ID_OFFSET = -3;
	
	// lobby settings
	public static final int BUTTON_WIDTH = 75;
	/**
	 * 75 * 6 + 34 = 484.
	 */
	public static final int SCREEN_WIDTH = BUTTON_WIDTH * 6 + 2 * 17;
	public static final int PANEL_HEIGHT = 97;
	public static final int PADDING = 16;
	public static final int LIST_WIDTH = 200;
	public static final int SMALL_PADDING = 8;
	public static final int ROW_HEIGHT = 86;
	public static final int TOTAL_WIDTH = 980;

	// additional constants
	public static final String READY_LABEL = "Ready";
	public static final String NEXT_TUTORIAL_LABEL = "Nächstes Tutorial";
	
	/**
	 * Same value as the prefix UnitChooserDialog puts on its unit button commands.
	 */
	public static final String UNIT_CHOSEN_ACTION = "UnitChosen";
	public static final String BARRACKS_NAME = "Baracke";
	
	// //////////////////////// CONSTRUCTORS ///////////////////////////////
	
	/**
	 * Empty constructor.
	 */
	public LobbyState () {}
	
	// //////////////////////// ABSTRACT METHODS ///////////////////////////
	
	// event methods of subclasses specify what to do on event
	
	/**
	 * Sets the context.
	 * @param context
	 */
	public abstract void setContext (GameWindow context);
	
	/**
	 * Do when entering new state.
	 */
	public abstract void onEnter ();
	
	/**
	 * Do on updating player list.
	 * @param players
	 */
	public abstract void updatePlayerList (List<UnitType2> players);
	
	/**
	 * Do on setting a unit label.
	 */
	public abstract void setUnitLabel (byte unitID, String label);
	
	/**
	 * Do on setting a label, dialog or countdown in the lobby.
	 */
	public abstract void showMessage (String message);
	
	/**
	 * Do on showing an error message.
	 */
	public abstract void showError (String message);
	
	/**
	 * Do on updating timer.
	 */
	public abstract void updateTimer (long time);
	
	// //////////////////////// PUBLIC METHODS ////////////////////////////
	
	/**
	 * Do on exiting state.
	 */
	public void onLeave () {}
	
	/**
	 * Do on disposing elements upon state gone down.
	 */
	public void onDispose () {}
	
	/**
	 * Add Background image.
	 */
	public void addBackground (Stage stage) {

		// Needs context to be set first. The image is centred at (504, 345), half of a 1008 x 690
		// scene, in group "ALL_LOBBY_TILES".
		try {
			ImageSprite is = new ImageSprite(BACKGROUND_ID, context
					.getImage("pics/backgrounds/sw_channelbg_002-scale.jpg"),
					null, null, null);
			is.setGroupID("ALL_LOBBY_TILES");
			is.addAnimationStep(new AnimationStep(504, 345));
			stage.addSprite(is);
		} catch (TelvoTiaLobbyManager$ArrayOutOfBoundsException e) {}
	}
	
}
