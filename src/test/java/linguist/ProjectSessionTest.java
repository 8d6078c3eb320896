/*
 * Drives the File menu's session jobs through ProjectView: opening each supported format, a folder
 * and a package, handling an unreadable or missing file, save, save as, export, new session and
 * reopening the last session at start. Before all tests, the sample resources are copied into a
 * temporary directory under TestApp.home, so jobs can write beside them; the frame, the
 * ProjectView and that directory are shared by every test. Jobs that show a modal chooser or
 * message are started with invokeLater, and choose or closeDialog answers the dialog from the test
 * thread. After all tests, the session is closed and a new one is started.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import linguist.xliff.XLIFF;
import linguist.xliff.XliffFormatsTest;
import linguist.xliff.XLIFFUnit;

/** The File menu's session jobs, run through ProjectView in the running program. */
class ProjectSessionTest {

    static MainView frame;
    static ProjectView pv;
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        frame = TestApp.start();
        pv = frame.getProjectView();
        Path from = Path.of("src/test/resources/samples");
        // Files.walk lists each directory before its contents, so every folder is created before
        // the files inside it. The walk root relativizes to "", which resolves to dir itself.
        dir = Files.createTempDirectory(Path.of(TestApp.home), "samples").toFile();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, dir.toPath().resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @AfterAll
    static void newSession() throws Exception {
        TestApp.edt(() -> {
            pv.closeProject();
            pv.newProject();
        });
    }

