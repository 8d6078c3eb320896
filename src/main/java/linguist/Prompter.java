package linguist;

import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

/**
 * While a word is typed in the target pane, a popup table offers memory phrases and text
 * shortcuts that start with it.
 */
public class Prompter {

    private MainView topui;
    private JTextPane pane;
    private JList<String> list = new JList<>();
    private JScrollPane scroll = new JScrollPane(list);
    private JWindow window;
    /** Start of the word being typed in the pane. */
    private int wordStart;
    private KeyListener typedListener;
    private KeyEventDispatcher keyDispatcher;

    /** Watches typing in pane; the keys of the open popup are taken before the pane sees them. */
    public Prompter(MainView topui, JTextPane pane) {
        this.topui = topui;
        this.pane = pane;
        list.setFocusable(false);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(pane.getFont());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int i = list.locationToIndex(e.getPoint());
                if (i != -1) {
                    list.setSelectedIndex(i);
                    insertChoice();
                }
            }
        });
        typedListener = new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter, Escape and other control keys do not start a word; Backspace narrows it.
                char c = e.getKeyChar();
                if (!Character.isISOControl(c) || c == '\b')
                    SwingUtilities.invokeLater(Prompter.this::update);
            }
        };
        pane.addKeyListener(typedListener);
        keyDispatcher = this::dispatchKey;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
    }

    /** Enter inserts, Escape closes, Up and Down move while the popup shows. */
    private boolean dispatchKey(KeyEvent e) {
        if (!isActive() || e.getComponent() != pane || e.getID() != KeyEvent.KEY_PRESSED)
            return false;
        int n = list.getModel().getSize();
        int i = list.getSelectedIndex();
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                insertChoice();
                break;
            case KeyEvent.VK_ESCAPE:
                closePopUp();
                break;
            case KeyEvent.VK_UP:
                list.setSelectedIndex((i - 1 + n) % n);
                break;
            case KeyEvent.VK_DOWN:
                list.setSelectedIndex((i + 1) % n);
                break;
            default:
                return false;
        }
        list.ensureIndexIsVisible(list.getSelectedIndex());
        e.consume();
        return true;
    }

    /** Shows the choices for the word before the caret, or closes the popup when there are none. */
    private void update() {
        int caret = pane.getCaretPosition();
        String word;
        try {
            String text = pane.getDocument().getText(0, caret);
            int i = caret;
            while (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1)))
                i--;
            wordStart = i;
            word = text.substring(i);
        } catch (BadLocationException e) {
            return;
        }
        List<String> choices = match(word, phrases(), topui.getResourceView().getTextShortcuts().getShortcuts());
        if (choices.isEmpty()) {
            closePopUp();
            return;
        }
        list.setListData(choices.toArray(new String[0]));
        list.setSelectedIndex(0);
        list.setVisibleRowCount(Math.min(choices.size(), 8));
        if (window == null) {
            window = new JWindow(SwingUtilities.getWindowAncestor(pane));
            window.setFocusableWindowState(false);
            window.add(scroll);
        }
        try {
            Rectangle r = pane.modelToView2D(caret).getBounds();
            Point p = new Point(r.x, r.y + r.height);
            SwingUtilities.convertPointToScreen(p, pane);
            window.pack();
            window.setSize(Math.min(window.getWidth(), 600), window.getHeight());
            window.setLocation(p);
            window.setVisible(true);
        } catch (BadLocationException e) {
            closePopUp();
        }
    }

    /** The source texts of the session's units. */
    private List<String> phrases() {
        List<String> phrases = new ArrayList<>();
        Project p = topui.getProjectView().getProject();
        XLIFF xliff = p == null ? null : p.getXLIFF();
        if (xliff != null) {
            for (XLIFFUnit tu : xliff.getUnits())
                phrases.add(tu.getSourceText().trim());
        }
        return phrases;
    }

    /**
     * The texts offered for a typed word of at least 2 characters: the texts of the shortcuts and
     * then the phrases that start with it, ignoring case, longer than the word, each once.
     */
    static List<String> match(String word, Collection<String> phrases, Map<String, String> shortcuts) {
        Set<String> choices = new LinkedHashSet<>();
        if (word.length() >= 2) {
            for (Map.Entry<String, String> e : shortcuts.entrySet()) {
                if (e.getKey().regionMatches(true, 0, word, 0, word.length()))
                    choices.add(e.getValue());
            }
            for (String s : phrases) {
                if (s.length() > word.length() && s.regionMatches(true, 0, word, 0, word.length()))
                    choices.add(s);
            }
        }
        return new ArrayList<>(choices);
    }

    /** Replaces the typed word with the selected choice. */
    private void insertChoice() {
        String s = list.getSelectedValue();
        int caret = pane.getCaretPosition();
        closePopUp();
        if (s != null && wordStart <= caret) {
            pane.select(wordStart, caret);
            pane.replaceSelection(s);
        }
    }

    /** True while the popup shows. */
    public boolean isActive() {
        return window != null && window.isVisible();
    }

    public void setTableFont(Font font) {
        list.setFont(font);
    }

    public void closePopUp() {
        if (window != null)
            window.setVisible(false);
    }

    /** Stops watching the pane and disposes of the popup. */
    public void remove() {
        pane.removeKeyListener(typedListener);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
        if (window != null)
            window.dispose();
    }
}
