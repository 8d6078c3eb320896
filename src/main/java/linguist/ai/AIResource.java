/*
 * Runs an AI chat panel for a language tool. Prompt buttons take ten templates from preferences
 * and fill placeholders {1} to {6} with the main view's six languages. They pick the text to send
 * and pass it to chat, learn, voice or speech calls on a ChatGPTAPI instance, each run in a
 * SwingWorker. chatInProgress blocks overlapping chat, learn and voice calls, and requestId lets
 * only the newest request's done() act on the shared chatResponse. The conversation is kept as a
 * plain-text history and as a capped role map sent with each request; replies are rendered from
 * Markdown to HTML and appended to the Focus web pane. setMainView must run before the UI and
 * request methods, since it sets the main view, the buttons and the pane.
 */
package linguist.ai;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;

import linguist.AppPreferences;
import linguist.DefaultResource;
import linguist.DefaultXMLElement;
import linguist.MainView;
import linguist.PromptEditor;
import linguist.TabView;
import linguist.Workflow;
import linguist.WorkflowView;
import linguist.audio.VoiceCapture;
import linguist.browser.WebResourceFX;
import linguist.ui.BreathingRippleKodoButton;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import linguist.xliff.ContextGroup;
import linguist.xliff.XLIFFUnit;

/**
 * Hooks into the main view through the DefaultResource overrides setMainView, search,
 * closeResource, minusResource and plusResource; search, minusResource and plusResource have empty
 * bodies.
 */
public class AIResource extends DefaultResource {
        
    /**
     * Voice template used when the chosen prompt slot is empty; sendVoicePrompt fills {1} and {2}
     * with the first and second languages.
     */
    public static String TRANSLATE_VOICE_PROMPT = "Translate this {1} recording into {2}. Output only {2} translation, please.";
    
     /**
      * System entry chat picks when the filled prompt starts with "Translate", unless a list
      * instruction or a user system prompt comes first.
      */
     public static String TRANSLATE_INSTRUCTION = "Output only the translation for each language in a new line, with no additional text. Skip the names of the target langauges.";
     
     /**
      * System entry chat picks when it detects a list request; it outranks every other system
      * entry.
      */
     public static String LIST_INSTRUCTION = "Only output the result. No additional text and no translations. Each item start in the new line without numbering items.";
     
    /**
     * Instruction sent with each talk request, with {1} replaced by the first language.
     */
    public static String SPEAK_INSTRUCTION = "Recognize the language and speak it. If the text is written the same in a few languages, speak {1}.";
    
    /**
     * Client for chat, audio prompts and speech; each request closes its connection afterwards.
     */
    private ChatGPTAPI api;
    private MainView topui;    
    private TabView tview;    
    private JPanel panel1;
    /**
     * Set inside the createFocusPane worker, so it stays null until that worker has run;
     * showProgramMessage checks for this.
     */
    private WebResourceFX focusPane = null; 
    /**
     * myPhrase holds the last phrase passed in or the current unit's source text; chatResponse is
     * written on the worker thread and read in done().
     */
    private String myPhrase, chatResponse;
    /**
     * Plain-text history with exchanges separated by a blank line, sent whole as the assistant
     * entry of contexts.
     */
    private StringBuilder context;
    /**
     * Fallback assistant entry that chat uses only while the history is empty.
     */
    private String learnContext;
    /**
     * True from the start of a chat, learn or voice request until its worker's finally block
     * clears it.
     */
    private boolean chatInProgress = false;
    /**
     * Mirrors AppPreferences.chatGPTPromptM0 to M9; each index is also the action command of its
     * button. Text between pairs of '*' forms the button title and is stripped before sending.
     */
    private String[] prompts;
    /**
     * Keys into contexts; a map keeps one value per key, so each request carries at most one
     * system and one assistant entry.
     */
    private String userRole = "user";
    private String systemRole = "developer";
    private String assistantRole = "assistant";
    private String defaultSystemPrompt;
    /**
     * Role-to-text map passed to every API call, capped at maxContextsSize entries.
     */
    private LinkedHashMap<String,String> contexts;  
    /**
     * Phrases collected for the next prompt button click.
     */
    private List<String> selectionList;
    private int maxContextsSize = 2;
    /**
     * Unit whose source text and saved exchanges seed the conversation; chat may write replies
     * back into it.
     */
    private XLIFFUnit languageUnit;   
    /**
     * The latest chat, learn or voice worker, kept so stopConnection can cancel it; talk and the
     * pane and capture workers use locals instead.
     */
    private SwingWorker worker; 
    private Parser parser;
    private HtmlRenderer renderer;
    /**
     * Every chat, learn and talk call that goes ahead takes the next id. Each done() compares its
     * own id with this one and drops its result once a newer request has started.
     */
    private volatile int requestId = 0;
   
