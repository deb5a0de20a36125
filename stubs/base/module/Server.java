// Stands in for the host platform's server handle (base.module.Server): images and sounds by path,
// the user's nick and host, logging, page-command routing and timeouts. base.GroupChat implements it.
package base.module;

import base.AppletCommandObserver;
import base.KImage;
import base.Timeoutable;

import java.applet.AudioClip;

import unnamed.ImageLoader;

public interface Server extends ImageLoader {
	/** The image at path from the classpath, or a blank placeholder when there is none. */
	KImage getImage(String path);

	/** A silent sound for path. */
	AudioClip getSound(String path);

	String getNick();

	String getHost();

	void log(String tag, Throwable error, String text);

	void addAppletCommandObserver(String command, AppletCommandObserver observer);

	void removeAppletCommandObserver(String command, AppletCommandObserver observer);

	void loadResources(Class<?> owner);

	boolean isStandAloneSBox();

	boolean isGlobalModuleLoaded(String name);

	void addTimeoutable(Timeoutable timeoutable);

	void cancelTimeoutable(String id);
}
