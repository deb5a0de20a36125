/*
 * Prefixes outgoing chat with "/t " while the battle screen's team chat is on; messages already
 * starting with "/t " or "/feedback" pass unchanged.
 */
package unnamed;

import base.MessageModifier;

public class TeamChatModifier implements MessageModifier {

    public final BattleScreen battleScreen;

    public TeamChatModifier(BattleScreen battleScreen) {
        this.battleScreen = battleScreen;
    }

    public String processMessage(String message, boolean teamChat, boolean spectator) {
        if (BattleScreen.isTeamChatEnabled(battleScreen) && !message.startsWith("/t ") &&!message.startsWith("/feedback") ) {
            // For example "hi" becomes "/t hi".
            message = "/t " + message;
        }

        return message;
    }
}
