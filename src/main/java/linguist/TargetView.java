/*
 * Provides the editable text pane where the user types AI prompts, test answers and translations,
 * with the toolbar and popups that act on it; the panel itself holds only the scroll pane, and the
 * toolbar is handed out through getToolBar. Keystrokes are routed in the pane's key listener:
 * Enter sends the text to the AI resource or advances the workflow, and in test mode Enter, Space
 * and Esc set the Project's answer status before calling WorkflowView.next. A document filter
 * saves each removed span in chara so that removeUpdate can delete the rest of a partly deleted
 * inline tag, in a later invokeLater step. Much of the behaviour is switched by static
 * AppPreferences fields, which this class both reads and writes. The constructor builds the text
 * pane first, then the toolbar, then the two popups.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import linguist.ai.AIResource;
import linguist.text.ProtectedDocument;
import linguist.text.SegmentEditorKit;
import linguist.text.TargetStyleConstants;
import linguist.ui.BreathingRippleKodoButton;
import linguist.ui.Colors;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import linguist.ui.HighlightCaret;
import linguist.vocabulary.PromptGenerator;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * target view.
 * 
 */
public class TargetView extends GridPanel {
    
    /**
     * Receives every undoable edit of the document and is told by keyTyped and changedUpdate where
     * compound edits begin and end. It is assigned near the end of createTextPane, after the
     * listeners that call it are registered; they read the field only when an event arrives.
     */
    private MyUndoListener undoHandler;
    /**
     * Parent main view through which every other view (project, resource, tab, workflow, source)
     * is reached.
     */
    private MainView topui;
    private JScrollPane jscroll;
    private JTextPane targetTextPane;
    /**
     * Styled document of targetTextPane, captured in createTextPane; the filter, the document
     * listener, setTargetPaneText, replaceText and both insert popups all edit the text through
     * it.
     */
    private StyledDocument document;
    /**
     * Stays null until setTargetProtection(true); while it is null, trackChanges, protectTags and
     * resetTagProtection do nothing.
     */
    private ProtectedDocument protectedDoc;
    private JToolBar bar;
    /**
     * Shared popup for the placeables and tags menus; its items are removed each time it closes,
     * so every show builds a fresh list.
     */
    private JPopupMenu pop;
    /**
     * Popup for showToolsPopup; emptied whenever it is hidden or cancelled, so the context toolbar
     * is added again on each show.
     */
    private JPopupMenu toolPop;
    /**
     * Removed-text snapshot set by the document filter before each removal, read by removeUpdate
     * and set to null there after one use.
     */
    private String chara = "";
    /**
     * Length of the most recent insert, as reported by insertUpdate.
     */
    private int insertLength;
    /**
     * Counts consecutive Shift key releases; any other released key or any typed character sets it
     * back to 0.
     */
    private int shiftDown;
    /**
     * Set to true by every insert or removal in the document listener and cleared through
     * setEdited, for example by setMatchStatus after a machine translation is placed.
     */
    private boolean edited = false;
    /**
     * Help text placed in the pane by showShortcuts(true); it stays null until setShortcutText has
     * been called.
     */
    public static String shortcutsText;
    /**
     * Prompts sent to the AI, oldest first and without duplicates, browsed with the Up and Down
     * keys.
     */
    private List<String> promptHistory;
    /**
     * Cursor into promptHistory for Up/Down browsing; it runs from -1 (blank before the oldest) to
     * promptHistory.size() (blank after the newest).
     */
    private int prompIndex = 0;
    private BreathingRippleKodoButton buttonSpeak;
    private BreathingRippleKodoButton buttonNext;
    private BreathingRippleKodoButton buttonPrevious;
    private BreathingRippleKodoButton buttonTest;
    private BreathingRippleKodoButton buttonLearn;
    private BreathingRippleKodoButton buttonPrompts;
    
    /**
     * The panel is translucent when AppPreferences.alpha is set and opaque when alpha is -1; the
     * later components take their colours from the same preferences.
     */
    TargetView(MainView parent) {
        topui = parent;
        // The panel gets the RGB of tbackground with alpha as transparency, for example
        // tbackground 0x202020 with alpha 200 gives Color(32, 32, 32, 200).
        if (AppPreferences.alpha != -1) {
            setOpaque(false);
            setGrid(true);
            setTransparent(true);
            Color c = new Color(AppPreferences.tbackground);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            setBackground(color);
        } else {
            setOpaque(true);
            // A tbackground of 0 leaves the default look-and-feel background in place.
            if (AppPreferences.tbackground != 0) {
                setBackground(topui.getMainPanelBackgroundColor());
            }
        }
        setLayout(new BorderLayout());
        setMinimumSize(new Dimension(0, 0));
        // The text pane and document listeners exist before the toolbar is built; the toolbar
        // listeners and runTest refer to targetTextPane and buttonTest only when they run.
        createTextPane();
        createToolBar();
        setPopup();
        setToolPopup();
        promptHistory = new ArrayList<>();
    }
    
