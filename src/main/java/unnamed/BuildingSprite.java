/*
 * Draws a building on the map in one of three states, using static image tables that loadImages
 * fills once from the game window. States 0 and 1 draw a translucent base, the house and a flag.
 * The flag takes its colour from the owner's team through the shared colorNames list, and a plain
 * flag is used when there is no owner. State 2 draws only the house. State 1 adds half-opacity
 * smoke, and a positive count is drawn as centred text. loadImages and setColorNames must run
 * before any instance paints, because doPaint reads those static fields directly.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Set;

import telvotia.graphic.sprites.CitySprite$ParseException;

public class BuildingSprite extends Sprite {

	/**
	 * Indexed by building state: loadImages fills slot 0 from the creation images, 1 from the
	 * respawn images and 2 from the destroyed creation images; transImages and flagImage follow
	 * the same order.
	 */
	private static KImage[] houseImages = new KImage[3];
	private static KImage[] transImages = new KImage[3];
	/**
	 * Rows of team-coloured flags for states 0 and 1 only; each row is as long as the colour array
	 * chosen in loadImages, so doPaint must never index this with state 2.
	 */
	private static KImage[][] flagImages = new KImage[2][];
	/**
	 * Uncoloured flag per state, drawn when no owner is set.
	 */
	private static KImage[] flagImage = new KImage[3];
	private static KImage smokeImage;
	private String label;
	private int state;
	private byte count;
	private UnitType2 owner = null;
	private CityNameSprite listener;
	/**
	 * Shared by all buildings: the owner's team index selects an entry whose colorCode picks the
	 * flag column.
	 */
	private static List<GridPosition> colorNames;

	public static void loadImages(GameWindow gameWindow) {
		houseImages[0] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_creation-house.gif");
		transImages[0] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_creation-trans.png");
		// The chosen colour array fixes how many flag files are loaded per row; a four-colour
		// array loads flag_0 through flag_3.
		Color[] colors = gameWindow.hasSpecialStart() ? GameConstants.PALETTE_COLORS : GameConstants.PLAYER_COLORS;
		flagImages[0] = new KImage[colors.length];
		for (int i = 0; i < flagImages[0].length; i++) {
			flagImages[0][i] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_creation-flag_"
						+ i + ".gif");
		}
		flagImage[0] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_creation-flag.gif");
		// respawn building
		houseImages[1] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_respawn-house.gif");
		transImages[1] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_respawn-trans.png");
		flagImages[1] = new KImage[colors.length];
		for (int i = 0; i < flagImages[1].length; i++) {
			flagImages[1][i] = gameWindow
					.getImage("pics/telvotia/gameobjects/building_respawn-flag_"
							+ i + ".gif");
		}
		flagImage[1] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_respawn-flag.gif");
		smokeImage = gameWindow
				.getImage("pics/telvotia/gameobjects/building_respawn-smoke.gif");
		// destroyed creation building
		houseImages[2] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_creation-house_destroyed.gif");
		transImages[2] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_creation-trans.png");
		flagImage[2] = gameWindow
				.getImage("pics/telvotia/gameobjects/building_creation-flag.gif");
	}

	public BuildingSprite(int zIndex, String id, byte count, byte state) {
		super(zIndex, id);
		this.count = count;
		this.state = state;
	}

	/**
	 * Paints the building with its flag, smoke and count
	 */
	@Override
	public void doPaint(PaintContext p) {

		Graphics2D g = p.getGraphics();
		KImage img;
		// The state check keeps the lookup away from flagImages row 2, which does not exist;
		// owner.team must be a valid index into colorNames.
		if ((owner != null) && (state != 2)) {
			img = flagImages[state][colorNames.get(this.owner.team).colorCode];
		} else {
			img = flagImage[state];
		}
		KImage trans = null;
		KImage house = null;
		// All layers are drawn 34 pixels above the sprite origin (-54 + 20).
		int myYOffset = -54 + 20;

		if (state != 2) {
			trans = transImages[state];
		}
		house = houseImages[state];

		// Draw order is base, then house, then flag on top, so the flag is never covered by the
		// house.
		if (state != 2) {
			g.drawImage(trans.getImage(), 0, myYOffset, p.getImageObserver(trans));
		}
		g.drawImage(house.getImage(), 0, myYOffset, p.getImageObserver(house));
		if (state != 2) {
			g.drawImage(img.getImage(), 0, myYOffset, p.getImageObserver(img));
		}
		// Each setOpacity is followed by applyState so the next draw uses it, and the saved value
		// is restored so the context leaves this method with the opacity it had on entry.
		if (state == 1) {
			float opacity = p.getOpacity();
			p.setOpacity(opacity * 0.5f);
			p.applyState();
			g.drawImage(smokeImage.getImage(), 0, myYOffset, p.getImageObserver(smokeImage));
			p.setOpacity(opacity);
			p.applyState();
		}
		if (count > 0) {
			// The count is centred on the house image's width at y 0, black with a white second
			// colour.
			TextRenderer.drawText(p.getGraphics(), p.getOpacity(), "" + count, houseImages[state].getWidth(p.getImageObserver(houseImages[state])) / 2, 0, 1, 11, true, false, Color.BLACK, Color.WHITE);
		}
	}
	
	/**
	 * Fixed bounds of 75 by 65, independent of the loaded image sizes.
	 */
	@Override
	public int getWidth() {
		return 75;
	}
	
	@Override
	public int getHeight() {
		return 65;
	}

	public void setLabel(String label) {
		try {
			this.label = label;
		} catch (CitySprite$ParseException e) {
		}
	}

	public void setCount(byte count) {
		try {
			this.count = count;
		} catch (CitySprite$ParseException e) {
		}
	}

	/**
	 * Forwards the new owner to the attached name sprite, if any, so both show the same owner.
	 */
	public void setOwner(UnitType2 owner, Server server) {
		this.owner = owner;
		if (listener != null) {
			listener.setOwner(owner, server);
		}
	}

	public UnitType2 getOwner() {
		return owner;
	}

	@Override
	public void getAllImagesInUse(Set set) {
		try {
			addAllImagesInUse(set, houseImages);
			addAllImagesInUse(set, transImages);
			addAllImagesInUse(set, houseImages);
			addAllImagesInUse(set, flagImages[0]);
			addAllImagesInUse(set, flagImages[1]);
			addAllImagesInUse(set, flagImage);
			addAllImagesInUse(set, smokeImage);
		} catch (CitySprite$ParseException e) {
		}
	}

	public void setListener(CityNameSprite listener) {
		try {
			this.listener = listener;
		} catch (CitySprite$ParseException e) {
		}
	}

	public static void setColorNames(List<GridPosition> colorNames) {
		BuildingSprite.colorNames = colorNames;
	}

	/**
	 * Only state 0 moves to 2; a respawn building in state 1 keeps its state.
	 */
	public void upgradeState() {
		if (state == 0) {
			state = 2;
		}
	}

}
