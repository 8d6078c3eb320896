/*
 * Tests single behaviours of the target pane on the shared frame. Each test runs on the event
 * thread and empties the pane or hides the popup after reading its result, so the next test starts
 * blank. The cases are grabbed text replacing a leftward selection, removal of a whole inline code
 * when part of it is deleted, the tools popup holding one toolbar, and accelerator keys in the
 * placeables popup. The placeables popup is reached through reflection on TargetView's private
 * field pop.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

/**
 * Rules of the target pane: grabbed text over a selection, deleting part of an inline code, the
 * tools popup and the placeables popup's keys.
 */
public class TargetViewTest {

    @Test
    public void grabbedTextReplacesASelectionMadeLeftwards() throws Exception {
        MainView frame = TestApp.start();
        JTextPane pane = frame.getTargetPane();
        String text = TestApp.call(() -> {
            pane.setText("hello world, bye");
            // The caret set at 11 and moved back to 6 selects "world" with the mark after it,
            // which makes the selection leftward.
            pane.setCaretPosition(11);
            pane.moveCaretPosition(6);
            // The selection becomes "there" followed by AppPreferences.fca, as the assertion below
            // expects.
            frame.getTargetView().grabSelection("there");
            return pane.getText();
        });
        // The text has already been captured by the call above, so the pane can be emptied before
        // asserting.
        TestApp.edt(() -> pane.setText(""));
        assertEquals("hello there" + AppPreferences.fca + ", bye", text);
    }

    @Test
    public void deletingPartOfAnInlineCodeRemovesTheRestOfIt() throws Exception {
        MainView frame = TestApp.start();
        JTextPane pane = frame.getTargetPane();
        // Backspace after the '>' of <x1/>, then Delete before its '<'.
        for (int[] step : new int[][] {{7, KeyEvent.VK_BACK_SPACE}, {2, KeyEvent.VK_DELETE}}) {
            TestApp.edt(() -> {
                pane.setText("ab<x1/>cd");
                pane.setCaretPosition(step[0]);
                // The event goes straight to the pane's key handling, so the pane's own rule
                // decides what the key removes.
                pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, 0, step[1], KeyEvent.CHAR_UNDEFINED));
            });
            String text = TestApp.call(pane::getText);
            TestApp.edt(() -> pane.setText(""));
            assertEquals("abcd", text);
        }
    }

    @Test
    public void theToolsPopupShowsTheContextToolBar() throws Exception {
        MainView frame = TestApp.start();
        JPopupMenu pop = frame.getTargetView().getToolPopup();
        List<JToolBar> bars = TestApp.call(() -> {
            frame.getTargetView().showToolsPopup(frame.getTargetPane(), -1, -1, true);
            // Visibility is checked in the same event-thread task that showed the popup, before
            // anything can hide it; a hidden popup yields null.
            return pop.isVisible() ? TestApp.find(pop, JToolBar.class) : null;
        });
        TestApp.edt(() -> pop.setVisible(false));
        assertEquals(1, bars.size());
    }

    @Test
    public void theTenthPlaceableGetsKeyZeroWhenRepeatsAreSkipped() throws Exception {
        MainView frame = TestApp.start();
        Project project = MainViewTest.phrases(frame, 0);
        // The content has twelve numbers with "1" repeated, and the popup lists only eleven
        // distinct items.
        TestApp.edt(() -> project.addContent("1 1 2 3 4 5 6 7 8 9 10 11"));
        // pop is private, so reflection reads it, and setAccessible lifts the access check.
        Field field = TargetView.class.getDeclaredField("pop");
        field.setAccessible(true);
        JPopupMenu pop = (JPopupMenu) field.get(frame.getTargetView());
        List<JMenuItem> items = TestApp.call(() -> {
            frame.getTargetView().showPlaceablesPopUp(frame.getTargetPane(), 0, 0);
            return TestApp.find(pop, JMenuItem.class);
        });
        TestApp.edt(() -> pop.setVisible(false));
        assertEquals(11, items.size());
        // Items one to nine get the keys '1' to '9', so the ninth item, "9", has '9'.
        assertEquals("9", items.get(8).getText());
        assertEquals(KeyStroke.getKeyStroke('9', 0), items.get(8).getAccelerator());
        assertEquals("10", items.get(9).getText());
        // The tenth item, "10", gets key '0', and the eleventh, "11", gets no accelerator at all.
        assertEquals(KeyStroke.getKeyStroke('0', 0), items.get(9).getAccelerator());
        assertNull(items.get(10).getAccelerator());
    }
}
