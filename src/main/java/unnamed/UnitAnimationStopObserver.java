/*
 * Reacts when an animation step stops: it looks up the sprite named "Unit:" plus the stored id on
 * the same stage and, if that sprite exists, sets it to mode 1 at its current anchor.
 */
package unnamed;

import ani.AnimationStepStopObserver;
import ani.Sprite;

public class UnitAnimationStopObserver implements AnimationStepStopObserver {
    private byte unitId;
    private final GameWindow action;

    public UnitAnimationStopObserver(byte unitId, GameWindow action) {
        this.unitId = unitId;
        this.action = action;
    }

    public void animationStoped(Sprite sprite) {
        SmileyUnitSprite unitPic = (SmileyUnitSprite) sprite.getStage().getSprite("Unit:" + unitId);
        if (unitPic != null) {
            unitPic.setMode(1, unitPic.getAnchor(), action, -1, false);
        }
    }
}
