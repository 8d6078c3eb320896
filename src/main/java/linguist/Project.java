package linguist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffFile;

/**
 * A session: its XLIFF document(s), file, and the calls the views make on it.
 */
public class Project {

    public static String userProjectName = null;
    private static List<String> projectMemory = new ArrayList<>();

    private MainView topui;
    private String projectPath;
    private XLIFF xliff;
    private List<XLIFF> projects;
    private final List<Object[]> tags = new ArrayList<>();
    private boolean closed;
    private boolean gluedWorkflow;
    /** The file, folder or package loaded last: read again when another cannot be read. */
    private static String lastSession;

    public Project(MainView topui, String path) {
        this.topui = topui;
        this.projectPath = path;
    }

    public static List<String> getProjectMemory() { return projectMemory; }

    public XLIFF getXLIFF() { return xliff; }
    /** Sets the document and gives it its Memory view and workflow. */
    public void setXLIFF(XLIFF xliff) {
        this.xliff = xliff;
        xliff.setView(new MemoryView(topui, this, xliff));
        xliff.setWorkflow(new Workflow(topui, xliff));
    }
    /** The XLIFF documents of a folder session, null otherwise. */
    public List<XLIFF> getProjects() { return projects; }
    public String getProjectPath() { return projectPath; }
    /** File name of the session, null when it has none. */
    public String getName() {
        String p = xliff != null && xliff.getPath() != null ? xliff.getPath() : projectPath;
        return p == null ? null : new File(p).getName();
    }

    /** Target language of the first file, null when none. */
    public Locale getLocale() { return language("target-language"); }
    /** Source language of the first file, null when none. */
    public Locale getSrcLocale() { return language("source-language"); }

    private Locale language(String key) {
        XliffFile file = xliff == null ? null : xliff.getFile(0);
        String code = file == null ? null : file.getAttribute(key);
        return code == null || code.isEmpty() ? null : Locale.forLanguageTag(code);
    }

