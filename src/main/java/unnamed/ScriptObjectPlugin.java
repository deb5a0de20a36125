/*
 * Provides the script-object type, with ID 2. Its options panel collects a node name, a script
 * name and an active flag; createObject packs them into the object's data string, and describe
 * unpacks that string for the tile text. buildOptions must run before createObject, because the
 * text fields and the checkbox exist only after it. init must run before addMenuItem or
 * onMenuToggled, because both use the stage group that init creates.
 */
package unnamed;

import ani.AnimationStep;
import ani.Stage;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTextField;

import solravan.plugins.objectplugin.EditorObject;
import solravan.util.EditorTile;

/**
 * Zum Platzieren von Scriptobjekten.
 */
public class ScriptObjectPlugin implements ObjectPlugin {

	private static final String NAME = "ScriptObject";
	private static final String ICON_PATH = "pics/telvotia/icon_gametype_story.png";
	private static final String GROUP_NAME = "ScriptObjects";

	private ObjectLayerPlugin owner;
	private Stage stage;

	private JTextField nodeNameField, scriptNameField;
	private JCheckBox activeBox;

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
		this.stage = this.owner.getStage();
		// Runs on each owner run, creating this type's group again under the shared objects group.
		stage.addGroup(GROUP_NAME, ObjectLayerPlugin.ALL_OBJECTS_GROUP);
		stage.getSprite(GROUP_NAME).addAnimationStep(new AnimationStep(0, 0));
	}

	@Override
	public void buildOptions() {
		JPanel options = owner.getOptionsPanel();
		options.removeAll();
		options.setLayout(new GridLayout(0, 2));

		JLabel nodeName = new JLabel("Nodename:");
		options.add(nodeName);
		
		nodeNameField = new JTextField();
		options.add(nodeNameField);

		JLabel scriptNodeName = new JLabel("Scriptname:");
		options.add(scriptNodeName);
		scriptNameField = new JTextField();
		options.add(scriptNameField);

		JLabel isActive = new JLabel("Active:");
		options.add(isActive);
		activeBox = new JCheckBox();
		activeBox.setSelected(false);
		options.add(activeBox);

		options.getRootPane().repaint();
	}

	@Override
	public EditorObject createObject(EditorTile tile) {
		String nodeName = nodeNameField.getText();
		String scriptName = scriptNameField.getText();
		boolean isActive = activeBox.isSelected();

		// An empty node name yields null, which ObjectLayerPlugin treats as no object. Data is the
		// node name, then :script only when a script name or the flag is set, then :t when active:
		// A, s, active gives A:s:t; A, no script, active gives A::t; A alone gives A.
		if (nodeName.isEmpty()) {
			return null;
		} else {
			String data = nodeName;
			if (!scriptName.isEmpty() || isActive) {
				data += ":" + scriptName;
				if (isActive) {
					data += ":t";
				}
			}
			return new EditorObject(tile, (byte) 2, data, getDisplayName());
		}
	}

	@Override
	public String describe(EditorObject object) {
		// Nodename
		String desc = "Nodename: " + object.data.split(":")[0];

		// Scriptname
		if (object.data.split(":").length > 1) {
			desc = desc + ", Scriptname: " + object.data.split(":")[1];
			
			// Aktiviert?
			if(object.data.split(":").length > 2 && object.data.split(":")[2].startsWith("t")) {
				desc = desc + " Aktiviert";
			} else {
				desc = desc + " nicht Aktiviert";
			}
		}
		
		return desc;
	}

	@Override
	public void addMenuItem(JMenu menu) {
		JCheckBoxMenuItem showObjects = new JCheckBoxMenuItem("Show ScriptNodes");
		showObjects.addActionListener(owner);
		// The display name as action command lets ObjectLayerPlugin route the event to
		// onMenuToggled; the click below starts the group shown.
		showObjects.setActionCommand(getDisplayName());
		menu.add(showObjects);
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
		// Any object with ID 2 counts as a script object, whatever its data.
		return id == 2;
	}

}
