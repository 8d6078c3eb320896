package linguist;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Key strokes of the Action menu items.
 */
public class KeyPreferences {

    /**
     * k2 next, k3 previous, k6 remove, k7 refresh, k107 delete; null for an unknown key.
     */
    public static KeyStroke getKeyStroke(String key) {
        int mod = AppPreferences.operatingSystem == 1 ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        switch (key) {
            case "k2":
                return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, mod);
            case "k3":
                return KeyStroke.getKeyStroke(KeyEvent.VK_UP, mod | InputEvent.SHIFT_DOWN_MASK);
            case "k6":
                return KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, mod | InputEvent.SHIFT_DOWN_MASK);
            case "k7":
                return KeyStroke.getKeyStroke(KeyEvent.VK_R, mod);
            case "k107":
                return KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, mod | InputEvent.SHIFT_DOWN_MASK);
            default:
                return null;
        }
    }
}
