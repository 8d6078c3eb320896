/*
 * Builds a modal dialog where the user picks an item count, a learning level, a kind of material
 * (words, phrases or dialogue) and a topic, then fills one of three prompt templates and hands the
 * text to the main view's AI resource. The controls start from values held in AppPreferences
 * fields, and the choices are written back there: the amount as soon as the slider settles, the
 * rest each time make() runs. make() reads the combo boxes and text field that showPromptDialog()
 * creates, so it can only run after that dialog has been built.
 */
package linguist.vocabulary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import linguist.AppPreferences;
import linguist.MainView;
import linguist.ui.BreathingRippleKodoButton;
import linguist.ui.UITools;

/**
 * 
 * Generate kodo topic dialog.
 * 
 */
public class PromptGenerator
{
    /**
     * Placeholders filled by make(): {N} with the amount, {1} with the main view's first language,
     * {L} with the selected level text and {C} with the topic; the templates are public and not
     * final, so their text can be replaced before make() runs.
     */
    public static String WORDS_PROMPT = "Generate a list of {N} words in {1} at {L} level of language learning. The category/topic for the list is \"{C}\".";
    public static String PHRASES_PROMPT = "Generate a list of {N} short phrases in {1} at {L} level of language learning. The category/topic for the list is \"{C}\".";
    public static String DIALOGUE_PROMPT = "Create a dialogue in {1} at {L} level of language learning. The category/topic for the dialoge is \"{C}\". Output only the spoken lines - no more than {N} lines.";
    
    private MainView topui;    
    /**
     * combo1 holds the level, combo2 the kind of material and textField1 the topic; all three are
     * assigned in showPromptDialog() and read by make().
     */
    private JComboBox combo1;
    private JComboBox combo2;
    private JTextField textField1;
    
    public PromptGenerator(MainView topui)
    {
	this.topui = topui;
    }
    
    public void showPromptDialog()
    {
	ResourceBundle bundle =
	    ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale());
	final JDialog dialog = new JDialog(topui, bundle.getString("DISCOVER DAILY"));
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	// DEFAULT_MODALITY_TYPE makes the dialog modal, so the final setVisible(true) blocks the
	// caller until ESC or the close box disposes it.
	dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
	dialog.setResizable(false);
	dialog.setLayout(new BorderLayout());

	JPanel panel = new JPanel();
	panel.setBorder(new EmptyBorder(new Insets(10, 20, 0, 10)));	
	panel.setLayout(new SpringLayout());
	
	JLabel label1 = new JLabel("Learning Level:");
	String[] arr1 = { "A1 - Beginner", "A2 - Elementary", 
		"B1 - Intermediate", "B2 - Upper-Intermediate",
		"C1 - Advanced", "C2 - Proficient" };
	combo1 = new JComboBox(arr1);
	// setSelectedIndex throws for an index past the six entries, so the stored level has to stay
	// within 0 to 5.
	combo1.setSelectedIndex(AppPreferences.generatePromptLevel);
	
	JLabel label2 = new JLabel("Discover:");
	String[] arr2 = { "Words", "Phrases", "Dialogue" };
	combo2 = new JComboBox(arr2);
	// Indexes 0, 1 and 2 select the words, phrases and dialogue templates in make(); any other
	// index falls back to words there.
	combo2.setSelectedIndex(AppPreferences.generatePrompt);
	
	JLabel label3 = new JLabel("Category/Topic:");
	textField1 = new JTextField();
	textField1.setText(AppPreferences.generatePromptTopic);
	
	final JLabel label4 = new JLabel("Words/Phrases:");
	// The slider runs from 0 to 20 and starts at the stored amount; the JSlider constructor
	// rejects a stored value outside that range.
	final JSlider sliderWordsNumber = new JSlider(JSlider.HORIZONTAL, 0, 20, AppPreferences.generatePromptAmount);
	sliderWordsNumber.setMinorTickSpacing(1);
	sliderWordsNumber.setMajorTickSpacing(5);
	sliderWordsNumber.setOpaque(false);
	sliderWordsNumber.setPaintLabels(true);
	sliderWordsNumber.setPaintTicks(true);
	sliderWordsNumber.addChangeListener(new ChangeListener()
	{
	    public void stateChanged(ChangeEvent e)
	    {
		JSlider slider = (JSlider) e.getSource();
		// Only the settled value is stored, not every step while the knob is dragged.
		if (!slider.getValueIsAdjusting())
		{
		    int v = slider.getValue();
		    // Zero is stored as 1, so the prompt never asks for zero items, although the slider
		    // itself still shows 0.
		    if (v == 0)
		    {
			AppPreferences.generatePromptAmount = 1;
		    }
		    else
		    {
			AppPreferences.generatePromptAmount = v;
		    }
		}
	    }
	});