    /**
     * Returns the first file chooser inside any showing dialog, or null while none is open.
     */
    static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                List<JFileChooser> list = TestApp.find((JDialog) w, JFileChooser.class);
                if (!list.isEmpty())
                    return list.get(0);
            }
        }
        return null;
    }

    /** Picks f in the file dialog the job opened. */
    static void choose(File f) throws Exception {
        assertTrue(TestApp.waitFor(() -> chooser() != null));
        TestApp.edt(() -> {
            // approveSelection acts like pressing the chooser's approve button, so the waiting job
            // goes on with f.
            chooser().setSelectedFile(f);
            chooser().approveSelection();
        });
    }

    /** Closes the message dialog with that title; returns its message. */
    static String closeDialog(String title) throws Exception {
        JDialog d = TestApp.dialog(title);
        assertNotNull(d, title);
        // getMessage returns an Object, so it is turned into a String.
        String text = String.valueOf(TestApp.find(d, JOptionPane.class).get(0).getMessage());
        TestApp.edt(d::dispose);
        return text;
    }

    static XLIFF session() throws Exception {
        // Gives null while no project is open.
        return TestApp.call(() -> pv.getProject() == null ? null : pv.getProject().getXLIFF());
    }

    /** File > Open (mode) of f; waits until the session whose file is path is shown. */
    static XLIFF open(File f, int mode, String path) throws Exception {
        // The title is emptied first, so the endsWith wait cannot pass on the title of a session
        // already open under the same name.
        TestApp.edt(() -> frame.setTitle(""));
        SwingUtilities.invokeLater(() -> pv.openProject(mode, f.isDirectory()));
        choose(f);
        String name = new File(path).getName();
        assertTrue(TestApp.waitFor(() -> frame.getTitle().endsWith(name)), frame.getTitle());
        assertEquals(path, session().getPath());
        return session();
    }

    @Test
    void openReadsEveryKind() throws Exception {
        String[] files = {"session.xlf", "doc.sdlxliff", "memory.tmx", "doc.ttx", "doc.txml"};
        int[] units = {2, 1, 2, 1, 2};
        for (int i = 0; i < files.length; i++) {
            File f = new File(dir, files[i]);
            // Mode 2 is used for .tmx and 0 for the rest; every file other than the first .xlf is
            // expected to become a session at its path plus ".xlf".
            XLIFF x = open(f, files[i].endsWith(".tmx") ? 2 : 0, i == 0 ? f.getPath() : f.getPath() + ".xlf");
            assertEquals(units[i], x.getUnits().size(), files[i]);
            // the file itself, or its .xlf once autosave has written that
            assertTrue(AppPreferences.currentProject.startsWith(f.getPath()), AppPreferences.currentProject);
        }
        // Opening from the sample directory makes it the memory directory.
        assertEquals(dir.getPath(), AppPreferences.memoryDirectory);

        File folder = new File(dir, "folder");
        // A folder opens as one joined session of its two documents; a dialog naming b.xliff has
        // to be closed.
        XLIFF glued = open(folder, 0, folder.getPath());
        assertTrue(closeDialog("folder").contains("b.xliff"));
        assertEquals("one=eins;two=zwei;three=;", XliffFormatsTest.pairs(glued));
        assertEquals(2, pv.getProject().getProjects().size());

        File pack = new File(dir, "package.sdlppx");
        // Mode 1 opens the package, which is expected to be unpacked into a "package" folder
        // beside it, holding the de-DE document.
        XLIFF packed = open(pack, 1, new File(dir, "package").getPath());
        closeDialog("package");
        assertTrue(new File(dir, "package/de-DE/doc.sdlxliff").exists());
        assertEquals("Open the door.=Ouvrez la porte.;", XliffFormatsTest.pairs(packed));
    }

    @Test
    void unreadableFileSaysSoAndKeepsTheSession() throws Exception {
        File good = new File(dir, "session.xlf");
        open(good, 0, good.getPath());
        File bad = new File(dir, "broken.xlf");
        // A truncated XLIFF that cannot be parsed.
        Files.writeString(bad.toPath(), "<xliff><file>");
        SwingUtilities.invokeLater(() -> pv.openProject(0, false));
        choose(bad);
        // The error message names the file, and the previous session stays open with its two units
        // and its path.
        assertTrue(closeDialog("Message").contains("broken.xlf"));
        assertTrue(TestApp.waitFor(() -> frame.getTitle().endsWith("session.xlf")));
        assertEquals(2, session().getUnits().size());
        assertEquals(good.getPath(), AppPreferences.currentProject);
    }

    @Test
    void saveWritesXlfBesideAnotherFormatAndReopensIt() throws Exception {
        File tmx = new File(dir, "saved.tmx");
        Files.copy(new File(dir, "memory.tmx").toPath(), tmx.toPath());
        String original = Files.readString(tmx.toPath());
        XLIFF x = open(tmx, 2, tmx.getPath() + ".xlf");
        TestApp.edt(() -> {
            // Adds a unit with a new id and marks the session unsaved, so saveProject has
            // something to write.
            x.getCurrentFile().getBody().addUnit(XLIFFUnit.newUnit(x.newUnitId(), "Bye", "2024-01-01"));
            x.saved = false;
        });
        pv.saveProject();
        File saved = new File(tmx.getPath() + ".xlf");
        assertTrue(TestApp.waitFor(() -> x.saved));
        assertEquals("Thank you=Gracias;Hello=Hola;Bye=;", XliffFormatsTest.pairs(XLIFF.load(saved)));
        // The source .tmx stays unchanged; the units go to the .xlf beside it, which becomes the
        // current project, and opening the .tmx again reads them back.
        assertEquals(original, Files.readString(tmx.toPath()));
        assertEquals(saved.getPath(), AppPreferences.currentProject);
        assertEquals("Thank you=Gracias;Hello=Hola;Bye=;", XliffFormatsTest.pairs(open(tmx, 2, saved.getPath())));
    }

    @Test
    void openingAMissingFileStartsANewSession() throws Exception {
        TestApp.clearFocus();
        SwingUtilities.invokeLater(() -> pv.openProject(0, false));
        choose(new File(dir, "nothere.xlf"));
        // A file that does not exist starts a new session named "session-..." and creates its
        // file.
        assertTrue(TestApp.waitFor(() -> pv.getProject() != null && frame.getTitle().contains("session-")));
        assertTrue(new File(AppPreferences.currentProject).exists());
        assertTrue(TestApp.focusShows(Messages.transferMessage.substring(0, 20)));
    }

    @Test
    void newSessionRightAfterAPhraseKeepsItInTheOldOne() throws Exception {
        File f = new File(dir, "phrase.xlf");
        Files.copy(new File(dir, "session.xlf").toPath(), f.toPath());
        open(f, 0, f.getPath());
        TestApp.edt(() -> {
            // Both steps run in one event-thread task, so newProject follows the add at once; the
            // new phrase must still end up in the old file.
            pv.getProject().addContent("Just added");
            pv.newProject();
        });
        assertTrue(XliffFormatsTest.pairs(XLIFF.load(f)).endsWith("Just added=;"));
    }

    @Test
    void saveAsWritesThereAndMakesItCurrent() throws Exception {
        File f = new File(dir, "doc.ttx");
        open(f, 0, f.getPath() + ".xlf");
        File target = new File(dir, "copy");
        SwingUtilities.invokeLater(pv::saveAsProject);
        // A target without an extension gets ".xlf" added.
        choose(target);
        assertTrue(TestApp.waitFor(() -> frame.getTitle().endsWith(" - copy.xlf")));
        assertEquals("Good night=Buona notte;", XliffFormatsTest.pairs(XLIFF.load(new File(dir, "copy.xlf"))));
        assertEquals(new File(dir, "copy.xlf").getPath(), AppPreferences.currentProject);
    }

    @Test
    void exportWritesEveryDocumentBesideTheSession() throws Exception {
        File folder = new File(dir, "folder");
        open(folder, 0, folder.getPath());
        closeDialog("folder");
        File out = new File(dir, "folder_export");
        // Mode 0 writes one .tmx per document into "folder_export" beside the session, and mode 1
        // writes tab-separated text; each run ends with a "Coffee time!" dialog.
        SwingUtilities.invokeLater(() -> pv.exportProjectAs(0));
        closeDialog("Coffee time!");
        assertEquals("two=zwei;three=;", XliffFormatsTest.pairs(XLIFF.load(new File(out, "b.xliff.tmx"))));
        SwingUtilities.invokeLater(() -> pv.exportProjectAs(1));
        closeDialog("Coffee time!");
        assertEquals(List.of("one\teins"), Files.readAllLines(new File(out, "a.txt").toPath()));
    }

    @Test
    void newSessionIsAFileUnderANewNameShownInTheTitle() throws Exception {
        File folder = new File(dir, "new");
        AppPreferences.projectDirectory = folder.getPath();
        // The first new session takes the name with today's date, so the second one is expected to
        // get the "-2" suffix.
        String taken = "session-" + java.time.LocalDate.now();
        TestApp.edt(pv::newProject);
        TestApp.edt(pv::newProject);
        File f = new File(AppPreferences.currentProject);
        assertEquals(new File(folder, taken + "-2.xlf"), f);
        assertTrue(new File(folder, taken + ".xlf").exists());
        assertEquals(AppPreferences.CTTitle + " - " + f.getName(), frame.getTitle());
        XLIFF x = XLIFF.load(f);
        // The new file holds no units, is marked isCrackerXLIFF and has "de" as its target
        // language.
        assertTrue(x.isCrackerXLIFF);
        assertEquals(0, x.getUnits().size());
        assertEquals("de", x.getFile(0).getAttribute("target-language"));
    }

    @Test
    void lastSessionIsReopenedAtStart() throws Exception {
        File f = new File(dir, "doc.txml");
        XLIFF x = open(f, 0, f.getPath() + ".xlf");
        // The last ID is saved with the session, then loadProject reopens the current project as
        // it does at start.
        TestApp.edt(() -> x.setLastID("1"));
        pv.saveProject();
        assertTrue(TestApp.waitFor(() -> AppPreferences.currentProject.endsWith(".txml.xlf")));
        TestApp.edt(() -> {
            pv.closeProject();
            pv.loadProject();
        });
        assertTrue(TestApp.waitFor(() -> frame.getTitle().endsWith("doc.txml.xlf")));
        assertEquals("1", session().getLastID());
        assertEquals("Yes=Tak;No=;", XliffFormatsTest.pairs(session()));
    }
}
