/*
 * Lets the map editor place house objects, in parallel with the fortress plugin. init keeps the
 * layer context and stage and registers the "HOUSES" sprite group. buildOptions builds a name
 * field and an owner list from the map header. createObject encodes them as type 3 with data
 * "name,owner;1", which describe and matchesObject split apart again. createObject reads the
 * fields made by buildOptions, so buildOptions has to run first.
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
import solravan.plugins.objectplugin.HouseObjectPlugin$NullPointerException;
import solravan.util.EditorTile;

public class HousePlugin implements ObjectPlugin {

    private static final String NAME = "House";
    private static final String ICON_PATH = "pics/telvotia/gameobjects/building_respawn-house.gif";
    private static final String GROUP_NAME = "HOUSES";
    private ObjectLayerPlugin context;
    private Stage stage;
    private JComboBox ownerBox;
    private JTextField nameField;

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
			// The group starts with the two-argument step, matching the checked state the menu
			// item is put into by addMenuItem.
			this.stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0));
		} catch (HouseObjectPlugin$NullPointerException e) {
		}
    }

    @Override
    public void buildOptions() {
        MapHeader header;
		try {
			header = this.context.getHeader();
	        JPanel panel = context.getOptionsPanel();
	        // Rebuilding reuses the context's shared panel, so old components are removed before
	        // this plugin's fields are added.
	        panel.removeAll();
	        panel.setLayout(new GridLayout(0, 2));

	        panel.add(new JLabel("Name:"));
	        this.nameField = new JTextField();
	        panel.add(this.nameField);

	        panel.add(new JLabel("Owner:"));
	        // Index 0 is "None" and indices 1 to numPlayers hold the player numbers as text; for
	        // example, numPlayers 2 gives None, 1, 2.
	        String[] ownerList = new String[header.numPlayers + 1];
	        ownerList[0] = "None";
	        for (int i = 1; i < header.numPlayers + 1; i++) {
	            ownerList[i] = "" + i;
	        }
	        this.ownerBox = new JComboBox(ownerList);
	        panel.add(this.ownerBox);
	        panel.getRootPane().repaint();
		} catch (HouseObjectPlugin$NullPointerException e) {
		}
    }

    @Override
    public EditorObject createObject(EditorTile tile) {
        String owner = (String) this.ownerBox.getSelectedItem();
        Integer ownerID = 0;
        if (!owner.equals("None")) {
            ownerID = Integer.parseInt(owner);
        }
        // Shifts the owner to zero-based form: "None" becomes -1 and "1" becomes 0.
        ownerID--;
        // A blank name is replaced by "Haus".
        String objectName = this.nameField.getText().length() == 0 ? "Haus" : nameField.getText();
        // The trailing 1 marks a house; fortresses share type byte 3 but end in 0.
        String data = objectName + "," + ownerID + ";" + 1;
        return new EditorObject(tile, (byte) 3, data, getDisplayName());
    }

    @Override
    public String describe(EditorObject obj) {
        try {
			String[] dataSplit = obj.data.split(";");
			String name = dataSplit[0].split(",")[0];
			int playerId = Integer.parseInt(dataSplit[0].split(",")[1]);
			// Undoes the shift from createObject: stored 0 shows as player 1, and -1 shows as
			// None.
			String player = (playerId < 0 ? "None" : Integer.valueOf(playerId + 1)) + "";
			return "Haus mit Namen " + name + " gehört Spieler " + player + "!";
		} catch (HouseObjectPlugin$NullPointerException e) {
		}
		return null;
    }

    @Override
    public void addMenuItem(JMenu optionsMenu) {
        try {
			JCheckBoxMenuItem showHouses = new JCheckBoxMenuItem("Show Houses");
			showHouses.addActionListener(this.context);
			showHouses.setActionCommand(this.getDisplayName());
			optionsMenu.add(showHouses);
			// Clicking selects the new item and sends one event with command "House" to the
			// context immediately.
			showHouses.doClick();
		} catch (HouseObjectPlugin$NullPointerException e) {
		}
    }

    @Override
    public void onMenuToggled(ActionEvent e) {
        JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();

        if (item.isSelected()) {
            stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0));
        } else {
            // The unchecked state adds a four-argument step rather than the two-argument one.
            stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0, 0, 0));
        }
    }

    @Override
    public String getGroupName() {
        return GROUP_NAME;
    }

    @Override
    public boolean matchesObject(byte type, String data) {
        // Matches on the type byte and the value after ";" only; the name and owner part is
        // ignored.
        return type == 3 && data.split(";")[1].equals("1");
    }
}
