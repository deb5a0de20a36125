/*
 * A sprite that draws a unit as a group: the unit's image is repeated once per formation point.
 * The number of copies comes from visibleCount, or from the unit's hits to kill when visibleCount
 * is null. setMode switches the image among six modes and picks a file variant from the anchor.
 * When a file is missing or empty it falls back to the plain image. A positive stack count adds a
 * "N×" badge. doPaint and setMode are synchronized, so a paint never sees a mode half switched.
 * Bounds are fixed at 75 by 65.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Set;

import telvotia.graphic.sprites.UnitSprite$ParseException;

public class SmileyUnitSprite extends Sprite {

	private static final int BADGE_SIZE = 11;

	public static final int MODE_PLAIN = 0;
	public static final int MODE_ALT_A = 1;
	public static final int MODE_ALT_B = 2;
	public static final int MODE_ALT_C = 3;
	public static final int MODE_SINGLE = 4;
	public static final int MODE_ALT_D = 5;

	public Unit unit;
	public KImage image;
	/**
	 * When this is above 0 a badge is drawn; translucency applies only while it is below 1.
	 */
	private int stackCount = 0;

	private String clickTarget;

	private int modeIndex = MODE_PLAIN;

	/**
	 * Pixel shift added to every drawn copy: [0] for x, [1] for y.
	 */
	public int[] offset;
	private int anchor = Anchor.BOTTOM_CENTER.getValue();
	/**
	 * When non-null, this overrides unit.getHitsToKill() as the number of copies drawn.
	 */
	private Integer visibleCount = null;
	private boolean translucent = false;

	public SmileyUnitSprite(int id, String speciesName, Unit unit,
			String clickTarget, ImageLoader provider) {
		super(id, speciesName);
		this.unit = unit;

		image = loadImage(unit.getUnitType().getGraphics(), unit.getUnitType()
				.isUseNewFilesystem(), provider);
		this.image = image == null ? null : image.copy(true, false);

		this.offset = this.unit.getUnitType().getAbsolutePosition();
		this.clickTarget = clickTarget;
	}

	/**
	 * The path prefix is chosen by the flag. Returns null when the caught exception occurs.
	 */
	public static KImage loadImage(String descr, boolean isKnuddel,
			ImageLoader provider) {
		try {
			return provider.getImage((isKnuddel ? "pics/telvotia/_units/knuddels/"
					: "pics/telvotia/smileys/")
					+ descr);
		} catch (UnitSprite$ParseException e) {
			return null;
		}
	}

	public static KImage loadProjectileImage(UnitDefinition descr,
			ImageLoader provider) {
		try {
			return provider.getImage((descr.isUseNewFilesystem() ? "pics/telvotia/_units/projectiles/"
					: "pics/telvotia/smileys/")
					+ descr.getProjectile());
		} catch (UnitSprite$ParseException e) {
			return null;
		}
	}

	public synchronized void doPaint(PaintContext cx) {
		if (image == null) {
			return;
		}

		Graphics2D g = cx.getGraphics();

		// A translucent sprite with no stack left draws at 25% opacity; the composite is reset to
		// 1 on each exit path that follows.
		if (translucent && stackCount < 1) {
			try {
				g.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.25f));
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			}
		}
		// In debug mode the sprite bounds are outlined in red with both diagonals.
		if (getStage().isDebug()) {
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(2));
			g.drawRect(0, 0, getWidth(), getHeight());
			g.drawLine(0, 0, getWidth(), getHeight());
			g.drawLine(0, getHeight(), getWidth(), 0);
		}

		Integer hitsToKill = visibleCount;

		if (hitsToKill == null) {
			hitsToKill = unit.getHitsToKill();
		}

		// With no copies to draw, the method returns early but first restores full opacity so the
		// shared Graphics is not left translucent.
		if (hitsToKill.intValue() <= 0) {
			if (translucent && stackCount < 1) {
				g.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 1f));
			}
			return;
		}

		AffineTransform backup = g.getTransform();
		// Scaling by -1 and then translating by -75 maps x to 75 - x, which mirrors the image
		// within the 75 pixel wide sprite.
		if (this.image.getBoolean("mirror")) {
			AffineTransform reversed = new AffineTransform(backup);
			reversed.scale(-1, 1);
			reversed.translate(-75, 0);

			g.setTransform(reversed);
		}
		Composite backupComposite = g.getComposite();
		// Half opacity applies only in MODE_ALT_A while the unit is not ready.
		if (!unit.isReady()) {
			if (modeIndex == MODE_ALT_A) {
				g.setComposite(AlphaComposite
						.getInstance(AlphaComposite.SRC_OVER,
								0.5f));
			}
		}
		ImageObserver observer = cx.getImageObserver(image);
		// Each copy is centred horizontally on its point, with its top at the point's y, plus the
		// offset. Example: width 40, point (30, 10) and offset (2, -5) place the copy at (12, 5).
		for (Point location : unit.getFormationPoints(hitsToKill.intValue())) {
			g.drawImage(image.getImage(), location.x - image.getWidth(observer)
					/ 2 + offset[0], location.y + offset[1], observer);
		}
		// Restoring the transform and composite keeps the mirror and the half opacity from leaking
		// into the badge or into later sprites.
		g.setTransform(backup);
		g.setComposite(backupComposite);

		if (stackCount > 0) {
			drawStackCount(cx);
		}
		if (translucent && stackCount < 1) {
			try {
				g.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 1f));
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			}
		}
	}

	private final void drawStackCount(PaintContext cx) {
		Color textColor = Color.WHITE;
		Color outlineColor = Color.BLACK;

		Graphics2D g = cx.getGraphics();

		Font font = FontFactory.getFont(true, false, BADGE_SIZE);
		g.setFont(font);

		String text = stackCount + "×";

		float alpha0 = cx.getOpacity();

		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(text, g);

		g.setColor(outlineColor);

		int y = 65 + (int) (r2d.getHeight() / 2);
		y += 2;

		// The badge baseline is 42 pixels below the negated absolute y position of the unit type;
		// an absolute y of -10 gives 52. x centres the text on 37 and is clamped to 0.
		y = -unit.getUnitType().getAbsolutePosition()[1] + 42;
		int x = (int) (37 - r2d.getWidth() / 2);

		if (x < 0) {
			x = 0;
		}

		// Same 24-copy outline as the player list, using alpha0³ / (1.5 + |c|·|r|).
		for (int c = -2; c <= 2; c++) {
			for (int r = -2; r <= 2; r++) {
				if ((c | r) != 0) {
					cx.setOpacity(alpha0 * alpha0 * alpha0
							/ (1.5f + Math.abs(c) * Math.abs(r)));
					g.drawString(text, x + c, y + r);
				}
			}
		}

		cx.setOpacity(alpha0);
		g.setColor(textColor);
		g.drawString(text, x, y);
	}

	@Override
	public int getWidth() {
		return 75;
	}

	@Override
	public int getHeight() {
		return 65;
	}

	@Override
	public Object getClickFunction() {
		return clickTarget;
	}

	public void increaseStack() {
		try {
			stackCount++;
		} catch (UnitSprite$ParseException localParseException) {
		}
	}

	public void decreaseStack() {
		try {
			stackCount--;
		} catch (UnitSprite$ParseException localParseException) {
		}
	}

	/**
	 * Clears image first. Each mode's failure path recurses into MODE_PLAIN, so if the plain image
	 * fails as well, image stays null, modeIndex keeps its old value and doPaint draws nothing. A
	 * negative anchor is replaced by BOTTOM_CENTER. freeze is set only in the plain mode and the
	 * non-disabled ALT_A branch, and gray only in the plain mode.
	 */
	public synchronized void setMode(int modeIndex, int newAnchor,
			ImageLoader provider, int hitsToKill, boolean spinning) {
		this.image = null;
		UnitDefinition descr = unit.getUnitType();

		if (newAnchor < 0) {
			newAnchor = Anchor.BOTTOM_CENTER.getValue();
		}

		this.anchor = newAnchor;

		switch (modeIndex) {
		case MODE_PLAIN:
			image = loadImage(descr.getGraphics(), unit.getUnitType()
					.isUseNewFilesystem(), provider);
			if (image == null) {
				break;
			}
			image = image.copy(false, false);
			if (hitsToKill >= 0) {
				image.setInt("freeze", hitsToKill);
			}
			if (spinning) {
				image.setInt("gray", 1);
			}
			image.checkEffects(null);
			this.offset = descr.getDefaultOffset();
			this.modeIndex = modeIndex;
			break;

		case MODE_ALT_A:

			// Disabled units take their variants from the second idle set.
			if (this.unit.isDisabled()) {
				int i = pickIndex(newAnchor, descr.getIdleFile2().length);

				// A variant is used only when the index is within the array and its file name is
				// not empty; otherwise the mode falls back to plain.
				if (descr.getIdleFile2().length > i
						&& !"".equals(descr.getIdleFile2()[i])) {
					image = loadImage(descr.getIdleFile2()[i], unit.getUnitType()
							.isUseNewFilesystem(), provider);
				}
				if (image == null || image.getImage() == null) {
					setMode(0, newAnchor, provider, hitsToKill, spinning);
					break;
				}
				this.offset = descr.getIdleOffset2()[i];
				this.modeIndex = modeIndex;
			} else {
				int i = pickIndex(newAnchor, descr.getIdleFile().length);

				if (descr.getIdleFile().length > i && !descr.getIdleFile()[i].equals("")) {
					image = loadImage(descr.getIdleFile()[i], unit.getUnitType()
							.isUseNewFilesystem(), provider);
					if (image != null && hitsToKill >= 0) {
						image.setInt("freeze", hitsToKill);
					}
				}
				if (image == null || image.getImage() == null) {
					setMode(0, newAnchor, provider, hitsToKill, spinning);
					break;
				}
				this.offset = descr.getIdleOffset()[i];
				this.modeIndex = modeIndex;
			}
			break;

		case MODE_ALT_B:
			int i = pickIndex(newAnchor, descr.getMoveFile().length);

			if (descr.getMoveFile().length > i && !"".equals(descr.getMoveFile()[i])) {
				image = loadImage(descr.getMoveFile()[i], unit.getUnitType()
						.isUseNewFilesystem(), provider);
			}
			if (image == null || image.getImage() == null) {
				setMode(MODE_PLAIN, newAnchor, provider, hitsToKill, spinning);
				break;
			}
			this.offset = descr.getMoveOffset()[i];
			this.modeIndex = modeIndex;
			break;

		case MODE_ALT_C:
			i = pickIndex(newAnchor, descr.getAttackFile().length);

			if (descr.getAttackFile().length > i
					&& !"".equals(descr.getAttackFile()[i])) {
				image = loadImage(descr.getAttackFile()[i], unit.getUnitType()
						.isUseNewFilesystem(), provider);
			}
			if (image == null || image.getImage() == null) {
				setMode(MODE_PLAIN, newAnchor, provider, hitsToKill, spinning);
				break;
			}
			this.offset = descr.getAttackOffset()[i];
			this.modeIndex = modeIndex;
			break;

		case MODE_SINGLE:
			if (!"".equals(descr.getDyingFile())) {
				image = loadImage(descr.getDyingFile(), unit.getUnitType().isUseNewFilesystem(),
						provider);
			}
			if (image == null || image.getImage() == null) {
				setMode(MODE_PLAIN, newAnchor, provider, hitsToKill, spinning);
				break;
			}
			this.offset = descr.getDyingOffset();
			this.modeIndex = modeIndex;
			break;

		case MODE_ALT_D:
			i = pickIndex(newAnchor, descr.getAttackFile2().length);

			if (descr.getAttackFile2().length > i
					&& !descr.getAttackFile2()[i].equals("")) {
				image = loadImage(descr.getAttackFile2()[i], unit.getUnitType()
						.isUseNewFilesystem(), provider);
			}
			if (image == null || image.getImage() == null) {
				setMode(MODE_PLAIN, newAnchor, provider, hitsToKill, spinning);
				break;
			}
			this.offset = descr.getAttackOffset2()[i];
			this.modeIndex = modeIndex;
		}
	}

	/**
	 * At eight or more variants the anchor itself is the index, and callers still check it against
	 * the array length.
	 */
	private final int pickIndex(int newAnchor, int length) {
		// fewer than eight variants: map the anchor onto the reduced set
		if (length < 8) {
			return Anchor.fromIndex(newAnchor).getReducedIndex();
		}

		return newAnchor;
	}

	/**
	 * Reapplies the current mode with a new anchor; -1 sets no freeze and false sets no gray
	 * effect.
	 */
	public void refreshWith(int anchorIndex, GameWindow window) {
		try {
			setMode(modeIndex, anchorIndex, window, -1, false);
		} catch (UnitSprite$ParseException e) {
		}
	}

	public int getAnchor() {
		return anchor;
	}

	public void setStackCount(byte stackCount) {
		try {
			this.stackCount = stackCount;
		} catch (UnitSprite$ParseException e) {
		}
	}

	/**
	 * The stack starts at the unit type's availability and turns on translucency for when it drops
	 * below 1.
	 */
	public void initStack() {
		try {
			stackCount = unit.getUnitType().getAvailability();
			translucent = true;
		} catch (UnitSprite$ParseException e) {
		}
	}

	public int getStackCount() {
		return stackCount;
	}

	public int getModeIndex() {
		return modeIndex;
	}

	public int getAlignment() {
		return this.anchor;
	}

	public void getAllImagesInUse(Set c) {
		try {
			super.addAllImagesInUse(c, image);
		} catch (UnitSprite$ParseException localParseException) {
		}
	}

	public Integer getVisibleCount() {
		return visibleCount;
	}

	public void setVisibleCount(Integer visibleCount) {
		try {
			this.visibleCount = visibleCount;
		} catch (UnitSprite$ParseException e) {
		}
	}

	/**
	 * Returns the unit type's id; 0 is returned only when the caught exception occurs.
	 */
	public int getMaxStack() {
		try {
			return unit.getUnitType().getId();
		} catch (UnitSprite$ParseException e) {
		}
		return 0;
	}
}
