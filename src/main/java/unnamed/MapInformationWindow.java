/*
 * Lets the user edit a map header in a small form and hands the edited header to the editor.
 * buildLayout fills a two-column grid with one label and one input per value, prefilled from the
 * given header. On OK, actionPerformed parses every field into a fresh MapHeader and checks sizes
 * and counts. If anything fails, an error dialog appears and the window stays open with the input
 * kept. Only a valid header reaches the host, after which the window closes; Cancel closes without
 * touching the host.
 */
package unnamed;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import telvotia.datastructures.MapHeader;

/**
 * Dieses Fenster zeigt die Informationen einer Map (MapHeader) an und lässt sie bearbeiten. Mit "OK"
 * wird ein neuer MapHeader aus den Feldern erstellt und dem Editor übergeben.
 */
public class MapInformationWindow extends BaseFrame implements ActionListener {
    private static final long serialVersionUID = 1L;

    /**
     * Größte Kantenlänge einer Map; die Größe wird als byte verschickt.
     */
    private static final int MAX_SIZE = 127;

    /**
     * Der EditorContext, dem der MapHeader übergeben wird
     */
    private EditorContext host;

    /**
     * Assigned in buildLayout and read in actionPerformed, so the layout must be built before any
     * button can be pressed.
     */
    private JTextField nameField, xSizeField, ySizeField, playersField, minPlayersField, teamsField,
            maxUnitsField, maxPointsField, playerTeamField;

    private JComboBox gameModeBox;

    private JCheckBox reinforcementBox;

    /**
     * Erstellt das Fenster mit den Werten des übergebenen MapHeaders.
     * 
     * @param host
     *            Der MapEditor, dem der neue MapHeader übergeben wird
     * @param header
     *            Der MapHeader, dessen Werte angezeigt werden; er selbst wird nicht verändert
     */
    public MapInformationWindow(EditorContext host, MapHeader header) {
        super("Map Informationen");
        // Closing the window by its frame disposes it without calling the host, the same outcome
        // as Cancel.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.host = host;
        this.buildLayout(header);
    }

    /**
     * Diese Methode erstellt das Layout des Fensters: eine Beschriftung und ein Feld pro Wert.
     */
    private final void buildLayout(MapHeader header) {
        // Zero rows lets the grid grow as needed, with exactly two columns, so components pair up
        // strictly in the order they are added. Adding one extra component would shift every label
        // against its input.
        this.setLayout(new GridLayout(0, 2));

        this.nameField = this.addField("Name:", header.mapName);
        this.xSizeField = this.addField("Breite:", "" + header.xSize);
        this.ySizeField = this.addField("H\u00f6he:", "" + header.ySize);
        this.playersField = this.addField("Spieler:", "" + header.numPlayers);
        this.minPlayersField = this.addField("Min. Spieler:", "" + header.minPlayers);
        this.teamsField = this.addField("Teams:", "" + header.numTeams);

        /* Team jedes Spielers, durch ',' getrennt */
        String playerTeam = "";
        // Joins the bytes with commas, e.g. {0,1,1} becomes "0,1,1"; an empty array gives an empty
        // field.
        for (int i = 0; i < header.playerTeam.length; i++) {
            playerTeam += (i > 0 ? "," : "") + header.playerTeam[i];
        }
        this.playerTeamField = this.addField("Teams der Spieler:", playerTeam);

        /* Spielmodus; der Index in GAME_TYPE_NAMES ist die Nummer des Modus */
        this.getContentPane().add(new JLabel("Spielmodus:"));
        this.gameModeBox = new JComboBox(GameConstants.GAME_TYPE_NAMES);
        // An out-of-range mode leaves the box on its default first entry, so pressing OK then
        // stores index 0.
        if (header.gameMode >= 0 && header.gameMode < GameConstants.GAME_TYPE_NAMES.length) {
            this.gameModeBox.setSelectedIndex(header.gameMode);
        }
        this.getContentPane().add(this.gameModeBox);

        this.maxUnitsField = this.addField("Max. Einheiten:", "" + header.maxUnits);
        this.maxPointsField = this.addField("Punkte:", "" + header.maxPoints);

        this.getContentPane().add(new JLabel("Verst\u00e4rkung:"));
        this.reinforcementBox = new JCheckBox();
        this.reinforcementBox.setSelected(header.hasReinforcement);
        this.getContentPane().add(this.reinforcementBox);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(this);
        this.getContentPane().add(okButton);

        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(this);
        this.getContentPane().add(cancelButton);

        this.pack();
        this.setResizable(false);
    }

    /**
     * Fügt eine Beschriftung und ein Textfeld hinzu.
     */
    private final JTextField addField(String label, String value) {
        this.getContentPane().add(new JLabel(label));
        // 12 is the preferred width in columns, not a length limit.
        JTextField field = new JTextField(value, 12);
        this.getContentPane().add(field);
        return field;
    }

    @Override
    public void actionPerformed(ActionEvent a) {
        // A JButton's action command defaults to its text, so these comparisons depend on the
        // button labels "OK" and "Abbrechen".
        if (a.getActionCommand().equals("OK")) {
            // A new header is filled, so the one shown in the form is never changed, even when
            // parsing fails halfway.
            MapHeader header = new MapHeader();
            try {
                header.mapName = this.nameField.getText();
                header.xSize = Integer.parseInt(this.xSizeField.getText().trim());
                header.ySize = Integer.parseInt(this.ySizeField.getText().trim());
                header.numPlayers = Integer.parseInt(this.playersField.getText().trim());
                header.minPlayers = Integer.parseInt(this.minPlayersField.getText().trim());
                header.numTeams = Integer.parseInt(this.teamsField.getText().trim());
                header.gameMode = (byte) this.gameModeBox.getSelectedIndex();
                header.maxUnits = Integer.parseInt(this.maxUnitsField.getText().trim());
                header.maxPoints = Integer.parseInt(this.maxPointsField.getText().trim());
                header.hasReinforcement = this.reinforcementBox.isSelected();

                /* Ein Team pro Spieler; fehlende Einträge bleiben 0 */
                header.playerTeam = new byte[Math.max(0, header.numPlayers)];
                // Example: "1,,2" leaves entry 1 at 0, and with 2 players "1,2,3" ignores the 3. A
                // negative player count gives an empty array, which the range check below then
                // rejects. A value outside the byte range such as "200" throws and ends in the
                // catch.
                String[] teams = this.playerTeamField.getText().split(",");
                for (int i = 0; i < teams.length && i < header.playerTeam.length; i++) {
                    if (teams[i].trim().length() > 0) {
                        header.playerTeam[i] = Byte.parseByte(teams[i].trim());
                    }
                }
            } catch (NumberFormatException e) {
                // The window stays open so the user can correct the text.
                JOptionPane.showMessageDialog(this, "Bitte nur Zahlen eingeben: " + e.getMessage(),
                        "Map Informationen", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Only the sizes and the player and team counts are range-checked here. For example, a
            // width of 127 passes and 128 is rejected.
            if (header.xSize < 1 || header.xSize > MAX_SIZE || header.ySize < 1 || header.ySize > MAX_SIZE
                    || header.numPlayers < 1 || header.numTeams < 1) {
                JOptionPane.showMessageDialog(this, "Die Gr\u00f6\u00dfe muss zwischen 1 und " + MAX_SIZE
                        + " liegen, Spieler und Teams m\u00fcssen mindestens 1 sein.", "Map Informationen",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The host receives the header before the window is disposed.
            this.host.setMapHeader(header);
            this.dispose();
        } else if (a.getActionCommand().equals("Abbrechen")) {
            this.dispose();
        }
    }
}
