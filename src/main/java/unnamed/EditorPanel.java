package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.module.Protocol;
import base.module.Server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import telvotia.datastructures.MapHeader;

import solravan.plugins.PluginSave;
import solravan.util.EditorTile;
import solravan.util.TileType;

/**
 * Hauptpanel des Editors: das Fenster mit Menüleiste, der Stage mit den Tiles und den Tabs der
 * Plugins. Hält die Map (MapHeader und Tiles), leitet Klicks und Mausereignisse an das aktive Plugin
 * weiter, verwaltet das Rückgängig-Machen und schickt die Map an den Server oder speichert sie lokal.
 */
public class EditorPanel implements EditorContext, ActionListener, MouseListener, MouseMotionListener {

	/** Gruppe, in der alle Tiles und (über ALL_OBJECTS) alle Objekte liegen. */
	public static final String BACKGROUND_GROUP = "Background";

	/** Klickfunktion der Tile-Sprites; die Plugins prüfen auf diesen Befehl. */
	public static final String TILE_CLICK = "Tile Click";

	/** Halbe Breite und halbe Höhe eines Hex-Feldes in Pixeln (wie im Spiel). */
	private static final int HEX_WIDTH = 36, HEX_HEIGHT = 25;

	/** Abstand zweier Reihen in Pixeln: ceil(25 * 1.5) = 38. */
	private static final int ROW_HEIGHT = (int) Math.ceil(HEX_HEIGHT * 1.5);

	/** Anzahl der Schritte, die rückgängig gemacht werden können. */
	private static final int UNDO_DEPTH = 100;

	/**
	 * Nachbarn eines Hex-Feldes, in der Reihenfolge nw, ne, e, se, sw, w; der Index ist der Schlüssel
	 * in EditorTile.neighbours.
	 */
	private static final int[][] NEIGHBOUR_OFFSETS = new int[][] { { 0, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 },
			{ -1, 0 }, { -1, -1 } };

	/**
	 * Einträge wie in den Plugins: "label|check" für eine Checkbox, "-" für einen Trenner, sonst ein
	 * normaler Eintrag. Der Text ist der Befehl, den actionPerformed vergleicht.
	 */
	private static final String[] MAP_MENU_ITEMS = new String[] { "Neue Map", "Map Informationen", "-", "Map Manager",
			"An Server senden", "Auf Server speichern", "-", "Lokal speichern", "Lokal laden" };

	private static final String[] EDIT_MENU_ITEMS = new String[] { "R\u00fcckg\u00e4ngig", "-", "Entfernen|check",
			"Alle mit gleicher ID entfernen|check" };

	private Server server;
	private JFrame frame;
	private boolean canManageMaps;
	private boolean canDownloadMaps;

	private ProtocolSender connection;
	private Protocol protocol;

	private MapHeader mapHeader = new MapHeader();
	private Map<Point, EditorTile> tiles = new HashMap<Point, EditorTile>();

	private Stage stage;
	private JMenuBar menuBar;
	private JTabbedPane tabbedPane;
	private JLabel statusLabel;

	private JCheckBoxMenuItem removeItem;
	private JCheckBoxMenuItem removeAllItem;

	/** Die Plugins, in der Reihenfolge ihrer Tabs. */
	private List<EditorEventHandler> plugins = new ArrayList<EditorEventHandler>();

	/** Die Rückgängig-Einträge der Plugins (siehe setStatus). */
	private RingBuffer<String> undoBuffer = new RingBuffer<String>(UNDO_DEPTH);

	private MapManagerWindow mapManager;

	/** Tile, auf dem die Maus gedrückt wurde, und das zuletzt beim Ziehen gewählte Tile. */
	private EditorTile pressedTile, draggedTile;

