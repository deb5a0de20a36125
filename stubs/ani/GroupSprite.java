// Stands in for the host platform's sprite stage: an invisible sprite whose position, scale and opacity carry its group along.
package ani;

public class GroupSprite extends Sprite {
	public GroupSprite(String id) {
		super(0, id);
	}
}
