/*
 * Map-editor plugin that paints tile types. setCommand caches the host's tile map and header, adds
 * a mirror menu and adds a tab with one toggle button per TileType; it must run first, since every
 * other method uses host. A map tile click or selectTile applies the selected type to that tile
 * and, for each mirror option switched on, to its mirror tile. applyTile writes each changed
 * tile's previous type into a status of the form "Tiles#x,y,ordinal", and setTitle reads that
 * format back to restore those types. run refreshes the cached map and header.
 */
package unnamed;

import ani.Sprite;

import base.module.Protocol;
import base.module.Server;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import telvotia.datastructures.MapHeader;

import solravan.plugins.PluginSave;
import solravan.plugins.TilePlugin$NullPointerException;
import solravan.util.EditorTile;
import solravan.util.TileType;

public class TileEditPlugin implements EditorEventHandler, ActionListener {

	public static final String TILES_TAB = "Tiles";

	private EditorContext host;
	/**
	 * Set by TileTypeButton's action; addTilesTab clicks the first button, so after setup this
	 * holds the first TileType's button.
	 */
	public TileTypeButton selectedButton;

	private Server server;

	private boolean mirrorHorizontal = false;
	private boolean mirrorVertical = false;
	private boolean mirrorCenter = false;

	private Map<Point, EditorTile> tileMap;
	private MapHeader mapHeader;

	/**
	 * "text|check" entries become checkbox items. The text before the bar is also the action
	 * command that actionPerformed matches to toggle a mirror flag.
	 */
	private static final String[] MIRROR_MENU_ITEMS = new String[] {
			"Horizontal Spiegeln|check", "Vertikal Spiegeln|check",
			"Am Mittelpunkt Spiegeln|check" };

	@Override
	public void setCommand(EditorContext host) {
		try {
			this.host = host;
			tileMap = host.getTiles();
			mapHeader = host.getMapHeader();

			server = this.host.getServer();

			addMirrorMenu(this.host.getMenuBar());

			addTilesTab(host.getTabbedPane());
		} catch (TilePlugin$NullPointerException e) {
		}
	}

	@Override
	public void run() {
		try {
			tileMap = host.getTiles();
			mapHeader = host.getMapHeader();
		} catch (TilePlugin$NullPointerException e) {
		}
	}

	/* Menü für die Spiegel erstellen */
	private final void addMirrorMenu(JMenuBar menuBar) {
		try {
			JMenu menuMirror = new JMenu(getLabel());
			for (int i = 0; i < MIRROR_MENU_ITEMS.length; i++) {
				// A "-" entry becomes a separator, and an entry with no bar becomes a plain item.
				if ((MIRROR_MENU_ITEMS[i]).equals("-"))
					menuMirror.addSeparator();
				else if ((MIRROR_MENU_ITEMS[i]).split("\\|").length > 1) {
					String[] it = (MIRROR_MENU_ITEMS[i]).split("\\|");
					if (it[1].equals("check")) {
						JCheckBoxMenuItem checkItem = new JCheckBoxMenuItem(it[0]);
						checkItem.addActionListener(this);
						menuMirror.add(checkItem);
					}
				} else {
					JMenuItem menuItem = new JMenuItem(MIRROR_MENU_ITEMS[i]);
					menuItem.addActionListener(this);
					menuMirror.add(menuItem);
				}
			}

			menuBar.add(menuMirror);
		} catch (TilePlugin$NullPointerException e) {
		}
	}

