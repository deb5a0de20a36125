// Stands in for the SolraVan map server (not part of the project): keeps the editor's maps as text
// files <name>.map in a folder (config key "mapFolder", default a new temp dir) and answers the editor:
// EDITOR_COMMAND "Refresh" -> EDITOR_COMMAND_ANSWER with the map names joined by '#',
// "Download:<name>" -> SEND_MAP_TO_EDITOR with that map, "Remove:<name>" deletes the file and answers
// with the new list; SEND_MAP_TO_SERVER and SAVE_MAP_ON_SERVER store the map that was sent under its
// MAP_NAME. It sends only in answer to a request. One small map (host/Flussufer.map) ships with it
// and is copied into the folder at start when absent.
package host;

import base.module.Channel;
import base.module.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SolraVanServer extends StandInServer {
	/** The map that ships with the stand-in (a resource next to this class). */
	public static final String SHIPPED_MAP = "Flussufer";
	private static final String SUFFIX = ".map";

	/** The MAP_HEADER fields in file order, each with its kind: s string, b byte, i int, z boolean. */
	private static final String[] HEADER_FIELDS = { "MAP_NAME", "PLAYER_NUMBER", "MIN_PLAYERS", "TEAM_NUMBER",
			"AVAILABLE_POINTS", "MAX_UNITS", "GAME_MODE", "MAPSIZE_X", "MAPSIZE_Y", "HASREINFORCEMENT" };
	private static final String HEADER_KINDS = "sbbbibbbbz";

	private File folder;

	@Override
	public void start(String address, int port, Channel channel, Hashtable<String, Object> config) throws IOException {
		String dir = (String) config.get("mapFolder");
		folder = dir != null ? new File(dir) : Files.createTempDirectory("solravan-maps").toFile();
		folder.mkdirs();
		File shipped = new File(folder, SHIPPED_MAP + SUFFIX);
		if (!shipped.exists()) {
			try (InputStream in = SolraVanServer.class.getResourceAsStream(SHIPPED_MAP + SUFFIX)) {
				if (in != null) {
					Files.copy(in, shipped.toPath());
				} else {
					log("resource host/" + SHIPPED_MAP + SUFFIX + " missing");
				}
			}
		}
		super.start(address, port, channel, config);
		log("maps in " + folder.getAbsolutePath());
	}

	@Override
	protected void handle(Protocol p, Connection c) {
		String type = p.getTypeName();
		if (type.equals("EDITOR_COMMAND")) {
			String command = p.getString("COMMAND");
			log(p.getString("USER") + ": " + command);
			if (command.equals("Refresh")) {
				c.send(mapList());
			} else if (command.startsWith("Download:")) {
				File file = mapFile(command.substring("Download:".length()));
				try {
					c.send(readMap(file));
				} catch (IOException e) {
					log("no map " + file.getName() + " (" + e + ")");
				}
			} else if (command.startsWith("Remove:")) {
				File file = mapFile(command.substring("Remove:".length()));
				if (!file.delete()) {
					log("could not remove " + file.getName());
				}
				c.send(mapList());
			}
		} else if (type.equals("SEND_MAP_TO_SERVER") || type.equals("SAVE_MAP_ON_SERVER")) {
			File file = mapFile(p.get("MAP_HEADER").getString("MAP_NAME"));
			try {
				writeMap(p, file);
				log(type + " from " + p.getString("USER") + ": stored " + file.getName());
			} catch (IOException e) {
				log("could not store " + file.getName() + " (" + e + ")");
			}
		} else {
			super.handle(p, c);
		}
	}

	/** EDITOR_COMMAND_ANSWER with the stored map names, sorted, joined by '#'. */
	private Protocol mapList() {
		List<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(SUFFIX)) {
					names.add(f.getName().substring(0, f.getName().length() - SUFFIX.length()));
				}
			}
		}
		names.sort(null);
		Protocol answer = protocol.newProtocol("EDITOR_COMMAND_ANSWER");
		answer.setString("COMMAND", String.join("#", names));
		return answer;
	}

	/** The file of a map name; characters that don't belong in a file name become '_'. */
	private File mapFile(String name) {
		String safe = name.replaceAll("[^\\p{L}\\p{N} _\\-]", "_");
		return new File(folder, (safe.isEmpty() ? "_" : safe) + SUFFIX);
	}

	private void writeMap(Protocol p, File file) throws IOException {
		Protocol header = p.get("MAP_HEADER");
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			for (int i = 0; i < HEADER_FIELDS.length; i++) {
				String field = HEADER_FIELDS[i];
				char kind = HEADER_KINDS.charAt(i);
				String value = kind == 's' ? header.getString(field)
						: kind == 'z' ? "" + header.getBoolean(field) : kind == 'b' ? "" + header.getByte(field) : "" + header.getInt(field);
				out.println(field + "=" + value);
			}
			List<String> teams = new ArrayList<String>();
			for (Object team : p.getArray("TEAM_NUMBER")) {
				teams.add("" + ((Number) team).byteValue());
			}
			out.println("TEAMS=" + String.join(",", teams));
			for (Object o : p.getArray("TILE_UPDATE")) {
				Protocol tile = (Protocol) o;
				Protocol pos = tile.get("HEX_POSITION");
				out.println("TILE=" + pos.getInt("X_POSITION") + "," + pos.getInt("Y_POSITION") + "," + tile.getByte("TILE_ID"));
			}
			for (Object o : p.getArray("GAME_OBJECT")) {
				Protocol object = (Protocol) o;
				Protocol pos = object.get("HEX_POSITION");
				out.println("OBJECT=" + object.getByte("OBJECT_ID") + "," + pos.getInt("X_POSITION") + ","
						+ pos.getInt("Y_POSITION") + "," + object.getString("OBJECT_DATA"));
			}
		}
	}

	/** SEND_MAP_TO_EDITOR = MAP_HEADER [TEAM_NUMBER] [TILE_UPDATE] [GAME_OBJECT], read from the text form. */
	private Protocol readMap(File file) throws IOException {
		Protocol map = protocol.newProtocol("SEND_MAP_TO_EDITOR");
		Protocol header = protocol.newProtocol("MAP_HEADER");
		map.set("MAP_HEADER", header);
		Vector<Object> teams = map.getArray("TEAM_NUMBER");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq < 0) {
					continue;
				}
				String key = line.substring(0, eq);
				String value = line.substring(eq + 1);
				int field = Arrays.asList(HEADER_FIELDS).indexOf(key);
				if (field >= 0) {
					char kind = HEADER_KINDS.charAt(field);
					if (kind == 's') {
						header.setString(key, value);
					} else if (kind == 'z') {
						header.setBoolean(key, Boolean.parseBoolean(value));
					} else if (kind == 'b') {
						header.setByte(key, Integer.parseInt(value));
					} else {
						header.setInt(key, Integer.parseInt(value));
					}
				} else if (key.equals("TEAMS")) {
					for (String team : value.split(",")) {
						if (!team.isEmpty()) {
							teams.add(Byte.valueOf(team.trim()));
						}
					}
				} else if (key.equals("TILE")) {
					String[] v = value.split(",");
					Protocol tile = protocol.newProtocol("TILE_UPDATE");
					tile.set("HEX_POSITION", position(v[0], v[1]));
					tile.setByte("TILE_ID", Integer.parseInt(v[2]));
					map.addToArray("TILE_UPDATE", tile);
				} else if (key.equals("OBJECT")) {
					// the data comes last and may itself hold commas
					String[] v = value.split(",", 4);
					Protocol object = protocol.newProtocol("GAME_OBJECT");
					object.setByte("OBJECT_ID", Integer.parseInt(v[0]));
					object.set("HEX_POSITION", position(v[1], v[2]));
					object.setString("OBJECT_DATA", v[3]);
					map.addToArray("GAME_OBJECT", object);
				}
			}
		}
		return map;
	}

	private Protocol position(String x, String y) {
		Protocol pos = protocol.newProtocol("HEX_POSITION");
		pos.setInt("X_POSITION", Integer.parseInt(x.trim()));
		pos.setInt("Y_POSITION", Integer.parseInt(y.trim()));
		return pos;
	}
}
