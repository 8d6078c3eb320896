/*
 * Reuses MemoryViewTest's fixture. Each test starts from its cleared session, adds dated phrases,
 * clicks Learn menu items by their text on the event thread, and then inspects the Memory pane's
 * HTML and AppPreferences. stop() turns off autolearning and every toggle left selected, so the
 * next test starts with them off. The last two tests drive the typing pane and the Test button
 * directly.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import linguist.xliff.XLIFFUnit;

/**
 * The Learn menu's jobs: flash, columns, auto flash and scroll, spaced repetition, the test
 * button; then the repetition rules.
 */
public class LearnTest {

    static MainView frame;

    @BeforeEach
    public void clear() throws Exception {
        new MemoryViewTest().clear();
        frame = MemoryViewTest.frame;
    }

    @AfterEach
    public void stop() throws Exception {
        TestApp.edt(() -> {
            // The toggles are clicked only when selected, because clicking an unselected item
            // would switch it on for the next test.
            frame.getProjectView().stopAutolearning();
            for (String name : new String[]{"Flash", "Hide right column", "Hide left column", "Spaced repetitions"})
                if (item(name).isSelected())
                    item(name).doClick();
        });
    }

    /**
     * Returns null when no item has that text; menu separators show up as null items and are
     * skipped.
     */
    static JMenuItem item(String text) {
        JMenu menu = frame.getProjectView().getMenuLearn();
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i) != null && menu.getItem(i).getText().equals(text))
                return menu.getItem(i);
        return null;
    }

    static void click(String text) throws Exception {
        TestApp.edt(() -> item(text).doClick());
    }

    /** Adds a phrase per entry of days, with learn:date that many days ago and target "T". */
    static void addDated(int... days) throws Exception {
        // The targets are set to "Target i" for unit i, not "T". The view is then refreshed so
        // that the pane shows the new dates and targets.
        MemoryViewTest.add(days.length);
        TestApp.edt(() -> {
            List<XLIFFUnit> units = MemoryViewTest.xliff().getUnits();
            for (int i = 0; i < days.length; i++) {
                units.get(i).setDate(LocalDate.now().minusDays(days[i]).toString());
                units.get(i).getTarget().addContent("Target " + i);
            }
            MemoryViewTest.project().refreshView();
        });
    }

    @Test
    public void flashAndHiddenColumns() throws Exception {
        addDated(0, 0, 0);
        // With three units, Flash sets the page size to 1 and shows only the last phrase in the
        // larger "big" table. Switching it off restores pagesizeDefault, so Target 0 reappears.
        click("Flash");
        String page = MemoryViewTest.pane();
        assertEquals(1, AppPreferences.pagesize);
        assertTrue(page.contains("class=\"big\"") && page.contains("Phrase 2") && !page.contains("Phrase 1"));
        click("Hide right column");
        assertTrue(MemoryViewTest.pane().contains("Phrase 2") && !MemoryViewTest.pane().contains("Target 2"));
        // Hiding the left column sets hideColumn to 2 and unselects "Hide right column", so the
        // two hide options exclude each other.
        click("Hide left column");
        assertEquals(2, AppPreferences.hideColumn);
        assertFalse(item("Hide right column").isSelected());
        assertTrue(!MemoryViewTest.pane().contains("Phrase 2") && MemoryViewTest.pane().contains("Target 2"));
        click("Flash");
        assertEquals(AppPreferences.pagesizeDefault, AppPreferences.pagesize);
        assertTrue(MemoryViewTest.pane().contains("Target 0"));
    }

    @Test
    public void autoFlashStepsAroundAndNextStopsIt() throws Exception {
        addDated(0, 0, 0);
        AppPreferences.autoFlashDuration = 150;
        TestApp.edt(() -> frame.getProjectView().setAutoFlashSpeed(150));
        // With only three units the Auto scroll click leaves autoscrolling off. After three more
        // units it turns on with page size 6, and Auto flash then switches it off.
        click("Auto scroll");
        assertFalse(ProjectView.autoscrolling);
        click("Auto flash");
        assertTrue(ProjectView.autoflashing);
        // With a 150 ms step the workflow is expected to reach position 0 and then 1. The Next
        // action stops the flashing and restores the default page size.
        assertTrue(TestApp.waitFor(() -> MemoryViewTest.xliff().getWorkflow().getCurrentPosition() == 0));
        assertTrue(TestApp.waitFor(() -> MemoryViewTest.xliff().getWorkflow().getCurrentPosition() == 1));
        TestApp.edt(() -> frame.getProjectView().nextAction.actionPerformed(null));
        assertTrue(TestApp.waitFor(() -> !ProjectView.autoflashing));
        assertEquals(AppPreferences.pagesizeDefault, AppPreferences.pagesize);

        MemoryViewTest.add(3);
        click("Auto scroll");
        assertTrue(ProjectView.autoscrolling);
        assertEquals(6, AppPreferences.pagesize);
        click("Auto flash");
        assertFalse(ProjectView.autoscrolling);
        assertTrue(ProjectView.autoflashing);
    }

    @Test
    public void spacedRepetitionGroupsDueUnitsAndClearsMonthly() throws Exception {
        // The due units are expected as Phrase 4, 3, 2, 1, the ones dated 0, 1, 7 and 30 days ago.
        // Those dated 40 and 2 days ago are not due.
        addDated(40, 30, 7, 1, 0, 2);
        click("Spaced repetitions");
        List<XLIFFUnit> due = TestApp.call(() -> MemoryViewTest.xliff().getView().getUnits());
        assertEquals(4, due.size());
        for (int i = 0; i < 4; i++)
            assertEquals("Phrase " + (4 - i), due.get(i).getSourceText());
        String page = MemoryViewTest.pane();
        assertTrue(page.indexOf("Today") < page.indexOf("Daily") && page.indexOf("Weekly") < page.indexOf("Monthly"));
        assertTrue(page.contains("reps_all") && page.contains("remove_monthly_reps"));

        // Removing the monthly repetitions leaves 4 units in the session and 3 shown. The saved
        // file no longer holds Phrase 1's source.
        MemoryViewTest.link("remove_monthly_reps");
        assertEquals(4, (int) TestApp.call(() -> MemoryViewTest.xliff().getUnits().size()));
        assertEquals(3, (int) TestApp.call(() -> MemoryViewTest.project().getCurrentUnitsNumber()));
        assertFalse(MemoryViewTest.read(new java.io.File(MemoryViewTest.xliff().getPath())).contains("Phrase 1<"));

        // "reps_all" turns spaced repetitions off and shows all 4 remaining units.
        MemoryViewTest.link("reps_all");
        assertFalse(AppPreferences.repetitionSpaced);
        assertEquals(4, (int) TestApp.call(() -> MemoryViewTest.project().getCurrentUnitsNumber()));
    }

    @Test
    public void nothingDueSaysSoAndNewPhrasesAreDueToday() throws Exception {
        // Units dated 2 and 3 days ago are not due, so nothing is selected (-1). A newly added
        // phrase counts as due today and becomes the one unit shown.
        addDated(2, 3);
        click("Spaced repetitions");
        assertTrue(MemoryViewTest.pane().contains("No repetitions are due today"));
        assertEquals(-1, MemoryViewTest.current());
        TestApp.edt(() -> MemoryViewTest.project().addContent("Neu"));
        assertEquals("Neu", TestApp.call(() -> MemoryViewTest.xliff().getWorkflow().getSource()));
        assertEquals(1, (int) TestApp.call(() -> MemoryViewTest.project().getCurrentUnitsNumber()));
    }

    /** Space in the typing pane as a key press and, after the step it queues, the character it types. */
    static void space() throws Exception {
        JTextPane pane = frame.getTargetPane();
        TestApp.edt(() -> pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' ')));
        // The empty task lets whatever the key press queued run before the typed character
        // arrives. The later empty task does the same before the test reads the pane.
        TestApp.edt(() -> { });
        TestApp.edt(() -> pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ' ')));
        TestApp.edt(() -> { });
    }

    @Test
    public void spaceInATestRevealsThenAsksTheNextWithAnEmptyPane() throws Exception {
        addDated(0, 0);
        try {
            // the steps runTest takes once the licence check has passed
            TestApp.edt(() -> {
                AppPreferences.testMode = true;
                AppPreferences.testType = 3;
                frame.getTabView().getTabbedPane().setSelectedIndex(0);
                MemoryViewTest.project().startTest();
            });
            // The first space reveals unit 1 of 2 with its target. The second moves on to unit 2
            // without revealing it, and the typing pane is empty after each step.
            space();
            assertTrue(MemoryViewTest.pane().contains("1 / 2") && MemoryViewTest.pane().contains("Target 0"));
            assertEquals("", frame.getTargetView().getTargetPaneText());
            space();
            assertTrue(MemoryViewTest.pane().contains("2 / 2") && !MemoryViewTest.pane().contains("Target 1"));
            assertEquals("", frame.getTargetView().getTargetPaneText());
        } finally {
            // Test mode is reset even when an assertion fails, so later tests do not run in test
            // mode.
            TestApp.edt(() -> {
                AppPreferences.testMode = false;
                MemoryViewTest.xliff().spacedRepetitionTest(false);
            });
        }
    }

    @Test
    public void testButtonIsRefusedWithoutLicence() throws Exception {
        addDated(0, 0);
        String before = MemoryViewTest.pane();
        // Clearing the focus first means the licence message found next can only come from this
        // click.
        TestApp.clearFocus();
        TestApp.edt(() -> MemoryViewTest.button(frame.getTargetView().getToolBar(), "Test").doClick());
        assertEquals(before, MemoryViewTest.pane());
        assertTrue(TestApp.focusShows("license isn't activated"));
        // Editing unit 0 and stepping on must still reach unit 1 without showing test results. A
        // second Test click still leaves test mode off.
        TestApp.edt(() -> MemoryViewTest.project().edit("#0"));
        TestApp.edt(() -> frame.getWorkflowView().next());
        TestApp.edt(() -> { });
        assertEquals(1, MemoryViewTest.current());
        assertFalse(MemoryViewTest.pane().contains("Test results"));
        TestApp.edt(() -> MemoryViewTest.button(frame.getTargetView().getToolBar(), "Test").doClick());
        assertFalse(AppPreferences.testMode);
    }
}
