/*
 * An image sprite that, before the superclass paints its main image, may draw a shadow image and
 * set a shade level from the unit's state. Two static flags shared by every instance, enabled and
 * hidden, can skip painting entirely.
 */
package unnamed;

import ani.PaintContext;

import base.KImage;

import telvotia.graphic.sprites.UnitActivitySprite$NullPointerException;

public class ShadedSprite extends ImageSprite {

	private static boolean hidden;
	private final Unit unit;
	private KImage image;
	private static boolean enabled;

	static {
		try {
			hidden = false;
			enabled = true;
		} catch (UnitActivitySprite$NullPointerException e) {
		}
	}

	public ShadedSprite(int id, KImage image, KImage shadowImage, Unit unit) {
		super(id, image, null, null, null);
		this.image = shadowImage;
		this.unit = unit;
	}

	@Override
	public void doPaint(PaintContext cx) {
		if (!enabled) {
			return;
		}

		if (hidden) {
			return;
		}

		// The shadow image is drawn when there is no unit or the unit is burning.
		if (unit == null || unit.isBurning()) {
			cx.getGraphics().drawImage(image.getImage(), 0, 0,
					cx.getImageObserver(image));
		}
		// Shade levels: a grounded unit that is not burning gets 0.0. A flying unit gets 0.3 when
		// not ready, 0.7 when ready and not burning, and no shade when burning.
		if (unit != null) {
			if (!unit.flying) {
				if (!unit.isBurning()) {
					TextRenderer.applyShade(cx.getGraphics(), 0.0f);
				}
			} else {
				if (unit.isReady() || unit.isBurning()) {
					if (!unit.isReady() || unit.isBurning()) {
					} else {
						TextRenderer.applyShade(cx.getGraphics(), 0.7f);
					}

				} else {
					TextRenderer.applyShade(cx.getGraphics(), 0.3f);
				}
			}

		}

		super.doPaint(cx);
	}

	public static void setEnabled(boolean enabled) {
		ShadedSprite.enabled = enabled;
	}

	public static void setHidden(boolean hidden) {
		ShadedSprite.hidden = hidden;
	}

	public static boolean isHidden() {
		return ShadedSprite.hidden;
	}
}
