/*
 * Shows a modal dialog whose word-wrapping text area starts with the given prompt; OK stores the
 * area's text and closes, and Cancel only closes. A caller that calls setVisible(true) is blocked
 * there until the dialog closes, and can then read getPrompt.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog to edit one prompt.
 */
public class PromptEditor extends JDialog {

    /**
     * Stays null unless OK is pressed, so null tells the caller the edit was cancelled.
     */
    private String prompt;

    public PromptEditor(MainView topui, String prompt) {
        super(topui, "Edit prompt", true);
        JTextArea area = new JTextArea(prompt, 6, 40);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            this.prompt = area.getText();
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JScrollPane(area), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);
        // Enter anywhere in the dialog acts as OK.
        getRootPane().setDefaultButton(ok);
        pack();
    }

    /** The edited prompt, null when cancelled. */
    public String getPrompt() {
        return prompt;
    }
}
