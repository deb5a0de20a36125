/*
 * Lets the map editor place fortress objects. init stores the object layer context and its stage
 * and registers a sprite group. buildOptions fills the shared options panel with a name field and
 * an owner list sized from the map header. createObject turns those choices into an EditorObject
 * of type 3 whose data string is "name,owner;0", and describe and matchesObject parse that same
 * string back, so all three depend on its format. buildOptions must run before createObject,
 * because it creates the two fields createObject reads, and init must run before the menu methods,
 * which use the stored context and stage.
 */
package unnamed;

import ani.AnimationStep;
import ani.Stage;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTextField;

import telvotia.datastructures.MapHeader;

import solravan.plugins.objectplugin.EditorObject;
import solravan.plugins.objectplugin.FortressObjectPlugin$IOException;
import solravan.util.EditorTile;

public class FortressPlugin implements ObjectPlugin {

    private static final String NAME = "Fortress";
    private static final String ICON_PATH = "pics/telvotia/gameobjects/building_creation-house.gif";
    private static final String GROUP_NAME = "Fortresses";
    private ObjectLayerPlugin context;
    private Stage stage;
    private JTextField nameField;
    private JComboBox ownerBox;

    @Override
    public String getDisplayName() {
        return NAME;
    }

    @Override
    public String getIconPath() {
        return ICON_PATH;
    }

    @Override
    public void init(ObjectLayerPlugin context) {
        try {
			this.context = context;
			this.stage = context.getStage();
			this.stage.addGroup(GROUP_NAME, "ALL_OBJECTS");
			// Starts the group sprite with the same two-argument step that onMenuToggled adds when
			// the menu item is checked.
			this.stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0));
		} catch (FortressObjectPlugin$IOException e) {
		}
    }

    @Override
    public void buildOptions() {
        MapHeader header;
		try {
			header = this.context.getHeader();
	        JPanel panel = context.getOptionsPanel();
	        // The panel comes from the context and may still hold earlier components; clearing it
	        // keeps each rebuild from stacking a second set of fields.
	        panel.removeAll();
	        // Zero rows lets the grid grow as needed, so each label sits beside its field in two
	        // columns.
	        panel.setLayout(new GridLayout(0, 2));
	        panel.add(new JLabel("Name:"));
	        this.nameField = new JTextField();
	        panel.add(this.nameField);
	        panel.add(new JLabel("Owner:"));
	        // Index 0 is "None" and the players follow as "1" to numPlayers; with numPlayers 4 the
	        // list is None, 1, 2, 3, 4.
	        String[] ownerList = new String[header.numPlayers + 1];
	        ownerList[0] = "None";
	        for (int i = 1; i < header.numPlayers + 1; i++) {
	            ownerList[i] = "" + i;
	        }
	        this.ownerBox = new JComboBox(ownerList);
	        panel.add(this.ownerBox);
	        panel.getRootPane().repaint();
		} catch (FortressObjectPlugin$IOException e) {
		}
    }

    @Override
    public EditorObject createObject(EditorTile tile) {
        String owner = (String) this.ownerBox.getSelectedItem();
        Integer ownerID = 0;
        if (!owner.equals("None")) {
            ownerID = Integer.parseInt(owner);
        }
        // Stores the owner zero-based, with -1 for no owner: "None" gives 0 then -1, and "2" gives
        // 1. describe adds the one back.
        ownerID--;
        // An empty name field falls back to the default name "Festung".
        String objectName = this.nameField.getText().length() == 0 ? "Festung" : nameField.getText();
        // The trailing 0 marks a fortress. HousePlugin writes 1 under the same type byte 3, and
        // matchesObject tells the two apart by this value alone.
        String data = objectName + "," + ownerID + ";" + 0;
        return new EditorObject(tile, (byte) 3, data, getDisplayName());
    }

    @Override
    public void addMenuItem(JMenu optionsMenu) {
        try {
        	JCheckBoxMenuItem showFortresses = new JCheckBoxMenuItem("Show Fortresses");
        	showFortresses.addActionListener(this.context);
        	showFortresses.setActionCommand(this.getDisplayName());
        	optionsMenu.add(showFortresses);
        	// doClick checks the item and fires its listeners, so the context receives one event
        	// with command "Fortress" as soon as the item is added.
        	showFortresses.doClick();		
		} catch (FortressObjectPlugin$IOException e) {
		}
    }

    @Override
    public String describe(EditorObject obj) {
    	try {
    		String[] dataSplit = obj.data.split(";");
    		String name = dataSplit[0].split(",")[0];
    		int playerId = Integer.parseInt(dataSplit[0].split(",")[1]);
    		// Reverses the zero-based owner: a stored 2 reads as player 3, and any negative value
    		// reads as None.
    		String player = (playerId < 0 ? "None" : Integer.valueOf(playerId + 1)) + "";
    		return "Festung mit Namen " + name + " gehört Spieler " + player + "!";
		} catch (FortressObjectPlugin$IOException e) {
		}
		return null;
    }

    @Override
    public void onMenuToggled(ActionEvent e) {
        JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();

        if (item.isSelected()) {
            stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0));
        } else {
            // Unchecking adds a four-argument step to the group sprite instead of the two-argument
            // one used when checked.
            stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0, 0, 0));
        }
    }

    @Override
    public String getGroupName() {
        return GROUP_NAME;
    }

    @Override
    public boolean matchesObject(byte type, String data) {
        // Only the part after ";" is compared, so the name and owner never affect whether an
        // object counts as a fortress.
        return type == 3 && data.split(";")[1].equals("0");
    }
}
