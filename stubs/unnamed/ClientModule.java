// Stands in for the host platform's game-module callbacks: the host's lifecycle calls (the defaults do
// nothing), plus the connection and resource callbacks every game module answers.
package unnamed;

import base.module.Server;

public interface ClientModule extends ServerListener, ResourceLoadListener {
	/** The host asks the module to load again (re-open its window). */
	void restartLoading(String controlURI, int timeout);

	default void loadOwnResources(Server server) {
	}

	default void prepare() {
	}

	default void cleanup() {
	}
}
