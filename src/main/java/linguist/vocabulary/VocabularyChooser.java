/*
 * Shows a scrollable grid of buttons, one for each chunk of words taken from a name-to-word-list
 * map, and starts learning the chunk the user picks. setVocabularyMap() must be called before
 * showCoreVocabularyDialog(), which splits each entry's newline-separated list into chunks of
 * about learnLimit words and numbers the buttons across all entries. Choosing a button disposes
 * the dialog, passes the button's stored chunk to learn() and saves the button title in
 * AppPreferences, so that button is highlighted next time. learn() stops a running test or
 * auto-learning, drops duplicate words and sends the list either straight to the target view or
 * with a translation prompt to the AI resource.
 */
package linguist.vocabulary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import linguist.AppPreferences;
import linguist.MainView;
import linguist.ui.BreathingRippleKodoButton;

/**
 * 
 * Dialog for choosing a Vocabulary item.
 * 
 */
public class VocabularyChooser
{
    /**
     * learn() replaces {items} with the entry name; the word list itself is passed separately from
     * this prompt.
     */
    public static final String CORE_PROMPT = "Translate the following English list of {items} into {1}. Output only the {1} translation - nothing else. Keep the newline separator between the translated {1} words. Surround the translated list of the {1} words with square brackets:\n";    
    /**
     * Keys are list names and values are newline-separated word lists; the LinkedHashMap keeps
     * insertion order, and that order sets the button order and numbering.
     */
    private LinkedHashMap<String,String> vocabularyMap;
    private MainView topui;
    /**
     * learnLimit is the chunk size in words and columns is the grid width in buttons.
     */
    private int learnLimit = 10;
    private int columns = 2;
    
    public VocabularyChooser(MainView topui)
    {
        this.topui = topui;
    }
    
    public void setVocabularyMap(LinkedHashMap<String,String> vocabularyMap)
    {
        this.vocabularyMap = vocabularyMap;
    }    
    
