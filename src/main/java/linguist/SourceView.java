package linguist;

import javax.swing.JTextPane;

/**
 * The source pane and the prompter of the target pane.
 */
public class SourceView {

    private MainView topui;
    private JTextPane sourcePane = new JTextPane();
    private Prompter prompter;

    public SourceView(MainView topui) {
        this.topui = topui;
        sourcePane.setEditable(false);
    }

    public JTextPane getSourcePane() {
        return sourcePane;
    }

    /** Creates the prompter on the target pane when AppPreferences.prompter is on, removes it when off. */
    public void updatePrompter() {
        if (AppPreferences.prompter && prompter == null) {
            prompter = new Prompter(topui, topui.getTargetPane());
        } else if (!AppPreferences.prompter && prompter != null) {
            prompter.remove();
            prompter = null;
        }
    }

    /** True while the prompter's popup shows. */
    public boolean isPrompterActive() {
        return prompter != null && prompter.isActive();
    }

    public Prompter getPrompter() {
        return prompter;
    }
}
