/*
 * Draws a tip bubble coloured for the speaking unit. The constructor tints the two body images and
 * four tail images with the owner's portrait colours, sets wrapping, shadow and duration, and
 * takes border and fill colours from the portrait style. setPortrait can add a talking portrait
 * sprite to the same stage, left of the bubble. While locked, updateOpacity fades the bubble's
 * group when the mouse is over the bubble or its portrait. drawTail places the tail image for the
 * current direction.
 */
package unnamed;

import ani.AnimationStep;
import ani.PaintContext;

import base.ImageBox;
import base.KImage;
import base.module.Server;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import telvotia.graphic.sprites.BubbleSpriteNew$ParseException;

public class SpeechBubbleSprite extends TipBubbleSprite {

	private final UnitDefinition owner;

	private TalkingPortraitSprite portrait;

	private PortraitStyle portraitStyle;
	private final String groupId;
	private final Server server;
	private final EditorView bubbleKind;
	/** Experience of the unit the bubble points at. */
	private int experience;

	public SpeechBubbleSprite(final int zIndex, final String id,
			String groupId, final byte maxCount, final int xOffset,
			final int yOffset, final Rectangle region,
			final UnitDefinition owner, final Server server,
			final EditorView bubbleKind, boolean smallSpeechBubble) {

		// The two ImageBox instances differ only in tint, one from the foreground hex and one from
		// the brighter hex; smallSpeechBubble picks the "-type2" image set.
		super(zIndex, id, groupId, maxCount, "itckrist", xOffset, yOffset, 30,
				region, ImageBox.getInstance("speechbubble"
						+ (smallSpeechBubble ? "-type2" : "")
						+ "-mask.colorize_511.colorizationcolor_#"
						+ PortraitStyle.getPortraitForegroundHex(owner), -1,
						"telvotia/layout"), ImageBox.getInstance("speechbubble"
						+ (smallSpeechBubble ? "-type2" : "")
						+ "-mask.colorize_511.colorizationcolor_#"
						+ PortraitStyle.getPortraitBrighterHex(owner), -1,
						"telvotia/layout"));

		this.groupId = groupId;
		this.owner = owner;
		this.server = server;
		this.bubbleKind = bubbleKind;

		String fgHex = PortraitStyle.getPortraitForegroundHex(owner);
		
		// Slot order matches the direction values that drawTail switches on: 0 south, 1 west, 2
		// north, 3 east.
		super.tailImages = new KImage[4];
		tailImages[0] = server.getImage("pics/telvotia/layout/speechbubble-mask_tail-s...colorize_"+fgHex+".png");
		tailImages[1] = server.getImage("pics/telvotia/layout/speechbubble-mask_tail-w...colorize_"+fgHex+".png");
		tailImages[2] = server.getImage("pics/telvotia/layout/speechbubble-mask_tail-n...colorize_"+fgHex+".png");
		tailImages[3] = server.getImage("pics/telvotia/layout/speechbubble-mask_tail-e...colorize_"+fgHex+".png");

		// Text wraps at 420 pixels.
		setWordWrap(true, 420);
		setShift(2, 0);
		setShadow(true);
		setDuration(220);
		
		// Without an owner or a matching portrait style, the border and fill colours set by the
		// superclass stay in place.
		if (owner != null) {
			portraitStyle = PortraitStyle.getPortrait(owner.getId());
			if (portraitStyle != null) {
				setBorderColor(portraitStyle.getBackground());
				setFillColor(portraitStyle.getForeground());
			}
		}
	}

	@Override
	public void doPaint(final PaintContext p) {
		try {
			hidePortrait();
			super.doPaint(p);
		} catch (final BubbleSpriteNew$ParseException clear) {

		}
	}

