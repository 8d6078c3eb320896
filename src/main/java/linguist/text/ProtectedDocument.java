/*
 * Installs itself as the DocumentFilter of the pane's document and silently drops any insert,
 * remove or replace that touches a protected range. Ranges are stored as document Positions, so
 * they shift along with edits made elsewhere. reset forgets the ranges but keeps the filter;
 * removeProtection detaches the filter as well.
 */
package linguist.text;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Position;

/**
 * Protects ranges of a pane's document (tags) against editing.
 */
public class ProtectedDocument extends DocumentFilter {

    private AbstractDocument doc;
    /**
     * Each entry is {start, end} of one protected range.
     */
    private List<Position[]> ranges = new ArrayList<>();
    private boolean track = false;

    public ProtectedDocument(JTextPane pane) {
        doc = (AbstractDocument) pane.getDocument();
        doc.setDocumentFilter(this);
    }

    public void protect(int from, int to) {
        try {
            // When an offset is invalid, the exception is swallowed and no range is added.
            ranges.add(new Position[]{doc.createPosition(from), doc.createPosition(to)});
        } catch (BadLocationException ex) {
        }
    }

    public void reset() {
        ranges.clear();
    }

    public void trackChanges(boolean tc) {
        track = tc;
    }

    public void removeProtection() {
        doc.setDocumentFilter(null);
        ranges.clear();
    }

    private boolean isProtected(int offset, int length) {
        for (Position[] r : ranges) {
            // This is an overlap test. For range 5..10, removing 3 characters at 8 is blocked
            // (8<10 and 11>5), while removing at 10 is allowed (10<10 fails).
            if (offset < r[1].getOffset() && offset + length > r[0].getOffset())
                return true;
            // An insert (length 0) is blocked only strictly inside a range, so typing right at 5
            // or at 10 still works.
            if (length == 0 && offset > r[0].getOffset() && offset < r[1].getOffset())
                return true;
        }
        return false;
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        if (!isProtected(offset, length))
            super.remove(fb, offset, length);
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String s, AttributeSet a) throws BadLocationException {
        if (!isProtected(offset, 0))
            super.insertString(fb, offset, s, a);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String s, AttributeSet a) throws BadLocationException {
        if (!isProtected(offset, length))
            super.replace(fb, offset, length, s, a);
    }
}
