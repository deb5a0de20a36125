package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;

/**
 * Runs when an attack animation stops. It shows the attacker type's note or category image, then
 * plays a random sound of the target's type.
 */
public class BattleScreen$4 implements AnimationStepStopObserver {

    public final /* synthetic */ Unit val$unit;
    public final /* synthetic */ Unit val$target;
    public final /* synthetic */ int val$groupId;
    public final BattleScreen this$0;

    public BattleScreen$4(BattleScreen battleScreen, Unit unit, Unit unit2, int i) {
        this.this$0 = battleScreen;
        this.val$unit = unit;
        this.val$target = unit2;
        this.val$groupId = i;
    }

    @Override
    public void animationStoped(Sprite sprite) {
        UnitDefinition definition = this.val$unit.getUnitType();
        // The note wins. The category image is used only when the note is empty or missing, or the
        // target cannot be reached. A dead target gets neither image.
        if (this.val$target.isAlive() && BattleScreen.canReach(this$0, this.val$unit, this.val$target) && definition.getExplosionFile2() != null && !definition.getExplosionFile2().equals("")) {
            ImageSprite note = new ImageSprite(definition.isExplosionFile2Z() ? 2000000 : 2000004, this$0.game.getImage("pics/telvotia/" + definition.getExplosionFile2()), null, null, null);
            // The image carries the same group id as the attack it belongs to.
            note.setGroupID("" + this.val$groupId);
            note.addAnimationStep(new AnimationStep(0, 0));
            note.addAnimationStep(new AnimationStep(2000, 0, 0, 1.0f, 0.0f, -1, true));
            this$0.game.getServer().addTimeoutable(new TimeoutTask(0L, this$0.new SpriteAdder(note)));
        } else if (this.val$target.isAlive() && definition.getExplosionFile() != null && !definition.getExplosionFile().equals("")) {
            ImageSprite category = new ImageSprite(definition.isExplosionFileZ() ? 2000000 : 2000004, this$0.game.getImage("pics/telvotia/" + definition.getExplosionFile()), null, null, null);
            category.setGroupID("" + this.val$groupId);
            category.addAnimationStep(new AnimationStep(0, 0));
            category.addAnimationStep(new AnimationStep(2000, 0, 0, 1.0f, 0.0f, -1, true));
            this$0.game.getServer().addTimeoutable(new TimeoutTask(0L, this$0.new SpriteAdder(category)));
        }
        
        // Sound
        String g = this.val$target.getUnitType().pickGetsHitSound();
        if (g != null && !g.equals("")) {
        	AudioClip2 clip = BattleScreen.getController(this$0).getClip("pics/telvotia/sounds/" + g);
        	if (null != clip) clip.play();
        }
    	
    }
}