	/**
	 * Erstellt den Editor mit einer leeren Map der Standardgröße.
	 * 
	 * @param server
	 *            Server, über den das Modul läuft
	 * @param reuseFrame
	 *            Fenster, das weiterverwendet wird; bei null wird ein neues erstellt
	 * @param canManageMaps
	 *            darf Maps auf dem Server löschen und herunterladen
	 * @param canDownloadMaps
	 *            darf Maps vom Server herunterladen
	 */
	public EditorPanel(Server server, JFrame reuseFrame, boolean canManageMaps, boolean canDownloadMaps) {
		this.server = server;
		this.canManageMaps = canManageMaps;
		this.canDownloadMaps = canDownloadMaps;

		buildFrame(reuseFrame);

		createTiles();
		buildStage();

		// Die Plugins brauchen Stage, MapHeader, Tiles und den Tab im Fenster schon in setCommand.
		plugins.add(new TileEditPlugin());
		plugins.add(new ObjectLayerPlugin());
		for (EditorEventHandler plugin : plugins) {
			plugin.setCommand(this);
		}
		for (EditorEventHandler plugin : plugins) {
			plugin.run();
		}

		frame.validate();
		frame.setVisible(true);
	}

	/* Fenster mit Menüleiste, Stage, Tabs und Statuszeile */
	private final void buildFrame(JFrame reuseFrame) {
		if (reuseFrame != null) {
			frame = reuseFrame;
			frame.getContentPane().removeAll();
		} else {
			frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// Hoch genug für die bevorzugte Höhe der Plugin-Tabs: der Objects-Tab setzt seinen Teiler, bevor er
			// eine Größe hat, und bekommt so die bevorzugte Höhe seiner Liste (acht Reihen zu 90 Pixeln).
			frame.setSize(1024, 870);
		}

		menuBar = new JMenuBar();
		menuBar.add(createMenu("Map", MAP_MENU_ITEMS));
		menuBar.add(createMenu("Bearbeiten", EDIT_MENU_ITEMS));
		frame.setJMenuBar(menuBar);

		stage = new Stage(server, 1008, 691, 10000);
		stage.setScalingEnabled(false);
		stage.setBackground(Color.BLACK);
		stage.setActionListener(this);
		stage.addMouseListener(this);
		stage.addMouseMotionListener(this);

		tabbedPane = new JTabbedPane();
		statusLabel = new JLabel(" ");

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(stage), tabbedPane);
		split.setResizeWeight(1.0);
		split.setDividerLocation(700);

