package unnamed;

import base.module.Protocol;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Diese Klasse stellt den Map-Manager dar. Er zeigt eine Liste mit den verfügbaren Karten an und
 * erstellt je nach Berechtigungsstufe des Benutzers unterschiedliche Schaltflächen.
 */
public class MapManagerWindow extends BaseFrame implements ActionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Der EditorContext, in dem sich das Fenster befindet
     */
    private EditorContext host;

    /**
     * Die JList für die Liste der Maps
     */
    private JList mapList;

    /**
     * Das DefaultListModel für die Liste der Maps
     */
    private DefaultListModel mapListModel;

    /**
     * Erstellt den MapManager
     * 
     * @param host
     *            Der MapEditor, in dem sich diese Klasse befindet
     */
    public MapManagerWindow(EditorContext host) {
        super("Map Manager");
        // Hiding rather than disposing lets the window be shown again with its list intact.
        this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        this.host = host;
        this.mapListModel = new DefaultListModel();
        this.buildLayout();
    }

    /**
     * Diese Methode erstellt das eigentliche Layout des Fensters.
     */
    private final void buildLayout() {

        /* Hauptpanel mit zwei Spalten und beliebig vielen Reihen. */
        this.setLayout(new GridLayout(0, 2));

        /* Label mit Überschrift "Maps" für die Karten. */
        JLabel labelMaps = new JLabel("Maps:");
        this.getContentPane().add(labelMaps);

        /* Liste der Maps, keine Mehrfachauswahl. */
        this.mapList = new JList(mapListModel);
        this.mapList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        /* Scrollbar */
        JScrollPane mapListScroller = new JScrollPane(this.mapList);
        this.getContentPane().add(mapListScroller);

        /* Refresh-Knopf */
        JButton refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(this);
        this.getContentPane().add(refreshButton);

        /* Remove-Knopf für wahre Manager */
        if (this.host.canManageMaps()) {
            JButton removeButton = new JButton("Remove");
            removeButton.addActionListener(this);
            this.getContentPane().add(removeButton);
        }

        if (this.host.canManageMaps() || this.host.canDownloadMaps()) {
            JButton downloadButton = new JButton("Download");
            downloadButton.addActionListener(this);
            this.getContentPane().add(downloadButton);
        }
        // Pack only after all buttons are added, because their number depends on the permissions.
        this.pack();
        this.setResizable(false);
    }

    /**
     * Gibt dem Fenster die Möglichkeit, zu reagieren wenn ein Knopf gedrückt wird.
     */
    @Override
    public void actionPerformed(ActionEvent a) {
        if (a.getActionCommand().equals("Download")) {
            if (this.mapList.getSelectedValue() != null) {
                String selectedChat = (String) this.mapList.getSelectedValue();
                if (selectedChat != null) {
                    Protocol protocol = this.host.getProtocol().newProtocol("EDITOR_COMMAND");
                    protocol.setString("USER", this.host.getServer().getNick());
                    // The server receives the map name after a "Download:" or "Remove:" prefix,
                    // taken verbatim from the list entry.
                    protocol.setString("COMMAND", "Download:" + selectedChat);
                    this.host.getConnection().send(protocol);
                }
            }
        } else if (a.getActionCommand().equals("Refresh")) {
            Protocol protocol = this.host.getProtocol().newProtocol("EDITOR_COMMAND");
            protocol.setString("USER", this.host.getServer().getNick());
            protocol.setString("COMMAND", "Refresh");
            this.host.getConnection().send(protocol);
        } else if (a.getActionCommand().equals("Remove")) {
            if (this.mapList.getSelectedValue() != null) {
                String selectedChat = (String) this.mapList.getSelectedValue();
                // Only Remove asks for confirmation. No request is sent unless the user chooses
                // Yes.
                int selectedValue = JOptionPane.showConfirmDialog(this,
                        "M\u00f6chtest du die Map " + selectedChat + " wirklich vom Server L\u00f6schen?",
                        "Map wirklich L\u00f6schen", JOptionPane.YES_NO_OPTION);
                if (selectedValue == JOptionPane.YES_OPTION) {
                    Protocol protocol = this.host.getProtocol().newProtocol("EDITOR_COMMAND");
                    protocol.setString("USER", this.host.getServer().getNick());
                    protocol.setString("COMMAND", "Remove:" + selectedChat);
                    this.host.getConnection().send(protocol);
                }
            }
        }
    }

    /**
     * Setzt die Liste der Maps neu.
     * 
     * @param maps
     *            Die Maps, durch '#' getrennt, die in der Liste angezeigt werden sollen
     */
    public void setMapList(String maps) {
        // An empty string clears the list. A null argument throws. "a#b" yields two entries, and
        // a map name containing '#' would be split.
        if (!maps.equals("")) {
            // A fresh model replaces the old one instead of being appended to.
            this.mapListModel = new DefaultListModel();
            for (String s : maps.split("#")) {
                this.mapListModel.addElement(s);
            }
            this.mapList.setModel(mapListModel);
        } else {
            this.mapListModel.clear();
        }
    }
}
