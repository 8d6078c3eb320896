/*
 * Checks a first start in an empty home folder. The tab view must open Memory and Focus, a session
 * .xlf must be created in the project directory directly inside the home folder, and the Focus
 * page must show the start of the transfer message. The test then saves the preferences, blanks
 * the current project and reloads them, and reopens the project until its XLIFF path is that same
 * session file.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

public class StartTest {

    @Test
    public void firstStartOpensMemoryAndFocusAndCreatesSession() throws Exception {
        MainView frame = TestApp.start();
        JTabbedPane tabs = frame.getTabView().getTabbedPane();
        // The tabs may be added after main returns, so the count is polled rather than read once.
        assertTrue(TestApp.waitFor(() -> tabs.getTabCount() == 2));
        assertEquals("Memory", tabs.getToolTipTextAt(0));
        assertEquals("Focus", tabs.getToolTipTextAt(1));
        File session = new File(AppPreferences.currentProject);
        assertTrue(session.exists());
        assertTrue(session.getName().endsWith(".xlf"));
        assertEquals(new File(AppPreferences.projectDirectory), session.getParentFile());
        assertEquals(new File(TestApp.home), session.getParentFile().getParentFile());
        // Only the first 20 characters of the message are searched for in the Focus text captured
        // by TestApp.start.
        assertTrue(TestApp.startFocusText.contains(Messages.transferMessage.substring(0, 20)));

        // The next start reopens the session that the saved preferences name.
        AppPreferences.save();
        // Blanking the field first shows that load restored the path from the saved preferences
        // and that it is not a leftover value.
        AppPreferences.currentProject = "";
        AppPreferences.load();
        assertEquals(session.getPath(), AppPreferences.currentProject);
        TestApp.edt(() -> {
            frame.getProjectView().closeProject();
            frame.getProjectView().loadProject();
        });
        assertTrue(TestApp.waitFor(() -> frame.getProjectView().getProject().getXLIFF() != null
                && session.getPath().equals(frame.getProjectView().getProject().getXLIFF().getPath())));
    }
}
