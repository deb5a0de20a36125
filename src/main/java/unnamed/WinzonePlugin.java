/*
 * Object-layer plugin for win zones. init registers a "Winzones" sprite group under "ALL_OBJECTS"
 * on the host's stage. createObject makes objects of type 1, which matchesObject recognises. A
 * menu checkbox wired to the host shows or hides the group by adding animation steps. init must
 * run before addMenuItem or onMenuToggled, since both use host or stage.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;

import solravan.plugins.objectplugin.EditorObject;
import solravan.plugins.objectplugin.WinzoneObjectPlugin$ParseException;
import solravan.util.EditorTile;

public class WinzonePlugin implements ObjectPlugin {

    private static final String NAME = "Winzone";
	private static final String IMAGE_PATH = "pics/telvotia/gameobjects/winning_zone_001.gif";
	private static final String GROUP_NAME = "Winzones";
    private ObjectLayerPlugin host;
    private Stage stage;


    public WinzonePlugin() {
    }

    @Override
	public String getDisplayName() {
        return NAME;
    }

    @Override
	public String getIconPath() {
        return IMAGE_PATH;
    }

    @Override
	public void init(ObjectLayerPlugin host) {
        try {
            this.host = host;
            stage = this.host.getStage();
            stage.addGroup(GROUP_NAME, "ALL_OBJECTS");
            Sprite sprite = stage.getSprite(GROUP_NAME);
            // Gives the new group an initial step at 0,0.
            sprite.addAnimationStep(new AnimationStep(0, 0));
        } catch (WinzoneObjectPlugin$ParseException e) {
        }
    }

    @Override
	public void buildOptions() {
        try {
            JPanel optionsPanel = host.getOptionsPanel();
            // Win zones have no options, so the panel is only cleared; repainting the root pane
            // makes the removal visible.
            optionsPanel.removeAll();

            optionsPanel.getRootPane().repaint();
        } catch (WinzoneObjectPlugin$ParseException e) {
        }
    }

    @Override
	public EditorObject createObject(EditorTile tile) {
        try {
            // Type byte 1 is the value matchesObject tests for.
            return new EditorObject(tile, (byte) 1, "Domination", getDisplayName());
        } catch (WinzoneObjectPlugin$ParseException e) {
            return null;
        }
    }

    @Override
	public void addMenuItem(JMenu menu) {
        try {
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem("Show "+NAME+"s");
            // The host is the listener, and the display name is the action command that identifies
            // this plugin.
            menuItem.addActionListener(host);
            menuItem.setActionCommand(getDisplayName());

            menu.add(menuItem);
            // doClick right after adding switches the checkbox on and fires the host listener, so
            // win zones start out shown.
            menuItem.doClick();
        } catch (WinzoneObjectPlugin$ParseException e) {
        }
    }

    @Override
	public boolean matchesObject(byte type, String args) {
        return type == 1;
    }

    @Override
	public String describe(EditorObject object) {
        return NAME;
    }

    @Override
	public void onMenuToggled(ActionEvent ae) {
        try {
            JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) ae.getSource();
            Sprite sprite = stage.getSprite(GROUP_NAME);
            if(menuItem.isSelected()) {
                // Each toggle appends a step instead of cancelling queued ones: a step at 0,0 when
                // checked, and the four-argument step with zeros when cleared.
                sprite.addAnimationStep(new AnimationStep(0, 0));
            } else {
                sprite.addAnimationStep(new AnimationStep(0, 0, 0,0));
            }
        } catch (WinzoneObjectPlugin$ParseException e) {
        }
    }

    @Override
	public String getGroupName() {
        return GROUP_NAME;
    }

}
