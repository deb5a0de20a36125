// Stands in for the host platform's user options: whether effect animations play (set with
// -Dhost.animations=false to turn them off).
package unnamed;

public class GameOptions {
	public static boolean isAnimationEnabled() {
		return !"false".equals(System.getProperty("host.animations"));
	}
}
