/*
 * Builds the Action menu and forwards the translator's workflow commands to a WorkflowManager that
 * it creates from the same parent window. The menu items take their behaviour from actions held by
 * the parent's project view, and the three checkboxes read and write static AppPreferences flags.
 * Commands such as start, next, add, append, previous, delete and transferSegment are queued on
 * the Swing event thread with invokeLater, while autoNext, flashNext, autoAINext and splitTU run
 * at once on the caller's thread. Some commands set static AppPreferences fields just before a
 * step so the manager can read them; splitTU also changes gridView for the length of the split and
 * then restores it.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * User interface for workflow activities.
 *
 */
public class WorkflowView extends JPanel {

    /**
     * Parent window; every command reaches the project view, the source and target panes and the
     * target and resource views through it.
     */
    private MainView topui;
    private JMenu actionMenu;
    /**
     * Created in the constructor after the menu is built; all segment navigation is delegated to
     * it.
     */
    private WorkflowManager manager;

    /**
     * Package-private, unlike the fields above; each of these is assigned once by setActionMenu.
     */
    JMenuItem nextItem;
    JMenuItem previousItem;
    JMenuItem removeItem;
    JMenuItem refreshItem;

    /**
     * Creates a new instance of the WorkflowView class.
     */
    WorkflowView(MainView parent) {

        topui = parent;
        setLayout(new BorderLayout());
        // The menu is built before the manager exists because it reads only project view actions,
        // so the parent must already provide its project view at this point.
        setActionMenu();
        manager = new WorkflowManager(parent);
    }

    /**
     *
     * @return JMenu of actions.
     */
    public JMenu getActionMenu() {

        return actionMenu;
    }

