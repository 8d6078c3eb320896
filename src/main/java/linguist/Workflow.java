package linguist;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

/**
 * Walks the current unit list of an XLIFF's Memory view.
 */
public class Workflow {

    /** While set, clipboard changes are not grabbed. */
    public static boolean holdClipboardTrnasfer = false;

    /** Numbers and URLs: the placeables of a source text. */
    private static final Pattern PLACEABLE = Pattern.compile("https?://\\S+|www\\.\\S+|\\d+(?:[.,]\\d+)*");
    private static final Pattern TAG = Pattern.compile("<[^<>]+>");

    public boolean justStarted = false;
    public boolean noLookup = false;
    public boolean resetLookup = false;

    private MainView topui;
    private XLIFF xliff;
    /** Strings the user marked as placeables. */
    private List<String> placeables = new ArrayList<>();

    public Workflow(MainView topui, XLIFF xliff) {
        this.topui = topui;
        this.xliff = xliff;
    }

    private MemoryView view() {
        return xliff.getView();
    }

    /** Position of the current unit in the current list, -1 when none. */
    public int getCurrentPosition() {
        return view().getCurrentIndex();
    }

    public XLIFFUnit getCheckTransUnit() {
        return view().getCurrentUnit();
    }

    /** Makes the next unit current; the last one stays current. */
    public void nextSegment() {
        justStarted = false;
        view().setCurrentIndex(getCurrentPosition() + 1);
    }

    /** Makes the previous unit current; the first one stays current. */
    public void previousSegment() {
        justStarted = false;
        view().setCurrentIndex(Math.max(0, getCurrentPosition() - 1));
    }

    /** Removes the current unit from the session and shows the next one. */
    public void removeTU() {
        XLIFFUnit tu = getCheckTransUnit();
        if (tu == null)
            return;
        int i = getCurrentPosition();
        view().removeUnit(tu);
        xliff.saved = false;
        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
        view().setCurrentIndex(i);
    }

    public String getSource() {
        XLIFFUnit tu = getCheckTransUnit();
        return tu == null ? "" : tu.getSourceText();
    }

    public String getTarget() {
        XLIFFUnit tu = getCheckTransUnit();
        return tu == null ? "" : tu.getTargetText();
    }

    /** Numbers, URLs and the user's placeables in the source, as {offset, text}, by offset. */
    public List<Object[]> getPlaceables() {
        String s = getSource();
        List<Object[]> list = find(PLACEABLE, s);
        for (String p : placeables)
            for (int i = s.indexOf(p); i != -1; i = s.indexOf(p, i + 1))
                list.add(new Object[]{i, p});
        list.sort((a, b) -> (Integer) a[0] - (Integer) b[0]);
        return list;
    }

    /** The inline tags in the source, as {offset, text}. */
    public List<Object[]> getTags() {
        return find(TAG, getSource());
    }

    private static List<Object[]> find(Pattern p, String s) {
        List<Object[]> list = new ArrayList<>();
        Matcher m = p.matcher(s);
        while (m.find())
            list.add(new Object[]{m.start(), m.group()});
        return list;
    }

    public void addStringToPlaceables(String s) {
        if (!placeables.contains(s))
            placeables.add(s);
    }
}
