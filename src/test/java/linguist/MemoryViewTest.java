/*
 * Exercises the memory view in the running window: adding units through the Learn dialog and the
 * Action menu, moving with toolbar buttons and hyperlinks, removing, finding and paging. Before
 * each test, clear() unlocks the memory, restores the page size, empties the units and redraws, so
 * tests do not depend on one another. The helpers read the position and the pane text on the event
 * thread through TestApp.call. A link press is simulated by firing a HyperlinkEvent whose
 * description is the href, such as "#25" for a unit, "$11" for a found unit or "filter_mode_0".
 * Positions are zero-based, while the tab title counts from one.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import linguist.xliff.XLIFF;

/**
 * The Memory tab's jobs: add, walk, remove, find; then the paging and position rules.
 */
public class MemoryViewTest {

    /**
     * Shared by every helper and set again by clear() before each test.
     */
    static MainView frame;

    @BeforeEach
    public void clear() throws Exception {
        frame = TestApp.start();
        TestApp.edt(() -> {
            AppPreferences.memoryLock = false;
            AppPreferences.pagesize = AppPreferences.pagesizeDefault;
            xliff().getCurrentFile().getBody().getTransUnits().clear();
            project().refreshView();
        });
    }

    static Project project() {
        return frame.getProjectView().getProject();
    }

    static XLIFF xliff() {
        return project().getXLIFF();
    }

    /**
     * Reads the position on the event thread, so the value matches what the view has finished
     * doing.
     */
    static int current() throws Exception {
        return TestApp.call(() -> xliff().getWorkflow().getCurrentPosition());
    }

    static String pane() throws Exception {
        return TestApp.call(() -> frame.getProjectView().getProjectPane().getText());
    }

