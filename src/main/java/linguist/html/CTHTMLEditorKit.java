package linguist.html;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import linguist.ui.HTMLFormat;

/**
 * The HTML kit of the Memory pane: its own style sheet, with the rules of HTMLFormat.
 */
public class CTHTMLEditorKit extends HTMLEditorKit {

    private static StyleSheet styles;

    /** The Memory pane's style sheet, shared by the documents this kit creates. */
    public static StyleSheet getStyles() {
        if (styles == null) {
            styles = new StyleSheet();
            styles.addStyleSheet(new HTMLEditorKit().getStyleSheet());
            styles.addRule(HTMLFormat.getMemoryStyles());
        }
        return styles;
    }

    @Override
    public StyleSheet getStyleSheet() {
        return getStyles();
    }
}
