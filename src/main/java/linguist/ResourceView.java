package linguist;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Timer;

import linguist.ai.AIResource;

/**
 * The resources of the session: the AI resource, clipboard input, the Memory search, glossaries.
 */
public class ResourceView {

    private MainView topui;
    private AIResource ai;
    private Timer clipboardTimer;
    /** Last clipboard text seen or set by the program; only a different text is grabbed. */
    private String lastClipboard;
    private boolean clipboardPaused = false;
    private String lookUpText = "";
    private int findMode = 0;
    private Map<String, Translatable> translatables = new HashMap<>();
    private Map<String, String> mtCache = new HashMap<>();
    private Map<String, String> glossary = new LinkedHashMap<>();
    private TextShortcuts textShortcuts = new TextShortcuts();
    private GlossaryTip glossaryTip;

    public ResourceView(MainView topui) {
        this.topui = topui;
    }

    /** The AI resource, null when none. */
    public AIResource getAIResource() {
        return ai;
    }

    /** index of the AI resource in the loader's list; -1 = none. */
    public void setAIResource(int index) {
        if (index == -1)
            ai = null;
        else
            ai = (AIResource) topui.getResourceLoader().getResourceLoaderList().get(index);
    }

    /** Speaks s through the AI resource. */
    public void speak(String s) {
        if (ai != null)
            ai.talk(s);
    }

    /** Asks the AI resource to translate s. */
    public void translateAI(String s) {
        if (ai != null)
            ai.automaticPrompt(s, 0);
    }

    /** Starts a voice prompt with the prompt of slot i. */
    public void speakToAI(int i) {
        if (ai != null)
            ai.voicePrompt(i);
    }

    public void clearAISelection() {
        if (ai != null)
            ai.clearMultipleSelection();
    }

    /**
     * Starts (true) or stops watching the system clipboard: every half second new text, not set
     * by the program, goes to the target pane unless listening is paused or held.
     */
    public void setClipboardSensitive(boolean on) {
        if (on && clipboardTimer == null) {
            lastClipboard = readClipboard();
            clipboardTimer = new Timer(500, e -> checkClipboard());
            clipboardTimer.start();
        } else if (!on && clipboardTimer != null) {
            clipboardTimer.stop();
            clipboardTimer = null;
        }
    }

    private void checkClipboard() {
        String s = readClipboard();
        if (s == null || s.equals(lastClipboard))
            return;
        lastClipboard = s;
        if (!clipboardPaused && !Workflow.holdClipboardTrnasfer)
            topui.getTargetView().grabSelection(s);
    }

    /** The clipboard's text, null when it holds none or cannot be read now. */
    private static String readClipboard() {
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor))
                return (String) cb.getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            // busy or changed while read: tried again at the next tick
        }
        return null;
    }

    /** Pauses or resumes clipboard listening. */
    public void pauseClipboard(boolean pause) {
        clipboardPaused = pause;
    }

    /** Puts s on the system clipboard; the watcher does not grab it back. */
    public void addTargetToClipboard(String s) {
        lastClipboard = s;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
        } catch (IllegalStateException e) {
            // clipboard busy
        }
    }

    /** Lists the Memory units matching text in the current find mode. */
    public void lookUpResource(String text, String a, String b) {
        lookUpText = text;
        topui.getProjectView().searchEntry(text, null, findMode);
    }

    public String getLookUpText() {
        return lookUpText;
    }

    /** 0 contains, 1 whole word, 2 starts with. */
    public int getFindMode() {
        return findMode;
    }

    public void setFindMode(int mode) {
        findMode = mode;
    }

    /** Lists the units holding s as whole words. */
    public void searchForDuplicateUnits(String s) {
        lookUpText = s;
        topui.getProjectView().searchEntry(s, null, 1);
    }

    /** Opens the file with the desktop's program for it. */
    public void viewFile(File file) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
                Desktop.getDesktop().open(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Opens the address in the desktop's browser. */
    public void browse(URI uri) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Translatable getTranslatable(String path) {
        return translatables.get(path);
    }

    public void removeTranslatable(Translatable tr) {
        translatables.remove(tr.getPath());
    }

    /** No office document is open in this program: nothing to close. */
    public void closeOOResource() {
    }

    public void clearMTCache() {
        mtCache.clear();
    }

    public TextShortcuts getTextShortcuts() {
        return textShortcuts;
    }

    public GlossaryTip getGlossaryTip() {
        if (glossaryTip == null)
            glossaryTip = new GlossaryTip();
        return glossaryTip;
    }

    /** Adds the selections of the source and target panes as a glossary term. */
    public void addTermToGlossariesDirect() {
        addTermToGlossaries();
    }

    /** Adds the selections of the source and target panes as a glossary term. */
    public void addTermToGlossaries() {
        String key = topui.getSourcePane().getSelectedText();
        String entry = topui.getTargetPane().getSelectedText();
        if (key != null && entry != null)
            addTermToGlossaries(key, entry);
    }

    public void addTermToGlossaries(String key, String entry) {
        glossary.put(key.trim(), entry.trim());
    }
}
