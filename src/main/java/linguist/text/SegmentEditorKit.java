package linguist.text;

import javax.swing.text.StyledEditorKit;

/**
 * Editor kit of the target pane: styled text that wraps long lines.
 */
public class SegmentEditorKit extends StyledEditorKit {
}
