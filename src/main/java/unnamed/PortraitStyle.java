/*
 * Maps unit ids to portrait styles, each a background colour, a foreground colour and a table from
 * layer names to image file paths. getPortrait fills a static cache on its first call and then
 * serves shared instances from it. hasClosedFace and the two hex helpers build on that lookup. The
 * hex helpers fall back to a fixed default colour when a unit is null or has no style, and they
 * format the colour as six lowercase hex digits.
 */
package unnamed;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import telvotia.graphic.PortraitMapping$Exception;

public class PortraitStyle {

    /**
     * Used by the hex helpers whenever no style gives a foreground.
     */
    public static final Color defaultColor = new Color(255, 246, 169);
    /**
     * The single-space key names the closed-face layer. The table below writes the same literals
     * these constants hold, and hasClosedFace tests for " " directly.
     */
    public static final String CLOSED_LAYER = " ";
    public static final String BLINK_LAYER = "BLINK";
    public static final String BOX_LAYER = "BOX";
    public static final String FG_LAYER = "FG";
    public static final String BG_LAYER = "BG";
    public static final String BG3_LAYER = "BG3";
    public static final String BG2_LAYER = "BG2";
    /**
     * Filled once and then only read through getPortrait; keys are unit ids, negative for the
     * special entries.
     */
    private static final Map<Integer, PortraitStyle> portraits = new HashMap<Integer, PortraitStyle>();