	// Components go in as four label-then-control pairs in row order: amount, level, kind, topic.
	panel.add(label4);
	panel.add(sliderWordsNumber);
	panel.add(label1);
	panel.add(combo1);
	panel.add(label2);
	panel.add(combo2);
	panel.add(label3);
	panel.add(textField1);

	UITools.makeCompactGrid(panel, 4, 2, 0, 0, 5, 5);

	// ESC key - close dialog
	AbstractAction escapeAction = new AbstractAction("ESC")
	{
	    public void actionPerformed(ActionEvent evt)
	    {
		dialog.setVisible(false);
		dialog.dispose();
		return;
	    }
	};
	// The ESC and ENTER bindings live on panel, so they fire only while focus is on one of its
	// children; the Start button sits in panel2, outside them.
	panel.getActionMap().put("ESC", escapeAction);
	panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
	
	// ENTER key - generate the prompt
	AbstractAction enterAction = new AbstractAction("ENTER")
	{
	    public void actionPerformed(ActionEvent evt)
	    {
		// make() does not dispose the dialog, so it stays open after a prompt is sent.
		make();
	    }
	};
	panel.getActionMap().put("ENTER", enterAction);
	panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

	BreathingRippleKodoButton button1 = new BreathingRippleKodoButton("Start");
	button1.setForeground(Color.WHITE);
	button1.setBackground(new Color(8, 108, 108));	
	button1.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		make();
	    }
	});
	
	JPanel panel2 = new JPanel();
	panel2.setBorder(new EmptyBorder(new Insets(5, 20, 5, 20)));
	panel2.add(button1);	
	
	dialog.add(panel, BorderLayout.CENTER);
	dialog.add(panel2, BorderLayout.SOUTH);
	dialog.pack();
	// A null argument centres the dialog on the screen rather than over the main view.
	dialog.setLocationRelativeTo(null);
	dialog.setVisible(true);
    }
    
    public void make()
    {
	String prompt;
	int index = combo2.getSelectedIndex();
	if (index == 1)
	{
	    prompt = PHRASES_PROMPT;
	}
	else if (index == 2)
	{
	    prompt = DIALOGUE_PROMPT;
	}
	else
	{
	    prompt = WORDS_PROMPT;
    	}
	// The kind index is saved before the text is built, so the next dialog reopens with the same
	// choice.
	AppPreferences.generatePrompt = index;	
	String lang = topui.getFirstLanguage();
	// String.replace swaps every occurrence of the placeholder, not only the first.
	prompt = prompt.replace("{1}", lang);	
	// The full display text, such as "B1 - Intermediate", goes into the prompt, while only the
	// index is saved.
	String level = (String)combo1.getSelectedItem();
	prompt = prompt.replace("{L}", level);
	index = combo1.getSelectedIndex();
	AppPreferences.generatePromptLevel = index;	
	String topic = textField1.getText().trim();
	// The trimmed topic is saved before the fallback, so an empty field stays empty next time
	// while the prompt says "random".
	AppPreferences.generatePromptTopic = topic;
	if (topic.length() == 0)
	{
	    topic = "random";
	}
	prompt = prompt.replace("{C}", topic);
	// The amount comes from the preference that the slider listener sets, not from the slider; if
	// the slider was never moved, it is whatever value was stored before.
	prompt = prompt.replace("{N}", Integer.toString(AppPreferences.generatePromptAmount));
	// For example, Words, A2, topic "food", amount 5 and first language Spanish give "Generate a
	// list of 5 words in Spanish at A2 - Elementary level of language learning. The category/topic
	// for the list is "food"."
	topui.getResourceView().getAIResource().promptLearn(prompt);
    }
}
