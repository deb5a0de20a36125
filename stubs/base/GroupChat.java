// Stands in for the host platform's chat client (base.GroupChat), which is the modules' Server: it
// loads images from the classpath (a plain placeholder square when the file is missing), hands out silent
// sounds, keeps the user's nick, routes page commands to their observers and runs timeouts.
package base;

import base.module.Protocol;
import base.module.Server;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import unnamed.AudioClip2;

public class GroupChat implements Server {
	/** Files read by loadResourceFromStream (a zip stream), looked up before the classpath. */
	private static final Map<String, byte[]> loadedResources = new ConcurrentHashMap<String, byte[]>();

	/** The message factory of the chat; modules are handed it by the host. */
	public Protocol protocol;

	private final String host;
	private final int port;
	private String nick;
	private final Map<String, KImage> images = new ConcurrentHashMap<String, KImage>();
	private final List<ClassLoader> resourceLoaders = new ArrayList<ClassLoader>();
	private final Map<String, List<AppletCommandObserver>> commandObservers = new HashMap<String, List<AppletCommandObserver>>();
	private final Map<String, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	private ScheduledExecutorService timer;

	public GroupChat(String host, int port) {
		this.host = host;
		this.port = port;
		resourceLoaders.add(GroupChat.class.getClassLoader());
	}

	public void initIntern() {
		protocol = Protocol.getTranscoder("");
	}

	/** Starts the thread that runs timeouts. */
	public void startIntern() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "GroupChat timeouts");
			t.setDaemon(true);
			return t;
		});
	}

	/** No chat server in the stand-in answers the login: the nick stays unset (host.Launcher sets its host's). */
	public void tryAutoLoginIntern(String user, String password) {
		log("login", user + " on " + host + ":" + port + ": no chat server answers");
	}

	/** The nick of a logged-in chat, as the host has it. */
	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getNick() {
		return nick;
	}

	public String getHost() {
		return host;
	}

	/** A line for the console log. */
	public static void out(String text) {
		System.out.println(text);
	}

	public void log(String tag, String text) {
		System.out.println("[" + tag + "] " + text);
	}

	public void log(String tag, Throwable error, String text) {
		log(tag, text);
		if (error != null) {
			error.printStackTrace();
		}
	}

	public KImage getImage(String path) {
		return images.computeIfAbsent(path, p -> KImage.create(readImage(p), p));
	}

	private BufferedImage readImage(String path) {
		try {
			byte[] data = loadedResources.get(path);
			if (data != null) {
				return ImageIO.read(new java.io.ByteArrayInputStream(data));
			}
			synchronized (resourceLoaders) {
				for (ClassLoader loader : resourceLoaders) {
					URL url = loader.getResource(path);
					if (url != null) {
						BufferedImage image = ImageIO.read(url);
						if (image != null) {
							return image;
						}
					}
				}
			}
		} catch (IOException e) {
			log("getImage", e, path);
		}
		// missing art: a plain, half-transparent square, tinted after the path so that different pictures can be told apart
		BufferedImage blank = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = blank.createGraphics();
		g.setColor(new Color(0x60808080 | (path.hashCode() & 0x7f7f7f), true));
		g.fillRect(0, 0, 32, 32);
		g.dispose();
		return blank;
	}

	/** Sounds are silent. */
	public AudioClip getSound(String path) {
		return new AudioClip2(path, 100, this);
	}

	/** Images are then also looked up through the class loader of owner. */
	public void loadResources(Class<?> owner) {
		synchronized (resourceLoaders) {
			if (!resourceLoaders.contains(owner.getClassLoader())) {
				resourceLoaders.add(owner.getClassLoader());
			}
		}
	}

	/** Reads a zip stream of resource files; getImage finds them by their entry names. */
	public static void loadResourceFromStream(InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			zip.transferTo(out);
			loadedResources.put(entry.getName(), out.toByteArray());
		}
	}

	public synchronized void addAppletCommandObserver(String command, AppletCommandObserver observer) {
		commandObservers.computeIfAbsent(command, c -> new ArrayList<AppletCommandObserver>()).add(observer);
	}

	public synchronized void removeAppletCommandObserver(String command, AppletCommandObserver observer) {
		List<AppletCommandObserver> observers = commandObservers.get(command);
		if (observers != null) {
			observers.remove(observer);
		}
	}

	/** Hands a page command to the observers registered for it; true when one handled it. */
	public boolean runCommand(String command, String argument, String target, Frame frame, String extra) {
		List<AppletCommandObserver> observers;
		synchronized (this) {
			observers = new ArrayList<AppletCommandObserver>(commandObservers.getOrDefault(command, new ArrayList<AppletCommandObserver>()));
		}
		for (AppletCommandObserver observer : observers) {
			if (observer.handle(command, argument, target, frame, extra)) {
				return true;
			}
		}
		return false;
	}

	/** The stand-in host runs on its own, without a browser page. */
	public boolean isStandAloneSBox() {
		return true;
	}

	/** The stand-in host has the SmileyBox module loaded, and no other global module. */
	public boolean isGlobalModuleLoaded(String name) {
		return "SmileyBox".equals(name);
	}

	/** The stand-in host has no butler (staff) accounts. */
	public boolean isButler(String nick) {
		return false;
	}

	/** Runs the timeout on the Swing event thread once its deadline has passed. */
	public void addTimeoutable(final Timeoutable timeoutable) {
		if (timer == null) {
			startIntern();
		}
		long delay = Math.max(0L, timeoutable.getDeadline() - System.nanoTime());
		final String id = timeoutable.getID();
		timeouts.put(id, timer.schedule(() -> {
			timeouts.remove(id);
			SwingUtilities.invokeLater(timeoutable::timeIsUpImpl);
		}, delay, TimeUnit.NANOSECONDS));
	}

	public void cancelTimeoutable(String id) {
		ScheduledFuture<?> pending = timeouts.remove(id);
		if (pending != null) {
			pending.cancel(false);
		}
	}

	/** Opening a page is logged only. */
	public void touchURL(String url, String referer) {
		log("touchURL", url);
	}

	/** No browser page: no JavaScript bridge. */
	public JSCallSupport getJSSupport() {
		return null;
	}
}
