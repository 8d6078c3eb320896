package linguist;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Undo manager that groups typing into words: edits are collected into one step until a break.
 */
public class MyUndoListener extends UndoManager {

    private CompoundEdit group;

    @Override
    public synchronized void undoableEditHappened(UndoableEditEvent e) {
        if (group == null) {
            group = new CompoundEdit();
            addEdit(group);
        }
        group.addEdit(e.getEdit());
    }

    /** With b true the next edit starts a new undo step. */
    public synchronized void compoundEditBreak(boolean b) {
        if (b && group != null) {
            group.end();
            group = null;
        }
    }

    /** Ends the current step only when end is true (each typed character its own step). */
    public void compoundEditEnd(boolean end) {
        compoundEditBreak(end);
    }

    public void undoAction() {
        compoundEditBreak(true);
        try {
            if (canUndo())
                undo();
        } catch (CannotUndoException ex) {
        }
    }

    public void redoAction() {
        compoundEditBreak(true);
        try {
            if (canRedo())
                redo();
        } catch (CannotRedoException ex) {
        }
    }

    public synchronized void resetUndoManager() {
        group = null;
        discardAllEdits();
    }
}
