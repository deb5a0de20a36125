package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;

/**
 * Runs when an attack animation stops. It shows the attacker type's second or first explosion
 * image, then plays a random gets-hit sound of the target's type.
 */
public class AttackHitObserver implements AnimationStepStopObserver {

    public final /* synthetic */ Unit unit;
    public final /* synthetic */ Unit target;
    public final /* synthetic */ int groupId;
    public final BattleScreen battleScreen;

    public AttackHitObserver(BattleScreen battleScreen, Unit unit, Unit target, int groupId) {
        this.battleScreen = battleScreen;
        this.unit = unit;
        this.target = target;
        this.groupId = groupId;
    }

    @Override
    public void animationStoped(Sprite sprite) {
        UnitDefinition definition = this.unit.getUnitType();
        // The second explosion wins. The first is used only when the second is empty or missing,
        // or the target cannot be reached. A dead target gets neither image.
        if (this.target.isAlive() && BattleScreen.canReach(battleScreen, this.unit, this.target) && definition.getExplosionFile2() != null && !definition.getExplosionFile2().equals("")) {
            ImageSprite explosion2 = new ImageSprite(definition.isExplosionFile2Z() ? 2000000 : 2000004, battleScreen.game.getImage("pics/telvotia/" + definition.getExplosionFile2()), null, null, null);
            // The image carries the same group id as the attack it belongs to.
            explosion2.setGroupID("" + this.groupId);
            explosion2.addAnimationStep(new AnimationStep(0, 0));
            explosion2.addAnimationStep(new AnimationStep(2000, 0, 0, 1.0f, 0.0f, -1, true));
            battleScreen.game.getServer().addTimeoutable(new TimeoutTask(0L, battleScreen.new SpriteAdder(explosion2)));
        } else if (this.target.isAlive() && definition.getExplosionFile() != null && !definition.getExplosionFile().equals("")) {
            ImageSprite explosion = new ImageSprite(definition.isExplosionFileZ() ? 2000000 : 2000004, battleScreen.game.getImage("pics/telvotia/" + definition.getExplosionFile()), null, null, null);
            explosion.setGroupID("" + this.groupId);
            explosion.addAnimationStep(new AnimationStep(0, 0));
            explosion.addAnimationStep(new AnimationStep(2000, 0, 0, 1.0f, 0.0f, -1, true));
            battleScreen.game.getServer().addTimeoutable(new TimeoutTask(0L, battleScreen.new SpriteAdder(explosion)));
        }
        
        // Sound
        String g = this.target.getUnitType().pickGetsHitSound();
        if (g != null && !g.equals("")) {
        	AudioClip2 clip = BattleScreen.getController(battleScreen).getClip("pics/telvotia/sounds/" + g);
        	if (null != clip) clip.play();
        }
    	
    }
}