    /**
     * Prepares the API client, capped map, empty history, prompts and Markdown tools; topui,
     * panel1 and focusPane stay null until setMainView.
     */
    public AIResource() {
        api = new ChatGPTAPI();     
        // Insertion-ordered, so a put that makes the map exceed the cap drops the key first put.
        // For example, a third key added to a two-entry map evicts the oldest, while re-putting an
        // existing key keeps its slot.
        contexts = new LinkedHashMap<>() {    
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxContextsSize; 
            }
        };
        context = new StringBuilder();
        selectionList = new ArrayList();        
        prompts = new String[10];
        setPrompts();
        setMarkDownParser();        
        defaultSystemPrompt = "You are my helpful linguist.";
    }
    
    public String getMyPhrase() {
        return myPhrase;
    }
    
    public String getAIResponse() {
        return chatResponse;
    }
    
    /**
     * Switching units resets the conversation and rebuilds the Focus page from the unit's saved
     * context.
     */
    public void setLanguageUnit(XLIFFUnit tu) {
        languageUnit = tu;        
        setPhraseContext();
    }
    
    public XLIFFUnit getLanguageUnit() {
        return languageUnit;
    }
    
    /**
     * Parser and renderer share options with HTML escaping on, so raw HTML in Markdown text is
     * rendered escaped instead of as markup.
     */
    private void setMarkDownParser() {
        MutableDataSet options = new MutableDataSet(); 
        options.set(HtmlRenderer.ESCAPE_HTML, true);
        parser = Parser.builder(options).build(); 
        renderer = HtmlRenderer.builder(options).build();    
    }
    
    /**
     * Collected phrases outrank every other source in getPromptTarget.
     */
    public void addMultipleSelection(String phrase) {
        selectionList.add(phrase);
    }
    
    public boolean hasMultipleSelection() {
        if (selectionList.isEmpty())
            return false;
        else
            return true;
    }
    
    public void clearMultipleSelection() {
        if (!selectionList.isEmpty()) {
            selectionList.clear();
        }
    }
    
    /**
     * Joins the phrases with "; ", so "cat" then "dog" give "cat; dog". Returns null when none are
     * held, and empties the list afterwards when clear is true.
     */
    public String getMultipleSelection(boolean clear) {
        if (selectionList.isEmpty())
            return null;
        StringBuffer sb = new StringBuffer();
        Iterator iterator = selectionList.iterator();
        while (iterator.hasNext()) {
            String next = (String)iterator.next();
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(next);
        }
        if (clear) {
            selectionList.clear();
        }    
        return sb.toString();
    }
       
    /**
     * Strips one leading '*' from each button's text. Every component of panel1 is cast to a
     * button, so only buttons may be added to it.
     */
    public void resetPromptButtons() {  
        Component[] comps = panel1.getComponents();
        for (int i=0;i<comps.length;i++) {
            JButton button = (JButton)comps[i];
            String text = button.getText();
            if (text.startsWith("*")) {
                text = text.substring(1);
                button.setText(text);
            }
        }
    }
    
    /**
     * Starts each button's pulse for edit mode; setPromptButtonsWorkView stops it again.
     */
    public void setPromptButtonsEditView() {
        Component[] comps = panel1.getComponents();
        for (int i=0;i<comps.length;i++) {
            BreathingRippleKodoButton button = (BreathingRippleKodoButton)comps[i];
            button.startPulse();
        }
    }
    
    public void setPromptButtonsWorkView() {
        Component[] comps = panel1.getComponents();
        for (int i=0;i<comps.length;i++) {
            BreathingRippleKodoButton button = (BreathingRippleKodoButton)comps[i];
            button.stopPulse();
        }
    }
    
    /**
     * Copies the ten preference prompts into the array; the constructor calls it before any button
     * exists.
     */
    void setPrompts() {
        prompts[0] = AppPreferences.chatGPTPromptM0;
        prompts[1] = AppPreferences.chatGPTPromptM1;
        prompts[2] = AppPreferences.chatGPTPromptM2;
        prompts[3] = AppPreferences.chatGPTPromptM3;
        prompts[4] = AppPreferences.chatGPTPromptM4;
        prompts[5] = AppPreferences.chatGPTPromptM5;
        prompts[6] = AppPreferences.chatGPTPromptM6;
        prompts[7] = AppPreferences.chatGPTPromptM7;
        prompts[8] = AppPreferences.chatGPTPromptM8;
        prompts[9] = AppPreferences.chatGPTPromptM9;
    }
    
    /**
     * Writes the array back to preferences after an edit, the reverse of setPrompts.
     */
    void resetPrompts() {
        AppPreferences.chatGPTPromptM0 = prompts[0];
        AppPreferences.chatGPTPromptM1 = prompts[1];
        AppPreferences.chatGPTPromptM2 = prompts[2];
        AppPreferences.chatGPTPromptM3 = prompts[3];
        AppPreferences.chatGPTPromptM4 = prompts[4];
        AppPreferences.chatGPTPromptM5 = prompts[5];
        AppPreferences.chatGPTPromptM6 = prompts[6];
        AppPreferences.chatGPTPromptM7 = prompts[7];
        AppPreferences.chatGPTPromptM8 = prompts[8];
        AppPreferences.chatGPTPromptM9 = prompts[9];
    }
    
    /**
     * Returns the live array, so the button handlers see any change a caller makes.
     */
    public String[] getPrompts() {
        return prompts;
    }
    
    public WebResourceFX getFocusPane() {
        return focusPane;
    }
     
    /**
     * Builds the prompt bar and the Focus tab; other methods read topui, panel1 and focusPane,
     * which are set here.
     */
    @Override
    public void setMainView(MainView topui) {   
        this.topui = topui;      
        tview = topui.getTabView();  
        GridPanel mainPanel = new GridPanel();
        mainPanel.setLayout(new BorderLayout()); 
        mainPanel.setOpaque(false);           
        GridPanel focusPanel = new GridPanel();
        focusPanel.setLayout(new BorderLayout()); 
        focusPanel.setOpaque(false);     
        panel1 = new JPanel();
        // panel1 is transparent whenever an alpha preference other than -1 is set.
        if (AppPreferences.alpha != -1)
            panel1.setOpaque(false);
        else
            panel1.setOpaque(true);
        panel1.setBackground(topui.getMainPanelBackgroundColor());
        panel1.setBorder(BorderFactory.createEmptyBorder(2, 2, 4, 2));          
        // With a non-zero row count, GridLayout adds columns as needed, so ten buttons lay out as
        // two rows of five.
        panel1.setLayout(new GridLayout(2, 4, 2, 2));
        createPromptButtons();  
        // The panel is built even when hidden, so hidePromptPanel can add it later.
        if (!AppPreferences.hidePromptBar)
            topui.getToolBarsPanel().add(panel1);
        // Creates the Focus tab with a blank chat page, or only selects the tab if it already
        // exists.
        createFocusPane(null, "Focus", false);
    }
    
    public JPanel getPromptsPanel() {
        return panel1;
    }
    
    /**
     * Adds or removes panel1, then revalidates and repaints so the tool bar layout updates at
     * once.
     */
    public void hidePromptPanel(boolean hide) {
        if (hide)        
            topui.getToolBarsPanel().remove(panel1);
        else
            topui.getToolBarsPanel().add(panel1);
        topui.getToolBarsPanel().revalidate();
        topui.getToolBarsPanel().repaint();
    }
    
    
    /**
     * Creates one button per prompt slot, titled by getButtonTitle. The tooltip is the prompt with
     * {1} to {6} filled, and the action command is the slot index.
     */
    private void createPromptButtons() {
        
        boolean nimbuslaf = false, windowslaf = false, maclaf = false;
        if (AppPreferences.laf.equals("Nimbus"))
            nimbuslaf = true;
        else if (AppPreferences.laf.equals("Windows"))
            windowslaf = true;
        else if (AppPreferences.laf.equals("Mac OS"))
            maclaf = true;
        
        for (int i=0;i<prompts.length;i++) {
            String prompt = prompts[i];
            String stringIndex = Integer.toString(i);
            // For example, "Explain *grammar* of:" gives the title "Grammar".
            String title = getButtonTitle(prompt, "0");  
            BreathingRippleKodoButton button = new BreathingRippleKodoButton(title);
            
            String firstLanguage, secondLanguage, thirdLanguage, fourthLanguage, fifthLanguage, sixthLanguage;            
            firstLanguage = topui.getFirstLanguage();
            secondLanguage = topui.getSecondLanguage();  
            thirdLanguage = topui.getThirdLanguage();
            fourthLanguage = topui.getFourthLanguage();
            fifthLanguage = topui.getFifthLanguage();
            sixthLanguage = topui.getSixthLanguage();
            // The tooltip keeps the '*' marks; chat strips them only from the text it sends.
            String tip = prompt.replace("{1}", firstLanguage);
            tip = tip.replace("{2}", secondLanguage);
            tip = tip.replace("{3}", thirdLanguage);
            tip = tip.replace("{4}", fourthLanguage);
            tip = tip.replace("{5}", fifthLanguage);
            tip = tip.replace("{6}", sixthLanguage);
            button.setToolTipText(tip);
            button.setActionCommand(stringIndex);
            button.addActionListener(new ActionListener() {           
                @Override
                public void actionPerformed(ActionEvent e) {   
                    JButton button = (JButton)e.getSource();
                    String s = e.getActionCommand();
                    // The slot index comes from the action command, so a click reads the current
                    // prompts entry, including any edit made since the button was built.
                    int j = Integer.parseInt(s);
                    String prompt = prompts[j];
                    // In edit mode a click opens the prompt editor centred on the main window
                    // instead of sending anything.
                    if (topui.promptsInEditMode()) {
                        PromptEditor dlg = new PromptEditor(topui, prompt);
                        Dimension dlgSize = dlg.getPreferredSize();
                        Dimension frmSize = topui.getSize();
                        Point loc = topui.getLocation();
                        // For example, a 1000-wide frame at x 100 and a 400-wide dialog give x =
                        // (1000 - 400) / 2 + 100 = 400.
                        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                        dlg.setVisible(true);
                        String newPrompt = dlg.getPrompt();
                        // A null result leaves everything unchanged. Otherwise the title, tooltip,
                        // array and preferences are all updated, with the tooltip set to the raw
                        // prompt without languages filled.
                        if (newPrompt != null) {
                            String title = getButtonTitle(newPrompt, "0");  
                            button.setText(title);
                            button.setToolTipText(newPrompt);
                            prompts[j] = newPrompt;
                            resetPrompts();
                        }
                    } else {
                        // An empty prompt sends nothing. getPromptTarget supplies the text, and
                        // the user is asked for a phrase only when it finds none.
                        if (prompt.length() > 0) { 
                            String t = getPromptTarget();
                            if (t != null && t.length() > 0) {
                                chat(prompt, t, false, 1);    
                            } else {
                                t = JOptionPane.showInputDialog(topui, "Phrase:");
                                if (t != null && t.length() > 0) {
                                    chat(prompt, t, false, 1); 
                                }
                            }
                        }
                    }
                }
            });
            panel1.add(button);
        }
    }
    
    /**
     * An existing tab with the given name is selected instead of building a second one. Otherwise
     * the web pane is built in a worker, and the blank chat page loads in done().
     */
    public void createFocusPane(String url, String name, boolean inFrame) {    
        if (name != null) {
            boolean b = topui.getTabView().tabExists(name);
            if (b) {        
                topui.getTabView().selectTab(name);
                return;
            }
        }        
        SwingWorker worker = new SwingWorker() {
            public String doInBackground() {
                try {
                    // done() runs on the event thread only after doInBackground returns, so it
                    // sees the pane assigned here.
                    focusPane = new WebResourceFX(url, name, inFrame);
                } catch (Exception e) {
                    e.printStackTrace();                 
                }                
                focusPane.setMainView(topui);
                return null;
            }      
            @Override
            protected void done() {
                setNewPage(focusPane);
            }
        };
        worker.execute();
    }
    
    /**
     * Loads an empty chat document holding the chat styles and the KaTeX stylesheet and scripts;
     * once auto-render loads, it renders math in the body. Later messages are appended into this
     * body.
     */
    private void setNewPage(WebResourceFX pane) {
        String html = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n".concat(HTMLFormat.chatStyles)
                .concat("    <meta charset=\"UTF-8\">\n    <title>Markdown with Math</title>\n    <link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.css\">\n    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.js\"></script>\n    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/contrib/auto-render.min.js\"\n        onload=\"renderMathInElement(document.body);\"></script>\n</head>\n<body>\n</body>\n</html>\n");
        pane.loadHTML(html);
    }
    
    public void clearSelection() {
    }
    
    public WebResourceFX getWebResource() {
        return focusPane;
    }
    
    /**
     * Reapplies the chat styles to the page already loaded.
     */
    public void setStyle() {
        focusPane.applyStyle(HTMLFormat.chatStyles);
    }
    
    /**
     * Clears the history and role map and reloads the blank page. learnContext and the unit are
     * kept, so the next chat may send learnContext as its assistant entry.
     */
    public void newChat() {
        context = new StringBuilder();
        contexts.clear();
        setNewPage(focusPane);
    }
    
    /**
     * Shows each placeholder beside the language it is replaced with, as a program message in the
     * Focus pane.
     */
    public void showLanguages() {
        String firstLanguage, secondLanguage, thirdLanguage, fourthLanguage, fifthLanguage, sixthLanguage;            
        firstLanguage = topui.getFirstLanguage();
        secondLanguage = topui.getSecondLanguage();  
        thirdLanguage = topui.getThirdLanguage();
        fourthLanguage = topui.getFourthLanguage();
        fifthLanguage = topui.getFifthLanguage();
        sixthLanguage = topui.getSixthLanguage();
        StringBuilder sb = new StringBuilder("The languages in the prompts:<br><br>");
        sb.append("{1} ").append(firstLanguage).append("<br>");
        sb.append("{2} ").append(secondLanguage).append("<br>");
        sb.append("{3} ").append(thirdLanguage).append("<br>");
        sb.append("{4} ").append(fourthLanguage).append("<br>");
        sb.append("{5} ").append(fifthLanguage).append("<br>");
        sb.append("{6} ").append(sixthLanguage).append("<br><br>");        
        sb.append("Click on the prompt button you wish to edit.");        
        showProgramMessage(sb.toString());
    }
    
    /**
     * Does nothing until focusPane exists. The text is inserted as HTML, so callers may pass
     * markup such as the <br> tags from showLanguages. Newlines become <br> and single quotes get
     * a backslash before appendHTML receives the text.
     */
    public void showProgramMessage(String htmlBody) {
        if (focusPane != null) {            
            htmlBody = htmlBody.replace("\n", "<br>");  
            htmlBody = htmlBody.replace("'", "\\'");
            htmlBody = "<p><b>" + htmlBody + "</b></p>"; 
            htmlBody = "<br><div id=\"chat\">" + htmlBody + "</div>";
            focusPane.appendHTML(htmlBody); 
            topui.getTabView().selectTab("Focus");
        } 
    }
    
    /**
     * Renders Markdown to HTML and trims the trailing newline before the remaining newlines become
     * <br>, so no extra break ends the bold user block.
     */
    private void showUserMessageHTML(String markdown) {        
        Node document = parser.parse(markdown); 
        String htmlBody = renderer.render(document).trim();   
        htmlBody = htmlBody.replace("\n", "<br>");  
        htmlBody = htmlBody.replace("'", "\\'");
        htmlBody = "<div id=\"user\"><b>" + htmlBody + "</b></div>";        
        focusPane.appendHTML(htmlBody);
    }
    
    /**
     * Newlines from the renderer are dropped rather than turned into <br>, leaving line structure
     * to the rendered block tags.
     */
    private void showAIMessageHTML(String markdown) {        
        Node document = parser.parse(markdown); 
        String htmlBody = renderer.render(document);
        htmlBody = htmlBody.replace("\n", "");
        htmlBody = htmlBody.replace("'", "\\'");
        htmlBody = "<div id=\"chat\">" + htmlBody + "</div>";  
        focusPane.appendHTML(htmlBody);
    }    
    
    /**
     * Toggles recording. If capture is idle, a worker records from the microphone and sends the
     * audio when done. If capture is running, it is stopped, and audio stays null, so that worker
     * sends nothing. A license check and a 500 ms pause on the calling thread come first.
     */
    public void voicePrompt(int textPromptIndex) {
        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            return;
        }
        try {
            Thread.currentThread().sleep(500);
        } catch (InterruptedException ex) {
            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
        }
        SwingWorker worker = new SwingWorker() {
            String audio = null;
            public String doInBackground() {     
                if (!VoiceCapture.isRunning()) {
                    topui.getTargetView().toggleSpeakButtonForeground(true);
                    audio = VoiceCapture.captureMic();               
                } else {             
                    VoiceCapture.stopCapture();
                }
                return null;
            }
            @Override
            protected void done() {
                topui.getTargetView().toggleSpeakButtonForeground(false);
                // Only a captured recording is sent, with textPromptIndex passed on unchanged.
                if (audio != null) {                 
                    sendVoicePrompt(audio, textPromptIndex);                        
                }
            }
        };
        worker.execute();
    } 
    
    /**
     * Sends recorded audio with a system entry and the history. An index from 0 to 9 adds a text
     * instruction from that slot, or TRANSLATE_VOICE_PROMPT when the slot is empty, with the
     * languages filled. Any other index sends no text prompt.
     */
    public void sendVoicePrompt(String audio, int textPromptIndex) {
        // As in chat, the id is taken only after the in-progress check passes.
        if (chatInProgress)
            return;
        int myId = ++requestId; 
        topui.getTabView().selectTab("Focus");
        showUserMessageHTML("Audio input");        
        topui.setWavingSplit(true); 
        chatInProgress = true;
        
        String systemPrompt;
        if (AppPreferences.chatGPTPromptSystem.length() > 0) {            
            systemPrompt = AppPreferences.chatGPTPromptSystem;    
        } else {                         
            systemPrompt = defaultSystemPrompt;        
        }
        // With index -1 no text prompt goes with the audio, so the system entry also asks for the
        // transcript at the top of the reply.
        if (textPromptIndex == -1)
            systemPrompt = systemPrompt + " Please include my question transcript at the top of your reply.";
        // Re-putting the system key keeps its slot in the map, so system plus assistant never
        // exceed the cap of two.
        contexts.put(systemRole, systemPrompt);
        
        if (context != null && context.length() > 0) {
            contexts.put(assistantRole, context.toString()); 
        }
        
        // Emptied so done() treats a failed or empty reply as an error.
        chatResponse = "";        
        worker = new SwingWorker() {
            public String doInBackground() {
                try {                    
                    String prompt;
                    if (textPromptIndex >= 0 && textPromptIndex < prompts.length) {
                        String startPrompt = prompts[textPromptIndex];
                        if (startPrompt != null && startPrompt.length() > 0) {
                            // The slot's prompt is wrapped to ask for the result alone.
                            prompt = "Output only the result of the following prompt: " + startPrompt;
                        } else {
                            prompt = TRANSLATE_VOICE_PROMPT;
                        }
                        String firstLanguage, secondLanguage, thirdLanguage, fourthLanguage, fifthLanguage, sixthLanguage;            
                        firstLanguage = topui.getFirstLanguage();
                        secondLanguage = topui.getSecondLanguage();  
                        thirdLanguage = topui.getThirdLanguage();
                        fourthLanguage = topui.getFourthLanguage();
                        fifthLanguage = topui.getFifthLanguage();
                        sixthLanguage = topui.getSixthLanguage();
                        prompt = prompt.replace("{1}", firstLanguage);
                        prompt = prompt.replace("{2}", secondLanguage);
                        prompt = prompt.replace("{3}", thirdLanguage);
                        prompt = prompt.replace("{4}", fourthLanguage);
                        prompt = prompt.replace("{5}", fifthLanguage);
                        prompt = prompt.replace("{6}", sixthLanguage);
                        // Drops the '*' title marks before sending.
                        prompt = prompt.replace("*", "");
                    } else {
                        prompt = null;
                    }
                    String response = api.audioPrompt(audio, prompt, contexts);
                    if (response != null && response.length() > 0) {                 
                        chatResponse = response;                        
                    } 
                } catch (Exception ex) {
                    Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
                    String s = ex.getMessage();
                    if (s == null || s.length() == 0) {
                        s = ex.toString();
                    }
                    showProgramMessage(s);
                    return null;
                } finally {
                    // Cleared in finally so the flag drops even after an exception, and the
                    // connection is closed every time; this happens on the worker thread before
                    // done() runs.
                    chatInProgress = false;
                    topui.setWavingSplit(false);
                    api.closeConnection();       
                } 
                return null;
            }
            @Override
            protected void done() {  
                // The reply is shown, spoken when enabled and added to the history, but unlike
                // chat no user text joins the history for the audio.
                if (myId != requestId) return;
                if (chatResponse != null && chatResponse.length() > 0) {
                    showAIMessageHTML(chatResponse); 
                    if (AppPreferences.speakTTS == 1) {
                        topui.getResourceView().speak(chatResponse);
                    }
                    if (!context.isEmpty())
                        context.append("\n\n");
                    context.append(chatResponse);
                } else {
                    // An empty reply goes here, including one left empty after an exception whose
                    // message was already shown.
                    handleConnectionError();
                }
            }
        };
        worker.execute();
    }
    
    /**
     * Sends the default slot with source as the phrase. AppPreferences.chatGPTDefaultPrompt must
     * lie from 0 to 9. The display value is passed to chat, where 0 skips selecting the Focus tab
     * and writes the reply into the unit's target when a unit is set.
     */
    public void automaticPrompt(String source, int display) {
        String startPrompt = prompts[AppPreferences.chatGPTDefaultPrompt];
        if (startPrompt != null) {                
            chat(startPrompt, source, false, display);
        }
    }
    
    /**
     * Runs on the worker thread. It sends text as the user message with the role map and stores a
     * non-empty reply in chatResponse. On an exception the message is shown and chatResponse stays
     * as it was, which is empty for every caller here.
     */
    private void prompt(String prompt) {   
        topui.setWavingSplit(true);          
        try {
            String response = api.chat(prompt, userRole, contexts); 
            if (response != null && response.length() > 0) {                 
                chatResponse = response;                        
            }                    
        } catch (Exception ex) {
            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
            String s = ex.getMessage();
            if (s == null || s.length() == 0) {
                s = ex.toString();
            }
            showProgramMessage(s);
            return;
        } finally {
            chatInProgress = false;   
            // The finally block clears chatInProgress and the waving state and closes the
            // connection, whether the call succeeded or not.
            topui.setWavingSplit(false);
            api.closeConnection();       
        }   
    }  
    
    /**
     * Sends s as the whole prompt with no phrase and selects the Focus tab.
     */
    public void promptChat(String s) {
        chat(s, null, false, 1);
    }
    
    /**
     * Sends s in learn mode without selecting Focus; the reply goes to the target view's learn
     * rather than to the pane.
     */
    public void promptLearn(String s) {
        chat(s, null, true, 0);
    }
     
    /**
     * Fills the placeholders, builds the text to send, chooses the system and assistant entries,
     * echoes the user's part and sends in a worker. done() routes the reply by learnMode and
     * display.
     */
    public void chat(String prompt, String phrase, boolean learnMode, int display) {    
        // display also decides in done() whether the reply goes into the unit's target (0) or into
        // its context entries (1).
        if (display == 1) { 
            topui.getTabView().selectTab("Focus");
        }
        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            return;
        }
        if (chatInProgress) {
            return;
        }        
        // The id is taken only once the call goes ahead.
        int myId = ++requestId;         
        // A null phrase keeps the previous myPhrase, which getPromptTarget may still return.
        if (phrase != null) {
            myPhrase = phrase;
        }
        String firstLanguage, secondLanguage, thirdLanguage, fourthLanguage, fifthLanguage, sixthLanguage;            
        firstLanguage = topui.getFirstLanguage();
        secondLanguage = topui.getSecondLanguage();  
        thirdLanguage = topui.getThirdLanguage();
        fourthLanguage = topui.getFourthLanguage();
        fifthLanguage = topui.getFifthLanguage();
        sixthLanguage = topui.getSixthLanguage();
        prompt = prompt.replace("{1}", firstLanguage);
        prompt = prompt.replace("{2}", secondLanguage);
        prompt = prompt.replace("{3}", thirdLanguage);
        prompt = prompt.replace("{4}", fourthLanguage);
        prompt = prompt.replace("{5}", fifthLanguage);
        prompt = prompt.replace("{6}", sixthLanguage);
        // For example, "*Define* {1}:" with English first becomes "*Define* English:" and then
        // "Define English:".
        prompt = prompt.replace("*", "");
        boolean translate = false;
        String text;
        boolean listContext; 
        // With both a prompt and a phrase, the phrase follows after a space and only the phrase is
        // echoed. A trailing ':' picks the list instruction only when no user system prompt is
        // set.
        if (phrase != null && prompt.length() > 0) {
            text = prompt + " " + phrase;
            showUserMessageHTML(phrase);
            if (prompt.startsWith("Translate")) {
                translate = true;
                listContext = false;
            } else if (prompt.endsWith(":") && AppPreferences.chatGPTPromptSystem.length() == 0) {
                listContext = true;
            } else {
                listContext = false;
            }            
        } else {
            // Without a phrase the prompt alone is sent. Learn mode or a trailing ':' picks the
            // list instruction, and here it also outranks a user system prompt.
            if (prompt.length() > 0) {
                text = prompt;
                if (prompt.startsWith("Translate")) {
                    translate = true;
                    listContext = false;
                } else if (text.endsWith(":") || learnMode) {
                    listContext = true;
                } else {
                    listContext = false;
                } 
            } else {
                // With an empty prompt the phrase is sent and echoed as it is.
                text = phrase;
                listContext = false;
            }
            // With display 0 only the phrase is echoed, not the prompt, when there is a phrase.
            if (display == 0 && phrase != null) {                
                showUserMessageHTML(phrase);
            } else {
                showUserMessageHTML(text);
            }
        }
        // Order of the system entry: list instruction, user system prompt, translate instruction,
        // default prompt.
        if (listContext) {
            contexts.put(systemRole, LIST_INSTRUCTION);  
        } else if (AppPreferences.chatGPTPromptSystem.length() > 0) {            
            contexts.put(systemRole, AppPreferences.chatGPTPromptSystem);
        } else if (translate) {            
            contexts.put(systemRole, TRANSLATE_INSTRUCTION);        
        } else {              
            contexts.put(systemRole, defaultSystemPrompt);
        }        
        // The history outranks learnContext. If both are empty, no assistant entry is put, and any
        // entry from an earlier call stays in the map.
        if (context != null && context.length() > 0) {
            contexts.put(assistantRole, context.toString());             
        } else {
            if (learnContext != null && learnContext.length() > 0) {
                contexts.put(assistantRole, learnContext);    
            }
        }

        // Set before the worker starts, so a call made meanwhile is ignored; prompt() clears it.
        chatInProgress = true;
        // Emptied before sending; prompt() fills it only with a non-empty reply.
        chatResponse = "";
               
        worker = new SwingWorker() {
            public String doInBackground() {                
                prompt(text);
                return null;
            }
            @Override
            protected void done() {                
                if (myId != requestId) return;
                if (chatResponse != null && chatResponse.length() > 0) {                    
                    // In learn mode the reply goes only to the target view: it is not shown,
                    // spoken or added to the history.
                    if (learnMode) {
                        topui.getTargetView().learn(chatResponse);
                    } else {                        
                        showAIMessageHTML(chatResponse);                            
                        if (AppPreferences.speakTTS == 1) {
                            topui.getResourceView().speak(chatResponse); 
                        }
                        if (languageUnit != null) {
                            // With display 0 and a phrase, the reply replaces the unit's first
                            // target content and the project view refreshes. With display 1, the
                            // sent text and reply are stored as "user" and "ai" entries, which
                            // setPhraseContext replays later.
                            if (phrase != null && display == 0) {
                                languageUnit.getTarget().setContent(0, chatResponse);
                                topui.getProjectView().getProject().refreshView();
                            }
                            if (display == 1) {                           
                                languageUnit.addContext("user",text);
                                languageUnit.addContext("ai", chatResponse);
                            }
                        }                 
                        // The history grows by the full user text and the response on every
                        // successful non-learn reply, each exchange after a blank line. It is sent
                        // as the assistant entry on the next request.
                        if (!context.isEmpty())
                            context.append("\n\n");
                        context.append(text).append("\n\n");            
                        context.append(chatResponse);                              
                    }
                } else {
                    handleConnectionError();
                }
            }
        };
        worker.execute();
    }       
    
    /**
     * Sends the filled prompt followed by phrase, with no echo in the pane and the role map left
     * as the last request set it. The AI prompt counter in preferences rises after each request,
     * failed or not, because prompt() catches its own exceptions.
     */
    public void learn(String prompt, String phrase) {   
        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            return;
        }
        if (chatInProgress) {
            return;
        }   
        int myId = ++requestId;      
        String firstLanguage, secondLanguage, thirdLanguage, fourthLanguage, fifthLanguage, sixthLanguage;            
        firstLanguage = topui.getFirstLanguage();
        secondLanguage = topui.getSecondLanguage();  
        thirdLanguage = topui.getThirdLanguage();
        fourthLanguage = topui.getFourthLanguage();
        fifthLanguage = topui.getFifthLanguage();
        sixthLanguage = topui.getSixthLanguage();
        prompt = prompt.replace("{1}", firstLanguage);
        prompt = prompt.replace("{2}", secondLanguage);
        prompt = prompt.replace("{3}", thirdLanguage);
        prompt = prompt.replace("{4}", fourthLanguage);
        prompt = prompt.replace("{5}", fifthLanguage);
        prompt = prompt.replace("{6}", sixthLanguage);
        prompt = prompt.replace("*", "");
        // Nothing is put between the parts, so "List:" and "cat" give "List:cat".
        String text = prompt + phrase;        
        
        chatInProgress = true;
        chatResponse = "";
               
        worker = new SwingWorker() {
            public String doInBackground() {                
                prompt(text);
                AppPreferences.countAIPrompts++;
                return null;
            }
            @Override
            protected void done() {    
                if (myId != requestId) return;
                if (chatResponse != null && chatResponse.length() > 0) { 
                    // The useful list sits between the first '[' and the first ']' after it.
                    // Without both brackets nothing is learned, and this is not treated as an error.
                    int bra = chatResponse.indexOf('[');
                    // For "x [a\nb] y", bra is 2 and ket is 6, so the substring from 3 to 6 is
                    // "a\nb".
                    int ket = chatResponse.indexOf(']', bra);
                    if (bra != -1 && ket != -1) {
                        String s = chatResponse.substring(bra+1, ket).trim();
                        String[] arr = s.split("\n");                                          
                        // Each line is trimmed before duplicates are removed, so lines that differ
                        // only by surrounding spaces count once. For example, "[a\nb\n a]" yields
                        // "a\nb".
                        String[] uniqueArr = Arrays.stream(arr).map(String::trim).distinct().toArray(String[]::new); 
                        StringBuffer sb = new StringBuffer();
                        for (int i=0;i<uniqueArr.length;i++) {
                            String string = uniqueArr[i];
                            if (i > 0) {
                                sb.append('\n');
                            }
                            sb.append(string);
                        }
                        topui.getTargetView().learn(sb.toString());                                                    
                    }
                    // Cleared after use, so getAIResponse returns an empty string after a learn
                    // request.
                    chatResponse = "";
                } else {
                    handleConnectionError();
                }
            }
        };
        worker.execute();
    }    
    
    /**
     * Speaks text in a worker. It has no license or chatInProgress check, so it can start while a
     * chat is running. It still takes a request id, so only the newest request's done() stops the
     * waving state.
     */
    public void talk(String text) {
        int myId = ++requestId;    
        if (text != null) {
            myPhrase = text;
        }
        topui.setWavingSplit(true);
        SwingWorker worker = new SwingWorker() {
            String exception = null;            
            public String doInBackground() {      
                try {                      
                    String model;                    
                    if (AppPreferences.chatGPTModelTTS == 0)
                        model = "gpt-4o-mini-tts";
                    else
                        model = "gpt-4o-mini-tts";
                    String voice = AppPreferences.chatGPTVoiceTTS;
                    String firstLanguage = topui.getFirstLanguage();
                    String instr = SPEAK_INSTRUCTION.replace("{1}", firstLanguage);
                    api.speak(text, voice, model, instr); 
                } catch (Exception ex) {
                    // Only the message is kept; a null message means done() shows nothing.
                    exception = ex.getMessage();
                    return null;
                } finally {   
                    // The connection is shared, so only the newest talk closes it: an older one
                    // would cut off a newer request still waiting for its speech.
                    if (myId == requestId)
                        api.closeAudioConnection();                    
                }                     
                return null;            
            }
            @Override
            protected void done() {  
                if (myId != requestId) return;
                if (exception != null) {
                    showProgramMessage(exception);
                }
                topui.setWavingSplit(false);                
            }
        };
        worker.execute();
    } 
    
    /**
     * Sets the assistant entry chat falls back on while the history is empty.
     */
    public void setLearnContext(String s) {
        learnContext = s;
    }
    
    /**
     * Rebuilds the conversation for the current unit. It clears the history and role map and takes
     * the unit's source text as myPhrase. Then it replays the first context group's "user" and
     * "ai" entries into both the text history and the HTML of a fresh Focus page.
     */
    private void setPhraseContext() {
        if (languageUnit != null) {                    
            context = new StringBuilder();
            contexts.clear();
            myPhrase = languageUnit.getSourceText();
            StringBuffer sb = new StringBuffer();
            List list = languageUnit.getContextGroups();            
            // Only the first context group is read. Elements with no context-type, another type or
            // empty content are skipped.
            if (!(list.isEmpty())) {                
                ContextGroup cg = (ContextGroup)list.get(0);
                List ctxs = cg.getContexts();                 
                Iterator iterator = ctxs.iterator();
                while (iterator.hasNext()) {
                    DefaultXMLElement contextElem = (DefaultXMLElement)iterator.next();
                    String attr = contextElem.getAttribute("context-type");                    
                    if (attr != null) {
                        if (attr.equals("user")) {
                            String c = (String)contextElem.getContent(0);
                            if (c != null && c.length() > 0) {
                                // These blocks go straight into the page, without the newline and
                                // quote replacements used for appended messages.
                                Node document = parser.parse(c);
                                String htmlBody = renderer.render(document);  
                                htmlBody = "<div id=\"user\"><b>" + htmlBody + "</b></div>";
                                sb.append(htmlBody); 
                                if (!context.isEmpty())
                                    context.append("\n\n");
                                context.append(c);
                            }                            
                        } else if (attr.equals("ai")) {
                            String c = (String)contextElem.getContent(0);
                            if (c != null && c.length() > 0) {
                                Node document = parser.parse(c);
                                String htmlBody = renderer.render(document);     
                                htmlBody = "<div id=\"chat\">" + htmlBody + "</div>"; 
                                sb.append(htmlBody); 
                                if (!context.isEmpty())
                                    context.append("\n\n");
                                context.append(c);   
                            }                            
                        }
                    }
                }               
            }   
            // The tab title gets a '*' when at least one saved exchange was replayed; otherwise
            // the blank page is loaded and the plain title restored.
            if (sb.length() > 0) {
                String html = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n".concat(HTMLFormat.chatStyles)
                        .concat("    <meta charset=\"UTF-8\">\n    <title>Markdown with Math</title>\n    <link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.css\">\n    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.js\"></script>\n    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/contrib/auto-render.min.js\"\n        onload=\"renderMathInElement(document.body);\"></script>\n</head>\n<body>")
                        .concat(sb.toString()).concat("</body></html>");
                focusPane.loadHTML(html);
                topui.getProjectView().getProject().setTitleFocusTab("Focus *");
            } else {
                setNewPage(focusPane);
                topui.getProjectView().getProject().setTitleFocusTab("Focus");
            }
        } 
    }    
    
    /**
     * Picks the text a prompt button acts on, in this order: collected selections, the project
     * pane selection when the Memory tab is current, the Focus pane selection when Focus is
     * current, the whole target pane text, myPhrase, then the unit's source text. Returns null if
     * every source is empty.
     */
    private String getPromptTarget() {
        String sel;
        // Passing true empties the collected list, so each collection serves one prompt only.
        sel = getMultipleSelection(true);
        if (sel != null) {
            return sel;
        }
        String cname = topui.getTabView().getCurrentName();
        if (cname.equals("Memory")) {
            JTextPane projectPane = topui.getProjectView().getProjectPane();
            String s = projectPane.getSelectedText();
            if (s != null && s.length() > 0) {
                return s;
            }
        } 
        if (cname.equals("Focus")) {
            String s = focusPane.getSelection();
            if (s != null && s.length() > 0) {
                return s;
            }
        }
        JTextPane targetPane = topui.getTargetPane();
        String s = targetPane.getText();
        if (s != null && s.length() > 0) {
            return s;
        }
        if (myPhrase != null && myPhrase.length() > 0) {
            return myPhrase;
        }
        if (languageUnit != null) {
            s = languageUnit.getSourceText();
            if (s != null && s.length() > 0) {
                return s;
            }
        }
        return null;
    }
    
    /**
     * Joins the text between each pair of '*' and capitalises its first letter; an unpaired last
     * '*' is ignored. With no marked text it returns the first word, or def when there is no
     * space. For example, "Translate *word* list" gives "Word", "Correct this" gives "Correct",
     * and "Hello" gives def.
     */
    private String getButtonTitle(String s, String def) {
        int j = -1;
        int k = s.indexOf("*");
        String t;
        StringBuilder sb = new StringBuilder();
        while (k != -1) {
            if (k > 0 && j != -1) {
                t = s.substring(j,k);                 
                sb.append(t);
                j = -1;
            } else {
                j = k + 1; 
            }
            k = s.indexOf("*", k + 1);            
        }
        if (sb.length() == 0) {
            int i = s.indexOf(" ");
            if (i != -1) {
                t = s.substring(0,i);    
            } else {
                t = def;
            }
        } else {
            char lower = sb.charAt(0);
            if (Character.isLowerCase(lower)) {
                char upper = Character.toUpperCase(lower);
                sb.setCharAt(0, upper);
            }
            t = sb.toString();
        }
        return t;
    }

    @Override
    public void search(String key, String rep) {
    }
    
    /**
     * Resets the history, role map and page exactly as newChat does; the tab stays open.
     */
    public void close() {
        context = new StringBuilder();
        contexts.clear();
        setNewPage(focusPane);
    }
    
    /**
     * Passes -1 to the resource view's setAIResource and removes the Focus tab.
     */
    @Override
    public void closeResource() {          
        topui.getResourceView().setAIResource(-1);  
        tview.removeTab("Focus");   
    }
    
    @Override
    public void minusResource() {        
    }
    
    @Override
    public void plusResource() {        
    }
    
    /**
     * Closes both API connections, then cancels the latest chat, learn or voice worker with
     * interruption if it is still running. chatInProgress is not reset here but in that worker's
     * finally block.
     */
    public void stopConnection() {
        if (api != null) {
            api.closeConnection();  
            api.closeAudioConnection();
        }
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }
        topui.setWavingSplit(false);
    }
    
    /**
     * Called after an empty or failed reply. It brings the main window forward, puts an empty
     * target on the clipboard and advances the workflow. The Workflow hold flag is true only while
     * autoAINext runs.
     */
    private void handleConnectionError() {
        topui.toFront();
        topui.getResourceView().addTargetToClipboard("");
        WorkflowView flow = topui.getWorkflowView();
        Workflow.holdClipboardTrnasfer = true;
        flow.autoAINext();
        Workflow.holdClipboardTrnasfer = false;
    }
    
    public boolean isChatInProgress() {
        return chatInProgress;
    }
}