    /**
     * Each label is looked up again in linguist/Bundle for the user locale. Accelerators come from
     * the KeyPreferences keys k2, k3, k6 and k7 and are applied only when a key stroke is found,
     * so a missing key leaves whatever the action itself supplies.
     */
    private void setActionMenu() {

        actionMenu = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ACTION"));
        actionMenu.setName("MenuTransAction");

        //next item
        nextItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEXT"));
        nextItem.setName("MenuTransActionNextSegment");
        // setAction copies the action's properties onto the item, including its name as the text,
        // so the bundle text given to the constructor can be replaced here.
        nextItem.setAction(topui.getProjectView().nextAction);
        KeyStroke ks = KeyPreferences.getKeyStroke("k2");
        if (ks != null) {
            nextItem.setAccelerator(ks);
        }

        //previous item
        previousItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PREVIOUS"));
        previousItem.setName("MenuTransActionPreviousSegment");
        previousItem.setAction(topui.getProjectView().previousAction);
        ks = KeyPreferences.getKeyStroke("k3");
        if (ks != null) {
            previousItem.setAccelerator(ks);
        }

        //remove item
        removeItem = new JMenuItem();
        removeItem.setAction(topui.getProjectView().removePhraseAction);
        ks = KeyPreferences.getKeyStroke("k6");
        if (ks != null) {
            removeItem.setAccelerator(ks);
        }
        // The text is set after setAction so that the bundle label is not overwritten by the
        // action's name.
        removeItem.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REMOVE"));

        //refresh item
        refreshItem = new JMenuItem(topui.getProjectView().refreshPhraseAction);
        ks = KeyPreferences.getKeyStroke("k7");
        if (ks != null) {
            refreshItem.setAccelerator(ks);
        }

        //Set checkboxes in actionMenu view
        JCheckBoxMenuItem autoSelectionBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC SELECTION OF WORDS"));
        // The box is set from the flag only here, when the menu is built; after that the listener
        // writes each toggle back to AppPreferences.
        autoSelectionBox.setSelected(AppPreferences.smartSelection);
        autoSelectionBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // SELECTED sets the flag to true and every other state change, in practice
                // DESELECTED, sets it to false; the other two boxes follow the same rule.
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.smartSelection = true;
                } else {
                    AppPreferences.smartSelection = false;
                }
            }
        });

        JCheckBoxMenuItem mulitpleSelectionBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("MULTIPLE SELECTION"));
        mulitpleSelectionBox.setSelected(AppPreferences.multipleSelection);
        mulitpleSelectionBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.multipleSelection = true;
                } else {
                    AppPreferences.multipleSelection = false;
                }
            }
        });

        JCheckBoxMenuItem lockMemoryBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("LOCK MEMORY"));
        lockMemoryBox.setSelected(AppPreferences.memoryLock);
        lockMemoryBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.memoryLock = true;
                } else {
                    AppPreferences.memoryLock = false;
                }
            }
        });

        //Add items in order to actionMenu
        actionMenu.add(nextItem);
        actionMenu.add(previousItem);
        actionMenu.add(removeItem);
        actionMenu.add(refreshItem);
        actionMenu.addSeparator();
        actionMenu.add(autoSelectionBox);
        actionMenu.add(mulitpleSelectionBox);
        actionMenu.add(lockMemoryBox);
    }

    /**
     * Starts process.
     */
    public void start() {

        // If a workflow exists and its justStarted flag is set, the first segment is reached by
        // stepping forward instead of starting again. With no workflow, or one already past its
        // start, manager.start is called.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                Workflow proc = manager.getWorkflow();
                if (proc != null && proc.justStarted == true) {

                    manager.nextSegment();
                } else {
                    manager.start();
                }
            }
        });
    }

    /**
     * Steps to next segment.
     */
    public void next() {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                manager.nextSegment();
            }
        });
    }

    /**
     * Steps to next segment immediately.
     */
    public void autoNext() {

        // With no invokeLater, the step is complete when this method returns, unlike next.
        manager.nextSegment();
    }

    /**
     * Flash mode for next segment.
     */
    public void flashNext() {

        manager.flashNext();
    }

    /**
     * Steps to next segment if a segment is currently active.
     */
    public void autoAINext() {

        Workflow process = manager.getWorkflow();

        if (process != null) {

            // A position of -1 means no segment is active, and the call then does nothing; it also
            // does nothing when there is no workflow.
            int pos = process.getCurrentPosition();
            if (pos != -1) {

                manager.nextSegment();
            }
        }
    }

    /**
     * Adds the current string to translation.
     *
     * @param jump true if jump should be done
     */
    public void add(final boolean jump) {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                // The flag is set before nextSegment so the step can read it. It is never cleared
                // here, so passing false leaves any earlier value in place.
                if (jump == true) {

                    AppPreferences.skipTranslatedJump = true;
                }
                manager.nextSegment();
            }
        });
    }

    /**
     * Adds the current string to translation and sets "reviewed" in resource.
     *
     * @param jump true if jump should be done
     */
    void addChecked(final boolean jump) {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                if (jump == true) {
                    AppPreferences.skipReviewedJump = true;
                }
                // TU state 1 is set only for the length of this nextSegment call and then set back
                // to 0, so the step is bracketed by the two calls.
                topui.getTargetView().setTUState(1);
                manager.nextSegment();
                topui.getTargetView().setTUState(0);
            }
        });
    }

    /**
     * Appends the string to translation.
     *
     * @param mask append mask
     */
    void append(final int mask) {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                // The mask is passed through unchanged, together with a fixed false second
                // argument.
                manager.appSegment(mask, false);
            }
        });
    }

    /**
     * Steps to previous segment.
     */
    void previous() {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                manager.reviewPrevious();
            }
        });
    }

    /**
     * Delegates deletion to the workflow manager.
     */
    void delete() {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                manager.delete();
            }
        });
    }

    /**
     * Adds the current selections directly to glossaries.
     */
    void addDirectEntryToGlossary() {

        topui.getResourceView().addTermToGlossariesDirect();
    }

    /**
     * Adds selection in SourcePanel and TargetPanel to glossaries.
     */
    void addEntryToGlossary() {

        topui.getResourceView().addTermToGlossaries();
    }

    /**
     * Adds the given entry to glossaries.
     * @param key source term
     * @param entry target term
     */   
    public void addEntryToGlossary(String key, String entry) {

       topui.getResourceView().addTermToGlossaries(key, entry);
    }

    /**
     * Adds selected text to placeables
     */
    public void addToPlaceables() {

        // Nothing happens without a workflow. The dialog's default text is the source selection,
        // else the target selection, else an empty string.
        Workflow flow = getWorkflowManager().getWorkflow();

        if (flow != null) {

            String s = topui.getSourcePane().getSelectedText();
            if (s == null) {

                s = topui.getTargetPane().getSelectedText();
                if (s == null) {

                    s = "";
                }
            }

            Object o = JOptionPane.showInputDialog(topui, null, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS"), JOptionPane.PLAIN_MESSAGE, null, null, s);

            // Cancelling returns null and adds nothing. Text that is blank after trim is dropped,
            // but other text is stored untrimmed, so "  %s " is added with its spaces.
            if (o != null) {

                s = o.toString();
                if (s.trim().length() > 0) {

                    flow.addStringToPlaceables(s);
                }
            }
        }
    }

    /**
     * Transfer segment or selected text to translation pane.
     */
    void transferSegment() {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                JTextPane spane = topui.getSourcePane();
                JTextPane tpane = topui.getTargetPane();

                // No source selection means replace mode: the whole source document is copied and
                // the target is cleared. With a selection, only that range is copied and the rest
                // of the target is kept.
                String source = spane.getSelectedText();
                boolean replace;

                if (source == null) {

                    //use complete document string
                    replace = true;

                    Document doc = spane.getDocument();
                    try {

                        source = doc.getText(0, doc.getLength());
                    } catch (BadLocationException ex) {

                        ex.printStackTrace();
                    }
                } else {

                    replace = false;

                    int start = spane.getSelectionStart();
                    int end = spane.getSelectionEnd();
                    Document doc = spane.getDocument();
                    try {

                        // The text is read from the document for the selection range; a selection
                        // from 6 to 11 reads 5 characters.
                        source = doc.getText(start, end - start);
                    } catch (BadLocationException ex) {

                        ex.printStackTrace();
                    }
                }

                if (source.length() > 0) {
                    //cleanup possible selections in target pane (this changes caret)

                    if (tpane.getSelectedText() != null) {

                        //eliminate selection
                        int start = tpane.getSelectionStart();
                        int end = tpane.getSelectionEnd();
                        try {
                            tpane.getDocument().remove(start, end - start);
                        } catch (BadLocationException ex) {

                            java.util.logging.Logger.getLogger(WorkflowView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                        }
                    } else if (replace) {

                        //remove all
                        int len = tpane.getDocument().getLength();
                        if (len > 0) {

                            try {
                                tpane.getDocument().remove(0, len);
                            } catch (BadLocationException ex) {

                                java.util.logging.Logger.getLogger(WorkflowView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                            }
                        }
                    }

                    // Called after any removal and before the insertion, so the two edits fall on
                    // either side of this call.
                    topui.getTargetView().getUndoHandler().compoundEditBreak(true);

                    //transfer selection and put caret to front
                    int pos = tpane.getCaretPosition();
                    try {

                        tpane.getDocument().insertString(pos, source, null);
                        if (replace) {
                            // Only in replace mode is the caret moved to the front; with a
                            // selection it stays after the inserted text.
                            tpane.setCaretPosition(0);
                        }
                        tpane.requestFocusInWindow();
                    } catch (BadLocationException ex) {

                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * @return the manager
     */
    public WorkflowManager getWorkflowManager() {

        return manager;
    }

    /**
     * Split segment.
     */
    public void splitTU() {

        // Runs only while a segment is active. gridView is saved and forced to -1 for the split,
        // and both the normal path and the catch block restore it.
        Workflow process = manager.getWorkflow();
        if (process != null && process.getCurrentPosition() != -1) {

            int i = AppPreferences.gridView;
            try {

                AppPreferences.gridView = -1;

                int scaret = topui.getSourcePane().getCaretPosition();
                int tcaret = topui.getTargetPane().getCaretPosition();

                // Each caret cuts its text into a prefix: a caret at 5 in "Hello world" gives
                // "Hello". A caret past the end of the text throws here, and the catch block
                // handles it.
                String source = process.getSource().substring(0, scaret);
                String target = process.getTarget().substring(0, tcaret);

                // The prefix positions are turned into values that setSplitPostion below maps back
                // onto the reloaded text, carrying the split point across the reload.
                scaret = XMLHelper.getSplitPostion(source);
                tcaret = XMLHelper.getSplitPostion(target);

                // noLookup is held true only across the forward and back step and is cleared
                // before splitSegment runs.
                process.noLookup = true;
                // Steps forward through the workflow itself and back through the manager, after
                // which source and target are read again from the process.
                process.nextSegment();
                manager.reviewPrevious();
                source = process.getSource();
                target = process.getTarget();

                scaret = XMLHelper.setSplitPostion(source, scaret);
                tcaret = XMLHelper.setSplitPostion(target, tcaret);


                Project project = topui.getProjectView().getProject();
                // Restored before splitSegment, so the split itself runs with the user's grid view
                // value.
                AppPreferences.gridView = i;
                process.noLookup = false;

                if (project != null) {

                    project.splitSegment(scaret, tcaret);
                }

                // resetLookup is set only when automatic matching is on and is not cleared here.
                if (AppPreferences.automaticMatching == true) {

                    process.resetLookup = true;
                }
            } catch (Exception e) {

                // Any exception, including an out-of-range caret, restores both fields and ends
                // the split without calling splitSegment or showing a message.
                AppPreferences.gridView = i;
                process.noLookup = false;
            }
        }
    }

    /**
     * The result is an option index: 0 opens the exported file, 1 opens its parent folder, and 2
     * (OK) or -1 (dialog closed) does nothing. An IOException from Desktop.open is logged at
     * SEVERE and not shown to the user.
     */
    private void showExportCompleteDialog(File file) {
        
        String [] options = {ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPEN DOCUMENT"),
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPEN FOLDER"),
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK")};
        
        int i = JOptionPane.showOptionDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EXPORT COMPLETED"), "Coffee time!", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        
        if (i == 0) {
            
            try {
                
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {

                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (i == 1) {

            try {
                
                Desktop.getDesktop().open(file.getParentFile());
            } catch (IOException ex) {

                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Offers two options; index 0 passes the given file itself to Desktop.open, while OK or
     * closing the dialog does nothing. An IOException is logged at SEVERE.
     */
    void showProjectExportCompleteDialog(File file) {
        
        String [] options = {ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPEN FOLDER"),
                             ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK")};
        
        int i = JOptionPane.showOptionDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EXPORT COMPLETED"), "Coffee time!", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        if (i == 0) {

            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {

                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
