// Stands in for the host platform's connection callbacks: ProtocolSender calls onConnected once it is
// connected, handleProtocol for each message it receives, and onDisconnected when the connection ends.
package unnamed;

import base.module.Protocol;

public interface ServerListener {
	void onConnected();

	void handleProtocol(Protocol protocol);

	default void onDisconnected() {
	}

	default void onIdle() {
	}
}