    public void showCoreVocabularyDialog()
    {
        String language = topui.getFirstLanguage();
        final JDialog dialog = new JDialog(topui, 
                ResourceBundle.getBundle("linguist/Bundle", 
                        AppPreferences.getUserLocale()).getString("CORE VOCABULARY") + " - " + language);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
	dialog.setResizable(true);	
	
        JPanel panel = new JPanel();
        panel.setBackground(Color.BLACK);        
        panel.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
        // Zero rows lets GridLayout add as many rows as the two columns need; the black background
        // shows through the 1-pixel gaps and the 2-pixel border.
        panel.setLayout(new GridLayout(0, columns, 1, 1));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setPreferredSize(new Dimension(700, 700));
        dialog.add(scroll);
        Set<Map.Entry<String,String>> set = vocabularyMap.entrySet();
        int limit = learnLimit;
        // With learnLimit 10, half is 5; it bounds how close to the end of a list a full chunk may
        // still be closed.
        int half = limit/2;
        // no counts buttons across all entries, so titles run 1., 2., 3. through the whole map
        // instead of restarting for each name.
        int no = 0;
        for (Iterator<Map.Entry<String,String>> i = set.iterator(); i.hasNext();)
        {            
         Map.Entry<String,String> entry = i.next();
                    
           String name = entry.getKey();
           String list = entry.getValue();
            
            // The separator absorbs any whitespace after a newline, further newlines included, so
            // blank lines and indentation yield no empty words; an empty value still yields one
            // empty word and so one button.
            String[] arr = list.split("\n\\s*");
            StringBuffer sb = new StringBuffer();
            int k = 0;
            for (int j = 0; j < arr.length; j++)
            {
                String word = arr[j];
                if (k > 0)
                {
                    sb.append("\n");
                }
                sb.append(word.trim());
                k++;
                
                // close a chunk at the limit or at the end; near the end no
                // chunk is closed early, so a short remainder joins the last one
                if ( 
                    (j <= arr.length - half || j >= arr.length - 1) &&
                    (k == limit || j == arr.length - 1) )
                {
                   // With limit 10 and half 5, 23 words give chunks of 10 and 13, because at j=19
                   // the test 19 <= 18 fails, while 24 words give 10, 10 and 4, because 19 <= 19
                   // holds; only remainders of 1 to 3 words are merged.
                   no++;
                   String lst = sb.toString();
                   sb.setLength(0);
                    String title = no+". "+name;
                    BreathingRippleKodoButton item = new BreathingRippleKodoButton(title);
                    item.setPreferredSize(new Dimension(item.getPreferredSize().width, 40));
                    // The button carries its entry name and chunk text, which the listener reads
                    // back from the event source.
                    item.setName(name);
                    item.putClientProperty("words", lst);
                    // The saved title includes the running number, so the highlight lands on the
                    // same position only while the map keeps its order and list sizes.
                    if (AppPreferences.vocabularyCoreName.equals(title))
                    {
                        item.setBackground(new Color(27, 90, 46));
                    }
                    item.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            dialog.setVisible(false);
                            dialog.dispose();
                            
                            JButton item = (JButton)e.getSource();
                            String list = (String)item.getClientProperty("words");
                            String name = item.getName();
                            // The dialog is already disposed when learn() runs, and the title is
                            // saved only after learn() returns.
                            learn(name, list);
                            AppPreferences.vocabularyCoreName = item.getText();
                        }
                    });
                    panel.add(item);
                    k = 0;
                }
            }
        }
        
        // map ESC key to dispose the dialog
        AbstractAction escapeAction = new AbstractAction("ESC")
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                dialog.setVisible(false);
                dialog.dispose();
                return;
            }
        };
        panel.getActionMap().put("ESC", escapeAction);
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        
        // map the ENTER key to execute focused button
        AbstractAction enterAction = new AbstractAction("ENTER")
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // Scans the panel for the button that has focus and clicks it; nothing happens if
                // no button is focused.
                Component[] comps = panel.getComponents();
                for (int i = 0; i < comps.length; i++)
                {
                    Component comp = comps[i];

                    if (comp instanceof JButton)
                    {
                        JButton b = (JButton)comp;
                        if (b.hasFocus())
                        {
                            b.doClick();
                            break;
                        }
                    }
                }
            }
        };
        panel.getActionMap().put("ENTER", enterAction);
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        
        // The dialog's traversal key sets are copied before Down and Up are added, because the
        // sets it returns cannot be changed in place.
        Set forwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set newForwardKeys = new HashSet(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        Set backwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
        Set newBackwardKeys = new HashSet(backwardKeys);
        newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        dialog.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
        dialog.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);
        
	// position the window in the center of parent frame
	Dimension dlgSize = dialog.getPreferredSize();
	// The position uses the preferred size before pack(); for a preferred size of 700 by 700 and a
	// 1200 by 900 frame at (100, 50), the dialog goes to (350, 150).
	Dimension frmSize = topui.getSize();
	Point loc = topui.getLocation();
	dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
		(frmSize.height - dlgSize.height) / 2 + loc.y);	
	
        dialog.pack();
	// The dialog is modal, so this call blocks until a button, ESC or the close box disposes it.
	dialog.setVisible(true);
    } 

    private void learn(String name, String list)
    {
	// A running test is closed, or else auto-learning is stopped, before the new list starts.
	if (AppPreferences.testMode)
	{
	    topui.getProjectView().getProject().closeTest();
	}
	else if (topui.getProjectView().isAutolearning())
	{
	    topui.getProjectView().stopAutolearning();
	}	

	// The entry name becomes the AI resource's learn context.
	topui.getResourceView().getAIResource().setLearnContext(name);
        String language = topui.getFirstLanguage();
        String[] arr = list.split("\n");
        // distinct() keeps the first of each exact duplicate in order; it compares before
        // trimming, so words that differ only in surrounding spaces are both kept.
        String[] uniqueArr = Arrays.stream(arr)
            .distinct()
            .toArray(String[]::new);         
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < uniqueArr.length; i++)
        {
            String word = uniqueArr[i];
            if (i > 0)
            {
                sb.append('\n');
            }
            sb.append(word.trim());
        }
        String s = sb.toString();
        // Any {1} inside the words themselves is replaced with the language.
        s = s.replace("{1}", language);
	
	// A language name containing "English" needs no translation, so the list goes straight to the
	// target view.
	if (language.indexOf("English") != -1)
	{
	    topui.getTargetView().learn(s);
	}
	else
	{        
	    // The entry name fills {items}; the prompt and the word list go to the AI resource as
	    // separate arguments.
	    String promp = CORE_PROMPT.replace("{items}", name);        
	    topui.getResourceView().getAIResource().learn(promp, s);        
	}
    }
}
