/*
 * Builds the main window, which gives each view this frame so the views reach one another through
 * its getters, and starts the program from main. main loads the preferences, then creates and
 * shows the frame and starts the project on the event thread. It waits up to 30 seconds for the AI
 * resource's Focus pane and then loads the project on the event thread. The frame also owns the
 * menu bar, the Find or Go To input, the Options dialog that writes AppPreferences and saves them,
 * and the divider that waves during AI requests. Closing the window ends the translation, saves
 * the preferences and exits.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import linguist.ai.AIResource;
import linguist.ui.UITools;

/**
 * The main window: it creates the views, lays them out and starts the program.
 */
public class MainView extends JFrame {

    private ProjectView projectView;
    private WorkflowView workflowView;
    private SourceView sourceView;
    private TargetView targetView;
    private ResourceView resourceView;
    private TabView tabView;
    private ResourceLoader resourceLoader;
    private Segmentation segmentation;
    private JPanel toolBarsPanel;
    private JSplitPane split;
    /**
     * Starts as the target pane and is replaced through setFocusedTextComponent.
     */
    private JTextComponent focusedTextComponent;
    private JCheckBoxMenuItem editPromptsBox;
    /**
     * Runs only while an AI request waves the divider; waveBase holds the position to return to.
     */
    private Timer waveTimer;
    private int waveBase;
    /**
     * Flipped by pauseSession and passed on to the clipboard listener.
     */
    private boolean sessionPaused = false;

