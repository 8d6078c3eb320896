package linguist;

import javax.swing.JWindow;

/**
 * The glossary tip window.
 */
public class GlossaryTip extends JWindow {

    public void hideInfo() {
        setVisible(false);
    }
}
