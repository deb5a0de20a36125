// Stands in for the host platform's module interface (base.module.Module): what the host calls on a
// game module it has loaded by class name.
package base.module;

import java.util.Hashtable;

public interface Module {
	boolean init(String moduleID, Server server, Channel channel, Protocol protocol, Hashtable config);

	void treat(Protocol protocol);

	void kill();

	String getModuleID();

	boolean ignoreForReuseWindowCount();

	boolean makesLayoutChanges();

	void setConnected(boolean connected);
}
