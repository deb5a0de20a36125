/*
 * Shows one image on the game board, chosen from a GridPosition's colorCode, or a default image
 * when the position is null. It always reports a fixed 75x65 size. Painting and image swaps share
 * the instance lock, so doPaint never runs while a setter is replacing the image.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.util.Set;

import telvotia.graphic.sprites.DominationSprite$IOException;

public class WinningZone extends Sprite {
	
	private KImage image;
	private GridPosition zone;
	
	public WinningZone(int id, String name, Server photonLoader) {
		super(id, name);
		image=photonLoader.getImage("pics/telvotia/gameobjects/winning_zone_003b.gif");
	}

	public synchronized void doPaint(PaintContext paintContext) {
		try {
			// The (-4, -18) offset shifts the image up and left of the sprite's origin.
			paintContext.getGraphics().drawImage(image.getImage(), -4, -18, paintContext.getImageObserver(image));
		} catch (DominationSprite$IOException x) {
		}
	}
	
	/**
	 * The size is fixed and does not depend on which zone image is loaded.
	 */
	@Override
	public int getWidth() {
		return 75;
	}
	
	@Override
	public int getHeight() {
		return 65;
	}
	
	/**
	 * Only swaps the image; getZone keeps returning whatever setZoneRecorded last stored.
	 */
	public synchronized void setZone(GridPosition zone, Server photonLoader) {
		if (zone!=null)
			this.image=photonLoader.getImage("pics/telvotia/gameobjects/winning_zone_003b_"+zone.colorCode+".gif");
		else
			this.image=photonLoader.getImage("pics/telvotia/gameobjects/winning_zone_003b.gif");
	}
	
	public synchronized void setZoneRecorded(GridPosition zone, Server photonLoader, boolean record) {
		try {
			if (zone!=null)
				this.image=photonLoader.getImage("pics/telvotia/gameobjects/winning_zone_003b_"+zone.colorCode+".gif");
			else
				this.image=photonLoader.getImage("pics/telvotia/gameobjects/winning_zone_003b.gif");
			
			this.zone=zone;
		} catch (DominationSprite$IOException x) {
		}
	}
	
	public void getAllImagesInUse(Set imageSet) {
		try {
			addAllImagesInUse(imageSet, image);
		} catch (DominationSprite$IOException x) {
		}
	}
	
	/**
	 * This is null until setZoneRecorded is called with a non-null position.
	 */
	public GridPosition getZone() {
		return zone;
	}
}