    public static PortraitStyle getPortrait(int id) {
        // The cache counts as unfilled while it is empty, so the table is built on the first
        // lookup. Later calls return the same instances, so any setter called on a returned style
        // changes it for every later caller.
        if (portraits.isEmpty()) {
            // Special units
            portraits.put(-100, new PortraitStyle(Color.BLACK, new Color(198, 156, 109))
                    .addLayer(" ", "portrait_face_millstein-closed_001.gif")
                    .addLayer("BLINK", "portrait_face_millstein-blink_001...alwayscopy.gif")
                    .addLayer("BOX", "portraitbox_blue_001.png")
                    .addLayer("A", "portrait_face_millstein-a_001.gif")
                    .addLayer("E", "portrait_face_millstein-e_001.gif")
                    .addLayer("O", "portrait_face_millstein-o_001.gif")
                    .addLayer("U", "portrait_face_millstein-u_001.gif")
                    .addLayer("M", "portrait_face_millstein-m_001.gif")
                    .addLayer("L", "portrait_face_millstein-l_001.gif"));
            // Each style passes background first and foreground second, then chains its layers.
            // Layer keys vary per unit; here FG appears, while others use BG, BG2 or BG3.
            portraits.put(-101, new PortraitStyle(Color.BLACK, new Color(109, 188, 179))
                    .addLayer(" ", "portrait_face_arthor-closed_001.gif")
                    .addLayer("BLINK", "portrait_face_arthor-blink_001...alwayscopy.gif")
                    .addLayer("BOX", "portraitbox_blue_003.png")
                    .addLayer("FG", "portrait_fg_arthor_001.gif")
                    .addLayer("A", "portrait_face_arthor-a_001.gif")
                    .addLayer("E", "portrait_face_arthor-e_001.gif")
                    .addLayer("O", "portrait_face_arthor-o_001.gif")
                    .addLayer("U", "portrait_face_arthor-u_001.gif")
                    .addLayer("M", "portrait_face_arthor-m_001.gif")
                    .addLayer("L", "portrait_face_arthor-l_001.gif"));
            portraits.put(-102, new PortraitStyle(Color.WHITE, new Color(164, 1, 248))
                    .addLayer(" ", "portrait_face_elisan-closed_001.gif")
                    .addLayer("BLINK", "portrait_face_elisan-blink_001...alwayscopy.gif")
                    .addLayer("BOX", "portraitbox_blue_003.png")
                    .addLayer("A", "portrait_face_elisan-a_001.gif")
                    .addLayer("E", "portrait_face_elisan-e_001.gif")
                    .addLayer("O", "portrait_face_elisan-o_001.gif")
                    .addLayer("U", "portrait_face_elisan-u_001.gif")
                    .addLayer("M", "portrait_face_elisan-m_001.gif")
                    .addLayer("L", "portrait_face_elisan-l_001.gif"));
            portraits.put(-103, new PortraitStyle(Color.BLACK, new Color(255, 172, 111))
                    .addLayer(" ", "portrait_face_ponti-closed_001.gif")
                    .addLayer("BLINK", "portrait_face_ponti-blink_001...alwayscopy.gif")
                    .addLayer("BOX", "portraitbox_blue_004.png")
                    .addLayer("A", "portrait_face_ponti-a_001.gif")
                    .addLayer("E", "portrait_face_ponti-e_001.gif")
                    .addLayer("O", "portrait_face_ponti-o_001.gif")
                    .addLayer("U", "portrait_face_ponti-u_001.gif")
                    .addLayer("M", "portrait_face_ponti-m_001.gif")
                    .addLayer("L", "portrait_face_ponti-l_001.gif"));
            portraits.put(-1, new PortraitStyle(Color.BLACK, new Color(255, 180, 209))
                    .addLayer(" ", "portrait_face_queen-closed_001.gif")
                    .addLayer("BLINK", "portrait_face_queen-blink_001...alwayscopy.gif")
                    .addLayer("BOX", "portraitbox_blue_003.png")
                    .addLayer("A", "portrait_face_queen-a_001.gif")
                    .addLayer("E", "portrait_face_queen-e_001.gif")
                    .addLayer("O", "portrait_face_queen-o_001.gif")
                    .addLayer("U", "portrait_face_queen-u_001.gif")
                    .addLayer("M", "portrait_face_queen-m_001.gif")
                    .addLayer("L", "portrait_face_queen-l_001.gif"));
            // Normal units
            portraits.put(0, new PortraitStyle(Color.BLACK, new Color(138, 183, 128))
                    .addLayer(" ", "../_units/portraits/landwehr/portrait_face_landwehr-closed_001.gif")
                    .addLayer("BLINK", "../_units/portraits/landwehr/portrait_face_landwehr-blink_001...alwayscopy.gif")
                    .addLayer("BOX", "../_units/portraits/frames/portraitbox_blue_002.png")
                    .addLayer("BG3", "../_units/portraits/landwehr/portrait_bg3_landwehr_001.gif")
                    .addLayer("BG2", "../_units/portraits/landwehr/portrait_bg2_landwehr_001.gif")
                    .addLayer("A", "../_units/portraits/landwehr/portrait_face_landwehr-a_001.gif")
                    .addLayer("E", "../_units/portraits/landwehr/portrait_face_landwehr-e_001.gif")
                    .addLayer("O", "../_units/portraits/landwehr/portrait_face_landwehr-o_001.gif")
                    .addLayer("U", "../_units/portraits/landwehr/portrait_face_landwehr-u_001.gif")
                    .addLayer("M", "../_units/portraits/landwehr/portrait_face_landwehr-m_001.gif")
                    .addLayer("L", "../_units/portraits/landwehr/portrait_face_landwehr-l_001.gif"));

            portraits.put(1, new PortraitStyle(Color.BLACK, new Color(255, 217, 49))
                    .addLayer(" ", "portrait_face_catapult-closed_001.gif")
                    .addLayer("BLINK", "portrait_face_catapult-blink_001...alwayscopy.gif")
                    .addLayer("BOX", "portraitbox_blue_001.png")
                    .addLayer("BG", "portrait_bg_catapult_001.gif")
                    .addLayer("A", "portrait_face_catapult-a_001.gif")
                    .addLayer("E", "portrait_face_catapult-e_001.gif")
                    .addLayer("O", "portrait_face_catapult-o_001.gif")
                    .addLayer("U", "portrait_face_catapult-u_001.gif")
                    .addLayer("M", "portrait_face_catapult-m_001.gif")
                    .addLayer("L", "portrait_face_catapult-l_001.gif"));

            portraits.put(2, new PortraitStyle(Color.WHITE, new Color(110, 165, 56))
                    .addLayer(" ", "portrait_face_archer-closed_001.gif")
                    .addLayer("BLINK", "portrait_face_archer-blink_001...alwayscopy.gif")
                    .addLayer("BG3", "portrait_bg3_archer_001.gif")
                    .addLayer("BG2", "portrait_bg2_archer_001.gif")
                    .addLayer("BG", "portrait_bg_archer_001.gif")
                    .addLayer("BOX", "portraitbox_blue_001.png")
                    .addLayer("A", "portrait_face_archer-a_001.gif")
                    .addLayer("E", "portrait_face_archer-e_001.gif")
                    .addLayer("O", "portrait_face_archer-o_001.gif")
                    .addLayer("U", "portrait_face_archer-u_001.gif")
                    .addLayer("M", "portrait_face_archer-m_001.gif")
                    .addLayer("L", "portrait_face_archer-l_001.gif"));
            // Ids 3 to 7 carry colours only and no layers, so hasClosedFace returns false for
            // them.
            portraits.put(3, new PortraitStyle(Color.BLACK, Color.LIGHT_GRAY));
            portraits.put(4, new PortraitStyle(Color.BLACK, Color.WHITE));
            portraits.put(5, new PortraitStyle(Color.WHITE, new Color(0, 0, 0)));
            portraits.put(6, new PortraitStyle(Color.BLACK, new Color(0, 180, 180)));
            portraits.put(7, new PortraitStyle(Color.BLACK, new Color(255, 160, 0)));


        }
        // Any id not in the table, such as 8 or -2, returns null, and callers must handle that.
        return portraits.get(id);
    }

