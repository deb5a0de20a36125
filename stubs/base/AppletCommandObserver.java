// Stands in for the host platform's page-command hook (base.AppletCommandObserver): the host hands
// each command registered with Server.addAppletCommandObserver to its observer.
package base;

import java.awt.Frame;

public interface AppletCommandObserver {
	/** Returns true when the command was handled. */
	boolean handle(String command, String argument, String target, Frame frame, String extra);
}