    /** The language code of an English language name ("German" gives "de"); the name when unknown. */
    private static String code(String language) {
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language))
                return l.getLanguage();
        }
        return language;
    }

    /** Where a document read from file is saved: itself for .xlf, else the same name + .xlf beside it. */
    private static String sessionPath(File file) {
        return file.getName().toLowerCase().endsWith(".xlf") ? file.getPath() : file.getPath() + ".xlf";
    }

    /** Reads one document (any format XLIFF.load reads) as the session; its .xlf beside it when saved. */
    public boolean loadProject(File file) {
        try {
            File saved = new File(sessionPath(file));
            XLIFF x = XLIFF.load(saved.exists() ? saved : file);
            x.setPath(sessionPath(file));
            setXLIFF(x);
            lastSession = file.getPath();
            return true;
        } catch (Exception ex) {
            return failed(file, ex);
        }
    }

    /** Reads every XLIFF-family file of the folder as one session. */
    public boolean loadGlueProject(File dir) {
        return glue(dir, false, dir);
    }

    /** Extracts an .sdlppx package beside it and loads its XLIFF-family files as one session. */
    public boolean makeZippedSDLProject(File file) {
        return makeZippedCTProject(file);
    }

    /** Extracts a .ctp or .mqxlz package beside it and loads its XLIFF-family files as one session. */
    public boolean makeZippedCTProject(File file) {
        try {
            return glue(unzip(file), true, file);
        } catch (Exception ex) {
            return failed(file, ex);
        }
    }

    /** Extracts the zip package into a folder beside it named after it; returns the folder. */
    static File unzip(File zip) throws IOException {
        File dir = new File(zip.getAbsoluteFile().getParentFile(), baseName(zip.getName()));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                File out = new File(dir, e.getName());
                if (!out.toPath().normalize().startsWith(dir.toPath()))
                    throw new IOException("Bad entry " + e.getName());
                if (e.isDirectory())
                    out.mkdirs();
                else {
                    out.getParentFile().mkdirs();
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Loads the XLIFF-family files of dir (and of its subfolders when deep) and shows their units
     * as one session; a file saved as .xlf beside its original is read in its place.
     */
    private boolean glue(File dir, boolean deep, File session) {
        try {
            List<File> found = new ArrayList<>();
            findDocuments(dir, deep, found);
            if (found.isEmpty())
                throw new IOException("No XLIFF files in " + dir.getName());
            List<XLIFF> docs = new ArrayList<>();
            XLIFF glue = XLIFF.newSession();
            for (File f : found) {
                XLIFF x = XLIFF.load(f);
                x.setPath(sessionPath(f));
                docs.add(x);
                for (XliffFile xf : x.getFiles())
                    glue.addFile(xf);
                x.getAttributes().forEach((k, v) -> {
                    if (k.startsWith("xmlns:"))
                        glue.getAttributes().putIfAbsent(k, v);
                });
            }
            glue.setPath(dir.getPath());
            glue.isCrackerXLIFF = docs.get(0).isCrackerXLIFF;
            glue.isExternalToolXLIFF = docs.get(0).isExternalToolXLIFF;
            if (docs.get(0).getLastID() != null)
                glue.setLastID(docs.get(0).getLastID());
            setXLIFF(glue);
            projects = docs;
            lastSession = session.getPath();
            return true;
        } catch (Exception ex) {
            return failed(session, ex);
        }
    }

    private static void findDocuments(File dir, boolean deep, List<File> found) {
        File[] list = dir.listFiles();
        if (list == null)
            return;
        Arrays.sort(list);
        for (File f : list) {
            String n = f.getName().toLowerCase();
            if (f.isDirectory()) {
                if (deep)
                    findDocuments(f, true, found);
            } else if ((n.endsWith(".xlf") || n.endsWith(".xliff") || n.endsWith(".sdlxliff") || n.endsWith(".mqxliff")
                    || n.endsWith(".mxliff") || n.endsWith(".txlf")) && !new File(f.getPath() + ".xlf").exists())
                found.add(f);
        }
    }

    /**
     * Shows why file could not be read and keeps a usable session: the session loaded before is
     * read again, or, when there is none, a new session file is made.
     */
    private boolean failed(File file, Exception ex) {
        String msg = "Cannot open " + file.getName() + ":\n" + (ex.getMessage() != null ? ex.getMessage() : ex);
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(topui, msg));
        projects = null;
        String previous = lastSession;
        lastSession = null;
        if (previous != null && !previous.equals(file.getPath()) && new File(previous).exists()) {
            AppPreferences.currentProject = previous;
            projectPath = previous;
            File f = new File(previous);
            String n = previous.toLowerCase();
            if (f.isDirectory())
                return loadGlueProject(f);
            if (n.endsWith(".sdlppx") || n.endsWith(".ctp") || n.endsWith(".mqxlz"))
                return makeZippedCTProject(f);
            return loadProject(f);
        }
        createFile(false);
        return true;
    }

    /**
     * Makes a new session file in the project folder (created when missing) under a name not yet
     * taken, saves it and makes it the current session. ask is not used: the name is always made.
     */
    public void createFile(boolean ask) {
        File dir = new File(AppPreferences.projectDirectory);
        dir.mkdirs();
        String base = "session-" + LocalDate.now();
        File file = new File(dir, base + ".xlf");
        for (int n = 2; file.exists(); n++)
            file = new File(dir, base + "-" + n + ".xlf");
        if (xliff == null)
            setXLIFF(XLIFF.newSession());
        xliff.addFile(XliffFile.newFile(file.getName(), code(AppPreferences.firstLanguage), code(AppPreferences.secondLanguage)));
        xliff.setPath(file.getPath());
        projectPath = file.getPath();
        lastSession = file.getPath();
        saveProject(false);
        AppPreferences.currentProject = file.getPath();
        setTitleSession(getName());
        refreshView();
    }

    /**
     * Writes the session file (each document of a folder or package session to its own file) and
     * clears the pending autosave; ask opens the save dialog instead.
     */
    public void saveProject(boolean ask) {
        if (ask) {
            saveProjectAs();
            return;
        }
        if (xliff == null || xliff.getPath() == null)
            return;
        try {
            if (projects != null) {
                if (xliff.getLastID() != null)
                    projects.get(0).setLastID(xliff.getLastID());
                for (XLIFF x : projects)
                    x.save(new File(x.getPath()));
                xliff.saved = true;
            } else {
                xliff.save(new File(xliff.getPath()));
                // A session read from another format is reopened from its .xlf from now on.
                AppPreferences.currentProject = xliff.getPath();
            }
            topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(topui, "Cannot save " + xliff.getPath() + ":\n" + ex.getMessage());
        }
    }

    /** Asks for a file, writes the session there (as one document) and makes it the current session. */
    public void saveProjectAs() {
        if (xliff == null)
            return;
        JFileChooser chooser = new JFileChooser(AppPreferences.projectDirectory);
        chooser.setSelectedFile(new File(AppPreferences.projectDirectory, String.valueOf(getName())));
        if (chooser.showSaveDialog(topui) != JFileChooser.APPROVE_OPTION)
            return;
        File file = chooser.getSelectedFile();
        if (!file.getName().toLowerCase().endsWith(".xlf"))
            file = new File(file.getPath() + ".xlf");
        projects = null;
        xliff.setPath(file.getPath());
        projectPath = file.getPath();
        lastSession = file.getPath();
        AppPreferences.projectDirectory = file.getParent();
        saveProject(false);
        setTitleSession(getName());
    }

    /**
     * Writes every document of the session, as TMX (as 0) or as text (as 1), into the folder
     * "name_export" beside the session file and shows the export-completed dialog.
     */
    public void exportProject(int as) {
        if (xliff == null || xliff.getPath() == null)
            return;
        File session = new File(xliff.getPath()).getAbsoluteFile();
        File folder = new File(session.getParentFile(), baseName(session.getName()) + "_export");
        folder.mkdirs();
        try {
            for (XLIFF x : projects != null ? projects : List.of(xliff)) {
                File out = new File(folder, baseName(new File(x.getPath()).getName()) + (as == 0 ? ".tmx" : ".txt"));
                if (as == 0)
                    x.exportTMX(out);
                else
                    x.exportText(out);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(topui, "Cannot export to " + folder + ":\n" + ex.getMessage());
            return;
        }
        topui.getWorkflowView().showProjectExportCompleteDialog(folder);
    }

    public void setClosed(boolean closed) { this.closed = closed; }

    /** Drops the document's workflow. */
    public void removeWorkflow() {
        if (xliff != null)
            xliff.setWorkflow(null);
    }

    public void cancelGluedWorkflows() { gluedWorkflow = false; }
    public void setGluedWorkflow(boolean glued) { gluedWorkflow = glued; }

    /** In a folder or package session the workflow starts on the units of all its files. */
    public void chooseFile() {
        if (projects != null)
            topui.getWorkflowView().getWorkflowManager().start();
    }

    /** Lists the files of the session in a message dialog. */
    public void showFiles() {
        StringBuilder sb = new StringBuilder();
        for (XLIFF x : projects != null ? projects : List.of(xliff))
            sb.append(x.getPath()).append('\n');
        JOptionPane.showMessageDialog(topui, sb.toString(), getName(), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Sessions refer to no source documents that need checking: nothing to do. */
    public void checkSourceFilesReferences() { }
    /** The Memory view shows units only; skeletons are not used. */
    public void openSkeleton(XliffFile file) { }
    /** Tags of the current unit: sessions hold plain text, so the list stays empty. */
    public List<Object[]> getTags() { return tags; }
    /** Description of a tag: none in plain text sessions. */
    public String getTagsXML(String key, boolean details) { return null; }

    /**
     * Splits the current unit in two at the source and target positions: the rest goes to a new
     * unit after it. Nothing happens when the source position is not inside the source text.
     */
    public void splitSegment(int scaret, int tcaret) {
        XLIFFUnit tu = xliff.getWorkflow() == null ? null : xliff.getWorkflow().getCheckTransUnit();
        if (tu == null)
            return;
        String s = tu.getSourceText();
        String t = tu.getTargetText();
        if (scaret <= 0 || scaret >= s.length())
            return;
        tcaret = Math.max(0, Math.min(tcaret, t.length()));
        XLIFFUnit second = XLIFFUnit.newUnit(xliff.newUnitId(), s.substring(scaret).trim(), tu.getDate());
        second.getTarget().addContent(t.substring(tcaret).trim());
        tu.removeChild(tu.getChild("seg-source"));
        tu.getSource().getContents().clear();
        tu.getSource().addContent(s.substring(0, scaret).trim());
        tu.getTarget().getContents().clear();
        tu.getTarget().addContent(t.substring(0, tcaret).trim());
        for (XliffFile file : xliff.getFiles()) {
            List<XLIFFUnit> units = file.getBody().getTransUnits();
            int i = units.indexOf(tu);
            if (i != -1)
                units.add(i + 1, second);
        }
        xliff.saved = false;
        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
        refreshView();
    }

    /** Memory tab title: "Memory position/count", plain "Memory" for -1. */
    public void setTitleForUnit(int index) {
        String title = index < 0 ? "Memory" : "Memory " + (index + 1) + "/" + getCurrentUnitsNumber();
        topui.getTabView().setTitle("Memory", title);
    }

    public void setTitleFocusTab(String title) { topui.getTabView().setTitle("Focus", title); }

    /** Window title: the program's title and the session name. */
    public void setTitleSession(String name) { topui.setTitle(AppPreferences.CTTitle + " - " + name); }

    // The Memory view does the rest: see MemoryView.
    private MemoryView view() { return xliff.getView(); }
    public void clearUnitsInView() { view().clearUnitsInView(); }
    public void updateViewMode(int mode) { view().refreshView(); }
    public void refreshView() { view().refreshView(); }
    public void setViewContent(String html, boolean top) { view().setViewContent(html, top); }
    public void edit(String anchor) { view().edit(anchor); }
    public void edit(String anchor, int index) { view().edit(anchor); }
    public void setCurrentTUIndexNoFilter(int index) { view().setCurrentTUIndexNoFilter(index); }
    public void nextTUS() { xliff.getWorkflow().nextSegment(); }
    public void previousTUS() { xliff.getWorkflow().previousSegment(); }
    public int getCurrentUnitsNumber() { return view().getUnits().size(); }
    public void viewRange(int from, int to) { view().viewRange(from, to); }
    public boolean hasLearnUnitInView() { return view().hasLearnUnitInView(); }
    public void addContent(String text) { view().addContent(text); }
    public void searchProjectFile(String text, String replacement, int mode) { view().searchProjectFile(text, replacement, mode); }
    public void removePermanentPhrases() { view().removePermanentPhrases(); }

    public void openTest() { topui.getTargetView().runTest(true); }
    public void closeTest() { topui.getTargetView().runTest(false); }
    public void startTest() { view().startTest(); }
    public void continueTest() { view().continueTest(); }
    public void removeCorrectAnswers() { view().removeCorrectAnswers(); }
    public int getAnswerStatus() { return view().getAnswerStatus(); }
    public void setAnswerStatus(int status) { view().setAnswerStatus(status); }
    public void skipAnswer(boolean skip) { view().skipAnswer(skip); }
}