	private final void addTilesTab(JTabbedPane tabbedPane) {
		// An 8 by 3 grid; the ButtonGroup keeps at most one tile type selected.
		JPanel tilesPanel = new JPanel(new GridLayout(8, 3));
		ButtonGroup group = new ButtonGroup();
		for (TileType type : TileType.values()) {
			TileTypeButton button = new TileTypeButton(type);
			tilesPanel.add(button);
			group.add(button);
		}
		((TileTypeButton) tilesPanel.getComponent(0)).doClick();
		JScrollPane scroll = new JScrollPane(tilesPanel);
		scroll.setName(getLabel());
		tabbedPane.addTab(TILES_TAB, scroll);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			// Map sprites carry ids of the form "x:y", so "4:7" selects the tile at Point(4,7).
			if (ae.getActionCommand().equals("Tile Click")) {
				Sprite p = (Sprite) ae.getSource();
				String[] temp = p.getID().split(":");
				int x = Integer.parseInt(temp[0]);
				int y = Integer.parseInt(temp[1]);
				EditorTile tile = tileMap.get(new Point(x, y));
				// Clicks on positions missing from the tile map are ignored.
				if (tile != null && selectedButton != null) {
					applyTile(tile);
					host.reload();
				}
			} else if (ae.getActionCommand().equals("Horizontal Spiegeln")) {
				mirrorHorizontal = ((JCheckBoxMenuItem) ae.getSource()).getState();
			} else if (ae.getActionCommand().equals("Vertikal Spiegeln")) {
				mirrorVertical = ((JCheckBoxMenuItem) ae.getSource()).getState();
			} else if (ae.getActionCommand().equals("Am Mittelpunkt Spiegeln")) {
				mirrorCenter = ((JCheckBoxMenuItem) ae.getSource()).getState();
			}
		} catch (TilePlugin$NullPointerException e) {
		}
	}

	@Override
	public void selectTile(EditorTile tile) {
		try {
			applyTile(tile);
		} catch (TilePlugin$NullPointerException e) {
		}
	}

	/* Sets the selected type on the tile and its enabled mirror tiles; the previous types are collected in the status */
	private final void applyTile(EditorTile tile) {
		// The status starts with the plugin label, and the previous type is appended only when the
		// tile actually changes.
		String status = getLabel();
		if (!tile.getType().equals(selectedButton.tileType)) {
			status += "#" + tile.getPosition().x + "," + tile.getPosition().y
					+ "," + tile.getType().ordinal();
		}
		host.setTile(tile, selectedButton.tileType);
		int x = tile.getPosition().x;
		int y = tile.getPosition().y;

		if (mirrorHorizontal) {
			Point sP = host.toScreenPoint(x, y);
			// Flips the row in screen coordinates; with ySize 10, row 2 becomes 8, and with ySize
			// 11 it becomes 11 - (2 + 1) = 8.
			sP.y = mapHeader.ySize
					- (sP.y + (mapHeader.ySize % 2 == 0 ? 0 : 1));
			Point hP = host.toHexPoint(sP.x, sP.y);
			EditorTile mirror = tileMap.get(hP);
			if (mirror != null
					&& !mirror.getType().equals(selectedButton.tileType)) {
				status += "#" + mirror.getPosition().x + ","
						+ mirror.getPosition().y + ","
						+ mirror.getType().ordinal();
				host.setTile(mirror, selectedButton.tileType);
			}
		}

		if (mirrorVertical) {
			Point sP = host.toScreenPoint(x, y);
			// Odd rows shift by one column. With xSize 10, column 3 becomes 7 on an even row and 6
			// on an odd row.
			sP.x = mapHeader.xSize - (sP.x + (sP.y % 2 == 0 ? 0 : 1));
			Point hP = host.toHexPoint(sP.x, sP.y);
			EditorTile mirror = tileMap.get(hP);
			if (mirror != null
					&& !mirror.getType().equals(selectedButton.tileType)) {
				status += "#" + mirror.getPosition().x + ","
						+ mirror.getPosition().y + ","
						+ mirror.getType().ordinal();
				host.setTile(mirror, selectedButton.tileType);
			}
		}

		if (mirrorCenter) {
			Point sP = host.toScreenPoint(x, y);
			// Point reflection through the map centre. With a 10 by 10 map, screen point (3,2)
			// gives tempX 5-3-1=1 and tempY 5-2-1=2, then adds 5 to each, giving (6,7).
			int tempX = mapHeader.xSize / 2
					- sP.x
					- ((mapHeader.xSize % 2 != 0 && sP.y % 2 == 0) ? 0 : 1);
			int tempY = mapHeader.ySize / 2
					- sP.y
					- ((mapHeader.ySize % 2 == 0) ? 1 : 0);
			tempX = mapHeader.xSize / 2 + tempX;
			tempY = mapHeader.ySize / 2 + tempY;
			sP.x = tempX;
			sP.y = tempY;
			Point hP = host.toHexPoint(sP.x, sP.y);
			EditorTile mirror = tileMap.get(hP);
			if (mirror != null
					&& !mirror.getType().equals(selectedButton.tileType)) {
				status += "#" + mirror.getPosition().x + ","
						+ mirror.getPosition().y + ","
						+ mirror.getType().ordinal();
				host.setTile(mirror, selectedButton.tileType);
			}
		}
		// The status is sent only if at least one tile changed, so it can be replayed through
		// setTitle.
		if (!status.equals(getLabel()))
			host.setStatus(status);
	}

	/**
	 * Uses the enclosing plugin's server, so buttons can only be built after setCommand has stored
	 * it.
	 */
	class TileTypeButton extends JToggleButton implements ActionListener {
		private static final long serialVersionUID = 1L;

		public final TileType tileType;

		public TileTypeButton(TileType type) {
			// The icon uses variant 1 of the tile type's image path.
			super(new ImageIcon(server.getImage(type.getImagePath(1)).getImage()));
			tileType = type;
			setPreferredSize(new Dimension(112, 90));
			setSize(112, 90);
			addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			try {
				selectedButton = this;
			} catch (TilePlugin$NullPointerException e) {
			}
		}

	}

	@Override
	public String getLabel() {
		return TILES_TAB;
	}

	@Override
	public void onMousePressed(MouseEvent ae) {

	}

	@Override
	public void onMouseReleased(MouseEvent ae) {
		// Releasing the left button reloads the view after painting.
		if (ae.getButton() == MouseEvent.BUTTON1) {
			host.reload();
		}
	}

	@Override
	public void loadPluginSave(PluginSave pSave) {
	}

	@Override
	public PluginSave getPluginSave() {
		return null;
	}

	@Override
	public String getTileName(EditorTile tile) {
		return "";
	}

	@Override
	public void sendProtocol(Protocol p) {
	}

	@Override
	public EditorPlugin.EditorMode getMode() {
		return EditorPlugin.EditorMode.OK;
	}

	@Override
	public void setTitle(String title) {
		// Replays a status written by applyTile. "Tiles#3,4,2" sets tile (3,4) to
		// TileType.fromId(3), since stored ordinals are turned back into ids by adding one. The
		// view reloads even when the label does not match.
		String[] temp = title.split("#");
		if (temp[0].equals(getLabel())) {
			for (int i = 1; i < temp.length; i++) {
				String[] tileData = temp[i].split(",");
				int x = Integer.parseInt(tileData[0]);
				int y = Integer.parseInt(tileData[1]);
				int tileType = Integer.parseInt(tileData[2]);
				EditorTile trueTile = tileMap.get(new Point(x, y));
				if (trueTile != null) {
					TileType t = TileType.fromId(tileType + 1);
					host.setTile(trueTile, t);
				}
			}
		}
		host.reload();
	}

	@Override
	public void handleProtocol(Protocol p) {

	}

}
