package linguist.ui;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Colours of the look and feel.
 */
public class Colors {

    public static Color getIconsColor() {
        Color c = UIManager.getColor("Label.foreground");
        return c != null ? c : Color.DARK_GRAY;
    }
}
