package linguist;

import java.awt.Component;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The tabs of the main window; each tab carries its name as tooltip.
 */
public class TabView {

    private MainView topui;
    private JTabbedPane tabbedPane = new JTabbedPane();

    public TabView(MainView topui) {
        this.topui = topui;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * Adds a tab titled and tooltipped with its name; callers off the event thread are handed
     * to it.
     */
    public void addTab(String name, Component comp) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> addTab(name, comp));
            return;
        }
        tabbedPane.addTab(name, null, comp, name);
    }

    /** Index of the tab with this name, -1 when none. */
    private int indexOf(String name) {
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if (name.equals(tabbedPane.getToolTipTextAt(i)))
                return i;
        }
        return -1;
    }

    public void selectTab(String name) {
        int i = indexOf(name);
        if (i != -1)
            tabbedPane.setSelectedIndex(i);
    }

    public boolean tabExists(String name) {
        return indexOf(name) != -1;
    }

    public void removeTab(String name) {
        int i = indexOf(name);
        if (i != -1)
            tabbedPane.removeTabAt(i);
    }

    /** Changes the shown title of the named tab; its name stays the tooltip. */
    public void setTitle(String name, String title) {
        int i = indexOf(name);
        if (i != -1)
            tabbedPane.setTitleAt(i, title);
    }

    /** Name of the selected tab, "" when none. */
    public String getCurrentName() {
        int i = tabbedPane.getSelectedIndex();
        return i == -1 ? "" : tabbedPane.getToolTipTextAt(i);
    }
}
