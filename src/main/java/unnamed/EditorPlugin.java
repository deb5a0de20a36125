package unnamed;

/**
 * Gemeinsame Typen der Editor-Plugins.
 */
public interface EditorPlugin {

	/**
	 * Ergebnis der Prüfung einer Map vor dem Senden: OK, oder was noch fehlt.
	 */
	public enum EditorMode {
		OK, START_POINTS, WIN_ZONES
	}
}
