// Stands in for the host platform's start of a game module (not part of the project):
//   java -cp <classes> host.Launcher telvotia|evnotix|solravan [key=value ...]
// creates the chat (GroupChat, the modules' Server) and the Channel, starts the module's stand-in
// server on a loopback port (host.TelvoTiaServer / host.EvnoTixServer / host.SolraVanServer when that
// class is there, else the logging StandInServer), loads the module class by name and calls init with
// the module's config. key=value arguments set config keys (PlayerName, request, canManageMaps, ...);
// "host" is the address the client connects to and "bindAddress" the one the server listens on (both
// also as system properties host.address / host.bindAddress, default 127.0.0.1); serverPort=0 picks a
// free port. serverOnly=true starts only the stand-in server (e.g. host.Launcher telvotia serverOnly=true
// serverPort=2810 for unnamed.TestLauncher) and runs until the process is ended. Tests call Launcher.start(...).
package host;

import base.GroupChat;
import base.module.Channel;
import base.module.Module;

import java.util.Hashtable;
import java.util.Map;

public class Launcher {
	/** What start() set up. */
	public static class Running {
		public final GroupChat server;
		public final Channel channel;
		public final StandInServer standInServer;
		public final Module module;
		public final Hashtable<String, Object> config;

		Running(GroupChat server, Channel channel, StandInServer standInServer, Module module, Hashtable<String, Object> config) {
			this.server = server;
			this.channel = channel;
			this.standInServer = standInServer;
			this.module = module;
			this.config = config;
		}

		/** Ends the module, leaves the channel and stops the stand-in server. */
		public void stop() {
			if (module != null) {
				module.kill();
			}
			channel.dispose();
			standInServer.close();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: host.Launcher telvotia|evnotix|solravan [key=value ...]");
			System.exit(2);
		}
		Hashtable<String, String> settings = new Hashtable<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			settings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		if (start(args[0], settings).module == null) {
			// server only: its threads are daemons, so keep the process alive
			Thread.currentThread().join();
		}
	}

	/** Starts the module ("telvotia", "evnotix" or "solravan") with the settings over the defaults. */
	public static Running start(String name, Map<String, String> settings) throws Exception {
		String module;
		String server;
		if (name.equals("telvotia")) {
			module = "telvotia.TelvoTiaModule";
			server = "host.TelvoTiaServer";
		} else if (name.equals("evnotix")) {
			module = "evnotix.EvnoTixModule";
			server = "host.EvnoTixServer";
		} else if (name.equals("solravan")) {
			module = "solravan.SolraVanModule";
			server = "host.SolraVanServer";
		} else {
			throw new IllegalArgumentException("unknown module " + name);
		}
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("PlayerName", "Player");
		config.put("request", "0");
		config.put("canManageMaps", "true");
		config.put("canDownloadMaps", "true");
		config.put("serverPort", "0");
		config.put("host", System.getProperty("host.address", "127.0.0.1"));
		config.put("bindAddress", System.getProperty("host.bindAddress", "127.0.0.1"));
		config.putAll(settings);
		config.put("loadStartTime", settings.containsKey("loadStartTime") ? Long.valueOf(settings.get("loadStartTime")) : Long.valueOf(System.nanoTime()));

		StandInServer standIn;
		try {
			standIn = (StandInServer) Class.forName(server).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			standIn = new StandInServer();
		}
		int port = Integer.parseInt((String) config.get("serverPort"));
		GroupChat chat = new GroupChat((String) config.get("host"), port);
		chat.initIntern();
		chat.startIntern();
		// the host's chat is logged in under PlayerName
		chat.setNick((String) config.get("PlayerName"));
		Channel channel = new Channel(chat, (String) config.getOrDefault("channel", name));
		standIn.start((String) config.get("bindAddress"), port, channel, config);
		config.put("serverPort", Integer.valueOf(standIn.getPort()));
		if ("true".equals(config.get("serverOnly"))) {
			return new Running(chat, channel, standIn, null, config);
		}

		Module m = (Module) Class.forName(module).getDeclaredConstructor().newInstance();
		if (!m.init((String) config.getOrDefault("moduleID", name), chat, channel, chat.protocol, config)) {
			chat.log("Launcher", name + ": init returned false");
		}
		return new Running(chat, channel, standIn, m, config);
	}
}
