package linguist.ui;

import javax.swing.text.html.StyleSheet;

import linguist.AppPreferences;
import linguist.html.CTHTMLEditorKit;

/**
 * Styles of the HTML views: the Focus page (a WebView) and the Memory pane.
 */
public class HTMLFormat {

    /** The style block of the Focus page: the user's prompts (#user) and the AI's answers (#chat). */
    public static String chatStyles = "<style>\n"
            + "body { font-family: sans-serif; font-size: 16px; line-height: 1.5; margin: 12px 24px; color: #202020; background: #ffffff; }\n"
            + "#user { margin: 14px 0 6px 0; padding: 6px 10px; border-left: 4px solid #086c6c; background: #eef6f6; }\n"
            + "#chat { margin: 6px 0 14px 0; padding: 4px 10px; }\n"
            + "pre, code { font-family: monospace; background: #f2f2f2; }\n"
            + "pre { padding: 8px; overflow-x: auto; }\n"
            + "table { border-collapse: collapse; }\n"
            + "td, th { border: 1px solid #cccccc; padding: 4px 8px; }\n"
            + "</style>\n";

    /**
     * The Memory pane's rules: a table of units (td.src, td.tgt, td.no with the unit's link), the
     * headings of the repetition groups (td.group), the header line (p.head), and the larger font
     * of one-unit pages: flash and test (table.big). Sizes come from the preferences.
     */
    public static String getMemoryStyles() {
        int size = AppPreferences.tfontsize;
        return "body { font-family: " + AppPreferences.tfontname + "; font-size: " + size + "pt; margin: 6px; }\n"
                + "table { width: 100%; }\n"
                + "td { font-size: " + size + "pt; padding: 4px; vertical-align: top; }\n"
                + "td.no { font-size: " + (AppPreferences.tfontsize - 4) + "pt; width: 30px; }\n"
                + "td.src { width: 50%; }\n"
                + "td.group { font-weight: bold; color: #086c6c; padding-top: 10px; }\n"
                + "table.big td { font-size: " + AppPreferences.tfontsize2 + "pt; padding: 12px; }\n"
                + "p.head { font-size: " + (AppPreferences.tfontsize - 2) + "pt; color: #606060; }\n"
                + "a { color: #086c6c; }\n";
    }

    /**
     * Applies the current font sizes to the Memory pane's style sheet.
     */
    public static void setStyles() {
        StyleSheet sheet = CTHTMLEditorKit.getStyles();
        sheet.addRule(getMemoryStyles());
    }
}
