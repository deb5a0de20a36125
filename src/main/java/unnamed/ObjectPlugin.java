package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.JMenu;

import solravan.plugins.objectplugin.EditorObject;
import solravan.util.EditorTile;

/**
 * One kind of map object in the editor. A plugin builds its options panel, creates and describes
 * objects, and shows or hides its objects through a menu toggle.
 */
public interface ObjectPlugin {

    /**
     * Returns the name displayed in plugin lists.
     */
    String getDisplayName();

    /**
     * Returns the path to an icon
     */
    String getIconPath();

    /**
     * Receives the plugin context.
     */
    void init(ObjectLayerPlugin context);

    /**
     * Rebuilds this plugin's options in the plugin's option panel.
     */
    void buildOptions();

    /**
     * Creates a new object at the specified location, using the current
     * options.
     */
    EditorObject createObject(EditorTile tile);

    /**
     * Returns a description for the given object.
     */
    String describe(EditorObject obj);

    /**
     * Adds options for this type of object to the provided
     * menu.
     */
    void addMenuItem(JMenu optionsMenu);

    /**
     * Handles toggling of a menu item.
     */
    void onMenuToggled(ActionEvent e);

    /**
     * Name of the stage sprite group that holds this plugin's objects.
     */
    String getGroupName();

    /**
     * Tells whether a stored object, given its type byte and data string, belongs to this plugin.
     */
    boolean matchesObject(byte type, String data);
}
