package linguist.text;

import javax.swing.text.MutableAttributeSet;

/**
 * Style attributes of the target pane beyond StyleConstants.
 */
public class TargetStyleConstants {

    /** Marks text to be drawn with a coloured (spell check) underline. */
    public static final Object ColorUnderline = "colorUnderline";

    public static void setColorUnderline(MutableAttributeSet a, boolean b) {
        a.addAttribute(ColorUnderline, b);
    }
}
