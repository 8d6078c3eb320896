/*
 * Runs the real frame through TestApp, places strings on the system clipboard and checks what the
 * target pane holds once the watcher has had time to poll. Each test starts from an empty pane set
 * by clear(), and reads the pane on the event thread through TestApp.call. The three tests cover a
 * short string being skipped, the pause button, and text the program copies itself.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Clipboard input: text copied elsewhere lands in the target pane unless paused or set by the
 * program itself.
 */
public class ClipboardTest {

    /**
     * Shared by the static helpers, so clear() reassigns both before every test rather than
     * holding one fixed instance.
     */
    static MainView frame;
    static JTextPane pane;

    @BeforeEach
    public void clear() throws Exception {
        frame = TestApp.start();
        pane = frame.getTargetPane();
        // Emptied on the event thread so that text grabbed during an earlier test cannot satisfy
        // the equality checks of this one.
        TestApp.edt(() -> pane.setText(""));
    }

    static void copy(String s) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
    }

    static String text() throws Exception {
        return TestApp.call(() -> pane.getText());
    }

    /** Waits past a few polls of the watcher. */
    static void pause() throws Exception {
        Thread.sleep(1500);
    }

    /**
     * Depth-first search by button label. The first match in component order wins, and null means
     * no button in the tree has that text.
     */
    static AbstractButton button(Component c, String name) {
        if (c instanceof AbstractButton && name.equals(((AbstractButton) c).getText()))
            return (AbstractButton) c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = button(child, name);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    @Test
    public void copiedTextOfThreeOrMoreCharactersIsGrabbed() throws Exception {
        String fca = AppPreferences.fca;
        copy("Guten Tag");
        assertTrue(TestApp.waitFor(() -> pane.getText().equals("Guten Tag" + fca)));
        // The two-letter copy is followed by a pause so that the watcher sees it before it is
        // replaced. The final expected text then shows that "ab" was never appended.
        copy("ab");
        pause();
        copy("Wie geht's");
        assertTrue(TestApp.waitFor(() -> pane.getText().equals("Guten Tag" + fca + "Wie geht's" + fca)), text());
    }

    @Test
    public void pauseButtonStopsAndResumesListening() throws Exception {
        // The button labelled "P" turns to "R" while listening is paused and back to "P" on
        // resume. The assertions check both labels.
        AbstractButton p = button(frame.getTargetView().getToolBar(), "P");
        TestApp.edt(p::doClick);
        assertEquals("R", p.getText());
        copy("while paused");
        pause();
        assertEquals("", text());
        TestApp.edt(p::doClick);
        assertEquals("P", p.getText());
        copy("after resume");
        assertTrue(TestApp.waitFor(() -> pane.getText().equals("after resume" + AppPreferences.fca)), text());
    }

    @Test
    public void textThatTheProgramCopiesIsNotGrabbedBack() throws Exception {
        // The clipboard really holds the phrase, as the next line asserts. So the empty pane after
        // the pause shows that the watcher skipped it, not that the copy failed.
        TestApp.edt(() -> frame.getResourceView().addTargetToClipboard("own phrase"));
        assertEquals("own phrase", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        pause();
        assertEquals("", text());
    }
}
