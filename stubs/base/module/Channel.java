// Stands in for the host platform's chat channel of a game room (base.module.Channel). Outgoing chat
// lines pass the MessageModifier, are logged and handed to the outgoing sink (a stand-in server may set
// one); plain chat is echoed into the TextPanel as the host would echo it, and "/command argument"
// lines go to the host's page-command observers. A stand-in server posts typed channel messages with
// post(type, text); they reach the MessageListener on the Swing event thread.
package base.module;

import base.CommonTextField;
import base.GroupChat;
import base.MessageListener;
import base.MessageModifier;
import base.PrivateFrameParent;
import base.TextPanel;

import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class Channel implements PrivateFrameParent {
	private final GroupChat chat;
	private final String name;
	private final TextPanel textPanel;
	private volatile MessageListener messageListener;
	private volatile MessageModifier messageModifier;
	private volatile Consumer<String> outgoing;
	private volatile boolean disposed;

	public Channel(GroupChat chat, String name) {
		this.chat = chat;
		this.name = name;
		this.textPanel = new TextPanel(chat, 740, 85, true, false, true);
	}

	public String getName() {
		return name;
	}

	public void setMessageListener(MessageListener listener) {
		messageListener = listener;
	}

	public void setMessageModifier(MessageModifier modifier) {
		messageModifier = modifier;
	}

	/** Where sent lines go besides the log, e.g. a stand-in server. */
	public void setOutgoing(Consumer<String> sink) {
		outgoing = sink;
	}

	public TextPanel getTextPanel() {
		return textPanel;
	}

	/** Enter in the field sends its text to the channel and empties it. */
	public void initTextField(final CommonTextField field) {
		field.addActionListener(e -> {
			String text = field.getText();
			if (text.length() > 0) {
				field.setText("");
				sendMsg(text, false, false);
			}
		});
	}

	/** command: a line the code sends (e.g. "/forfeit", "/sb-open"); it passes no MessageModifier. */
	public void sendMsg(String text, boolean teamChat, boolean command) {
		MessageModifier modifier = messageModifier;
		if (modifier != null && !command) {
			text = modifier.processMessage(text, teamChat, command);
		}
		send(text);
	}

	/** A line for the server: not modified, and not echoed. */
	public void sendServerMsg(String text, boolean teamChat, boolean spectator) {
		chat.log("channel " + name, "server message: " + text);
		Consumer<String> sink = outgoing;
		if (sink != null) {
			sink.accept(text);
		}
	}

	private void send(String text) {
		chat.log("channel " + name, chat.getNick() + ": " + text);
		if (text.startsWith("/")) {
			String[] parts = text.substring(1).split(" ", 2);
			if (chat.runCommand(parts[0], parts.length > 1 ? parts[1] : "", name, null, null)) {
				return;
			}
		} else {
			textPanel.print(chat.getNick() + ": " + text);
		}
		Consumer<String> sink = outgoing;
		if (sink != null) {
			sink.accept(text);
		}
	}

	/** A channel message from the server side, handed to the MessageListener. */
	public void post(final byte type, final String text) {
		chat.log("channel " + name, "message " + type + ": " + text);
		SwingUtilities.invokeLater(() -> {
			MessageListener listener = messageListener;
			if (listener != null && !disposed) {
				listener.receiveMessage(type, text);
			}
		});
	}

	/** Leaves the channel: nothing more is delivered. */
	public void dispose() {
		disposed = true;
		messageListener = null;
		chat.log("channel " + name, "left");
	}

	public boolean isDisposed() {
		return disposed;
	}
}
