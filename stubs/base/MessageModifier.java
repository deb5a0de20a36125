// Stands in for the host platform's outgoing-chat hook (base.MessageModifier): the channel passes each
// outgoing chat line through it before sending.
package base;

public interface MessageModifier {
	String processMessage(String message, boolean teamChat, boolean spectator);
}