		JPanel main = new JPanel(new BorderLayout());
		main.add(split, BorderLayout.CENTER);
		main.add(statusLabel, BorderLayout.SOUTH);
		frame.getContentPane().add(main);
		updateTitle();
	}

	private final JMenu createMenu(String label, String[] items) {
		JMenu menu = new JMenu(label);
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals("-")) {
				menu.addSeparator();
			} else if (items[i].split("\\|").length > 1) {
				JCheckBoxMenuItem checkItem = new JCheckBoxMenuItem(items[i].split("\\|")[0]);
				checkItem.addActionListener(this);
				menu.add(checkItem);
				if (checkItem.getText().equals("Entfernen")) removeItem = checkItem;
				else removeAllItem = checkItem;
			} else {
				JMenuItem menuItem = new JMenuItem(items[i]);
				menuItem.addActionListener(this);
				if (items[i].equals("R\u00fcckg\u00e4ngig")) {
					menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
				}
				menu.add(menuItem);
			}
		}
		return menu;
	}

	private final void updateTitle() {
		frame.setTitle("SolraVan Map-Editor - " + mapHeader.mapName);
	}

	/* Füllt jedes Feld des Rechtecks xSize x ySize, das noch kein Tile hat, mit Flachland */
	private final void createTiles() {
		for (int y = 0; y < mapHeader.ySize; y++) {
			for (int x = 0; x < mapHeader.xSize; x++) {
				Point hexPoint = toHexPoint(x, y);
				if (!tiles.containsKey(hexPoint)) {
					tiles.put(hexPoint, new EditorTile(TileType.PLAINS, hexPoint));
				}
			}
		}
		fillNeighbours();
	}

	/* Verbindet jedes Tile mit seinen bis zu sechs Nachbarn */
	private final void fillNeighbours() {
		for (EditorTile tile : tiles.values()) {
			// nach dem Deserialisieren ist neighbours null
			if (tile.neighbours == null) {
				tile.neighbours = new HashMap<Byte, EditorTile>();
			}
			tile.neighbours.clear();
			for (byte d = 0; d < NEIGHBOUR_OFFSETS.length; d++) {
				EditorTile neighbour = tiles.get(new Point(tile.getPosition().x + NEIGHBOUR_OFFSETS[d][0],
						tile.getPosition().y + NEIGHBOUR_OFFSETS[d][1]));
				if (neighbour != null) {
					tile.neighbours.put(d, neighbour);
				}
			}
		}
	}

	/* Baut die Stage neu: leert sie und legt ein Sprite pro Tile an */
	private final void buildStage() {
		stage.removeAll();
		int width = mapHeader.xSize * 2 * HEX_WIDTH + HEX_WIDTH;
		int height = (mapHeader.ySize - 1) * ROW_HEIGHT + 2 * HEX_HEIGHT;
		stage.setDefaultSize(width, height);
		stage.forceSize(width, height);
		stage.addGroup(BACKGROUND_GROUP).addAnimationStep(new AnimationStep(0, 0));
		for (EditorTile tile : tiles.values()) {
			addTileSprite(tile);
		}
		stage.revalidate();
		stage.repaint();
	}

	private final void addTileSprite(EditorTile tile) {
		int x = tile.getPosition().x;
		int y = tile.getPosition().y;
		String spriteID = x + ":" + y;
		stage.removeSprite(spriteID);
		Point2D.Double p = toPoint2D(x, y);
		// Untere Reihen liegen über den oberen.
		ImageSprite sprite = new ImageSprite(10000 + (int) p.y, spriteID, server.getImage(tile.getType().getImagePath(1)),
				null, null, TILE_CLICK);
		sprite.setGroupID(BACKGROUND_GROUP);
		sprite.addAnimationStep(new AnimationStep((int) p.x, (int) p.y));
		stage.addSprite(sprite);
	}

	/* Nach einer neuen Map: Stage neu aufbauen, gesicherte Plugin-Zustände laden, Plugins neu starten */
	private final void rebuild(List<PluginSave> saves) {
		fillNeighbours();
		buildStage();
		if (saves != null) {
			for (PluginSave save : saves) {
				for (EditorEventHandler plugin : plugins) {
					if (plugin.getLabel().equals(save.label)) {
						plugin.loadPluginSave(save);
					}
				}
			}
		}
		for (EditorEventHandler plugin : plugins) {
			plugin.run();
		}
		updateTitle();
		stage.repaint();
	}

	/* Die Zustände aller Plugins; Plugins ohne Zustand fehlen */
	private final List<PluginSave> getPluginSaves() {
		List<PluginSave> saves = new ArrayList<PluginSave>();
		for (EditorEventHandler plugin : plugins) {
			PluginSave save = plugin.getPluginSave();
			if (save != null) {
				saves.add(save);
			}
		}
		return saves;
	}

	/**
	 * Das Plugin, dessen Tab gerade angezeigt wird.
	 */
	private final EditorEventHandler getActivePlugin() {
		Component selected = tabbedPane.getSelectedComponent();
		if (selected != null) {
			for (EditorEventHandler plugin : plugins) {
				if (plugin.getLabel().equals(selected.getName())) {
					return plugin;
				}
			}
		}
		return null;
	}

	public void setConnection(ProtocolSender connection) {
		this.connection = connection;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	/**
	 * Lädt eine Map, die der Server schickt (SEND_MAP_TO_EDITOR): Header, Teams, Tiles und die Objekte
	 * über die Plugins.
	 */
	public void receive(Protocol p) {
		MapHeader header = MapHeader.fromProtocol(p.get("MAP_HEADER"));
		Vector<?> teams = p.getArray("TEAM_NUMBER");
		header.playerTeam = new byte[teams.size()];
		for (int i = 0; i < teams.size(); i++) {
			header.playerTeam[i] = (Byte) teams.get(i);
		}
		mapHeader = header;

		tiles = new HashMap<Point, EditorTile>();
		for (Object o : p.getArray("TILE_UPDATE")) {
			EditorTile tile = EditorTile.fromProtocol((Protocol) o);
			tiles.put(tile.getPosition(), tile);
		}
		createTiles();
		undoBuffer = new RingBuffer<String>(UNDO_DEPTH);

		// handleProtocol vor run(), damit run() die geladenen Objekte behält.
		for (EditorEventHandler plugin : plugins) {
			plugin.handleProtocol(p);
		}
		rebuild(null);
	}

	/**
	 * Antwort des Servers auf einen Editor-Befehl: die Liste der Maps, durch '#' getrennt.
	 */
	public void executeCommand(String command) {
		if (mapManager == null) {
			mapManager = new MapManagerWindow(this);
		}
		mapManager.setMapList(command);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals(TILE_CLICK)) {
			EditorEventHandler plugin = getActivePlugin();
			if (plugin != null) {
				plugin.actionPerformed(e);
			}
			// Sprite-IDs beginnen mit "x:y".
			String[] id = ((Sprite) e.getSource()).getID().split(":");
			showTileInfo(tiles.get(new Point(Integer.parseInt(id[0]), Integer.parseInt(id[1]))));
		} else if (command.equals("Neue Map")) {
			newMap();
		} else if (command.equals("Map Informationen")) {
			new MapInformationWindow(this, mapHeader).setVisible(true);
		} else if (command.equals("Map Manager")) {
			if (mapManager == null) {
				mapManager = new MapManagerWindow(this);
			}
			mapManager.setVisible(true);
		} else if (command.equals("An Server senden")) {
			sendMap("SEND_MAP_TO_SERVER");
		} else if (command.equals("Auf Server speichern")) {
			sendMap("SAVE_MAP_ON_SERVER");
		} else if (command.equals("Lokal speichern")) {
			saveLocal();
		} else if (command.equals("Lokal laden")) {
			loadLocal();
		} else if (command.equals("R\u00fcckg\u00e4ngig")) {
			undo();
		}
	}

	/* Leere Map mit Standardwerten, danach die Map-Informationen zum Bearbeiten */
	private final void newMap() {
		mapHeader = new MapHeader();
		tiles = new HashMap<Point, EditorTile>();
		createTiles();
		undoBuffer = new RingBuffer<String>(UNDO_DEPTH);
		rebuild(null);
		new MapInformationWindow(this, mapHeader).setVisible(true);
	}

	/* Macht den letzten Eintrag rückgängig; jedes Plugin nimmt nur seine eigenen Einträge an */
	private final void undo() {
		String status = undoBuffer.pop();
		if (status != null) {
			for (EditorEventHandler plugin : plugins) {
				plugin.setTitle(status);
			}
		}
	}

	/**
	 * Prüft die Map und schickt sie an den Server.
	 * 
	 * @param type
	 *            SEND_MAP_TO_SERVER oder SAVE_MAP_ON_SERVER
	 */
	private final void sendMap(String type) {
		for (EditorEventHandler plugin : plugins) {
			EditorPlugin.EditorMode mode = plugin.getMode();
			if (mode == EditorPlugin.EditorMode.START_POINTS) {
				JOptionPane.showMessageDialog(frame, "Es fehlen Startpunkte: jeder Spieler braucht einen.",
						"Map unvollst\u00e4ndig", JOptionPane.WARNING_MESSAGE);
				return;
			} else if (mode == EditorPlugin.EditorMode.WIN_ZONES) {
				JOptionPane.showMessageDialog(frame,
						"Die Anzahl der Winzones (1 bis 7) muss durch die Anzahl der Teams teilbar sein.",
						"Map unvollst\u00e4ndig", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		if (connection == null || !connection.isConnected()) {
			JOptionPane.showMessageDialog(frame, "Keine Verbindung zum Server.", "Map senden",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		Protocol message = protocol.newProtocol(type);
		message.setString("USER", server.getNick());
		message.set("MAP_HEADER", mapHeader.toProtocol(message));
		Vector<Object> teams = message.getArray("TEAM_NUMBER");
		for (int i = 0; i < mapHeader.playerTeam.length; i++) {
			teams.add(Byte.valueOf(mapHeader.playerTeam[i]));
		}
		for (EditorTile tile : tiles.values()) {
			message.addToArray("TILE_UPDATE", tile.toProtocol(message));
		}
		for (EditorEventHandler plugin : plugins) {
			plugin.sendProtocol(message);
		}
		connection.send(message);
	}

	/* Speichert Header, Tiles und die Zustände der Plugins in eine Datei */
	private final void saveLocal() {
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(mapHeader.mapName + ".map"));
		if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
			try {
				saveLocal(chooser.getSelectedFile());
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "Speichern fehlgeschlagen: " + e.getMessage(), "Lokal speichern",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private final void loadLocal() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			try {
				loadLocal(chooser.getSelectedFile());
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "Laden fehlgeschlagen: " + e.getMessage(), "Lokal laden",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Schreibt die Map und die Zustände der Plugins in eine Datei. Alles geht durch einen Stream, damit
	 * die Objekte der Plugins auf dieselben Tiles zeigen.
	 */
	public void saveLocal(File file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(mapHeader);
			out.writeObject(new HashMap<Point, EditorTile>(tiles));
			out.writeObject(new ArrayList<PluginSave>(getPluginSaves()));
		} finally {
			out.close();
		}
	}

	/**
	 * Liest eine mit saveLocal geschriebene Datei und gibt jedem Plugin seinen Zustand zurück.
	 */
	@SuppressWarnings("unchecked")
	public void loadLocal(File file) throws IOException {
		FileInputStream fileIn = new FileInputStream(file);
		ObjectInputStream in;
		try {
			in = new ObjectInputStream(fileIn);
		} catch (IOException e) {
			fileIn.close();
			throw e;
		}
		try {
			MapHeader header = (MapHeader) in.readObject();
			Map<Point, EditorTile> loadedTiles = (Map<Point, EditorTile>) in.readObject();
			List<PluginSave> saves = (List<PluginSave>) in.readObject();
			mapHeader = header;
			tiles = loadedTiles;
			undoBuffer = new RingBuffer<String>(UNDO_DEPTH);
			rebuild(saves);
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	/* Beschreibung des Tiles in der Statuszeile: Position, Gelände und was die Plugins dazu sagen */
	private final void showTileInfo(EditorTile tile) {
		if (tile == null) {
			statusLabel.setText(" ");
			return;
		}
		String text = tile.getPosition().x + ":" + tile.getPosition().y + " " + tile.getType();
		for (EditorEventHandler plugin : plugins) {
			String name = plugin.getTileName(tile);
			if (name != null && name.length() > 0) {
				text += " | " + name;
			}
		}
		statusLabel.setText(text);
	}

	/**
	 * Das Tile unter einem Punkt der Stage: das mit dem nächsten Mittelpunkt, oder null.
	 */
	private final EditorTile getTileAt(int pixelX, int pixelY) {
		EditorTile nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		int row = (pixelY - HEX_HEIGHT) / ROW_HEIGHT;
		for (int y = row - 1; y <= row + 1; y++) {
			int x = Math.round((pixelX - HEX_WIDTH - HEX_WIDTH * Math.floorMod(y, 2)) / (2f * HEX_WIDTH));
			EditorTile tile = tiles.get(toHexPoint(x, y));
			if (tile != null) {
				Point2D.Double p = toPoint2D(tile.getPosition().x, tile.getPosition().y);
				double distance = Point2D.distance(p.x, p.y, pixelX, pixelY);
				if (distance < nearestDistance) {
					nearest = tile;
					nearestDistance = distance;
				}
			}
		}
		// Nur innerhalb eines Feldes
		return nearestDistance <= HEX_WIDTH * 1.2 ? nearest : null;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		pressedTile = getTileAt(e.getX(), e.getY());
		draggedTile = null;
		EditorEventHandler plugin = getActivePlugin();
		if (plugin != null) {
			plugin.onMousePressed(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		pressedTile = null;
		draggedTile = null;
		EditorEventHandler plugin = getActivePlugin();
		if (plugin != null) {
			plugin.onMouseReleased(e);
		}
	}

	/* Beim Ziehen mit der linken Taste wird jedes überfahrene Tile einmal gewählt */
	@Override
	public void mouseDragged(MouseEvent e) {
		EditorEventHandler plugin = getActivePlugin();
		if (plugin == null || !SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		if (draggedTile == null && pressedTile != null) {
			draggedTile = pressedTile;
			plugin.selectTile(pressedTile);
		}
		EditorTile tile = getTileAt(e.getX(), e.getY());
		if (tile != null && tile != draggedTile) {
			draggedTile = tile;
			plugin.selectTile(tile);
		}
		showTileInfo(tile);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		showTileInfo(getTileAt(e.getX(), e.getY()));
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		statusLabel.setText(" ");
	}

	@Override
	public MapHeader getMapHeader() {
		return mapHeader;
	}

	@Override
	public void reload() {
		stage.repaint();
	}

	/**
	 * Übernimmt einen neuen MapHeader. Tiles außerhalb der neuen Größe fallen weg, neue Felder werden
	 * Flachland; die Objekte der Plugins bleiben erhalten.
	 */
	@Override
	public void setMapHeader(MapHeader header) {
		List<PluginSave> saves = getPluginSaves();
		mapHeader = header;
		for (Iterator<EditorTile> iterator = tiles.values().iterator(); iterator.hasNext();) {
			Point p = iterator.next().getPosition();
			Point screenPoint = toScreenPoint(p.x, p.y);
			if (screenPoint.x >= header.xSize || screenPoint.y >= header.ySize) {
				iterator.remove();
			}
		}
		createTiles();
		rebuild(saves);
	}

	@Override
	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	@Override
	public Server getServer() {
		return server;
	}

	@Override
	public JMenuBar getMenuBar() {
		return menuBar;
	}

	@Override
	public Map<Point, EditorTile> getTiles() {
		return tiles;
	}

	@Override
	public Stage getStage() {
		return stage;
	}

	/**
	 * Hex-Koordinaten in Bildschirm-Koordinaten: Spalte und Reihe, ungerade Reihen um ein halbes Feld
	 * nach rechts versetzt. Hex (2,5) ist Spalte 3, Reihe 3.
	 */
	@Override
	public Point toScreenPoint(int x, int y) {
		return new Point(Math.floorDiv(x + y, 2), y - x);
	}

	/**
	 * Bildschirm-Koordinaten (Spalte, Reihe) in Hex-Koordinaten; die Umkehrung von toScreenPoint.
	 */
	@Override
	public Point toHexPoint(int x, int y) {
		return new Point(x - Math.floorDiv(y, 2), x + (y - Math.floorDiv(y, 2)));
	}

	@Override
	public void setTile(EditorTile tile, TileType type) {
		tile.setType(type);
		addTileSprite(tile);
	}

	/**
	 * Pixelposition der Mitte des Feldes mit den Hex-Koordinaten x, y; das Feld in Spalte 0, Reihe 0
	 * liegt ganz in der Stage.
	 */
	@Override
	public Point2D.Double toPoint2D(int x, int y) {
		return new Point2D.Double(HEX_WIDTH * (x + y) + HEX_WIDTH, ROW_HEIGHT * (y - x) + HEX_HEIGHT);
	}

	/**
	 * Entfernen-Modus: ein Klick entfernt Objekte, statt sie zu setzen.
	 */
	@Override
	public boolean isModified() {
		return removeItem.isSelected();
	}

	/**
	 * Beim Entfernen alle Objekte mit derselben ID auf dem Feld entfernen.
	 */
	@Override
	public boolean isBusy() {
		return removeAllItem.isSelected();
	}

	/**
	 * Legt einen Rückgängig-Eintrag eines Plugins ab.
	 */
	@Override
	public void setStatus(String status) {
		undoBuffer.push(status);
	}

	@Override
	public ProtocolSender getConnection() {
		return connection;
	}

	@Override
	public Protocol getProtocol() {
		return protocol;
	}

	@Override
	public boolean canManageMaps() {
		return canManageMaps;
	}

	@Override
	public boolean canDownloadMaps() {
		return canDownloadMaps;
	}
}
