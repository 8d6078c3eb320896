package linguist;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Helpers for inline codes (tags such as &lt;x1/&gt;) in segment text.
 */
public class XMLHelper {

    private static final Pattern TAG = Pattern.compile("<[^<>]+>");

    /** The text without its inline codes. */
    public static String parseTags(String s) {
        return TAG.matcher(s).replaceAll("");
    }

    /** The split position in s counted without inline codes. */
    public static int getSplitPostion(String s) {
        return parseTags(s).length();
    }

    /** The offset in s after pos characters that are not inline codes. */
    public static int setSplitPostion(String s, int pos) {
        Matcher m = TAG.matcher(s);
        int i = 0;
        int plain = 0;
        while (m.find()) {
            if (plain + m.start() - i >= pos)
                break;
            plain += m.start() - i;
            i = m.end();
        }
        return i + pos - plain;
    }

    /** Draws the inline codes of doc in font. */
    public static void markTags(StyledDocument doc, Font font) {
        try {
            Matcher m = TAG.matcher(doc.getText(0, doc.getLength()));
            SimpleAttributeSet a = new SimpleAttributeSet();
            StyleConstants.setBold(a, font.isBold());
            StyleConstants.setFontSize(a, font.getSize());
            while (m.find())
                doc.setCharacterAttributes(m.start(), m.end() - m.start(), a, false);
        } catch (Exception ex) {
        }
    }

    /** Puts the source's inline codes, in order, in the place of the "|" placeholders. */
    public static String replacePipesWithTags(String source, String translation) {
        List<String> tags = new ArrayList<>();
        Matcher m = TAG.matcher(source);
        while (m.find())
            tags.add(m.group());
        StringBuilder sb = new StringBuilder();
        int k = 0;
        for (char c : translation.toCharArray()) {
            if (c == '|' && k < tags.size())
                sb.append(tags.get(k++));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** r in the case of key: all upper case, capitalised, or as it is. */
    public static String adaptCase(String key, String r) {
        if (key.length() > 1 && key.equals(key.toUpperCase()) && !key.equals(key.toLowerCase()))
            return r.toUpperCase();
        if (key.length() > 0 && Character.isUpperCase(key.charAt(0)) && r.length() > 0)
            return Character.toUpperCase(r.charAt(0)) + r.substring(1);
        return r;
    }
}
