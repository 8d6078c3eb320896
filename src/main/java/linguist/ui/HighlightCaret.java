package linguist.ui;

import javax.swing.text.DefaultCaret;

/**
 * A caret whose selection stays highlighted when the pane loses the focus.
 */
public class HighlightCaret extends DefaultCaret {

    @Override
    public void setSelectionVisible(boolean visible) {
        super.setSelectionVisible(true);
    }
}
