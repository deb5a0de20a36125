// Stands in for the host platform's chat-channel message sink (base.MessageListener): typed channel
// messages (type byte + text) are handed to it.
package base;

public interface MessageListener {
	void receiveMessage(byte type, String message);
}
