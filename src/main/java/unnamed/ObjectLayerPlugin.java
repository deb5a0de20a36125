/*
 * Keeps the map's placed objects in a per-tile map and keeps three things in step with it: sprites
 * on the stage, edit records sent through editor.setStatus and replayed in setTitle, and the save
 * and protocol forms. setCommand registers the object types, each an ObjectPlugin keyed by display
 * name, and builds the menu and tab. run then re-reads the editor's stage and map and redraws. A
 * click on a tile or an object sprite goes to removeAt or addAt, which ask the selected type's
 * plugin to create the object and then update the map and sprites. getMode reads the same map to
 * report whether start points or win zones are still missing.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.module.Protocol;
import base.module.Server;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import telvotia.datastructures.MapHeader;

import solravan.plugins.PluginSave;
import solravan.plugins.objectplugin.EditorObject;
import solravan.util.EditorTile;

/**
 * Zum Platzieren und Entfernen von Objekten auf der Map.
 */
public class ObjectLayerPlugin implements EditorEventHandler, ActionListener {

	public static final String TAB_NAME = "Objects";

	private EditorContext editor;
	private Map<Point, EditorTile> tiles;
	private MapHeader header;
	private Server server;

	/**
	 * Button of the object type that clicks act on; set by PluginButton.actionPerformed, and while
	 * it is null addAt and removeAt do nothing.
	 */
	public PluginButton selectedButton;

	/**
	 * Last visibility chosen through the menu; run reapplies it after the stage's groups are
	 * created again.
	 */
	private boolean showObjects = false;

	private Stage stage;

	/** Alle platzierten Objekte, aufgesplittet nach Feld. */
	private HashMap<Point, Set<EditorObject>> objectsByTile;

	/**
	 * Set by loadPluginSave and handleProtocol so the next run keeps the objects they just
	 * installed instead of starting from an empty map; run clears it again.
	 */
	private boolean pendingReload = false;

	/**
	 * Each entry is a label, optionally followed by | and a flag; a flag starting with check makes
	 * a checkbox item, checked also clicks it once at build time, and a lone - becomes a
	 * separator.
	 */
	private static final String[] menuItems = new String[] { "Objekte Anzeigen|checked" };

	/** Name zu Plugin. */
	private final static Map<String, ObjectPlugin> plugins = new LinkedHashMap<String, ObjectPlugin>();

	/**
	 * Shared sprite group for every object sprite; setObjectsVisible shows or hides it, and each
	 * plugin's init passes it when creating its own group.
	 */
	public static final String ALL_OBJECTS_GROUP = "ALL_OBJECTS";

	@Override
	public void setCommand(EditorContext editor) {
		this.editor = editor;
		this.stage = editor.getStage();
		this.tiles = editor.getTiles();
		this.header = editor.getMapHeader();
		this.server = editor.getServer();

		// Plugins hinzufügen
		StartPointPlugin startPointPlugin = new StartPointPlugin();
		// The LinkedHashMap keeps registration order, which decides button order, menu order and
		// which plugin resolveType asks first; a repeated put under the same name replaces the
		// earlier instance.
		plugins.put(startPointPlugin.getDisplayName(), startPointPlugin);
		HousePlugin housePlugin = new HousePlugin();
		plugins.put(housePlugin.getDisplayName(), housePlugin);
		FortressPlugin fortressPlugin = new FortressPlugin();
		plugins.put(fortressPlugin.getDisplayName(), fortressPlugin);
		WinzonePlugin winzonePlugin = new WinzonePlugin();
		plugins.put(winzonePlugin.getDisplayName(), winzonePlugin);
		ScriptObjectPlugin scriptPlugin = new ScriptObjectPlugin();
		plugins.put(scriptPlugin.getDisplayName(), scriptPlugin);

		// Plugins are initialised before addMenu because each plugin's menu item is clicked as it
		// is added, which reaches onMenuToggled and needs the stage group created in init.
		for (ObjectPlugin p : plugins.values()) {
			p.init(this);
		}

		addMenu(editor.getMenuBar());
		addTab(editor.getTabbedPane());
	}