    /**
     * True only for ids whose style has a " " layer; unknown ids give false instead of failing on
     * null.
     */
    public static boolean hasClosedFace(int id) {
        PortraitStyle ps = getPortrait(id);
        if (ps == null) return false;
        return (ps.getLayers().containsKey(" "));
    }
    private Map<String, String> layers = new HashMap<String, String>();
    private Color background = Color.BLACK;
    private Color foreground = Color.WHITE;

    /**
     * Private, so styles exist only through the table in getPortrait.
     */
    private PortraitStyle(Color background, Color foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    /**
     * Returns this so that layer entries can be chained right after construction. Adding an
     * existing key replaces its file.
     */
    private PortraitStyle addLayer(String layer, String file) {
        try {
            layers.put(layer, file);
            return this;
        } catch (PortraitMapping$Exception e) {
            return null;
        }
    }

    /**
     * Returns the style's own map, so changes to it alter the cached style.
     */
    public Map<String, String> getLayers() {
        return layers;
    }

    /**
     * Replaces the whole layer table of a shared cached style.
     */
    public void setLayers(Map<String, String> layers) {
        try {
            this.layers = layers;
        } catch (PortraitMapping$Exception e) {
        }
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        try {
            this.background = background;
        } catch (PortraitMapping$Exception e) {
        }
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        try {
            this.foreground = foreground;
        } catch (PortraitMapping$Exception e) {
        }
    }

    /**
     * Falls back to defaultColor when the unit is null or has no style. For example, defaultColor
     * (255, 246, 169) yields "fff6a9".
     */
    public static String getPortraitForegroundHex(UnitDefinition unit) {
        Color color = null;
        if (unit != null) {
            PortraitStyle portrait = getPortrait(unit.getId());
            if (portrait != null) {
                color = portrait.getForeground();
            }
        }
        if (color == null) {
            color = PortraitStyle.defaultColor;
        }

        // toHexString drops leading zeros, so each channel is padded to two digits; id 6's
        // foreground (0, 180, 180) gives "00b4b4" and not "0b4b4".
        return padLeft(Integer.toHexString(color.getRed()), "0", 2) +
                padLeft(Integer.toHexString(color.getGreen()), "0", 2) +
                padLeft(Integer.toHexString(color.getBlue()), "0", 2);
    }

    /**
     * Same lookup and fallback as getPortraitForegroundHex, but the colour is brightened before
     * formatting.
     */
    public static String getPortraitBrighterHex(UnitDefinition unit) {
        Color color = null;
        if (unit != null) {
            PortraitStyle portrait = getPortrait(unit.getId());
            if (portrait != null) {
                color = portrait.getForeground();
            }
        }
        if (color == null) {
            color = PortraitStyle.defaultColor;
        }

        // Color.brighter divides each channel by 0.7 and caps it at 255, so defaultColor becomes
        // (255, 255, 241), or "fffff1".
        color = color.brighter();

        return padLeft(Integer.toHexString(color.getRed()), "0", 2) +
                padLeft(Integer.toHexString(color.getGreen()), "0", 2) +
                padLeft(Integer.toHexString(color.getBlue()), "0", 2);
    }

    /**
     * Prepends padChar until the string reaches length. Longer strings are returned unchanged, so
     * "a" becomes "0a" and "ff" stays "ff".
     */
    private static String padLeft(String s, String padChar, int length) {
        try {
            while (s.length() < length) {
                s = padChar + s;
            }
            return s;
        } catch (PortraitMapping$Exception e) {
            return null;
        }
    }
}