    /**
     * Starts (run true) or ends a test. Without license activation only a message is shown, if the
     * AI resource exists, and test mode, which the Test button has already flipped, is left off.
     */
    public void runTest(boolean run) {
        // Below 1 counts as not activated; testMode is cleared and nothing else about the view
        // changes.
        if (AppPreferences.licenseActivation < 1) {
            AppPreferences.testMode = false;
            String s = "Language Cracker license isn't activated.";
            AIResource ai = topui.getResourceView().getAIResource();
            if (ai != null) {
                ai.showProgramMessage(s);
            }
            return;
        }
        if (run) {
            // Autolearning is stopped before any test starts, so the two never run together.
            topui.getProjectView().stopAutolearning();
            // A testSpaced of -1 means no spaced-repetition test set; then ordinary spaced
            // repetition is switched off for the test, and it is switched back on when the test
            // ends or finds no units.
            if (AppPreferences.testSpaced != -1) {
                if (AppPreferences.repetitionSpaced) {
                    topui.getProjectView().stopRepetitionTimer();
                }
                topui.getProjectView().getProject().getXLIFF().spacedRepetitionTest(true);
            } else {
                if (AppPreferences.repetitionSpaced) {
                    topui.getProjectView().getProject().getXLIFF().spacedRepetition(false);
                }
            }
            // Number of units left in the project after the filters above; with none, the state is
            // put back as it was and the method returns without entering test mode.
            int no = topui.getProjectView().getProject().getCurrentUnitsNumber();
            if (no < 1) {
                JOptionPane.showMessageDialog(topui, 
                        ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO REPETITIONS IN THE CHOSEN PERIOD"));
                AppPreferences.testMode = false;
                topui.getProjectView().getProject().getXLIFF().spacedRepetitionTest(false);
                if (AppPreferences.repetitionSpaced) {
                    topui.getProjectView().getProject().getXLIFF().spacedRepetition(true);
                }
                return;
            }
            // Test mode uses the second font size and one unit per page; the else branch restores
            // both.
            AppPreferences.testMode = true;
            setTextSize(AppPreferences.tfontsize2);
            HTMLFormat.setStyles();
            AppPreferences.pagesize = 1;
            // Dark red marks the active test, the same colour used for active autolearning and the
            // pause button; teal is restored on exit.
            buttonTest.setBackground(new Color(127, 27, 27));
            topui.getProjectView().getProject().startTest();
            topui.getTabView().getTabbedPane().setSelectedIndex(0);
            // When testEnd is false an instruction page is shown; testType 1 is Activation, 2 is
            // Evaluation, any other value Recognition, whose keys differ as the page text states.
            if (!AppPreferences.testEnd) {
                String s;
                if (AppPreferences.testType == 1) {
                    s = "<br><p><b>Activation Test</b><hr>"
                    + "<font size=\"4\">Type the answer and press Enter<br>Don't know it: press Space<br>"
                    + "<br>Next: press Enter or Space<br>Skip: press Esc</font></p>";
                } else if (AppPreferences.testType == 2) {
                    s = "<br><p><b>Evaluation Test</b><hr>"
                    + "<font size=\"4\">Type the answer and press Enter<br>Don't know it: press Space<br>"
                    + "<br>Next: press Enter or Space<br>Skip: press Esc</font></p>";
                } else {
                    s = "<br><p><b>Recognition Test</b><hr>"
                    + "<font size=\"4\">Know it: press Enter<br>Don't know it: press Space<br>"
                    + "<br>Next: press Enter or Space<br>Change: press Esc</font></p>";
                }
                Project p = topui.getProjectView().getProject();
                // Status 0 is the state the key handler treats as no answer yet, so the first
                // Enter or Space records an answer.
                p.setAnswerStatus(0);
                p.setViewContent(s, true);
                topui.getProjectView().scrollToTop();
            }
        } else {
            // Ending a test restores the normal font size and the page size, which stays 1 in
            // flash mode and is pagesizeDefault otherwise.
            setTextSize(AppPreferences.tfontsize);
            HTMLFormat.setStyles();
            AppPreferences.testMode = false;
            AppPreferences.testEnd = false;
            if (!AppPreferences.flash) {
                AppPreferences.pagesize = AppPreferences.pagesizeDefault;
            } else {
                AppPreferences.pagesize = 1;
            }
            buttonTest.setBackground(new Color(8, 108, 108));
            // The test filter is cleared first; the view is then rebuilt either by restarting
            // spaced repetition or by refreshView.
            topui.getProjectView().getProject().getXLIFF().spacedRepetitionTest(false);
            if (AppPreferences.repetitionSpaced) {
                topui.getProjectView().getProject().getXLIFF().spacedRepetition(true);
            } else {
                topui.getProjectView().getProject().refreshView();
            }
        }
        topui.repaint();
        // Focus goes back to the pane so the next Enter, Space or Esc reaches its key listener.
        targetTextPane.requestFocusInWindow();
    }
    
    /**
     * Sends the trimmed pane text to the AI chat, then clears the pane and records the prompt in
     * the history. With no AI resource or only blank text nothing happens and the text stays in
     * the pane.
     */
    public void sendPrompt() {
        AIResource gpt = topui.getResourceView().getAIResource();
        if (gpt != null) {
            String s = targetTextPane.getText().trim();
            if (s.length() > 0) {
                gpt.promptChat(s);
                targetTextPane.setText("");
                addToPromptHistory(s);
            }
        }
    }
    
    /**
     * Picks the text to learn: the pane text first, then, if that is blank, the Memory tab
     * selection or the Focus tab selection or last AI response. In test mode the call closes the
     * test instead.
     */
    public void learn() {
        if (AppPreferences.testMode) {
            topui.getProjectView().getProject().closeTest();
            return;
        }
        String currentTab = topui.getTabView().getCurrentName();
        String s = getTargetPaneText().trim();
        if (s.length() == 0) {
            if (currentTab.equals("Memory")) {
                s = topui.getProjectView().getProjectPane().getSelectedText();
            } else if (currentTab.equals("Focus")) {
                s = topui.getResourceView().getAIResource().getFocusPane().getSelection();
                if (s == null || s.length() == 0) {
                    s = topui.getResourceView().getAIResource().getAIResponse();
                }
            }
        }
        // Nothing to learn: the Memory tab is shown and either the prompt dialog opens, when no
        // learn unit is in view, or autolearning is toggled on or off.
        if (s == null || s.length() == 0) {
            topui.getTabView().selectTab("Memory");
            if (!topui.getProjectView().getProject().hasLearnUnitInView()) {
                PromptGenerator pg = new PromptGenerator(topui);
                pg.showPromptDialog();
                return;
            }
            if (topui.getProjectView().isAutolearning()) {
                topui.getProjectView().stopAutolearning();
            } else {
                topui.getProjectView().startAutolearning();
            }
            return;
        }
        learn(s);
    }
    
    /**
     * Stops autolearning, lets the user pick lines in okToLearn, and adds the joined result to the
     * project. A cancelled dialog or one with every box unchecked returns "", so nothing is added.
     */
    public void learn(String s) {
        topui.getProjectView().stopAutolearning();
        Project project = topui.getProjectView().getProject();
        String title = "Add to Memory";
        String t = okToLearn(s, title);
        if (t.length() > 0) {
            project.addContent(t);
        }
    }
    
    /**
     * Dark red shows running autolearning, teal shows it stopped, matching the Test button
     * colours.
     */
    public void setButtonLearnState(boolean autolearn) {
        if (autolearn) {
            buttonLearn.setBackground(new Color(127, 27, 27));
        } else {
            buttonLearn.setBackground(new Color(8, 108, 108));
        }
        buttonLearn.repaint();
    }
    
    /**
     * Removing before adding moves a repeated prompt to the end instead of storing it twice; e.g.
     * history [a, b] plus a gives [b, a] with the cursor at 2, so the next Up shows a.
     */
    public void addToPromptHistory(String s) {
        promptHistory.remove(s);
        promptHistory.add(s);
        prompIndex = promptHistory.size();
    }
    
    /**
     * Sets the static help text that showShortcuts displays.
     */
    public void setShortcutText() {
        shortcutsText = "Keyboard shortcuts:\n\n'Enter' to chat with AI.\n'Shift+Enter' for a new line.";
    }
    
    /**
     * The help text is real document content, shown grey and two points smaller; hiding it
     * restores the normal colour and size and empties the pane.
     */
    public void showShortcuts(boolean show) {
        if (show) {
            targetTextPane.setForeground(Color.GRAY);
            targetTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, 
                    AppPreferences.tfontsize - 2));
            targetTextPane.setText(shortcutsText);
        } else {
            Color foreground = new Color(AppPreferences.tforeground);
            targetTextPane.setForeground(foreground);
            targetTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));
            targetTextPane.setText("");
        }
    }
    
    public void setEdited(boolean e) {
        edited = e;
    }
    
    public boolean isEdited() {
        return edited;
    }
    
    public JScrollPane getScrollPane() {
        return jscroll;
    }
   
    public JTextPane getTargetPane() {
        return targetTextPane;
    }
    
    /**
     * Whole current text of the pane, including any help text shown by showShortcuts.
     */
    public String getTargetPaneText() {
        return targetTextPane.getText();
    }
    
    /**
     * Replaces the content through the document, so the filter and document listener run; the
     * remove is skipped on an empty pane. Removing everything makes removeUpdate reset the input
     * style to the empty "" style.
     */
    public void setTargetPaneText(String s) {
        try {
            int len = document.getLength();
            if (len > 0)
                document.remove(0, len);
            document.insertString(0, s, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public JToolBar getToolBar() {
        return bar;
    }

    /**
     * Builds the pane, its listeners, styles, undo handling and scroll pane, in that order;
     * document listeners and styles are attached to the document that SegmentEditorKit supplies.
     */
    private void createTextPane() {
        targetTextPane = new JTextPane();
        targetTextPane.setEditorKit(new SegmentEditorKit());
        targetTextPane.setDragEnabled(AppPreferences.draganddrop);
        targetTextPane.putClientProperty("type", "langview");
        // A freshly created pane is not displayable yet, so getGraphics returns null here and the
        // antialiasing hint is only applied if a Graphics2D comes back.
        Graphics g = targetTextPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, 
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
        // Custom colours apply when a background colour or a background image is set; the
        // selection is then a fixed purple with white text.
        if (AppPreferences.background != 0 || AppPreferences.tBackgroundIm.length() > 0) {
            Color tbackground = new Color(AppPreferences.background);
            Color tforeground = new Color(AppPreferences.foreground);
            Color selection = new Color(130, 67, 111);
            targetTextPane.setSelectionColor(selection);
            targetTextPane.setCaretColor(tforeground);
            targetTextPane.setBackground(tbackground);
            targetTextPane.setForeground(tforeground);
            targetTextPane.setSelectedTextColor(Color.WHITE);
        } else {
            // Under GTK the caret takes the foreground colour of the pane.
            if (AppPreferences.linuxGTK) {
                targetTextPane.setCaretColor(targetTextPane.getForeground());
            }
        }
        if (AppPreferences.laf != null) {
            if (AppPreferences.laf.equals("Mac OS")) {
                targetTextPane.setCaret(new HighlightCaret());
            }
        }

        targetTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));
        // 8 pixels above and below the text, 32 on each side.
        targetTextPane.setMargin(new Insets(8, 32, 8, 32));
        Color termcolor = new Color(AppPreferences.matchColor);
        Color termcolorfont = new Color(AppPreferences.matchColorFont);
        // Over a grid or background image the match highlight is made half transparent (alpha 127
        // of 255).
        if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
            termcolor = topui.toAlphaColor(termcolor, 127);
        }
        // Style used by highlightWord to mark matches, with the match colours from the
        // preferences.
        Style sstyle = targetTextPane.addStyle("highlight", null);
        StyleConstants.setBackground(sstyle, termcolor);
        StyleConstants.setForeground(sstyle, termcolorfont);
        
        // The drop is accepted with the source's actions and marked complete; the caret is then
        // set to its own position. Adding the listener can throw TooManyListenersException, which
        // is only logged.
        DropTarget dt = targetTextPane.getDropTarget();
        dt.setActive(true);
        try {
            dt.addDropTargetListener(new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent dtde) {
                    dtde.acceptDrop(dtde.getSourceActions());
                    dtde.dropComplete(true);
                    targetTextPane.setCaretPosition(targetTextPane.getCaretPosition());
                }
            });
        } catch (TooManyListenersException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Records the pane as the focused text component in the main view, which the Voice button
        // later reads; losing focus closes the source view's prompter popup.
        targetTextPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
            
            @Override
            public void focusLost(FocusEvent e) {
                if (topui.getSourceView().isPrompterActive())
                    topui.getSourceView().getPrompter().closePopUp();
            }
        });
        targetTextPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                }
                // Only a left-button release is handled; the selection may first be widened to
                // whole words, then passed on to the AI and speech features.
                if (evt.getButton() == MouseEvent.BUTTON1) {
                    int cc = evt.getClickCount();
                    int mod = evt.getModifiersEx();
                    String sel = targetTextPane.getSelectedText();
                    // Smart selection needs a single click, no Alt key, an existing selection, the
                    // preference on, and a target language with word separators.
                    if (cc < 2 && (mod & MouseEvent.ALT_DOWN_MASK) != MouseEvent.ALT_DOWN_MASK
                            && sel != null && AppPreferences.smartSelection && 
                            !AppPreferences.noWordSeparatorTargetLanguage) {
                        try {
                            // The end is taken from selectionEnd - 1 so a selection ending exactly
                            // at a word's end does not grow into the next word; in "hello world",
                            // selecting "ell" (1 to 4) gives word start 0 and word end 5, so
                            // "hello".
                            int spos = Utilities.getWordStart(targetTextPane, targetTextPane.getSelectionStart());
                            int epos = Utilities.getWordEnd(targetTextPane, targetTextPane.getSelectionEnd() - 1);
                            targetTextPane.setSelectionStart(spos);
                            targetTextPane.setSelectionEnd(epos);
                            sel = targetTextPane.getSelectedText();
                        } catch (BadLocationException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // chatGPTAction 2 sends the selection to AI translation and speakTTS 2 speaks
                    // it; the source pane's selection is kept visible.
                    if (sel != null) {
                        ResourceView rview = topui.getResourceView();
                        rview.clearAISelection();
                        if (AppPreferences.chatGPTAction == 2) {
                            rview.translateAI(sel);
                         }
                         if (AppPreferences.speakTTS == 2) {
                             rview.speak(sel);
                         }
                        topui.getSourcePane().getCaret().setSelectionVisible(true);
                    }
                }
            }
            
            @Override
            public void mouseEntered(MouseEvent e) {
                // Entering the pane with the mouse resets the main view's text areas.
                topui.resetTextAreas();
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
        // Keeps the caret line away from the edges of the visible area; skipped entirely when
        // editorView is 2.
        targetTextPane.addCaretListener(new CaretListener() {
            
            @Override
            public void caretUpdate(CaretEvent e) {
                if (AppPreferences.editorView == 2)
                    return;
                final int dot = e.getDot();
                // Deferred so the view coordinates reflect layout after the change that moved the
                // caret.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Rectangle r = targetTextPane.getVisibleRect();
                            Rectangle2D r0 = targetTextPane.modelToView2D(dot);
                            if (r == null || r0 == null)
                                return;
                            int w = (int) r.getWidth();
                            int h = (int) r.getHeight();
                            int x = (int) r.getX();
                            int y = (int) r.getY();
                            int y0 = (int) r0.getY();
                            // Near the bottom (within 40 pixels) the caret line is scrolled to the
                            // top; e.g. visible y 100, height 300, caret y 370: 370 - 100 + 40 =
                            // 310 >= 300, so it scrolls. The second test uses the caret's absolute
                            // y, so it only fires near the top of the text.
                            if (y0 - y + 40 >= h) {
                                r = new Rectangle(x, y0, w, h);
                                targetTextPane.scrollRectToVisible(r);
                            } else if (y0 < 40) {
                                r = new Rectangle(0, 0, w, h);
                                targetTextPane.scrollRectToVisible(r);
                            }
                        } catch (BadLocationException e) {
                        }
                    }
                });
            }
        });
        targetTextPane.addKeyListener(new KeyAdapter() {
            
            @Override
            public void keyPressed(KeyEvent e) {
                int keycode = e.getKeyCode();
                boolean shift = e.isShiftDown();
                boolean mod;
                // operatingSystem 1 uses the Meta (Command) key as modifier, others use Ctrl; the
                // undo bindings below follow the same rule.
                if (AppPreferences.operatingSystem == 1) {
                    mod = e.isMetaDown();
                } else {
                    mod = e.isControlDown();
                }

                // Enter is left alone while the prompter popup is active. Shift+Enter inserts a
                // line break, modifier+Enter calls learn, and plain Enter either records a test
                // answer, sends a prompt, or advances the workflow.
                if (keycode == KeyEvent.VK_ENTER && !topui.getSourceView().isPrompterActive()) {
                    if (shift) {
                        targetTextPane.replaceSelection("\n");
                        e.consume();
                    } else {
                        if (mod) {
                            e.consume();
                            learn();
                        } else {
                            e.consume();
                            int len = targetTextPane.getText().length();
                            if (AppPreferences.testMode) {
                                // A test answer counts only when tab 0 is selected and its tooltip
                                // is "Memory"; otherwise Enter sends the text as a prompt.
                                String name = topui.getTabView().getTabbedPane().getToolTipTextAt(0);
                                int j = topui.getTabView().getTabbedPane().getSelectedIndex();
                                if (name.equals("Memory") && j == 0) {
                                    Project p = topui.getProjectView().getProject();
                                    int i = p.getAnswerStatus();
                                    // Recognition (type 3): Enter on status 0 sets 2, the "Know
                                    // it" key of the instruction page. Other types set 1 on status
                                    // 0. Any other status goes back to 0, and the workflow then
                                    // moves to the next unit in every case.
                                    if (AppPreferences.testType == 3) {
                                        if (i == 0)
                                            p.setAnswerStatus(2);
                                        else 
                                            p.setAnswerStatus(0);
                                    } else {
                                        if (i == 0)
                                            p.setAnswerStatus(1);
                                        else
                                            p.setAnswerStatus(0);
                                    }
                                    WorkflowView flow = topui.getWorkflowView();
                                    flow.next();
                                } else {
                                    sendPrompt();
                                }
                            } else {
                                // Outside a test an empty pane advances the workflow and a
                                // non-empty one is sent to the AI.
                                if (len == 0) {
                                    WorkflowView flow = topui.getWorkflowView();
                                    flow.next();
                                } else {
                                    sendPrompt();
                                }
                            }
                        }
                    }
                } else if (keycode == KeyEvent.VK_UP && promptHistory.size() > 0) {
                    String t = targetTextPane.getText();
                    int i = t.lastIndexOf("\n");
                    if (i == -1) {
                        // Up walks back: with history [a, b] and cursor 2, presses give "b" (1),
                        // "a" (0), then "" with the cursor clamped at -1.
                        prompIndex--;
                        String s;
                        if (prompIndex < 0) {
                            prompIndex = -1;
                            s = "";
                        } else if (prompIndex >= promptHistory.size()) {
                            prompIndex = promptHistory.size();
                            s = promptHistory.get(prompIndex);
                        } else {
                            s = promptHistory.get(prompIndex);
                        }
                        // The whole text is replaced through the document and the key is consumed,
                        // so the caret does not move as well.
                        StyledDocument doc = targetTextPane.getStyledDocument();
                        try {
                            doc.remove(0, t.length());
                            doc.insertString(0, s, null);
                        } catch (BadLocationException ex) {
                            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        e.consume();
                    }
                } else if (keycode == KeyEvent.VK_DOWN && promptHistory.size() > 0) {
                    String t = targetTextPane.getText();
                    int i = t.lastIndexOf("\n");
                    if (i == -1) {
                        // Down walks forward: from -1 presses give "a" (0), "b" (1), then "" with
                        // the cursor held at size 2.
                        prompIndex++;
                        String s;
                        if (prompIndex < 0) {
                            prompIndex = 0;
                            s = promptHistory.get(prompIndex);
                        } else if (prompIndex >= promptHistory.size()) {
                            prompIndex = promptHistory.size();
                            s = "";
                        } else {
                            s = promptHistory.get(prompIndex);
                        }
                        StyledDocument doc = targetTextPane.getStyledDocument();
                        try {
                            doc.remove(0, t.length());
                            doc.insertString(0, s, null);
                        } catch (BadLocationException ex) {
                            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        e.consume();
                    }
                } else if (keycode == KeyEvent.VK_ESCAPE && AppPreferences.testMode) {
                    int len = targetTextPane.getText().length();
                    if (len == 0) {
                        String name = topui.getTabView().getTabbedPane().getToolTipTextAt(0);
                        int j = topui.getTabView().getTabbedPane().getSelectedIndex();
                        if (name.equals("Memory") && j == 0) {
                            e.consume();
                            Project p = topui.getProjectView().getProject();
                            int i = p.getAnswerStatus();
                            // Recognition toggles between statuses 3 and 2 for an answer already
                            // given; from any other status it sets 2 and marks the answer skipped.
                            // Other test types reset to 0 before moving on.
                            if (AppPreferences.testType == 3) { //if recognition
                                if (i == 3) { // toggle if skipped
                                    p.setAnswerStatus(2);
                                } else if (i == 2) {
                                    p.setAnswerStatus(3);
                                } else {
                                    p.setAnswerStatus(2);
                                    p.skipAnswer(true);
                                }
                            } else {
                                p.setAnswerStatus(0);
                            }
                            WorkflowView flow = topui.getWorkflowView();
                            flow.next();
                        }
                    }
                } else if (keycode == KeyEvent.VK_SPACE && AppPreferences.testMode) {
                    int len = targetTextPane.getText().length();
                    if (len == 0) {
                        String name = topui.getTabView().getTabbedPane().getToolTipTextAt(0);
                        int j = topui.getTabView().getTabbedPane().getSelectedIndex();
                        if (name.equals("Memory") && j == 0) {
                            e.consume();
                            Project p = topui.getProjectView().getProject();
                            int i = p.getAnswerStatus();
                            if (AppPreferences.testType == 3) { //if recognition
                                if (i == 0) {
                                    p.setAnswerStatus(3);
                                } else {
                                    p.setAnswerStatus(0);
                                }
                            } else {
                                if (i == 0)
                                    p.setAnswerStatus(1);
                                else
                                    p.setAnswerStatus(0);
                            }
                            WorkflowView flow = topui.getWorkflowView();
                            flow.next();
                        }
                    }
                }
            }
            
            @Override
            public void keyTyped(KeyEvent e) {
                shiftDown = 0;
                char c = e.getKeyChar();
                // A space is swallowed when pauseAutoLearning returns true or when keyPressed took
                // it as a test step; otherwise it marks an undo boundary. Other characters end the
                // current undo group, with the flag set for target languages without word separators.
                boolean space = Character.isSpaceChar(c);
                if (space) {
                    if (topui.getProjectView().pauseAutoLearning() || AppPreferences.testMode
                            && targetTextPane.getText().isEmpty()
                            && topui.getTabView().getTabbedPane().getSelectedIndex() == 0
                            && topui.getTabView().getTabbedPane().getToolTipTextAt(0).equals("Memory")) {
                        e.consume();
                    } else {
                        undoHandler.compoundEditBreak(true);
                    }
                } else {
                    if (!AppPreferences.noWordSeparatorTargetLanguage) {
                        undoHandler.compoundEditEnd(false);
                    } else {
                        undoHandler.compoundEditEnd(true);
                    }
                }
            }
            
            @Override
            public void keyReleased(KeyEvent e) {
                int i = e.getKeyCode();
                if (i == KeyEvent.VK_SHIFT) {
                    shiftDown++;
                } else {
                    shiftDown = 0;
                }
            }
        });
        // Taken after the editor kit is installed, so it is the document the kit created; the cast
        // below requires an AbstractDocument.
        document = targetTextPane.getStyledDocument();
        // Keeps the text that each removal takes out, for removeUpdate.
        ((AbstractDocument) document).setDocumentFilter(new DocumentFilter() {
            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                // Read before super.remove because afterwards the text is gone; e.g. deleting "<"
                // from "a<x1>b" stores "<".
                chara = document.getText(offset, length);
                super.remove(fb, offset, length);
            }
        });
        document.addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                // An attribute change ends the current undo group.
                undoHandler.compoundEditEnd(false);
            }
            
            @Override
            public void insertUpdate(DocumentEvent e) {
                edited = true;
                insertLength = e.getLength();
                // Single characters from typing skip tag marking; longer inserts such as pastes
                // are checked for '<' later.
                if (insertLength > 1) {
                    // "notags" is set while a tag is inserted from the tags popup
                    Object o = document.getProperty("notags");
                    // Inserts from the tags popup carry their own tag styling, so they are not
                    // marked again here.
                    if (o == null) {
                        // Runs after the insert notification has finished, so markTags can change
                        // the document. If the text changed in between, reading the old offset and
                        // length can fail, which is only logged.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (document.getLength() > 1) {
                                    try {
                                        String t = document.getText(e.getOffset(), e.getLength());
                                        // mark potential tags with bold font
                                        if (t != null && t.indexOf('<') != -1) {
                                            Font font = targetTextPane.getFont();
                                            font = font.deriveFont(Font.BOLD, (float) AppPreferences.tagsfontsize);
                                            XMLHelper.markTags(document, font);
                                        }
                                    } catch (BadLocationException ex) {
                                        Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                // Offset 0 with an empty document means all text was removed.
                edited = true;
                int off = e.getOffset();
                int len = e.getLength();
                int dlen = document.getLength();
                if (off == 0 && dlen == 0) {
                    // With the text gone the prompter popup is closed, and the input style is
                    // later reset to the empty "" style so the next typed text does not inherit
                    // the old attributes.
                    if (topui.getSourceView().isPrompterActive()) {
                        topui.getSourceView().getPrompter().closePopUp();
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Style style = document.getStyle("");
                            targetTextPane.setCharacterAttributes(style, true);
                        }
                    });
                }
                // chara is read once per removal and set to null before the tag lookup. A removal
                // that did not pass the filter's remove, such as a replaced selection, returns here.
                if (chara == null)
                    return;
                String tchara = chara;
                chara = null;

                // remove the rest of a tag partly covered by the deleted text
                if (dlen > 1) {
                    try {
                        String x = document.getText(off, 1);
                        char chx = x.charAt(0);
                        // The removed text ended with "<" and the next character starts a known
                        // inline code, so the rest of that code is removed too: in "a<x1>b",
                        // removing "<" at 1 leaves "ax1>b", endTagPostion returns 3, and the later
                        // remove(1, 3) leaves "ab".
                        if (tchara.endsWith("<") && (chx == 'x' || chx == '/' ||
                                 chx == 'b' || chx == 'i' || chx == 'u' ||
                                 chx == 's' || chx == 'r' || chx == 'm')) {
                            //search for the closing tag and remove that too
                            String t = document.getText(0, document.getLength());
                            int i = endTagPostion(off, t);
                            if (i != -1) {
                                final int opening = off;
                                final int closing = i + 1;
                                // Removed in a later step because a document cannot be changed
                                // while it is notifying its listeners; the undo history is then
                                // cleared.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            document.remove(opening, closing - opening);
                                            undoHandler.resetUndoManager();
                                        } catch (BadLocationException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else if ((tchara.startsWith(">") && off > 0)) {
                            // searches backwards for the opening tag
                            int cp = targetTextPane.getCaretPosition();
                            int ss = targetTextPane.getSelectionStart();
                            String t = document.getText(0, off);
                            int i = startTagPostion(t);
                            // Acts only when there is no selection and the caret, as read here, is
                            // not at off. E.g. "a<x1>b" with ">" removed at 4: t is "a<x1",
                            // startTagPostion returns 1, and remove(1, 3) later leaves "ab".
                            if (i != -1 && cp != off && cp == ss) {
                                final int opening = i;
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            document.remove(opening, off - opening);
                                            undoHandler.resetUndoManager();
                                        } catch (BadLocationException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        // Sets the document's "invisibles" property when invisible characters are to be shown.
        if (AppPreferences.invisibles)
            document.putProperty("invisibles", true);

        //Styles
        Style style = document.addStyle("Tags", null);
        document.addStyle("", null);
        style = document.addStyle("Normal", null);
        StyleConstants.setForeground(style, targetTextPane.getForeground());
        style = document.addStyle("SpaceNB", null);
        StyleConstants.setBackground(style, Color.LIGHT_GRAY);
        style = document.addStyle("Spellcheck", null);
        TargetStyleConstants.setColorUnderline(style, true);
        //track changes
        style = document.addStyle("Added", null);
        style.addAttribute("track", "added");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingAddColor));
        StyleConstants.setUnderline(style, true);
        style = document.addStyle("Deleted", null);
        style.addAttribute("track", "deleted");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingDeleteColor));
        StyleConstants.setStrikeThrough(style, true);
        style = document.addStyle("Add", null);
        style.addAttribute("track", "add");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingAddColor));
        StyleConstants.setUnderline(style, true);
        style = document.addStyle("Delete", null);
        style.addAttribute("track", "delete");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingDeleteColor));
        StyleConstants.setStrikeThrough(style, true);

        // Keeps up to 100 undo steps; the actions are bound to Z and Y with Command on
        // operatingSystem 1 and with Ctrl elsewhere.
        undoHandler = new MyUndoListener();
        undoHandler.setLimit(100);
        document.addUndoableEditListener(undoHandler);
        targetTextPane.getActionMap().put("Undo", new AbstractAction("Undo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                undoHandler.undoAction();
            }
        });
        targetTextPane.getActionMap().put("Redo", new AbstractAction("Redo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                undoHandler.redoAction();
            }
        });
        if (AppPreferences.operatingSystem == 1) {
            targetTextPane.getInputMap().put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK), "Undo");
            targetTextPane.getInputMap().put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.META_DOWN_MASK), "Redo");
        } else {
            targetTextPane.getInputMap().put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "Undo");
            targetTextPane.getInputMap().put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "Redo");
        }
        jscroll = new JScrollPane(targetTextPane);
        // Transparent and borderless so the panel's own background or grid shows through.
        jscroll.setOpaque(false);
        jscroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        jscroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        // A background image is used only in the opaque mode (alpha -1) and only if its file
        // exists; the pane is moved into a ScrollPaneWatermark viewport, which the main view
        // paints with the image.
        if (AppPreferences.alpha == -1 && AppPreferences.tBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.tBackgroundIm);
            if (file.exists()) {
                // The pane's parent is jscroll's viewport and the viewport's parent is jscroll
                // itself, so scroll here is jscroll.
                JViewport vp = (JViewport) targetTextPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(targetTextPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        add(jscroll, BorderLayout.CENTER);
    }
    
    /**
     * Adds or removes a delete-segment button at toolbar index 7 and a matching item at index 4 of
     * the workflow action menu. The name "MenuTransActionDeleteSegment" on the component at index
     * 7 shows whether the button is there, so repeated calls neither add a second button nor
     * remove anything else.
     */
    public void useDeleteButton(boolean use) {
        Component comp = bar.getComponentAtIndex(7);
        String name = comp.getName();
        if (use) {
            if (name != null && name.equals("MenuTransActionDeleteSegment"))
                return;
            JButton buttonDelete = new JButton();
            buttonDelete.setName("MenuTransActionDeleteSegment");
            buttonDelete.setOpaque(false);
            buttonDelete.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, 
                    AppPreferences.borderSize, AppPreferences.borderSize));
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_DELETE_FOREVER, 
                    buttonDelete.getFont().getSize() + 4, Colors.getIconsColor());
            buttonDelete.setIcon(ficon);
            buttonDelete.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));
            buttonDelete.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });
            bar.add(buttonDelete, 7);
            bar.validate();
            bar.repaint();
            JMenu amenu = topui.getWorkflowView().getActionMenu();
            JMenuItem deleteItem = new JMenuItem(
                    ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));
            deleteItem.setName("MenuTransActionDeleteSegment");
            // The menu accelerator comes from the key preferences and is set only when one is
            // defined.
            KeyStroke ks = KeyPreferences.getKeyStroke("k107");
            if (ks != null)
                deleteItem.setAccelerator(ks);
            deleteItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });
            amenu.add(deleteItem, 4);
            amenu.validate();
            amenu.repaint();
        } else {
            if (name != null && name.equals("MenuTransActionDeleteSegment")) {
                bar.remove(7);
                bar.validate();
                bar.repaint();
                JMenu amenu = topui.getWorkflowView().getActionMenu();
                amenu.remove(4);
                amenu.validate();
                amenu.repaint();
            }
        }
    }
    
    /**
     * Builds the toolbar; teal (8, 108, 108) is the idle colour of every button and dark red (127,
     * 27, 27) marks an active state.
     */
    private void createToolBar() {
        bar = new JToolBar();
        bar.setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));
        bar.setFloatable(false);
        if (AppPreferences.alpha != -1) {
            bar.setOpaque(false);
        } else {
            bar.setOpaque(true);
        }
        bar.setBackground(topui.getMainPanelBackgroundColor());
        
        // Starts as "P" in red; each click flips the label between "P" and "R" and the colour,
        // then calls pauseSession, so the label follows its own clicks.
        BreathingRippleKodoButton pauseButton = new BreathingRippleKodoButton("P");
        pauseButton.setToolTipText("Pause/Resume listening for clipboard input");
        pauseButton.setBackground(new Color(127, 27, 27));
        pauseButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        pauseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                BreathingRippleKodoButton pauseButton = (BreathingRippleKodoButton) e.getSource();
                String text = pauseButton.getText();
                if (text.equals("P")) {
                    pauseButton.setText("R");
                    pauseButton.setBackground(new Color(8, 108, 108));
                } else {
                    pauseButton.setText("P");
                    pauseButton.setBackground(new Color(127, 27, 27));
                }
                topui.pauseSession();
            }
        });
        
        BreathingRippleKodoButton buttonVoice = new BreathingRippleKodoButton("Voice");
        buttonVoice.setBackground(new Color(8, 108, 108));
        buttonVoice.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonVoice.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Text to speak, in order: the AI resource's multiple selection, else the focused
                // component's selection, else the AI's current phrase. Focus returns to this pane
                // only if it held the focus before.
                String s = topui.getResourceView().getAIResource().getMultipleSelection(false);
                boolean getBackFocus = false;
                if (s == null) {
                    JTextComponent pane = topui.getFocusedTextComponent();
                    if (pane.equals(targetTextPane))
                        getBackFocus = true;
                    s = pane.getSelectedText();
                    if (s == null)
                        s = topui.getResourceView().getAIResource().getMyPhrase();
                }
                if (s != null && s.length() > 0)
                    topui.getResourceView().speak(s);
                if (getBackFocus)
                    targetTextPane.requestFocusInWindow();
            }
        });
        
        BreathingRippleKodoButton cutButton = new BreathingRippleKodoButton("");
        cutButton.setBackground(new Color(8, 108, 108));
        cutButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // setAction copies the action's properties, including its name as button text, so the " X
        // " label is set afterwards.
        cutButton.setAction(topui.getProjectView().removePhraseAction);
        cutButton.setText(" X ");
        
        buttonNext = new BreathingRippleKodoButton(ResourceBundle.getBundle(
                "linguist/Bundle", AppPreferences.getUserLocale()).getString("NEXT"));
        buttonNext.setBackground(new Color(8, 108, 108));
        buttonNext.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // setAction replaces the label passed to the constructor with the action's name, as for
        // the Previous button below.
        buttonNext.setAction(topui.getProjectView().nextAction);
        buttonNext.setName("NextSegment");
     
        buttonPrevious = new BreathingRippleKodoButton(ResourceBundle.getBundle(
                "linguist/Bundle", AppPreferences.getUserLocale()).getString("PREVIOUS"));
        buttonPrevious.setBackground(new Color(8, 108, 108));
        buttonPrevious.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonPrevious.setAction(topui.getProjectView().previousAction);
        buttonPrevious.setName("PreviousSegment");
        
        buttonLearn = new BreathingRippleKodoButton(ResourceBundle.getBundle(
                "linguist/Bundle", AppPreferences.getUserLocale()).getString("LEARN"));
        buttonLearn.setBackground(new Color(8, 108, 108));
        buttonLearn.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonLearn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                learn();
            }
        });
        
        BreathingRippleKodoButton optionsButton = new BreathingRippleKodoButton("O");
        optionsButton.setToolTipText("Options");
        optionsButton.setBackground(new Color(8, 108, 108));
        optionsButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        optionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.showOptions();
            }
        });
        
        buttonPrompts = new BreathingRippleKodoButton("");
        buttonPrompts.setToolTipText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()). 
                getString("HIDE PROMPT BAR"));
        // The arrow points up while the prompt bar is shown and down while it is hidden; each
        // click flips the preference and the AI panel together.
        if (!AppPreferences.hidePromptBar) {
            buttonPrompts.setText("\u2191");
        } else {
            buttonPrompts.setText("\u2193");
        }
        buttonPrompts.setBackground(new Color(8, 108, 108));
        buttonPrompts.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonPrompts.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AppPreferences.hidePromptBar = !AppPreferences.hidePromptBar;
                AIResource gpt = topui.getResourceView().getAIResource();
                gpt.hidePromptPanel(AppPreferences.hidePromptBar);
                if (!AppPreferences.hidePromptBar) {
                    buttonPrompts.setText("\u2191");
                } else {
                    buttonPrompts.setText("\u2193");
                }
            }
        });
        
        buttonTest = new BreathingRippleKodoButton("Test");
        buttonTest.setBackground(new Color(8, 108, 108));
        buttonTest.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonTest.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is flipped before openTest or closeTest runs; without an activated
                // license runTest sets it back to false.
                AppPreferences.testMode = !AppPreferences.testMode;
                if (AppPreferences.testMode) {
                    topui.getProjectView().getProject().openTest();
                } else {
                    topui.getProjectView().getProject().closeTest();
                }
            }
        });
        
        buttonSpeak = new BreathingRippleKodoButton("Speak");
        buttonSpeak.setBackground(new Color(8, 108, 108));
        buttonSpeak.setToolTipText("Speak to AI");
        buttonSpeak.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, 
                AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonSpeak.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().speakToAI(AppPreferences.chatGPTDefaultPrompt);
                targetTextPane.requestFocusInWindow();
            }
        });
        
        // Resulting indices: Voice 0, Previous 2, Next 4, cut 6, Learn 8, with struts between;
        // useDeleteButton relies on index 7 being the strut after the cut button.
        bar.add(buttonVoice);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(buttonPrevious);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(buttonNext);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(cutButton);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(buttonLearn);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(buttonTest);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(buttonSpeak);
        // The glue pushes the following controls to the right end of the bar.
        bar.add(Box.createHorizontalGlue());
        bar.add(Box.createHorizontalStrut(2));
        if (AppPreferences.transparent) {
            // The slider shows the opacity as a percentage: 0.85 appears as 85, and moving it to
            // 60 sets opacity 0.6.
            int iop = (int) (100 * AppPreferences.opacity);
            JSlider slider3 = new JSlider(JSlider.HORIZONTAL, 0, 100, iop);
            slider3.setOpaque(false);
            slider3.setPreferredSize(new Dimension(75, (int) slider3.getPreferredSize().getHeight()));
            slider3.setMaximumSize(new Dimension(75, (int) slider3.getPreferredSize().getHeight()));
            slider3.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    JSlider slider = (JSlider) e.getSource();
                    int v = slider.getValue();
                    AppPreferences.opacity = (float) v / 100;
                    topui.setOpacity(AppPreferences.opacity);
                }
            });
            bar.add(slider3);
        }
        bar.add(buttonPrompts);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(optionsButton);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(pauseButton);
    }
    
    /**
     * Starts or stops the pulsing effect on the Speak button.
     */
    public void toggleSpeakButtonForeground(boolean active) {
        if (active) {
            buttonSpeak.startPulse();
        } else {
            buttonSpeak.stopPulse();
        }
    }

    public int getTUState() {
        return 0;
    }

    public void setTUState(int state) {
    }

    /**
     * Inserts text grabbed elsewhere, trimmed and followed by AppPreferences.fca, when the pane is
     * showing and the text has at least 3 characters; a selection in the pane is replaced.
     */
    public void grabSelection(String selection) {
        if (targetTextPane.isShowing() && selection.length() >= 3) {
            String sel = targetTextPane.getSelectedText();
            Document doc = targetTextPane.getDocument();
            int pos = targetTextPane.getCaretPosition();
            try {
                // A selection is replaced from its start, whichever end the caret is at. Any
                // exception is dropped.
                if (sel != null) {
                    pos = targetTextPane.getSelectionStart();
                    doc.remove(pos, sel.length());
                }
                doc.insertString(pos, selection.trim() + AppPreferences.fca, null);
            } catch (Exception e) {
            }
            if (!targetTextPane.isFocusOwner())
                targetTextPane.requestFocusInWindow();
        }
    }
    
    /**
     * Records a new match on the workflow's current check unit: the edited flag is cleared, the
     * old match removed and a new one set, stored only for Cracker XLIFF files. Without an XLIFF
     * or a unit nothing changes.
     */
    private void setMatchStatus() {
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                topui.getTargetView().setEdited(false);
                tu.removeMatch(false);
                boolean storeMatch = false;
                if (xliff.isCrackerXLIFF)
                    storeMatch = true;
                tu.setMatch(-1, 4, storeMatch);
            }
        }
    }

    /**
     * Replaces the pane text with a machine translation whose tag placeholders are restored from
     * the source text and whose end punctuation is matched to the source; the caret goes to 0 and
     * the match status is recorded.
     */
    public void setWebMachineTranslation(String translation) {
        translation = translation.trim();
        try {
            StyledDocument sdoc = (StyledDocument) topui.getSourcePane().getDocument();
            int slen = sdoc.getLength();
            Document tdoc = targetTextPane.getDocument();
            int tlen = tdoc.getLength();
            if (tlen > 0)
                tdoc.remove(0, tlen);
            if (slen > 0) {
                String sText = sdoc.getText(0, slen);
                // replace the tag placeholders with the real tags
                translation = XMLHelper.replacePipesWithTags(sText, translation);
                // Source ends in . ? or !: a differing last character gets the source's mark
                // appended, e.g. source "Hello." and translation "Bonjour" give "Bonjour.";
                // without word separators '。' is appended unless already there.
                if (translation.length() > 0) {
                    char p1 = sText.charAt(slen - 1);
                    if (p1 == '.' || p1 == '?' || p1 == '!') {
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage)
                                translation = translation + p1;
                            else if (p2 != '。')
                                translation = translation + '。';
                        }
                    } else if (p1 == '。') {
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2)
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                if (p2 != '.' && p2 != '!' && p2 != '?')
                                    translation = translation + '.';
                            } else
                                translation = translation + '。';
                    }
                }
            }
            tdoc.insertString(0, translation.trim(), null);
            targetTextPane.setCaretPosition(0);
            setMatchStatus();
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Like setWebMachineTranslation but for text from an external editor or dictation, without
     * setting the caret or the match status.
     */
    public void setExternalEditorTranslation(String translation) {
        translation = translation.trim();
        // Trailing command words are checked on the lowercased original text: "hello segment"
        // becomes "hello", and "hello computer stop" becomes "hello computer" because the second
        // test still sees the original ending. Any word ending in these letters is cut too, so
        // "nonstop" becomes "non".
        String s = translation.toLowerCase();
        if (s.endsWith("stop")) {
            translation = translation.substring(0, translation.length() - 4).trim();
        }
        if (s.endsWith("computer")) {
            translation = translation.substring(0, translation.length() - 8).trim();
        } else if (s.endsWith("segment")) {
            translation = translation.substring(0, translation.length() - 7).trim();
        }
        try {
            StyledDocument sdoc = (StyledDocument) topui.getSourcePane().getDocument();
            int slen = sdoc.getLength();
            Document tdoc = targetTextPane.getDocument();
            int tlen = tdoc.getLength();
            if (tlen > 0)
                tdoc.remove(0, tlen);
            if (slen > 0) {
                String sText = sdoc.getText(0, slen);
                // replace the tag placeholders with the real tags
                translation = XMLHelper.replacePipesWithTags(sText, translation);
                if (translation.length() > 0) {
                    char p1 = sText.charAt(slen - 1);
                    if (p1 == '.' || p1 == '?' || p1 == '!') {
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage)
                                translation = translation + p1;
                            else if (p2 != '。')
                                translation = translation + '。';
                        }
                    } else if (p1 == '。') {
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2)
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                if (p2 != '.' && p2 != '!' && p2 != '?')
                                    translation = translation + '.';
                            } else
                                translation = translation + '。';
                    }
                }
            }
            tdoc.insertString(0, translation.trim(), null);
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    MyUndoListener getUndoHandler() {
        return undoHandler;
    }
    
    /**
     * Marks every case-insensitive match with the "highlight" style, later on the event thread.
     * The word is used as a regular expression, so "a.c" also matches "abc"; text not longer than
     * the word is left alone, and any exception, such as an invalid pattern, is dropped.
     */
    public void highlightWord(final String word) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    StyledDocument sdoc = targetTextPane.getStyledDocument();
                    String text = sdoc.getText(0, sdoc.getLength());
                    if (text.length() > word.length()) {
                        Pattern p = Pattern.compile(word, Pattern.CASE_INSENSITIVE);
                        Matcher ma = p.matcher(text);
                        while (ma.find()) {
                            int s = ma.start();
                            int e = ma.end();
                            sdoc.setCharacterAttributes(s, e - s, targetTextPane.getStyle("highlight"), false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }
    
    public JPopupMenu getToolPopup() {
        return toolPop;
    }
    
    private void setToolPopup() {
        toolPop = new JPopupMenu();
        toolPop.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Items are removed whenever the popup closes, so showToolsPopup adds the context toolbar
        // again each time.
        toolPop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }
            
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                toolPop.removeAll();
            }
            
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                toolPop.removeAll();
            }
        });
    }
    
    /**
     * comp must be a JTextPane. Given coordinates locate the popup and the text position; with -1,
     * -1 the caret's screen position is used, and the popup appears 20 pixels below it.
     */
    public void showToolsPopup(Component comp, int xx, int yy, boolean contexBar) {
        JTextPane textPane = (JTextPane) comp;
        int pos = textPane.getCaretPosition();
        int x = comp.getX();
        int y = comp.getY();
        if (xx != -1 && yy != -1) {
            x = xx;
            y = yy;
            Point p = new Point(x, y);
            pos = textPane.viewToModel2D(p);
        } else {
            try {
                Rectangle2D rec = textPane.modelToView2D(pos);
                x = (int) rec.getX();
                y = (int) rec.getY();
            } catch (BadLocationException ex) {
                Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (contexBar) {
            toolPop.add(topui.getContextToolBar());
        }
        String sel = textPane.getSelectedText();
        int ws = -1;
        String word = null;
        if (sel != null) {
            word = sel;
            ws = textPane.getSelectionStart();
        } else {
            String wword = null;
            Document doc = textPane.getStyledDocument();
            // At position 0 the search starts at 1, since the loop below needs i above 0.
            if (pos == 0 && doc.getLength() > 0)
                pos = 1;
            try {
                //keep looking for a word backwards
                for (int i = pos; i > 0; i--) {
                    ws = Utilities.getWordStart(textPane, i);
                    int we = Utilities.getWordEnd(textPane, i);
                    wword = doc.getText(ws, we - ws);
                    if (wword.trim().length() > 0)
                        break;
                }
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
            word = wword;
        }
        toolPop.show(comp, x, y + 20);
    }
    
    /**
     * Builds the placeables and tags popup; the pane is made unfocusable while it shows and gets
     * the focus back when it closes.
     */
    private void setPopup() {
        pop = new JPopupMenu();
        pop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // keep the text pane from taking the focus while the menu is shown
                        targetTextPane.setFocusable(false);
                    }
                });
            }
            
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Items are removed so the next show rebuilds them; the glossary tip is hidden
                // too.
                pop.removeAll();
                topui.getResourceView().getGlossaryTip().hideInfo();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        targetTextPane.setFocusable(true);
                        if (!targetTextPane.isFocusOwner())
                            targetTextPane.requestFocusInWindow();
                    }
                });
            }
            
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                pop.removeAll();
                topui.getResourceView().getGlossaryTip().hideInfo();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        targetTextPane.setFocusable(true);
                        if (!targetTextPane.isFocusOwner())
                            targetTextPane.requestFocusInWindow();
                    }
                });
            }
        });
    }
    
    /**
     * Shows a numbered menu of the workflow's placeables at the given point or at the caret. Each
     * entry is an Object[] of start offset and text; choosing one inserts it, converted unless
     * Ctrl is held, in place of any selection.
     */
    public void showPlaceablesPopUp(final Component comp, final int xx, final int yy) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
        Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (flow != null) {
            try {
                List plist = flow.getPlaceables();
                if (plist == null || plist.isEmpty()) {
                    return;
            }
                int pos = targetTextPane.getCaretPosition();
                int x, y;
                if (xx != -1 && yy != -1) {
                    x = xx;
                    y = yy;
                } else {
                    Rectangle2D rec = targetTextPane.modelToView2D(pos);
                    x = (int) rec.getX();
                    y = (int) rec.getY();
                }
                // no - 1 is kept equal to the list index of the current entry: duplicates stay in
                // the list and still count, while entries removed below do not. E.g. [(0,"5"),
                // (3,"5"), (6,"10")] gives commands "0" and "2".
                int no = 1;
                int accel = 1; // for keyboard accelerator
                FontIcon ficon = null;
                int offset = 0;
                Set set = new HashSet();
                for (final Iterator it = plist.iterator(); it.hasNext();) {
                    Object[] o = (Object[]) it.next();
                    String key = o[1].toString();
                    int len = key.length();
                    int off = (Integer) o[0];
                    //if duplicate placeables
                    if (set.contains(key)) {
                        no++;
                        continue;
                    }
                    // An entry ending at or before the end of the last accepted one is nested in
                    // it and is dropped from the list; e.g. after (0,"2024"), (2,"24") ends at 4
                    // <= 4.
                    if (off + len <= offset) {
                        it.remove();
                        continue;
                    }
                    set.add(key);
                    offset = off + len;
                    // The shown text is the converted placeable, or a locale-formatted number when
                    // formatnumbers is on; otherwise the raw text.
                    String ckey = Placeables.getConvertedPlaceable(key);
                    if (ckey == null && AppPreferences.formatnumbers && ckey == null) {
                        String t = NumbersHelper.formatLocaleNumber(key);
                        if (t != null)
                            ckey = t;
                    }
                    if (ckey != null)
                        key = ckey;
                    JMenuItem item = new JMenuItem(new AbstractAction(key) {
                        @Override
                        public void actionPerformed(ActionEvent a) {
                            // The action command holds the list index set below; the chosen entry
                            // is then taken out of the list.
                            int mod = a.getModifiers();
                            String com = a.getActionCommand();
                            int ind = Integer.parseInt(com);
                            Object[] o = (Object[]) plist.get(ind);
                            try {
                                if (plist.size() > 0) {
                                    plist.remove(o);
                                }
                                String key = o[1].toString();
                                // Holding Ctrl inserts the raw text; otherwise the same conversion
                                // as for the label is applied.
                                if ((mod & ActionEvent.CTRL_MASK) != ActionEvent.CTRL_MASK) {
                                    String ckey = Placeables.getConvertedPlaceable(key);
                                    if (ckey == null && AppPreferences.formatnumbers && ckey == null) {
                                        String t = NumbersHelper.formatLocaleNumber(key);
                                        if (t != null)
                                            ckey = t;
                                    }
                                    if (ckey != null)
                                        key = ckey;
                                }
                                int cpos = targetTextPane.getCaretPosition();
                                String sel = targetTextPane.getSelectedText();
                                // A selection is removed first, and the text is then inserted at
                                // the resulting caret position.
                                if (sel != null) {
                                    int ss = targetTextPane.getSelectionStart();
                                    int se = targetTextPane.getSelectionEnd();
                                    document.remove(ss, se - ss);
                                    cpos = targetTextPane.getCaretPosition();
                                }
                                document.insertString(cpos, key, null);
                                pop.setVisible(false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    Font f = targetTextPane.getFont();
                    float fs = AppPreferences.toolBarButtonsFontSize;
                    item.setFont(f.deriveFont(fs));
                    int max = 150;
                    item.setActionCommand(Integer.toString(no - 1));
                    if (ficon == null)
                        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD,
                                item.getFont().getSize(), item.getForeground());
                    item.setIcon(ficon);
                    // Keys 1 to 9 go to the first nine items and 0 to the tenth. The loop stops
                    // after 30 items.
                    if (accel < 10) {
                        // Character.forDigit(accel, 10) gives the digit characters '1' to '9'.
                        char sh = Character.forDigit(accel, 10);
                        item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                    } else {
                        if (accel == 10) {
                            char sh = Character.forDigit(0, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                        }
                    }
                    no++;
                    accel++;
                    // A whitespace-only entry is labelled by its length, e.g. two spaces show as
                    // "2 whitespace"; labels over 150 characters are cut and end with "...".
                    int splen = key.trim().length();
                    if (splen == 0) {
                        splen = key.length();
                        String ch = " whitespace";
                        key = splen + ch;
                    }
                    if (key.length() > max)
                        key = key.substring(0, max) + "...";
                    item.setText(key);
                    // accel is already incremented here, so a separator precedes every item after
                    // the first.
                    if (accel > 2)
                        pop.addSeparator();
                    pop.add(item);
                    
                    if (accel == 31)
                        break;
                }
                if (pop.getComponentCount() > 0) {
                    pop.show(comp, x, y);
                    // The synthetic Down key moves the selection to the first item so it can be
                    // chosen with Enter.
                    pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, '\0'));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
        };
        // Runs at once on the calling thread.
        r.run();
    }
    
    /**
     * Shows a numbered menu of the workflow's tags at the given point or at the caret; each entry
     * is an Object[] of tag number and tag text, kept on its item as the "tagObject" client
     * property.
     */
    public void showTagsPopUp(Component comp, int xx, int yy) {
        Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (flow == null) {
            return;
        }
        try {
            int pos = targetTextPane.getCaretPosition();
            int x, y;
            if (xx != -1 && yy != -1) {
                x = xx;
                y = yy;
            } else {
                Rectangle2D rec = targetTextPane.modelToView2D(pos);
                x = (int) rec.getX();
                y = (int) rec.getY();
            }
            List plist = flow.getTags();
            int no = 1;
            int accel = 1; // for keyboard accelerator
            if (plist != null && !plist.isEmpty()) {
                FontIcon ficon = null;
                for (final Iterator it = plist.iterator(); it.hasNext();) {
                    Object[] o = (Object[]) it.next();
                    Integer integ = (Integer) o[0];
                    String tagNo = Integer.toString(integ.intValue());
                    String key = o[1].toString();
                    JMenuItem item = new JMenuItem(new AbstractAction(key) {
                        @Override
                        public void actionPerformed(ActionEvent a) {
                            JMenuItem item = (JMenuItem) a.getSource();
                            Object[] o = (Object[]) item.getClientProperty("tagObject");
                            try {
                                // With more than one tag, the chosen one is moved to the end of
                                // the list.
                                if (plist.size() > 1) {
                                    plist.remove(o);
                                    plist.add(o);
                                }
                                String key = o[1].toString();
                                int cpos = targetTextPane.getCaretPosition();
                                // "notags" keeps insertUpdate from bold-marking this insert; it is
                                // cleared after the insert, so an exception in between leaves it
                                // set.
                                document.putProperty("notags", true);
                                Style style = document.getStyle("Tags");
                                Integer integ = (Integer) o[0];
                                String tagNo = Integer.toString(integ.intValue());
                                if (tagNo != null) {
                                    if (!AppPreferences.hideTagDetails) {
                                        Project project = topui.getProjectView().getProject();
                                        String n = project.getTagsXML(key, true);
                                        if (n != null && n.length() > 0)
                                            tagNo = tagNo + " " + n;
                                    }
                                    // The tag is shown as a label with its number, plus its XML
                                    // unless hideTagDetails is on; tags containing "xntr" use the
                                    // placeables colour and others the tag colour.
                                    JLabel label = new JLabel(tagNo);
                                    label.setHorizontalTextPosition(JLabel.CENTER);
                                    label.setOpaque(false);
                                    Font font = topui.getTargetPane().getFont();
                                    font = font.deriveFont(Font.BOLD, (float) AppPreferences.tagsfontsize);
                                    label.setFont(font);
                                    if (key.indexOf("xntr") != -1)
                                        label.setForeground(new Color(AppPreferences.placeablesColor));
                                    else
                                        label.setForeground(new Color(AppPreferences.tagColor));
                                    StyleConstants.setComponent(style, label);
                                }

                                document.insertString(cpos, key, style);

                                document.putProperty("notags", null);
                                pop.setVisible(false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    Font f = targetTextPane.getFont();
                    float fs = AppPreferences.toolBarButtonsFontSize;
                    item.setFont(f.deriveFont(fs));
                    item.putClientProperty("tagObject", o);
                    int max = 150;
                    if (ficon == null)
                        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD,
                                item.getFont().getSize(), item.getForeground());
                    item.setIcon(ficon);
                    
                    if (accel < 10) {
                        char sh = Character.forDigit(accel, 10);
                        item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                    } else {
                        // no and accel rise together from 1, so this gives the tenth item the '0'
                        // key, as in the placeables menu.
                        if (no == 10) {
                            char sh = Character.forDigit(0, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                        }
                    }
                    no++;
                    accel++;
                    Project p = topui.getProjectView().getProject();
                    // The label is the tag number with its XML, "tag" when there is none; XML over
                    // 150 characters is moved to the tooltip and the label reads "<n> tag".
                    String stag = p.getTagsXML(key, true);
                    if (stag == null || stag.length() == 0) {
                        stag = "tag";
                    }
                    XLIFF xliff = p.getXLIFF();
                    if (xliff != null && xliff.isCrackerXLIFF) {
                        if (stag.length() > max) {
                            item.setText(tagNo + " tag");
                            item.setToolTipText(stag);
                        } else {
                            item.setText(tagNo + " " + stag);
                        }
                    } else {
                        if (stag.length() > max) {
                            item.setText(tagNo + " tag");
                            item.setToolTipText(stag);
                        } else {
                            item.setText(tagNo + " " + stag);
                        }
                    }
                    if (accel > 2)
                        pop.addSeparator();
                    pop.add(item);
                    
                    if (accel == 31)
                        break;
                }
            }
            if (pop.getComponentCount() > 0) {
                pop.show(comp, x, y);
                pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, '\0'));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns where an unclosed inline code starts in t, the text before a removal, or -1. The
     * last '<' must be followed by x, /, b, i, u, s, r or m and have no '>' after it.
     */
    private int startTagPostion(String t) {
        char p1;
        //look backwards for an opening inline code such as <x1>
        int i = t.lastIndexOf("<");
        if (i != -1 && i < t.length() - 1) {
            p1 = t.charAt(i + 1);
            if (p1 != 'x' && p1 != '/' &&
                p1 != 'b' && p1 != 'i' &&
                p1 != 'u' && p1 != 's' &&
                p1 != 'r' && p1 != 'm') {
                return -1;
            }
            if (i > 0) {
                String kk = t.substring(i);
                if (kk.indexOf('>') != -1) {
                    return -1;
                }
                //step back over codes that end right before the found one
                while (t.charAt(i - 1) == '>') {
                    t = t.substring(0, i - 1);
                    int j = t.lastIndexOf("<");
                    if (j == -1 || j >= t.length() - 1)
                        return i;
                    p1 = t.charAt(j + 1);
                    if (p1 != 'x' && p1 != '/')
                        return i;
                    kk = t.substring(j);
                    if (kk.indexOf('>') != -1)
                        return i;
                    i = j;
                    if (i <= 0)
                        return i;
                }
            }
            return i;
        }
        return -1;
    }
    /**
     * Finds ending of tag in structure (&lt;tag&gt;&lt;/tag&gt;)
     * @param sa start offset
     * @param t text string to search
     * @return ending tag position
     */
    private int endTagPostion(int sa, String t) {
        int n;
        char p1;
        // Returns the first '>' at or after sa, extended over directly following codes: in
        // "ax1><x2>b" from 1 the result is 7. With no '>' the result is -1; a '>' that is the last
        // character is returned as is.
        int i = t.indexOf(">", sa);
        if (i != -1 && i < t.length() - 1) {
            p1 = t.charAt(i + 1); //peek the next character
            while (p1 == '<') {
                n = i + 1;
                n = t.indexOf(">", n);
                if (n == -1) {
                    return i; //return non-ending i
                } else {
                    i = n;
                    if (i < t.length() - 1) {
                        p1 = t.charAt(i + 1);
                    } else
                        return i;
                }
            }
        }
        return i;
    }
    
    /**
     * Protection is created once and kept; turning it off removes it and drops the object, so
     * turning it on again builds a new one.
     */
    public void setTargetProtection(boolean protect) {
        if (protect) {
            if (protectedDoc == null)
                protectedDoc = new ProtectedDocument(targetTextPane);
        } else {
            if (protectedDoc != null)
                protectedDoc.removeProtection();
            protectedDoc = null;
        }
    }
    
    public void trackChanges(boolean tc) {
        if (protectedDoc != null)
            protectedDoc.trackChanges(tc);
    }
    
    public void protectTags(int from, int to) {
        if (protectedDoc != null)
            protectedDoc.protect(from, to);
    }
    
    public void resetTagProtection() {
        if (protectedDoc != null)
            protectedDoc.reset();
    }
    
    /**
     * Changes the pane and prompter font size without saving it, unlike plusFont and minusFont,
     * which also store tfontsize.
     */
    public void setTextSize(int size) {
        if (targetTextPane != null) {
            Font font = targetTextPane.getFont();
            font = font.deriveFont((float) size);
            targetTextPane.setFont(font);
            Prompter ac = topui.getSourceView().getPrompter();
            if (ac != null)
                ac.setTableFont(font);
        }
    }
    
    /**
     * Grows the font by one point, stores it in tfontsize, and sets that family and size on every
     * character through the input attributes, overriding any per-run size.
     */
    public void plusFont() {
        if (targetTextPane != null) {
            Font font = targetTextPane.getFont();
            float size = font.getSize() + 1;
            font = font.deriveFont(size);
            targetTextPane.setFont(font);
            AppPreferences.tfontsize = (int) size;
            MutableAttributeSet attr = targetTextPane.getInputAttributes();
            StyleConstants.setFontFamily(attr, font.getFamily());
            StyleConstants.setFontSize(attr, font.getSize());
            StyledDocument doc = targetTextPane.getStyledDocument();
            doc.setCharacterAttributes(0, doc.getLength(), attr, false);
            Prompter ac = topui.getSourceView().getPrompter();
            if (ac != null)
                ac.setTableFont(font);
        }
    }
    
    /**
     * Same as plusFont with the size lowered by one point.
     */
    public void minusFont() {
        if (targetTextPane != null) {
            Font font = targetTextPane.getFont();
            float size = font.getSize() - 1;
            font = font.deriveFont(size);
            targetTextPane.setFont(font);
            AppPreferences.tfontsize = (int) size;
            MutableAttributeSet attr = targetTextPane.getInputAttributes();
            StyleConstants.setFontFamily(attr, font.getFamily());
            StyleConstants.setFontSize(attr, font.getSize());
            StyledDocument doc = targetTextPane.getStyledDocument();
            doc.setCharacterAttributes(0, doc.getLength(), attr, false);
            Prompter ac = topui.getSourceView().getPrompter();
            if (ac != null)
                ac.setTableFont(font);
        }
    }
    
    /**
     * Acts only when the locale's writing direction differs from the pane's; RTLTarget is recorded
     * and the orientation is applied to the pane's grandparent, the scroll pane, and everything in
     * it.
     */
    public void setTextComponentOrientation(Locale loc) {
        ComponentOrientation o = ComponentOrientation.getOrientation(loc);
        ComponentOrientation co = targetTextPane.getComponentOrientation();
        if (o.isLeftToRight() != co.isLeftToRight()) {
            AppPreferences.RTLTarget = !o.isLeftToRight();
            targetTextPane.getParent().getParent().applyComponentOrientation(o);
            revalidate();
            repaint();
        }
    }
    
    /**
     * Applies the pattern to the whole text and rewrites the document only when something matched.
     * The replacement follows Matcher rules, so $ and \ in r are special; with
     * preserveCaseWithReplacement the case of each match is carried over by adaptCase.
     */
    public void replaceText(Pattern p, String r) {
        int len = document.getLength();
        if (len > 0) {
            try {
                String t = document.getText(0, len);
                Matcher ma = p.matcher(t);
                StringBuffer sb = new StringBuffer();
                boolean found = false;
                while (ma.find()) {
                    if (AppPreferences.preserveCaseWithReplacement) {
                        String key = ma.group();
                        String f = XMLHelper.adaptCase(key, r);
                        if (!f.equals(r))
                            ma.appendReplacement(sb, f);
                        else
                            ma.appendReplacement(sb, r);
                    } else
                        ma.appendReplacement(sb, r);
                    found = true;
                }
                if (found) {
                    ma.appendTail(sb);
                    String s = sb.toString();
                    document.remove(0, len);
                    document.insertString(0, s, null);
                }
                
            } catch (BadLocationException ex) {
                Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Shows each line of s as a checkbox row and returns the text of the checked rows joined by
     * "\n", in display order, or "" on cancel. Edits typed into the fields are returned.
     */
    private String okToLearn(String s, String title) {
        // The main window stops being always on top so the dialog is not hidden behind it; the
        // preference value is restored after the dialog closes.
        topui.setAlwaysOnTop(false);
        JPanel panel = new JPanel();
        panel.setBackground(new Color(AppPreferences.background));
        panel.setBorder(new EmptyBorder(5, 10, 5, 10));
        // One or more line breaks separate rows, so blank lines produce no row; a string made only
        // of line breaks gives an empty array and uses the single-row branch below.
        String[] arr = s.split("(\r?\n)+");
        if (arr.length > 0) {
            // More than 25 rows are shown in two columns.
            if (arr.length > 25) {
                panel.setLayout(new GridLayout(0, 2, 10, 5));
            } else {
                panel.setLayout(new GridLayout(0, 1, 10, 5));
            }
            for (int i = 0; i < arr.length; i++) {
                String string = arr[i];
                JCheckBox box = new JCheckBox();
                box.setName(string);
                Font f = box.getFont();
                f = f.deriveFont((float) AppPreferences.tfontsize);
                box.setSelected(true);
                JTextField textField = new JTextField(string);
                // Releasing the mouse over a selection in a field adds that selection to the
                // project at once, whatever the dialog's outcome.
                textField.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseReleased(MouseEvent evt) {
                            JTextField pane = (JTextField) evt.getSource();
                            String sel = pane.getSelectedText();
                            if (sel != null && sel.length() > 0) {
                                Project project = topui.getProjectView().getProject();
                                project.addContent(sel);
                            }
                    }
                });
                Color tforeground = new Color(AppPreferences.foreground);
                textField.setForeground(tforeground);
                textField.setFont(f);
                textField.setEditable(true);
                textField.setBorder(BorderFactory.createEmptyBorder(0, AppPreferences.borderSize * 2, 
                        0, AppPreferences.borderSize * 4));
                textField.setOpaque(false);
                
                BreathingRippleKodoButton buttonVoice = new BreathingRippleKodoButton("Voice");
                // The button speaks the original line, not text edited in the field.
                buttonVoice.setActionCommand(string); //used to pass to speak()
                buttonVoice.setBackground(new Color(8, 108, 108));
                buttonVoice.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 3, 
                        AppPreferences.borderSize, AppPreferences.borderSize * 3));
                buttonVoice.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        BreathingRippleKodoButton buttonVoice = (BreathingRippleKodoButton) e.getSource();
                        String s = buttonVoice.getActionCommand();
                        if (s != null && s.length() > 0)
                            topui.getResourceView().speak(s);
                    }
                });
                
                // Row order is checkbox, field, button; the OK branch reads components 0 and 1 by
                // index.
                JPanel panel2 = new JPanel(new BorderLayout());
                panel2.setBackground(new Color(AppPreferences.background));
                panel2.add(box, BorderLayout.WEST);
                panel2.add(textField, BorderLayout.CENTER);
                panel2.add(buttonVoice, BorderLayout.EAST);
                panel.add(panel2);
            }
        } else {
            panel.setLayout(new GridLayout(0, 1, 10, 5));
            JCheckBox box = new JCheckBox();
            box.setName(s);
            Font f = box.getFont();
            f = f.deriveFont((float) AppPreferences.tfontsize);
            box.setSelected(true);
            JTextField textField = new JTextField(s);
            textField.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent evt) {
                        JTextField pane = (JTextField) evt.getSource();
                        String sel = pane.getSelectedText();
                        if (sel != null && sel.length() > 0) {
                            Project project = topui.getProjectView().getProject();
                            project.addContent(sel);
                        }
                }
            });
            textField.setFont(f);
            textField.setEditable(false);
            textField.setBorder(null);
            textField.setOpaque(false);
            JPanel panel2 = new JPanel(new BorderLayout());
            panel2.setBackground(new Color(AppPreferences.background));
            panel2.add(box, BorderLayout.WEST);
            panel2.add(textField, BorderLayout.CENTER);
            panel.add(panel2);
        }
        StringBuffer sb = new StringBuffer();
        int value = JOptionPane.showConfirmDialog(
                null,
                panel,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE
        );
        topui.setAlwaysOnTop(AppPreferences.alwaysOnTop);
        // Only OK collects the rows; e.g. rows "cat", "dog", "bird" with "dog" unchecked return
        // "cat\nbird". Cancel or closing returns "".
        switch (value) {
            case JOptionPane.OK_OPTION: {
                Component[] comps = panel.getComponents();
                for (int i = 0; i < comps.length; i++) {
                    JPanel panel1 = (JPanel) comps[i];
                    JCheckBox comp = (JCheckBox) panel1.getComponent(0);
                    if (comp.isSelected()) {
                        String n = ((JTextField) panel1.getComponent(1)).getText();
                        if (!sb.isEmpty()) {
                            sb.append("\n");
                        }
                        sb.append(n);
                    }
                }
                return sb.toString();
            }
        }
        return sb.toString();
    }
}