	/**
	 * Builds one toggle button per registered type, all in one ButtonGroup so only one stays
	 * selected, above the options panel that the selected plugin fills.
	 */
	private final void addTab(JTabbedPane tab) {
		JPanel panel = new JPanel(new GridLayout(8, 3));
		ButtonGroup g = new ButtonGroup();

		for (Map.Entry<String, ObjectPlugin> entry : plugins.entrySet()) {
			PluginButton button = new PluginButton(entry.getValue());
			panel.add(button);
			g.add(button);
		}

		JScrollPane scroll = new JScrollPane(panel);
		// optionsPanel has to exist before the first button is clicked at the end of this method,
		// because buildOptions draws into it.
		optionsPanel = new JPanel();

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroll, optionsPanel);
		split.setDividerLocation(0.6);
		split.setName(getLabel());
		tab.addTab(TAB_NAME, split);

		((PluginButton) panel.getComponent(0)).doClick();
	}

	private final void addMenu(JMenuBar menubar) {
		JMenu menu = new JMenu(getLabel());

		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i].equals("-")) menu.addSeparator();
			else {
				if (menuItems[i].split("\\|").length > 1) {
					String[] second = menuItems[i].split("\\|");
					if (second[1].startsWith("check")) {
						JCheckBoxMenuItem item = new JCheckBoxMenuItem(second[0]);
						item.addActionListener(this);
						menu.add(item);
						// This click fires actionPerformed with Objekte Anzeigen, so objects start
						// visible; setObjectsVisible skips the group sprite if the stage has none
						// yet.
						if (second[1].equals("checked")) item.doClick();
					}
				} else {
					JMenuItem item = new JMenuItem(menuItems[i]);
					item.addActionListener(this);
					menu.add(item);
				}
			}
		}

		for (ObjectPlugin p : plugins.values()) {
			p.addMenuItem(menu);
		}

		menubar.add(menu);
	}

	@Override
	public void run() {
		// Stage, tiles and header are read again on every run rather than kept from setCommand.
		this.stage = editor.getStage();
		this.tiles = editor.getTiles();
		this.header = editor.getMapHeader();

		if (!pendingReload) {
			objectsByTile = new HashMap<Point, Set<EditorObject>>();
		} else pendingReload = false;

		// The shared group and each plugin's group are created before visibility is applied and
		// the sprites are rebuilt into them.
		stage.addGroup(ALL_OBJECTS_GROUP, "Background");
		stage.getSprite(ALL_OBJECTS_GROUP).addAnimationStep(new AnimationStep(0, 0));

		for (ObjectPlugin p : plugins.values()) {
			p.init(this);
		}

		setObjectsVisible(showObjects);

		rebuildSprites();

		if (selectedButton != null) selectedButton.plugin.buildOptions();
	}

	/**
	 * Creates one sprite for each stored object, which covers objects that arrived from a save or
	 * protocol. An object whose type name has no registered plugin still gets a sprite, in the
	 * shared group and without an image.
	 */
	private final void rebuildSprites() {
		for (Set<EditorObject> objectsOfTile : objectsByTile.values()) {
			for (EditorObject o : objectsOfTile) {
				ObjectPlugin plugin = plugins.get(o.objectTypeName);
				String group = ALL_OBJECTS_GROUP;
				if (plugin != null) group = plugin.getGroupName();

				EditorTile tile = o.tile;
				int id = tile.getPosition().x;
				int type = tile.getPosition().y;
				// Sprite IDs are x:y:objectID:data, e.g. a start point with data 1 on tile (3,4)
				// gives 3:4:0:1. The Tile Click handler reads only the first two fields, so colons
				// inside script data do no harm.
				String spriteID = id + ":" + type + ":" + o.ID + ":" + o.data;
				stage.removeSprite(spriteID);

				// The sprite carries the Tile Click command that actionPerformed handles, so
				// clicking an object acts on its tile.
				ImageSprite sprite = new ImageSprite(50000, spriteID, plugin != null ? server.getImage(plugin.getIconPath()) : null,
						null, null, "Tile Click");
				sprite.setGroupID(group);

				Point2D.Double p = editor.toPoint2D(id, type);
				sprite.addAnimationStep(new AnimationStep((int) p.x, (int) p.y));
				stage.addSprite(sprite);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the action command: the show-objects checkbox, a click on an object
		// sprite, or a plugin's own menu item, whose command is that plugin's display name.
		if (e.getActionCommand().equals("Objekte Anzeigen")) setObjectsVisible(((JCheckBoxMenuItem) e.getSource())
				.isSelected());
		else if (e.getActionCommand().equals("Tile Click")) {
			// Only the tile coordinates are taken from the sprite ID; the object to add or remove
			// is built fresh from the selected type.
			String[] id = ((Sprite) e.getSource()).getID().split(":");
			int left = Integer.parseInt(id[0]), top = Integer.parseInt(id[1]);
			EditorTile tile = tiles.get(new Point(left, top));

			// While the editor reports isModified a click removes; otherwise it adds with the
			// selected type. selectTile follows the same rule.
			if (tile != null && editor.isModified()) removeAt(tile);
			else if (tile != null && selectedButton != null) addAt(tile);
		} else if (plugins.containsKey(e.getActionCommand())) plugins.get(e.getActionCommand()).onMenuToggled(e);
	}

	/**
	 * Builds an object of the selected type from the current options and removes the one in the
	 * tile's set that equals it, so what counts as a match depends on EditorObject's equality.
	 */
	private final void removeAt(EditorTile tile) {
		if (selectedButton != null) {
			EditorObject object = selectedButton.plugin.createObject(tile);
			removeObject(tile, object, true);
		}
	}

	/**
	 * Returns without change when the tile holds no objects or object is null.
	 */
	private final void removeObject(EditorTile tile, EditorObject object, boolean save) {
		if (objectsByTile.containsKey(tile.getPosition())) {
			if (object == null) return;

			Set<EditorObject> tileObjects = objectsByTile.get(tile.getPosition());
			int id = tile.getPosition().x;
			int type = tile.getPosition().y;

			// Alle Objekte mit derselben ID auf diesem Feld entfernen.
			if (editor.isBusy()) for (Iterator<EditorObject> iterator = tileObjects.iterator(); iterator.hasNext();) {
				EditorObject o = iterator.next();
				if (o.ID == object.ID) {
					String spriteID = id + ":" + type + ":" + o.ID + ":" + o.data;
					stage.removeSprite(spriteID);
					// Removing through the iterator keeps the loop valid while the set shrinks.
					iterator.remove();
				}
			}

			String spriteID = id + ":" + type + ":" + object.ID + ":" + object.data;
			stage.removeSprite(spriteID);
			// A record is sent only when the set really held the object and save is true. Replays
			// from setTitle pass false, so they emit no new records. Example:
			// Objects#-°3°4°0°1°Start Point.
			if (tileObjects.remove(object) && save) {
				String message = getLabel();
				message += "#-";
				message += "\u00B0" + id + "\u00B0" + type + "\u00B0" + object.ID + "\u00B0" + object.data + "\u00B0"
						+ object.objectTypeName;
				editor.setStatus(message);
			}

			// Empty sets are dropped, so getPluginSave returns null once no objects remain.
			if (tileObjects.size() == 0) objectsByTile.remove(tile.getPosition());
		}
	}

	private final void addAt(EditorTile tile) {
		if (selectedButton != null) {
			EditorObject object = selectedButton.plugin.createObject(tile);
			addObject(tile, object, true);
		}
	}

	/**
	 * object.objectTypeName must name a registered plugin, since the group and icon are looked up
	 * there; the tile's set is created even when object is null.
	 */
	private final void addObject(EditorTile tile, EditorObject object, boolean save) {
		Set<EditorObject> tileObjects;
		if (objectsByTile.containsKey(tile.getPosition())) tileObjects = objectsByTile.get(tile.getPosition());
		else {
			tileObjects = new HashSet<EditorObject>();
			objectsByTile.put(tile.getPosition(), tileObjects);
		}

		if (object != null) {
			String group = plugins.get(object.objectTypeName).getGroupName();
			int id = tile.getPosition().x;
			int type = tile.getPosition().y;
			String spriteID = id + ":" + type + ":" + object.ID + ":" + object.data;
			stage.removeSprite(spriteID);

			// The sprite is replaced even if an equal object was already present, but only a newly
			// added object produces a record, e.g. Objects#+°3°4°2°gate:open:t°ScriptObject.
			boolean add = tileObjects.add(object);
			ImageSprite sprite = new ImageSprite(50000, spriteID, server.getImage(plugins.get(object.objectTypeName).getIconPath()),
					null, null, "Tile Click");
			sprite.setGroupID(group);
			Point2D.Double p = editor.toPoint2D(id, type);
			sprite.addAnimationStep(new AnimationStep((int) p.x, (int) p.y));
			stage.addSprite(sprite);

			if (add && save) {
				String message = getLabel();
				message += "#+";
				message += "\u00B0" + id + "\u00B0" + type + "\u00B0" + object.ID + "\u00B0" + object.data + "\u00B0"
						+ object.objectTypeName;
				editor.setStatus(message);
			}
		}
	}

	/**
	 * A two-argument step at the origin shows the shared group and a four-argument step of zeros
	 * hides it; each plugin's onMenuToggled uses the same pair for its own group.
	 */
	private final void setObjectsVisible(boolean visible) {
		showObjects = visible;

		Sprite objectsSprite = stage.getSprite(ALL_OBJECTS_GROUP);
		if (objectsSprite != null) {
			if (visible) objectsSprite.addAnimationStep(new AnimationStep(0, 0));
			else objectsSprite.addAnimationStep(new AnimationStep(0, 0, 0, 0));
		}
		stage.repaint();
	}

	@Override
	public void selectTile(EditorTile tile) {
		if (editor.isModified()) removeAt(tile);
		else addAt(tile);
	}

	@Override
	public void onMousePressed(MouseEvent m) {
	}

	@Override
	public void onMouseReleased(MouseEvent m) {
	}

	@Override
	public String getLabel() {
		return TAB_NAME;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadPluginSave(PluginSave save) {
		// Takes the first saved object as the per-tile map; pendingReload makes the next run keep
		// it and draw its sprites.
		pendingReload = true;
		this.objectsByTile = (HashMap<Point, Set<EditorObject>>) save.objects[0];
	}

	@Override
	public PluginSave getPluginSave() {
		// Returns null rather than an empty save when no objects are placed.
		if (this.objectsByTile.size() > 0) return new PluginSave(getLabel(), this.objectsByTile);
		else return null;
	}

	private JPanel optionsPanel;

	public JPanel getOptionsPanel() {
		return optionsPanel;
	}

	public MapHeader getHeader() {
		return header;
	}

	@Override
	public String getTileName(EditorTile tile) {
		// Joins the descriptions of the tile's objects that have a registered type, each followed
		// by |, e.g. Startpunkt für Spieler: 2|; a tile without objects gives an empty string.
		if (objectsByTile.containsKey(tile.getPosition())) {
			Set<EditorObject> objectsOfTile = objectsByTile.get(tile.getPosition());
			String descriptions = "";

			for (EditorObject object : objectsOfTile) {
				ObjectPlugin plugin = plugins.get(object.objectTypeName);
				if (plugin != null) {
					descriptions += plugin.describe(object) + "|";
				}
			}

			if (descriptions.length() > 0) {
				return descriptions;
			} else return "";
		} else return "";
	}

	public Stage getStage() {
		return stage;
	}

	@Override
	public void sendProtocol(Protocol p) {
		// Writes one GAME_OBJECT entry per object, holding its ID, its data and a nested
		// HEX_POSITION with the tile key's x and y; handleProtocol reads the same layout back.
		// Type names are not written and are derived again on reading.
		for (Map.Entry<Point, Set<EditorObject>> entry : objectsByTile.entrySet()) {
			for (EditorObject object : entry.getValue()) {
				Protocol obj = p.newProtocol("GAME_OBJECT");
				obj.setByte("OBJECT_ID", object.ID);
				obj.setString("OBJECT_DATA", object.data);

				Protocol pos = obj.newProtocol("HEX_POSITION");
				pos.setInt("X_POSITION", entry.getKey().x);
				pos.setInt("Y_POSITION", entry.getKey().y);
				obj.set("HEX_POSITION", pos);

				p.addToArray("GAME_OBJECT", obj);
			}
		}
	}

	@Override
	public void handleProtocol(Protocol p) {
		// Replaces all objects with those in the protocol; pendingReload keeps them through the
		// next run.
		pendingReload = true;
		tiles = editor.getTiles();
		objectsByTile = new HashMap<Point, Set<EditorObject>>();

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Vector<Protocol> vec = (Vector<Protocol>) p.getArray("GAME_OBJECT");
		for (Protocol op : vec) {
			byte objectID = op.getByte("OBJECT_ID");
			String data = op.getString("OBJECT_DATA");
			Protocol pos = op.get("HEX_POSITION");
			int id = pos.getInt("X_POSITION");
			int type = pos.getInt("Y_POSITION");
			EditorTile tile = tiles.get(new Point(id, type));

			// Objects that no plugin accepts, or whose position has no tile, are dropped; save is
			// false, so loading emits no records.
			String objectTypeName = resolveType(objectID, data);
			if (objectTypeName != null && tile != null) {
				EditorObject object = new EditorObject(tile, objectID, data, objectTypeName);
				addObject(tile, object, false);
			}
		}
	}

	/**
	 * The first plugin in registration order whose matchesObject accepts wins; null when none
	 * does.
	 */
	private final String resolveType(byte objectID, String data) {
		for (ObjectPlugin p : plugins.values()) {
			if (p.matchesObject(objectID, data)) return p.getDisplayName();
		}

		return null;
	}

	@Override
	public EditorPlugin.EditorMode getMode() {
		// Start points are checked first unless gameMode is 3, and only gameMode 2 checks win
		// zones, so a map missing both reports START_POINTS.
		if (header.gameMode != 3 && hasUnplacedStart()) return EditorPlugin.EditorMode.START_POINTS;
		else if (header.gameMode == 2 && !dominationCountValid()) return EditorPlugin.EditorMode.WIN_ZONES;
		else return EditorPlugin.EditorMode.OK;
	}

	private final boolean dominationCountValid() {
		// Example: 4 zones with 2 teams pass, while 3 zones with 2 teams or 8 zones fail; numTeams
		// > 0 is tested before the modulo, which would throw on zero.
		int zoneCount = 0;
		for (Map.Entry<Point, Set<EditorObject>> entry : this.objectsByTile.entrySet()) {
			for (EditorObject object : entry.getValue()) {
				if (object.ID == 1 && object.data.equals("Domination")) zoneCount += 1;
			}
		}

		// Zwischen 1 und 7 Feldern, muss dieses durch die Anzahl der Teams teilbar
		// sein.
		return zoneCount > 0 && zoneCount <= 7 && header.numTeams > 0 && zoneCount % header.numTeams == 0;
	}

	/**
	 * Keeps one flag per player, and each start point's data is its zero-based player index, which
	 * must lie in 0..numPlayers-1 for the array access. Example: 3 players with data 0 and 2
	 * placed leave flag 1 false, so the method returns true.
	 */
	private final boolean hasUnplacedStart() {
		boolean[] placedStarts = new boolean[header.numPlayers];
		for (Map.Entry<Point, Set<EditorObject>> entry : objectsByTile.entrySet()) {
			for (EditorObject object : entry.getValue()) {
				if (object.ID == 0) {
					placedStarts[Integer.parseInt(object.data)] = true;
				}
			}
		}

		for (boolean isPlaced : placedStarts) {
			if (!isPlaced) return true;
		}

		return false;
	}

	@Override
	public void setTitle(String title) {
		// Handles only records in the form that addObject and removeObject send, and applies the
		// opposite change: a + record removes the object and a - record adds it back. Any other
		// title only repaints.
		if (title.startsWith(getLabel() + "#")) {
			// Only the part after the first # is kept; Objects#-°3°4°0°1°Start Point splits into
			// -, 3, 4, 0, 1 and Start Point.
			String[] split = title.split("#")[1].split("\u00B0");
			boolean removed = split[0].equals("-");
			int id = Integer.parseInt(split[1]);
			int type = Integer.parseInt(split[2]);
			int objectID = Integer.parseInt(split[3]);
			String data = split[4];
			String objectTypeName = split[5];
			EditorTile tile = tiles.get(new Point(id, type));

			if (tile != null) {
				// save is false, so the replay does not send a new record.
				EditorObject object = new EditorObject(tile, (byte) objectID, data, objectTypeName);
				if (!removed) removeObject(tile, object, false);
				else addObject(tile, object, false);
			}
		}

		stage.repaint();
	}

	/**
	 * Toggle button for one object type, showing its icon with the display name as tooltip;
	 * selecting it makes that type the target of clicks and redraws its options.
	 */
	class PluginButton extends JToggleButton implements ActionListener {

		private static final long serialVersionUID = 1L;
		public final ObjectPlugin plugin;

		public PluginButton(ObjectPlugin plugin) {
			super(new ImageIcon(server.getImage(plugin.getIconPath()).getImage()));
			this.plugin = plugin;
			setPreferredSize(new Dimension(112, 90));
			setSize(112, 90);
			addActionListener(this);
			setToolTipText(plugin.getDisplayName());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			selectedButton = this;
			plugin.buildOptions();
		}

	}
}