    public static void main(String[] args) {
        AppPreferences.load();
        // A one-element array so the lambda, run on the event thread, can hand the frame back to
        // main.
        final MainView[] frame = new MainView[1];
        try {
            // invokeAndWait blocks main until the frame exists and startProject has returned.
            SwingUtilities.invokeAndWait(() -> {
                frame[0] = new MainView();
                frame[0].setVisible(true);
                frame[0].getProjectView().startProject();
            });
            // The Focus pane is built by a worker of the AI resource; loadProject may show the
            // transfer message there, so it runs once the pane exists.
            long end = System.currentTimeMillis() + 30000;
            // Polls every 50 ms. A null AI resource ends the wait at once; after 30 seconds the
            // loop ends and loadProject runs anyway.
            while (System.currentTimeMillis() < end) {
                AIResource ai = frame[0].getResourceView().getAIResource();
                if (ai == null || ai.getFocusPane() != null)
                    break;
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(() -> frame[0].getProjectView().loadProject());
        } catch (Exception ex) {
            // Catches the exceptions of invokeAndWait and of the interrupted sleep; they are
            // printed, and main then ends.
            ex.printStackTrace();
        }
    }

    public MainView() {
        super(AppPreferences.CTTitle);
        // Closing is left to the listener below, so the steps before exit always run in order.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Ends the translation first, then saves preferences, so state that endTranslation
                // changes is included.
                workflowView.getWorkflowManager().endTranslation();
                AppPreferences.save();
                dispose();
                System.exit(0);
            }
        });
        setAlwaysOnTop(AppPreferences.alwaysOnTop);

        toolBarsPanel = new JPanel();
        toolBarsPanel.setLayout(new BoxLayout(toolBarsPanel, BoxLayout.Y_AXIS));

        // ProjectView first: WorkflowView and TargetView read its actions.
        projectView = new ProjectView(this);
        workflowView = new WorkflowView(this);
        sourceView = new SourceView(this);
        targetView = new TargetView(this);
        resourceView = new ResourceView(this);
        tabView = new TabView(this);
        // Created after the views, which it receives through this frame.
        resourceLoader = new ResourceLoader(this);
        segmentation = new Segmentation();
        focusedTextComponent = targetView.getTargetPane();

        tabView.addTab("Memory", projectView);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(targetView.getToolBar(), BorderLayout.NORTH);
        bottom.add(targetView, BorderLayout.CENTER);
        // The tabs sit above and the target tool bar with the target view below; createMenuBar
        // runs later because its items use projectView and workflowView.
        split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabView.getTabbedPane(), bottom);
        // The top gets 70% of any extra height when resized; 460 px is the starting divider
        // position.
        split.setResizeWeight(0.7);
        split.setDividerLocation(460);
        getContentPane().add(toolBarsPanel, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);

        setJMenuBar(createMenuBar());
        setSize(1000, 760);
        setLocationRelativeTo(null);
    }

    private JMenuBar createMenuBar() {
        // Menu texts come from the bundle for AppPreferences.language.
        ResourceBundle b = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale());
        JMenu file = new JMenu(b.getString("FILE"));
        file.add(menuItem(b.getString("NEW SESSION"), e -> projectView.newProject()));
        // The first argument picks session 0, package 1 or memory 2; the second opens a folder
        // instead of a file.
        file.add(menuItem(b.getString("OPEN SESSION"), e -> projectView.openProject(0, false)));
        file.add(menuItem(b.getString("OPEN FOLDER"), e -> projectView.openProject(0, true)));
        file.add(menuItem(b.getString("OPEN PACKAGE"), e -> projectView.openProject(1, false)));
        file.add(menuItem(b.getString("OPEN MEMORY"), e -> projectView.openProject(2, false)));
        file.addSeparator();
        JMenuItem save = menuItem(b.getString("SAVE"), e -> projectView.saveProject());
        // getMenuShortcutKeyMaskEx gives the platform's menu key, so this is Ctrl+S or Cmd+S.
        save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, getToolkit().getMenuShortcutKeyMaskEx()));
        file.add(save);
        file.add(menuItem(b.getString("SAVE AS"), e -> projectView.saveAsProject()));
        file.add(menuItem(b.getString("EXPORT AS TMX"), e -> projectView.exportProjectAs(0)));
        file.add(menuItem(b.getString("EXPORT AS TEXT"), e -> projectView.exportProjectAs(1)));
        file.addSeparator();
        JMenuItem find = menuItem(b.getString("FIND OR GO TO"), e -> findOrGoTo());
        find.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, getToolkit().getMenuShortcutKeyMaskEx()));
        file.add(find);
        editPromptsBox = new JCheckBoxMenuItem(b.getString("EDIT PROMPTS"));
        // Without an AI resource the box still toggles but nothing changes; promptsInEditMode
        // reads the box alone.
        editPromptsBox.addItemListener(e -> {
            AIResource ai = resourceView.getAIResource();
            if (ai == null)
                return;
            if (editPromptsBox.isSelected()) {
                ai.setPromptButtonsEditView();
                ai.showLanguages();
            } else {
                ai.setPromptButtonsWorkView();
            }
        });
        file.add(editPromptsBox);

        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(projectView.getMenuLearn());
        bar.add(workflowView.getActionMenu());
        return bar;
    }

    private JMenuItem menuItem(String text, java.awt.event.ActionListener l) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(l);
        return item;
    }

    /**
     * One input: a number goes to that unit, "a-b" shows that range, other text is searched.
     */
    void findOrGoTo() {
        // The dialog returns null on Cancel, which the test below treats like blank input.
        String s = JOptionPane.showInputDialog(this, ResourceBundle.getBundle("linguist/Bundle",
                AppPreferences.getUserLocale()).getString("FIND OR GO TO"));
        if (s == null || s.trim().length() == 0)
            return;
        s = s.trim();
        // Only outer spaces are trimmed: "42" goes to that unit, "10-20" shows the range, "10 -
        // 20" falls through to a search.
        if (s.matches("\\d+"))
            projectView.goToTU(s);
        else if (s.matches("\\d+-\\d+"))
            projectView.viewRange(s);
        else
            resourceView.lookUpResource(s, null, null);
    }

    public ProjectView getProjectView() {
        return projectView;
    }

    public WorkflowView getWorkflowView() {
        return workflowView;
    }

    public TargetView getTargetView() {
        return targetView;
    }

    public SourceView getSourceView() {
        return sourceView;
    }

    public ResourceView getResourceView() {
        return resourceView;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public TabView getTabView() {
        return tabView;
    }

    public Segmentation getSegmentation() {
        return segmentation;
    }

    public JTextPane getSourcePane() {
        return sourceView.getSourcePane();
    }

    public JTextPane getTargetPane() {
        return targetView.getTargetPane();
    }

    public JPanel getToolBarsPanel() {
        return toolBarsPanel;
    }

    public String getFirstLanguage() {
        return AppPreferences.firstLanguage;
    }

    public String getSecondLanguage() {
        return AppPreferences.secondLanguage;
    }

    public String getThirdLanguage() {
        return AppPreferences.thirdLanguage;
    }

    public String getFourthLanguage() {
        return AppPreferences.fourthLanguage;
    }

    public String getFifthLanguage() {
        return AppPreferences.fifthLanguage;
    }

    public String getSixthLanguage() {
        return AppPreferences.sixthLanguage;
    }

    public Color getMainPanelBackgroundColor() {
        if (AppPreferences.pbackground != 0)
            return new Color(AppPreferences.pbackground);
        return UIManager.getColor("Panel.background");
    }

    public Color toAlphaColor(Color c, int alpha) {
        // Keeps the RGB of c; Color rejects alpha outside 0..255.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    public void setBackgroudImage(URL url, ScrollPaneWatermark viewport) {
        viewport.setImage(url);
    }

    public void setFocusedTextComponent(JTextComponent c) {
        focusedTextComponent = c;
    }

    public JTextComponent getFocusedTextComponent() {
        return focusedTextComponent;
    }

    /** A tool bar with the Previous, Next and Remove actions. */
    public JToolBar getContextToolBar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(projectView.previousAction);
        bar.add(projectView.nextAction);
        // add returns the button it creates, whose label is shortened to "X".
        bar.add(projectView.removePhraseAction).setText("X");
        return bar;
    }

    /**
     * While an AI request runs the split divider waves; false puts it back.
     */
    public void setWavingSplit(final boolean wave) {
        // Runs on the event thread, so it can be called from any thread. A wave request while the
        // timer runs is ignored, which keeps waveBase from being captured mid-wave.
        SwingUtilities.invokeLater(() -> {
            if (wave) {
                if (waveTimer != null && waveTimer.isRunning())
                    return;
                waveBase = split.getDividerLocation();
                final long t0 = System.currentTimeMillis();
                // Every 40 ms the divider sits at waveBase + 6·sin(ms/150): a swing of ±6 px with
                // a period of about 942 ms, e.g. +6 px at about 236 ms.
                waveTimer = new Timer(40, e -> split.setDividerLocation(waveBase
                        + (int) (6 * Math.sin((System.currentTimeMillis() - t0) / 150.0))));
                waveTimer.start();
            } else if (waveTimer != null && waveTimer.isRunning()) {
                waveTimer.stop();
                // Returns the divider to where the wave started, undoing any drag made during the
                // wave.
                split.setDividerLocation(waveBase);
            }
        });
    }

    public boolean promptsInEditMode() {
        return editPromptsBox.isSelected();
    }

    /** Pauses or resumes listening to the clipboard. */
    public void pauseSession() {
        sessionPaused = !sessionPaused;
        resourceView.pauseClipboard(sessionPaused);
    }

    /** Hides the selection of the source and Memory panes. */
    public void resetTextAreas() {
        getSourcePane().getCaret().setSelectionVisible(false);
        projectView.getProjectPane().getCaret().setSelectionVisible(false);
    }

    /**
     * The Options dialog: the preferences that the jobs read and nothing else sets. OK stores and
     * saves them.
     */
    public void showOptions() {
        // Each dialog field is filled from the current preferences; nothing is written unless OK
        // is pressed.
        JTextField[] languages = new JTextField[6];
        String[] values = {AppPreferences.firstLanguage, AppPreferences.secondLanguage, AppPreferences.thirdLanguage,
            AppPreferences.fourthLanguage, AppPreferences.fifthLanguage, AppPreferences.sixthLanguage};
        JPanel panel = new JPanel(new SpringLayout());
        for (int i = 0; i < 6; i++) {
            languages[i] = new JTextField(values[i], 24);
            addRow(panel, "Language {" + (i + 1) + "}:", languages[i]);
        }
        JTextField key = new JTextField(AppPreferences.chatGPTKey);
        addRow(panel, "AI key:", key);
        JTextField address = new JTextField(AppPreferences.chatGPTAddress);
        addRow(panel, "AI service address:", address);
        JTextField voice = new JTextField(AppPreferences.chatGPTVoiceTTS);
        addRow(panel, "Voice:", voice);
        String[] when = {"Off", "Responses", "Selections"};
        JComboBox<String> speak = new JComboBox<>(when);
        speak.setSelectedIndex(AppPreferences.speakTTS);
        addRow(panel, "Speak:", speak);
        JComboBox<String> translate = new JComboBox<>(when);
        translate.setSelectedIndex(AppPreferences.chatGPTAction);
        addRow(panel, "Translate:", translate);
        JCheckBox prompter = new JCheckBox("", AppPreferences.prompter);
        addRow(panel, "Prompter:", prompter);
        JTextField shortcuts = new JTextField(AppPreferences.textShortcutsFile);
        addRow(panel, "Text shortcuts file:", shortcuts);
        JComboBox<String> testType = new JComboBox<>(new String[]{"Activation", "Evaluation", "Recognition"});
        // Maps the stored 1..3 to index 0..2, clamped: testType 3 selects Recognition, and values
        // outside the range select the nearest end.
        testType.setSelectedIndex(Math.max(0, Math.min(2, AppPreferences.testType - 1)));
        addRow(panel, "Test:", testType);
        JComboBox<String> testSpaced = new JComboBox<>(new String[]{"All", "Today", "Daily", "Weekly", "Monthly"});
        // Maps the stored -1..3 to index 0..4, so -1 (off) shows "All".
        testSpaced.setSelectedIndex(AppPreferences.testSpaced + 1);
        addRow(panel, "Test repetitions:", testSpaced);
        JSpinner flash = new JSpinner(new SpinnerNumberModel(AppPreferences.autoFlashDuration, 500, 60000, 500));
        addRow(panel, "Auto flash (ms):", flash);
        // Every addRow adds a label and a component, so half the component count is the number of
        // rows.
        UITools.makeCompactGrid(panel, panel.getComponentCount() / 2, 2, 6, 6, 6, 6);

        int value = JOptionPane.showConfirmDialog(this, panel, "Options", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (value != JOptionPane.OK_OPTION)
            return;
        AppPreferences.firstLanguage = languages[0].getText().trim();
        AppPreferences.secondLanguage = languages[1].getText().trim();
        AppPreferences.thirdLanguage = languages[2].getText().trim();
        AppPreferences.fourthLanguage = languages[3].getText().trim();
        AppPreferences.fifthLanguage = languages[4].getText().trim();
        AppPreferences.sixthLanguage = languages[5].getText().trim();
        AppPreferences.chatGPTKey = key.getText().trim();
        AppPreferences.chatGPTAddress = address.getText().trim();
        AppPreferences.chatGPTVoiceTTS = voice.getText().trim();
        AppPreferences.speakTTS = speak.getSelectedIndex();
        AppPreferences.chatGPTAction = translate.getSelectedIndex();
        AppPreferences.textShortcutsFile = shortcuts.getText().trim();
        // Inverts the mappings above: index 2 gives testType 3, index 0 gives testSpaced -1.
        AppPreferences.testType = testType.getSelectedIndex() + 1;
        AppPreferences.testSpaced = testSpaced.getSelectedIndex() - 1;
        AppPreferences.autoFlashDuration = (Integer) flash.getValue();
        // The new duration goes to the Memory view at once, not only at the next start.
        projectView.setAutoFlashSpeed(AppPreferences.autoFlashDuration);
        AppPreferences.prompter = prompter.isSelected();
        // The source view is updated only after prompter holds the new value it reads.
        sourceView.updatePrompter();
        // Shortcuts are loaded only when the prompter is on and a file name was given.
        if (AppPreferences.prompter && AppPreferences.textShortcutsFile.length() > 0)
            resourceView.getTextShortcuts().loadShortcuts();
        // Saved at once, besides the save on close.
        AppPreferences.save();
    }

    private void addRow(JPanel panel, String label, JComponent c) {
        // Label first, then component: makeCompactGrid lays them out in two columns in this order.
        panel.add(new JLabel(label));
        panel.add(c);
    }
}
