/*
 * Exercises the target pane's word prompter through simulated keystrokes, then calls its matching
 * rule and the shortcuts reader directly. Before each test a fresh temporary shortcuts file is
 * written and the project's units are replaced by three lines of content. The prompter is then
 * switched on and the shortcuts reloaded, and the prompter is switched off again after each test.
 * The shared frame and pane are reached by the helpers type, press and active, which run their
 * work on the Swing event thread through TestApp.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The prompter of the target pane, then its matching rules and the shortcuts file.
 */
public class PrompterTest {

    /**
     * TestApp.start builds the frame only on its first call and returns that same frame
     * afterwards, so every test here and in other classes works on one window.
     */
    static MainView frame;
    static JTextPane pane;

    @BeforeEach
    public void start() throws Exception {
        frame = TestApp.start();
        pane = frame.getTargetPane();
        // The tab separates the abbreviation from its expansion, so this file yields the one
        // shortcut gotta mapped to "got to go".
        File file = File.createTempFile("shortcuts", ".txt");
        Files.write(file.toPath(), "gotta\tgot to go\n".getBytes(StandardCharsets.UTF_8));
        TestApp.edt(() -> {
            Project p = frame.getProjectView().getProject();
            // Emptying the unit list first leaves exactly the three added lines as phrases, which
            // keeps the order of offered choices predictable.
            p.getXLIFF().getCurrentFile().getBody().getTransUnits().clear();
            p.addContent("Good morning\ngood night\nHow are you");
            // loadShortcuts reads the path from this preference, so it must be set before the
            // reload below.
            AppPreferences.textShortcutsFile = file.getPath();
            AppPreferences.prompter = true;
            // The source view re-reads the prompter flag here, after it has been set to true.
            frame.getSourceView().updatePrompter();
            frame.getResourceView().getTextShortcuts().loadShortcuts();
            pane.setText("");
        });
    }

    @AfterEach
    public void stop() throws Exception {
        TestApp.edt(() -> {
            // The frame is shared with later test classes, so the prompter is turned off and the
            // pane emptied to leave no state behind.
            AppPreferences.prompter = false;
            frame.getSourceView().updatePrompter();
            pane.setText("");
        });
    }

    /**
     * Sends one KEY_TYPED event per character with VK_UNDEFINED as its key code, all in a single
     * event-thread task, so the characters arrive in order before any later check runs.
     */
    static void type(String s) throws Exception {
        TestApp.edt(() -> {
            for (char c : s.toCharArray())
                pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
        });
    }

    /**
     * KEY_PRESSED carries a key code and CHAR_UNDEFINED; it is used for navigation keys such as
     * Down, Enter and Escape.
     */
    static void press(int code) throws Exception {
        TestApp.edt(() -> pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    static boolean active() throws Exception {
        return TestApp.call(() -> frame.getSourceView().isPrompterActive());
    }

    @Test
    public void typedWordOffersShortcutsAndPhrasesAndEnterInsertsTheChoice() throws Exception {
        type("go");
        // waitFor polls for up to ten seconds because the prompter may open after the typed events
        // have been handled.
        assertTrue(TestApp.waitFor(() -> frame.getSourceView().isPrompterActive()));
        // shortcut text first, then the phrases: Down picks "Good morning"
        press(KeyEvent.VK_DOWN);
        // Enter replaces the typed "go" with "Good morning", and the prompter closes.
        press(KeyEvent.VK_ENTER);
        assertFalse(active());
        // The new word after the space again matches the shortcut gotta and both Good phrases, so
        // the prompter reopens.
        type(" go");
        assertTrue(TestApp.waitFor(() -> frame.getSourceView().isPrompterActive()));
        // With nothing moved, Enter takes the first choice, the shortcut text "got to go", giving
        // "Good morning got to go".
        press(KeyEvent.VK_ENTER);
        assertEquals("Good morning got to go", TestApp.call(() -> pane.getText()));
    }

    @Test
    public void escapeClosesWithoutInserting() throws Exception {
        // "ho" matches "How are you" regardless of case, which is enough to open the prompter.
        type("ho");
        assertTrue(TestApp.waitFor(() -> frame.getSourceView().isPrompterActive()));
        press(KeyEvent.VK_ESCAPE);
        assertFalse(active());
        assertEquals("ho", TestApp.call(() -> pane.getText()));
    }

    @Test
    public void matchesWordsOfTwoOrMoreCharactersIgnoringCase() {
        List<String> phrases = List.of("Good morning", "good night", "go", "Hello");
        Map<String, String> shortcuts = Map.of("brb", "be right back");
        // One character is too short to match anything.
        assertEquals(List.of(), Prompter.match("g", phrases, shortcuts));
        // Both Good phrases start with "go" in any case; the phrase "go" itself, equal to the
        // typed word, is not offered.
        assertEquals(List.of("Good morning", "good night"), Prompter.match("GO", phrases, shortcuts));
        // A shortcut matches by the start of its key, and its expansion is what is returned.
        assertEquals(List.of("be right back"), Prompter.match("br", phrases, shortcuts));
        // Only the start of a phrase counts, so a later word such as morning finds nothing.
        assertEquals(List.of(), Prompter.match("morning", phrases, shortcuts));
    }

    @Test
    public void shortcutsFileLinesWithoutTabAreSkipped() throws Exception {
        File file = File.createTempFile("shortcuts", ".txt");
        // The middle line has no tab and is dropped, and the UTF-8 é must come back unchanged in
        // the expansion.
        Files.write(file.toPath(), "caf\tcafé au lait\nno tab here\nty\tthank you\n".getBytes(StandardCharsets.UTF_8));
        AppPreferences.textShortcutsFile = file.getPath();
        TextShortcuts ts = new TextShortcuts();
        ts.loadShortcuts();
        assertEquals(Map.of("caf", "café au lait", "ty", "thank you"), ts.getShortcuts());
    }
}
