/*
 * Declares the editor services other windows use: map header and tiles, screen and hex coordinate
 * conversion, status and modification state, and the server, connection and protocol for editor
 * commands.
 */
package unnamed;

import ani.Stage;

import base.module.Protocol;
import base.module.Server;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Map;

import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import telvotia.datastructures.MapHeader;

import solravan.util.EditorTile;
import solravan.util.TileType;

public interface EditorContext {
    public MapHeader getMapHeader();

    public void reload();

    public void setMapHeader(MapHeader mapHeader);

    public JTabbedPane getTabbedPane();

    public Server getServer();

    public JMenuBar getMenuBar();

    public Map<Point, EditorTile> getTiles();

    public Stage getStage();

    public Point toScreenPoint(int x, int y);

    public Point toHexPoint(int x, int y);

    public void setTile(EditorTile tile, TileType previousType);

    public Point2D.Double toPoint2D(int referenceX, int referenceY);

    public boolean isModified();

    public void setStatus(String status);

    public ProtocolSender getConnection();

    public Protocol getProtocol();

    /**
     * MapManagerWindow adds its Remove button only when this is true, and its Download button when
     * this or canDownloadMaps is true.
     */
    public boolean canManageMaps();

    public boolean canDownloadMaps();

    public boolean isBusy();
}
