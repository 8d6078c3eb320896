/*
 * Drives the running main window through its menu items, the Options dialog and the project pane,
 * then checks the workflow position, the pane text, the preferences and the AI resource's
 * collected selection. The helpers find menu items by their text, reset the session to numbered
 * phrases, press a dialog button and wait until the dialog is gone. Work on Swing components runs
 * on the event thread through TestApp.edt. A modal dialog is opened with invokeLater, so the test
 * thread stays free to find and answer it. The tests share the static AppPreferences, so values a
 * test changes are set back in finally blocks.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import linguist.ai.AIResource;

/**
 * The main window's own jobs: Find or go to, the Options dialog and the Action menu boxes.
 */
public class MainViewTest {

    /**
     * Looks through every item of every top-level menu for an exact text match and returns null if
     * none matches; callers then fail when they use the result.
     */
    static JMenuItem menuItem(MainView frame, String text) {
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            JMenu menu = frame.getJMenuBar().getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                // JMenu.getItem gives null for entries that are not JMenuItems, such as
                // separators, so those are skipped before the text is compared.
                if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText()))
                    return menu.getItem(j);
            }
        }
        return null;
    }

    /** The session without units, and phrases "Phrase 0".."Phrase n-1" in it. */
    static Project phrases(MainView frame, int n) throws Exception {
        Project project = frame.getProjectView().getProject();
        StringBuilder sb = new StringBuilder();
        // Builds one line per phrase; for n = 3 this gives "Phrase 0\nPhrase 1\nPhrase 2\n", which
        // addContent turns into three units.
        for (int i = 0; i < n; i++)
            sb.append("Phrase ").append(i).append('\n');
        // Unlocks the memory and restores the default page size before clearing, because
        // addContent adds nothing while memoryLock is set and a page size left over from another
        // test would change what the pane shows.
        TestApp.edt(() -> {
            AppPreferences.memoryLock = false;
            AppPreferences.pagesize = AppPreferences.pagesizeDefault;
            project.getXLIFF().getCurrentFile().getBody().getTransUnits().clear();
            project.addContent(sb.toString());
        });
        return project;
    }

    static String pane(MainView frame) {
        return frame.getProjectView().getProjectPane().getText();
    }

    /** Clicks the dialog's button and waits until the code after the dialog has run. */
    static void click(JDialog dialog, String text) throws Exception {
        // Presses the first button whose text matches exactly; get() throws if the dialog has no
        // such button.
        TestApp.edt(() -> TestApp.find(dialog.getContentPane(), JButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().get().doClick());
        assertTrue(TestApp.waitFor(() -> !dialog.isShowing()));
        // An empty task on the event thread acts as a barrier, so work queued by the button's
        // handler has finished before the caller asserts.
        TestApp.edt(() -> { });
    }

    /** File > Find or go to with input s. */
    static void find(MainView frame, String s) throws Exception {
        // invokeLater is used because the Input dialog is modal; clicking through edt would block
        // until the dialog closed.
        SwingUtilities.invokeLater(menuItem(frame, "Find or go to")::doClick);
        JDialog dialog = TestApp.dialog("Input");
        TestApp.edt(() -> TestApp.find(dialog.getContentPane(), JTextField.class).get(0).setText(s));
        click(dialog, "OK");
    }

    @Test
    public void findOrGoToTakesANumberARangeOrText() throws Exception {
        MainView frame = TestApp.start();
        Project project = phrases(frame, 8);
        find(frame, "5");
        // The input is one-based and the workflow position is zero-based, so "5" lands on position
        // 4.
        assertTrue(TestApp.waitFor(() -> project.getXLIFF().getWorkflow().getCurrentPosition() == 4));
        find(frame, "2-3");
        // "2-3" shows the one-based segments 2 and 3, that is "Phrase 1" and "Phrase 2", and
        // leaves out "Phrase 3".
        assertTrue(TestApp.waitFor(() -> pane(frame).contains("Phrase 1") && !pane(frame).contains("Phrase 3")));
        find(frame, "0-0");
        // "0-0" is expected to show only the first phrase and to move the position to 0.
        assertTrue(TestApp.waitFor(() -> pane(frame).contains("Phrase 0") && !pane(frame).contains("Phrase 1")));
        assertEquals(0, project.getXLIFF().getWorkflow().getCurrentPosition());
        // Text that is not a number becomes a search: the pane gains filter links and the resource
        // view keeps the looked-up text.
        find(frame, "Phrase 7");
        assertTrue(TestApp.waitFor(() -> pane(frame).contains("filter_mode_1")));
        assertEquals("Phrase 7", frame.getResourceView().getLookUpText());
        // 99 is beyond the 8 units, so a Message dialog reports it and must be disposed here.
        find(frame, "99");
        JDialog notFound = TestApp.dialog("Message");
        assertNotNull(notFound);
        assertEquals("Segment number 99 not found",
                TestApp.find(notFound.getContentPane(), JOptionPane.class).get(0).getMessage());
        TestApp.edt(notFound::dispose);
    }

    /** The Options dialog, opened with the O button. */
    static JDialog options(MainView frame) throws Exception {
        // The toolbar button's text is matched after trimming.
        AbstractButton o = MemoryViewTest.button(frame.getTargetView().getToolBar(), "O");
        SwingUtilities.invokeLater(o::doClick);
        return TestApp.dialog("Options");
    }

    @Test
    public void optionsAreStoredSavedAndReachThePrompts() throws Exception {
        MainView frame = TestApp.start();
        JDialog dialog = options(frame);
        // Fields are taken by their order in the dialog; index 0 holds the first language and
        // index 7 the address, as the assertions show.
        List<JTextField> fields = TestApp.find(dialog.getContentPane(), JTextField.class);
        try {
            TestApp.edt(() -> {
                // The spaces around the language are dropped when it is stored; the first
                // assertion after OK checks for "Dutch".
                fields.get(0).setText(" Dutch ");
                fields.get(7).setText("http://127.0.0.1:1/v1");
            });
            click(dialog, "OK");
            assertEquals("Dutch", AppPreferences.firstLanguage);
            assertEquals("http://127.0.0.1:1/v1", AppPreferences.chatGPTAddress);
            // OK also writes the preferences file as key=value lines.
            String saved = Files.readString(AppPreferences.getPreferencesFile().toPath());
            assertTrue(saved.contains("firstLanguage=Dutch"));

            // Focus is cleared first so that focusShows can only succeed on the focus that edit
            // mode moves.
            TestApp.clearFocus();
            JMenuItem edit = menuItem(frame, "Edit prompts");
            TestApp.edt(edit::doClick);
            assertTrue(frame.promptsInEditMode());
            // The stored language reaches the prompt text as "{1} Dutch"; the second click leaves
            // edit mode again.
            assertTrue(TestApp.focusShows("{1} Dutch"));
            TestApp.edt(edit::doClick);
        } finally {
            // Puts back the values the other tests assume, such as "English" in
            // cancelledOptionsChangeNothing.
            AppPreferences.firstLanguage = "English";
            AppPreferences.chatGPTAddress = "https://api.openai.com/v1";
        }
    }

    @Test
    public void cancelledOptionsChangeNothing() throws Exception {
        JDialog dialog = options(TestApp.start());
        TestApp.edt(() -> {
            TestApp.find(dialog.getContentPane(), JTextField.class).get(0).setText("Dutch");
            // Changes the language and ticks the first checkbox; after Cancel neither
            // firstLanguage nor prompter may change.
            TestApp.find(dialog.getContentPane(), JCheckBox.class).get(0).setSelected(true);
        });
        click(dialog, "Cancel");
        assertEquals("English", AppPreferences.firstLanguage);
        assertFalse(AppPreferences.prompter);
    }

    @Test
    public void actionBoxesGrowSelectionsToWordsAndCollectThem() throws Exception {
        MainView frame = TestApp.start();
        // With n = 0 this only clears the session, so "hello world" becomes the only text.
        phrases(frame, 0);
        TestApp.edt(() -> frame.getProjectView().getProject().addContent("hello world"));
        JTextPane pane = frame.getProjectView().getProjectPane();
        AIResource ai = frame.getResourceView().getAIResource();
        JMenuItem auto = menuItem(frame, "Automatic selection of words");
        JMenuItem multiple = menuItem(frame, "Multiple selection");
        try {
            TestApp.edt(() -> {
                // doClick toggles the item, so automatic selection is clicked only when it is off;
                // multiple selection is clicked unconditionally and switched back in finally.
                if (!auto.isSelected())
                    auto.doClick();
                multiple.doClick();
                int at = pane.getDocument().getLength();
                try {
                    // If the text cannot be read, at keeps the document length and the selection
                    // is empty.
                    at = pane.getDocument().getText(0, at).indexOf("ello");
                } catch (Exception ex) {
                }
                // Selects "ell" inside "hello"; the MOUSE_RELEASED event is what makes the pane
                // grow the selection to the whole word.
                pane.select(at, at + 3);
                pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                        0, 5, 5, 1, false, MouseEvent.BUTTON1));
            });
            // Both the pane's selection and the AI resource's collection are expected to hold the
            // full word.
            assertEquals("hello", TestApp.call(pane::getSelectedText));
            assertEquals("hello", ai.getMultipleSelection(false));
            // A single click sends the collected selection on and clears it.
            TestApp.edt(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
            assertFalse(ai.hasMultipleSelection());
        } finally {
            TestApp.edt(() -> {
                if (multiple.isSelected())
                    multiple.doClick();
            });
        }
        // Turning the item off in finally also clears the stored preference.
        assertFalse(AppPreferences.multipleSelection);
    }
}