	/* fades the bubble while the mouse is over it or over its portrait */
	public void updateOpacity(final PaintContext p) {
		// Opacity is only managed while the bubble is locked.
		if(!locked) {
			return;
		}
		if (isShowing()
				&& (isMouseInside(p)
						|| (portrait != null && portrait.isMouseInside(p)))) {
			int newOpacity = 60;
			// A new fade is queued only if the last queued step does not already target 60.
			// Repeated calls on every paint therefore do not restart the 200 ms fade.
			if (getGroup()
					.lastAnimationStep().opacity != newOpacity) {
				getGroup()
				.cancelAnimationSteps();
				getGroup()
				.addAnimationStep(new TimedAnimationStep(200, newOpacity, false));
			}
		} else {
			// Same guard for the return to full opacity, 255.
			if (getGroup()
					.lastAnimationStep().opacity != 255) {
				getGroup()
				.cancelAnimationSteps();
				TimedAnimationStep ts = new TimedAnimationStep(200, 255, false);
				getGroup()
				.addAnimationStep(ts);
			}
		}
	}

	@Override
	public void drawTail(final PaintContext p, final int width, final int height) {
		try {
			final Graphics2D g = p.getGraphics();
			KImage img = tailImages[direction];
			ImageObserver obs = p.getImageObserver(img);
			final int heightImg = img.getHeight(obs);
			final int widthImg = img.getWidth(obs);
			// Each tail overlaps the bubble edge: down starts 29 pixels above the bottom, left
			// reaches 15 pixels in, up 7 pixels, and right starts 14 pixels before the right edge.
			switch (direction) {
				case 0: // down
					img.paint(g, width / 2 - widthImg / 2, height - 29, obs);
					break;
				case 1: // left
					img.paint(g, -widthImg + 15, height / 2 - heightImg / 2
						, obs);
					break;
				case 2: // up
					img.paint(g, width / 2 - widthImg / 2, -heightImg + 7
					, obs);
					break;
				case 3: // right
					img.paint(g, width - 14
					, height / 2 - heightImg / 2, obs);
					break;
			}
		} catch (final BubbleSpriteNew$ParseException clear) {

		}
	}

	private final void hidePortrait() {
		try {
			if (bubbleKind != null) {
			}
		} catch (final BubbleSpriteNew$ParseException clear) {

		}
	}

	/**
	 * Always restarts the bubble and removes any earlier portrait from the stage. A new portrait
	 * is created only when soundLength is positive and the owner's face is closed; otherwise null
	 * is returned.
	 */
	public TalkingPortraitSprite setPortrait(final int soundLength) {
		restart();
		if (portrait != null) {
			getStage()
					.removeSprite(portrait);
			portrait = null;
		}
		TalkingPortraitSprite portrait = null;

		// With a positive sound length, a missing owner or server, or a face that is not closed,
		// there is no portrait, and the old one has already been removed.
		if (soundLength > 0 && (owner == null || server == null || !PortraitStyle.hasClosedFace(owner.getId()))) {
			return null;
		}
		if (soundLength > 0) {
			portrait = new TalkingPortraitSprite(getZIndex() + 1, getID()
					+ "Portrait", owner, soundLength, server);
			portrait.setGroupID(getID() + "Group");
			// Places the portrait half the bubble's width plus 55 pixels to the left, with a large
			// clip region around it.
			portrait.addAnimationStep(new AnimationStep(-getWidth()/2 - 55, 0, new Rectangle(-1000, -1000, 2000, 2000)));
			getStage()
					.addSprite(portrait);
			portrait.setText(groupId);
			this.portrait = portrait;
		}
		return portrait;
	}

	public boolean hasPortrait() {
		try {
			return portrait != null;
		} catch (final BubbleSpriteNew$ParseException clear) {

		}
		return false;
	}
	
	public void setExperience(final int experience) {
		this.experience = experience;
	}

	@Override
	public int getHeight() {
		try {
			// Height is at least 110; a bubble measuring 80 reports 110.
			return super.getHeight() > 110 ? super.getHeight() : 110;
		} catch (final BubbleSpriteNew$ParseException clear) {

		}
		return 0;
	}
}
