package unnamed;

import base.MessageModifier;

public class BattleScreen$1 implements MessageModifier {

    public final BattleScreen this$0;

    public BattleScreen$1(BattleScreen battleScreen) {
        this$0 = battleScreen;
    }

    /**
     * With team chat on, "/t " is prefixed unless the message already starts with "/t " or
     * "/feedback". The two boolean arguments are ignored.
     */
    public String processMessage(String message, boolean teamChat, boolean Spectator) {
        if (BattleScreen.isTeamChatEnabled(this$0) && !message.startsWith("/t ") &&!message.startsWith("/feedback") ) {
            message = "/t " + message;
        }

        return message;
    }
}