    /** Adds phrases "Phrase 0".."Phrase n-1". */
    static void add(int n) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append("Phrase ").append(i).append('\n');
        TestApp.edt(() -> project().addContent(sb.toString()));
    }

    /**
     * Searches the component tree depth-first and returns the first button whose trimmed text
     * matches; a matching subtree is searched a second time to return its result.
     */
    static AbstractButton button(Component c, String name) {
        if (c instanceof AbstractButton && name.equals(((AbstractButton) c).getText().trim()))
            return (AbstractButton) c;
        if (c instanceof java.awt.Container)
            for (Component k : ((java.awt.Container) c).getComponents())
                if (button(k, name) != null)
                    return button(k, name);
        return null;
    }

    /**
     * Fires an ACTIVATED event with no URL and the href as its description; the empty task after
     * it waits for work that the link handler queues.
     */
    static void link(String href) throws Exception {
        TestApp.edt(() -> {
            JTextPane pane = frame.getProjectView().getProjectPane();
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, href));
        });
        TestApp.edt(() -> { });
    }

    @Test
    public void learnDialogAddsCheckedLinesAndAutosaves() throws Exception {
        // Three lines, one of them blank; learn() is started with invokeLater because the Add to
        // Memory dialog is modal.
        TestApp.edt(() -> frame.getTargetView().setTargetPaneText("Guten Morgen\n\nWie geht's?\n"));
        SwingUtilities.invokeLater(() -> frame.getTargetView().learn());
        assertTrue(TestApp.waitFor(() -> dialog() != null));
        TestApp.edt(() -> button(dialog().getContentPane(), "OK").doClick());
        // Only two units are expected, so the blank line is dropped; the second is "Wie geht's?",
        // dated today, and it becomes the current unit.
        assertTrue(TestApp.waitFor(() -> dialog() == null && project().getCurrentUnitsNumber() == 2));
        assertEquals("Wie geht's?", xliff().getUnits().get(1).getSourceText());
        assertEquals(LocalDate.now().toString(), xliff().getUnits().get(1).getDate());
        assertEquals(1, current());
        // The title shows the one-based position over the count: position 1 of 2 units gives
        // "Memory 2/2".
        assertEquals("Memory 2/2", frame.getTabView().getTabbedPane().getTitleAt(0));
        File file = new File(xliff().getPath());
        // Autosave writes the file in the background, so this polls; the apostrophe may be written
        // as an entity or as itself.
        assertTrue(TestApp.waitFor(() -> read(file).contains("Wie geht&apos;s?") || read(file).contains("Wie geht's?")));

        // blank input and a locked memory add nothing
        JMenu action = frame.getWorkflowView().getActionMenu();
        TestApp.edt(() -> project().addContent(" \n\n "));
        // After the click on the last Action item, memoryLock must be set; the count asserted
        // afterwards stays 2 because neither the blank text nor the text added while locked became
        // a unit.
        TestApp.edt(() -> action.getItem(action.getItemCount() - 1).doClick());
        assertTrue(AppPreferences.memoryLock);
        TestApp.edt(() -> project().addContent("Gesperrt"));
        TestApp.edt(() -> action.getItem(action.getItemCount() - 1).doClick());
        assertEquals(2, (int) TestApp.call(() -> project().getCurrentUnitsNumber()));
    }

    /**
     * Returns the showing dialog titled "Add to Memory", or null once it has closed.
     */
    static JDialog dialog() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && "Add to Memory".equals(((JDialog) w).getTitle()))
                return (JDialog) w;
        return null;
    }

    /**
     * Gives "" when the file cannot be read yet, so waitFor keeps polling instead of failing.
     */
    static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (Exception ex) {
            return "";
        }
    }

    @Test
    public void nextPreviousAndLinksWalkAndReopenReturns() throws Exception {
        add(30);
        TestApp.edt(() -> project().edit("#0"));
        AbstractButton next = button(frame.getTargetView().getToolBar(), "Next");
        TestApp.edt(next::doClick);
        TestApp.edt(next::doClick);
        TestApp.waitFor(() -> xliff().getWorkflow().getCurrentPosition() == 2);
        // Two Next presses from unit 0 reach 2; Previous returns to 1, and the AI resource follows
        // the current unit.
        TestApp.edt(button(frame.getTargetView().getToolBar(), "Previous")::doClick);
        assertTrue(TestApp.waitFor(() -> xliff().getWorkflow().getCurrentPosition() == 1));
        assertEquals("Phrase 1", TestApp.call(() -> frame.getResourceView().getAIResource().getLanguageUnit().getSourceText()));

        // Jumping to position 25 shows a page that holds "Phrase 29" but not "Phrase 19", with the
        // title "Memory 26/30"; the last ID is stored as "25".
        link("#25");
        assertTrue(TestApp.waitFor(() -> xliff().getWorkflow().getCurrentPosition() == 25));
        assertTrue(pane().contains("Phrase 29") && !pane().contains("Phrase 19"));
        assertEquals("Memory 26/30", frame.getTabView().getTabbedPane().getTitleAt(0));
        assertEquals("25", xliff().getLastID());

        String path = xliff().getPath();
        // Ends the translation, closes the session and opens the same path again; the position
        // must come back as 25.
        TestApp.edt(() -> {
            frame.getWorkflowView().getWorkflowManager().endTranslation();
            frame.getProjectView().closeProject();
            frame.getProjectView().prepareProject(path);
        });
        assertTrue(TestApp.waitFor(() -> project().getXLIFF() != null
                && xliff().getWorkflow().getCurrentPosition() == 25));
    }

    @Test
    public void removeButtonRemovesCurrentAndSaves() throws Exception {
        add(3);
        // Removing unit 1 of 3 leaves "Phrase 2" at index 1, and the saved file loses "Phrase 1";
        // the "<" makes the check match only the unit's exact text.
        TestApp.edt(() -> project().edit("#1"));
        TestApp.edt(button(frame.getTargetView().getToolBar(), "X")::doClick);
        assertEquals(2, (int) TestApp.call(() -> project().getCurrentUnitsNumber()));
        assertEquals("Phrase 2", TestApp.call(() -> xliff().getWorkflow().getSource()));
        File file = new File(xliff().getPath());
        assertTrue(TestApp.waitFor(() -> !read(file).contains("Phrase 1<") && read(file).contains("Phrase 2")));
        // Index 1 now holds the last unit; three removals in all empty the memory, so the position
        // becomes -1 and the pane says the memory is empty.
        TestApp.edt(() -> project().edit("#1"));
        TestApp.edt(button(frame.getTargetView().getToolBar(), "X")::doClick);
        TestApp.edt(button(frame.getTargetView().getToolBar(), "X")::doClick);
        assertEquals(-1, current());
        assertTrue(pane().contains("The memory is empty"));
    }

    @Test
    public void findGoesToRangesAndSearches() throws Exception {
        add(12);
        // goToTU takes a one-based number: "5" gives position 4.
        assertTrue(TestApp.call(() -> frame.getProjectView().goToTU("5")));
        assertEquals(4, current());
        // viewRange "3-7" shows the one-based segments 3 to 7, "Phrase 2" to "Phrase 6", and puts
        // the position on the first of them.
        assertTrue(TestApp.call(() -> frame.getProjectView().viewRange("3-7")));
        assertEquals(2, current());
        String range = pane();
        assertTrue(range.contains("Phrase 2") && range.contains("Phrase 6") && !range.contains("Phrase 7"));

        // Under find mode 1, "phrase 1" links "$1" but not "$10"; the pane offers filter_mode_0
        // and filter_mode_2 links.
        TestApp.edt(() -> frame.getResourceView().setFindMode(1));
        TestApp.edt(() -> frame.getResourceView().lookUpResource("phrase 1", null, null));
        String found = pane();
        assertTrue(found.contains("href=\"$1\"") && !found.contains("href=\"$10\""));
        assertTrue(found.contains("filter_mode_0") && found.contains("filter_mode_2"));
        // Following filter_mode_0 adds "$10" to the results; "$11" holds the zero-based index, so
        // it moves the position to 11.
        link("filter_mode_0");
        assertTrue(pane().contains("href=\"$10\""));
        link("$11");
        assertEquals(11, current());
    }

    @Test
    public void pagesFollowPageSizeAndPositionsStayInTheList() throws Exception {
        add(45);
        // pages of 20: unit 41 is on the third page, alone with unit 45
        TestApp.edt(() -> project().edit("#40"));
        String page = pane();
        assertTrue(page.contains("href=\"#40\"") && page.contains("href=\"#44\"") && !page.contains("href=\"#39\""));
        // With a page size of 1 only the current unit is shown, in the "big" style, with no links
        // to neighbouring units.
        TestApp.edt(() -> { AppPreferences.pagesize = 1; project().refreshView(); });
        assertTrue(pane().contains("class=\"big\"") && !pane().contains("href=\"#41\""));

        // next stays at the last unit, previous at the first, flashNext wraps, bad anchors clamp
        TestApp.edt(() -> project().edit("#44"));
        TestApp.edt(() -> project().nextTUS());
        // nextTUS on the last unit stays at 44, while flashNext wraps to 0.
        assertEquals(44, current());
        TestApp.edt(() -> frame.getWorkflowView().flashNext());
        assertEquals(0, current());
        TestApp.edt(() -> project().previousTUS());
        assertEquals(0, current());
        // An anchor past the end clamps to the last unit; a non-numeric one goes to 0.
        TestApp.edt(() -> project().edit("#99"));
        assertEquals(44, current());
        TestApp.edt(() -> project().edit("#x"));
        assertEquals(0, current());
        // An href that is not a unit anchor finds no unit.
        assertNull(TestApp.call(() -> xliff().getView().getUnitInView("ttp://x")));
    }

    @Test
    public void newUnitsGetFreeIdsAndTextBecomesLinks() throws Exception {
        add(3);
        TestApp.edt(() -> {
            // The first unit's id is changed to "5"; the two new units are expected to get "4" and
            // "6", skipping the id already taken.
            xliff().getUnits().get(0).setAttribute("id", "5");
            project().addContent("a < b & www.example.org\nfile:/tmp/x");
        });
        assertEquals("4", xliff().getUnits().get(3).getId());
        assertEquals("6", xliff().getUnits().get(4).getId());
        assertEquals("a &lt; b &amp; <a href=\"www.example.org\">www.example.org</a>",
                MemoryView.format("a < b & www.example.org"));
        assertTrue(MemoryView.format("see file:/tmp/x").contains("<a href=\"file:/tmp/x\">"));
        // The pane shows the added text escaped, never raw.
        assertFalse(pane().contains("a < b"));
    }
}
