package solravan.plugins;

import java.io.Serializable;

/**
 * Der gespeicherte Zustand eines Editor-Plugins. Das Label ist das des Plugins und führt den
 * Zustand beim Laden zu ihm zurück.
 */
public class PluginSave implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Label des Plugins, dem dieser Zustand gehört. */
	public String label;

	/** Die gespeicherten Objekte; sie müssen Serializable sein. */
	public Object[] objects;

	public PluginSave(final String label_, final Object... objects_) {
		label = label_;
		objects = objects_;
	}
}
