/*
 * Provides the start-point type, with ID 0, whose data is the zero-based index of the player the
 * start belongs to. The options panel lists players 1..numPlayers from the map header.
 * createObject turns the chosen entry into the index and describe turns it back, and
 * ObjectLayerPlugin's hasUnplacedStart reads the same indices.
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

import telvotia.datastructures.MapHeader;

import solravan.plugins.objectplugin.EditorObject;
import solravan.util.EditorTile;

/**
 * Zum Platzieren/Anzeigen von Start Points.
 */
public class StartPointPlugin implements ObjectPlugin {

	private static final String NAME = "Start Point";
	private static final String ICON_PATH = "pics/telvotia/level-icon_008_1px.png";
	private static final String GROUP_NAME = "START_POINTS";

	private ObjectLayerPlugin owner;
	private JComboBox<String> playerCombo;
	private Stage stage;

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getIconPath() {
		return ICON_PATH;
	}

	@Override
	public void init(ObjectLayerPlugin owner) {
		this.owner = owner;
		stage = this.owner.getStage();
		stage.addGroup(GROUP_NAME, ObjectLayerPlugin.ALL_OBJECTS_GROUP);
		stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0));
	}

	@Override
	public void buildOptions() {
		MapHeader header = owner.getHeader();
		JPanel options = owner.getOptionsPanel();
		options.removeAll();
		options.setLayout(new GridLayout(0, 2));

		JLabel playerNumber = new JLabel("Playernumber:");
		options.add(playerNumber);

		// Combo entries are one-based labels; with 3 players they are 1, 2 and 3.
		String[] players = new String[header.numPlayers];
		for (int i = 1; i <= header.numPlayers; i++) {
			players[i - 1] = "" + i;
		}

		playerCombo = new JComboBox<String>(players);
		options.add(playerCombo);

		options.getRootPane().repaint();
	}

	@Override
	public EditorObject createObject(EditorTile tile) {
		// Choosing 3 stores data 2; describe adds the 1 back.
		Integer player = java.lang.Integer.parseInt("" + playerCombo.getSelectedItem()) - 1;
		return new EditorObject(tile, (byte) 0, player.toString(), getDisplayName());
	}

	@Override
	public String describe(EditorObject object) {
		return "Startpunkt für Spieler: " + (Integer.parseInt(object.data) + 1);
	}

	@Override
	public void addMenuItem(JMenu menu) {
		JCheckBoxMenuItem showObjects = new JCheckBoxMenuItem("Show Start Positions");
		showObjects.addActionListener(owner);
		showObjects.setActionCommand(getDisplayName());
		menu.add(showObjects);
		// Starts checked; the click fires onMenuToggled through the owner, so init's group must
		// already exist.
		showObjects.doClick();
	}

	@Override
	public void onMenuToggled(ActionEvent e) {
		boolean checked = ((JCheckBoxMenuItem) e.getSource()).isSelected();
		if (checked) stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0));
		else stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0, 0, 0));
	}

	@Override
	public String getGroupName() {
		return GROUP_NAME;
	}

	@Override
	public boolean matchesObject(byte id, String data) {
		// The ID alone decides the type; data is not checked.
		return id == 0;
	}

}
