package linguist;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import linguist.ai.AIResource;
import linguist.xliff.FileBody;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffFile;

/**
 * The Memory view of an XLIFF: the current unit list shown page by page in ProjectView's HTML
 * pane, spaced repetition, the test and the search.
 */
public class MemoryView {

    /** Headings of the repetition groups: units added 0, 1, 7 and 30 days ago. */
    static final String[] GROUPS = {"Today", "Daily", "Weekly", "Monthly"};
    private static final int[] GROUP_DAYS = {0, 1, 7, 30};
    /** Words that become links in the pane. */
    private static final Pattern LINK = Pattern.compile("(https?://|www\\.|file:)[^\\s<]+");

    private MainView topui;
    private Project project;
    private XLIFF xliff;

    /** 0 all units, 1 the units due for repetition, 2 the test set. */
    private int filter = 0;
    /** The filtered list when filter is not 0. */
    private List<XLIFFUnit> units = new ArrayList<>();
    private int index = -1;
    /** The list the links of the pane's unit rows point into. */
    private List<XLIFFUnit> inView = new ArrayList<>();
    /** The body of the page shown last. */
    private String lastBody = "";

    // test state
    private int answerStatus = 0;
    private boolean skip = false;
    private boolean revealed = false;
    private String typed = "";
    private Map<XLIFFUnit, Boolean> results = new HashMap<>();

    public MemoryView(MainView topui, Project project, XLIFF xliff) {
        this.topui = topui;
        this.project = project;
        this.xliff = xliff;
    }

    /** The current unit list (filtered by spaced repetition or the test). */
    public List<XLIFFUnit> getUnits() {
        if (filter != 0)
            return units;
        List<XLIFFUnit> all = xliff.getUnits();
        return all == null ? new ArrayList<>() : all;
    }

    public int getCurrentIndex() {
        return index < getUnits().size() ? index : -1;
    }

    /** The current unit, or null. */
    XLIFFUnit getCurrentUnit() {
        int i = getCurrentIndex();
        return i < 0 ? null : getUnits().get(i);
    }

    /**
     * Makes unit index of the current list current (clamped to the list) and shows it: its page,
     * scrolled to it, the tab title, the AI resource's unit and the lastID.
     */
    public void setCurrentIndex(int i) {
        List<XLIFFUnit> list = getUnits();
        index = list.isEmpty() ? -1 : Math.max(0, Math.min(i, list.size() - 1));
        if (isTesting()) {
            showTestUnit();
            return;
        }
        int size = Math.max(1, AppPreferences.pagesize);
        int start = index < 0 ? 0 : index / size * size;
        showUnits(list, start, Math.min(list.size(), start + size));
    }

    /** Shows units start..end-1 of list with the current one marked, and makes it current. */
    private void showUnits(List<XLIFFUnit> list, int start, int end) {
        StringBuilder sb = new StringBuilder();
        if (filter == 1) {
            sb.append("<p class=\"head\">Repetitions due today: ").append(list.size())
                    .append(" &nbsp; <a href=\"reps_all\">All phrases</a>")
                    .append(" &nbsp; <a href=\"remove_monthly_reps\">Clear monthly repetitions</a></p>");
            if (list.isEmpty())
                sb.append("<p>No repetitions are due today.</p>");
        } else if (list.isEmpty())
            sb.append("<p>The memory is empty. Write a phrase below and press Learn to add it.</p>");
        if (!list.isEmpty())
            sb.append(unitTable(list, start, end, "#", filter == 1));
        inView = list;
        setPage(sb.toString());
        project.setTitleForUnit(index);
        XLIFFUnit tu = getCurrentUnit();
        if (tu == null)
            return;
        scrollTo("#" + index);
        // the unit last shown is stored with the session, not while auto flash or scroll runs
        if (filter == 0 && !topui.getProjectView().isAutolearning() && !String.valueOf(index).equals(xliff.getLastID())) {
            xliff.setLastID(String.valueOf(index));
            xliff.saved = false;
            topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
        }
        AIResource ai = topui.getResourceView().getAIResource();
        if (ai != null)
            ai.setLanguageUnit(tu);
    }

    /**
     * A table of units start..end-1 of list, each row with its link (prefix + position), the
     * source left and the target right (hideColumn blanks one). With groups, the repetition
     * group heading goes before the first unit of each group.
     */
    private String unitTable(List<XLIFFUnit> list, int start, int end, String prefix, boolean groups) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"").append(AppPreferences.pagesize == 1 ? "big" : "units").append("\">");
        int group = -2;
        LocalDate today = LocalDate.now();
        for (int i = start; i < end; i++) {
            XLIFFUnit tu = list.get(i);
            if (groups && group(tu, today) != group) {
                group = group(tu, today);
                sb.append("<tr><td class=\"group\" colspan=\"3\">").append(GROUPS[group]).append("</td></tr>");
            }
            String bg = i == index && prefix.equals("#") ? " bgcolor=\"#dcefef\"" : "";
            sb.append("<tr><td class=\"no\"").append(bg).append("><a href=\"").append(prefix).append(i).append("\">")
                    .append(i + 1).append("</a></td>");
            sb.append("<td class=\"src\"").append(bg).append(">")
                    .append(AppPreferences.hideColumn == 2 ? "" : format(tu.getSourceText())).append("</td>");
            sb.append("<td class=\"tgt\"").append(bg).append(">")
                    .append(AppPreferences.hideColumn == 1 ? "" : format(tu.getTargetText())).append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    /** Escapes text for the pane; URLs and file: URIs become links, line breaks &lt;br&gt;. */
    static String format(String s) {
        s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        s = LINK.matcher(s).replaceAll("<a href=\"$0\">$0</a>");
        return s.replace("\n", "<br>");
    }

    /** Replaces the pane's content with body. */
    private void setPage(String body) {
        lastBody = body;
        JTextPane pane = topui.getProjectView().getProjectPane();
        pane.setText("<html><body>" + body + "</body></html>");
        pane.setCaretPosition(0);
    }

    /** Scrolls the pane to the link with that href. */
    private void scrollTo(String href) {
        HTMLDocument doc = (HTMLDocument) topui.getProjectView().getProjectPane().getDocument();
        for (HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A); it.isValid(); it.next()) {
            if (href.equals(it.getAttributes().getAttribute(HTML.Attribute.HREF))) {
                topui.getProjectView().scrollToSegment(it.getStartOffset());
                return;
            }
        }
    }

    public void clearContents() {
        inView = new ArrayList<>();
        lastBody = "";
        topui.getProjectView().getProjectPane().setText("");
    }

    public void clearUnitsInView() {
        filter = 0;
        units = new ArrayList<>();
        index = -1;
        inView = new ArrayList<>();
    }

    /** The pane shows something else now (a message): its unit links are gone. */
    public void viewTypeChanged() {
        inView = new ArrayList<>();
    }

    /** The unit that the pane's link with that number points to, or null. */
    public XLIFFUnit getUnitInView(String index) {
        try {
            int i = Integer.parseInt(index);
            return i >= 0 && i < inView.size() ? inView.get(i) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public List<XLIFFUnit> getGluedUnits() {
        return new ArrayList<>();
    }

    public MemoryView getMenu() { return this; }
    public void showFilesDialog() { project.showFiles(); }

    /** Shows the current unit again, with the current page size and columns. */
    public void refreshView() {
        setCurrentIndex(index);
    }

    /** Shows html, above the page shown last when top is set. */
    public void setViewContent(String html, boolean top) {
        setPage(top ? html + lastBody : html);
        if (!top)
            viewTypeChanged();
    }

    /** Makes the unit of a "#N" link current (N its position in the current list). */
    public void edit(String anchor) {
        try {
            setCurrentIndex(Integer.parseInt(anchor.substring(1)));
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            setCurrentIndex(0);
        }
    }

    /** Makes unit index of the whole list current, showing the whole list when the filter hides it. */
    public void setCurrentTUIndexNoFilter(int index) {
        List<XLIFFUnit> all = xliff.getUnits();
        if (index < 0 || index >= all.size())
            return;
        int i = getUnits().indexOf(all.get(index));
        if (i == -1) {
            filter = 0;
            i = index;
        }
        setCurrentIndex(i);
    }

    /** Shows units from..to (1-based, as typed) of the current list; from becomes current. */
    public void viewRange(int from, int to) {
        List<XLIFFUnit> list = getUnits();
        if (list.isEmpty())
            return;
        int a = Math.max(0, Math.min(from, to) - 1);
        int b = Math.max(1, Math.min(list.size(), Math.max(from, to)));
        if (a >= b)
            a = b - 1;
        index = a;
        showUnits(list, a, b);
    }

    public boolean hasLearnUnitInView() {
        return !getUnits().isEmpty();
    }

    /**
     * Each non-blank line becomes a new unit (learn:date today) at the end of the current file;
     * the last one is shown. Nothing is added while the memory is locked.
     */
    public void addContent(String text) {
        XliffFile file = xliff.getCurrentFile();
        if (AppPreferences.memoryLock || text == null || file == null)
            return;
        FileBody body = file.getBody();
        Set<String> ids = new HashSet<>();
        for (XLIFFUnit u : xliff.getUnits())
            ids.add(u.getId());
        int n = ids.size();
        XLIFFUnit last = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            do {
                n++;
            } while (!ids.add(String.valueOf(n)));
            last = XLIFFUnit.newUnit(String.valueOf(n), line, LocalDate.now().toString());
            body.addUnit(last);
        }
        if (last == null)
            return;
        xliff.saved = false;
        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
        if (filter == 1)
            units = dueUnits(-1);
        else if (filter == 2)
            units.add(last);
        setCurrentIndex(getUnits().indexOf(last));
        topui.getTabView().selectTab("Memory");
    }

    /**
     * Lists the units whose source or target matches text (mode 0 contains, 1 whole word, 2
     * starts with), each with a "$N" link, and the links that search again in another mode.
     */
    public void searchProjectFile(String text, String replacement, int mode) {
        String q = Pattern.quote(text.trim());
        if (mode == 1)
            q = "(?<![\\p{L}\\p{N}])" + q + "(?![\\p{L}\\p{N}])";
        else if (mode == 2)
            q = "^\\s*" + q;
        Pattern p = Pattern.compile(q, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        List<XLIFFUnit> all = xliff.getUnits();
        StringBuilder rows = new StringBuilder();
        int found = 0;
        for (int i = 0; i < all.size(); i++) {
            XLIFFUnit tu = all.get(i);
            if (p.matcher(tu.getSourceText()).find() || p.matcher(tu.getTargetText()).find()) {
                rows.append(unitTable(all, i, i + 1, "$", false));
                found++;
            }
        }
        String[] modes = {"contains", "whole word", "starts with"};
        StringBuilder sb = new StringBuilder("<p class=\"head\">Found ").append(found).append(" for \"")
                .append(format(text)).append("\" (").append(modes[Math.max(0, Math.min(mode, 2))]).append(")");
        for (int m = 0; m < 3; m++)
            if (m != mode)
                sb.append(" &nbsp; <a href=\"filter_mode_").append(m).append("\">").append(modes[m]).append("</a>");
        sb.append("</p>").append(rows);
        setPage(sb.toString());
        inView = all;
        topui.getTabView().selectTab("Memory");
    }

    /** Days between a unit's learn:date and today, or -1 when it has none. */
    static int daysAgo(XLIFFUnit tu, LocalDate today) {
        String d = tu.getDate();
        if (d == null)
            return -1;
        try {
            return (int) ChronoUnit.DAYS.between(LocalDate.parse(d), today);
        } catch (DateTimeParseException ex) {
            return -1;
        }
    }

    /** The repetition group of a unit (0 Today, 1 Daily, 2 Weekly, 3 Monthly), -1 when not due. */
    static int group(XLIFFUnit tu, LocalDate today) {
        int days = daysAgo(tu, today);
        for (int g = 0; g < GROUP_DAYS.length; g++)
            if (GROUP_DAYS[g] == days)
                return g;
        return -1;
    }

    /** The units due today, group by group; only group g when g is not -1. */
    List<XLIFFUnit> dueUnits(int g) {
        List<XLIFFUnit> list = new ArrayList<>();
        LocalDate today = LocalDate.now();
        List<XLIFFUnit> all = xliff.getUnits();
        for (int i = 0; i < GROUPS.length; i++)
            for (XLIFFUnit tu : all)
                if ((g == -1 || g == i) && group(tu, today) == i)
                    list.add(tu);
        return list;
    }

    /**
     * On: the current list becomes the units due today, and the repetition timer is set to
     * rebuild it after midnight. Off: the whole list. The current unit stays current when listed.
     */
    public void spacedRepetition(boolean on) {
        XLIFFUnit tu = getCurrentUnit();
        if (on) {
            filter = 1;
            units = dueUnits(-1);
            LocalDateTime now = LocalDateTime.now();
            long ms = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).toMillis();
            topui.getProjectView().startRepetitionTimer((int) ms + 1000);
        } else
            filter = 0;
        int i = getUnits().indexOf(tu);
        setCurrentIndex(Math.max(i, 0));
    }

    /** On: the test list becomes the due units of the group testSpaced chooses. Off: all units. */
    public void spacedRepetitionTest(boolean on) {
        if (on) {
            filter = 2;
            units = dueUnits(AppPreferences.testSpaced);
        } else
            filter = 0;
    }

    /** Removes the units added 30 days ago or earlier and saves. */
    public void removePermanentPhrases() {
        LocalDate today = LocalDate.now();
        boolean removed = false;
        for (XLIFFUnit tu : new ArrayList<>(xliff.getUnits())) {
            if (daysAgo(tu, today) >= 30) {
                removeUnit(tu);
                removed = true;
            }
        }
        if (removed)
            project.saveProject(false);
        if (filter == 1)
            units = dueUnits(-1);
        setCurrentIndex(index);
    }

    /** Removes a unit from its file's body and from the current list. */
    void removeUnit(XLIFFUnit tu) {
        for (XliffFile f : xliff.getFiles()) {
            FileBody body = f.getBody();
            if (body != null && body.getTransUnits().contains(tu))
                body.removeUnit(tu);
        }
        if (filter != 0)
            units.remove(tu);
    }

    /** Whether a test runs over the test list. */
    public boolean isTesting() {
        return AppPreferences.testMode && filter == 2;
    }

    /** Starts a test over the current list: the first unit is asked. */
    public void startTest() {
        units = new ArrayList<>(getUnits());
        filter = 2;
        continueTest();
    }

    /** Asks the units of the test list again from the first. */
    public void continueTest() {
        AppPreferences.testEnd = false;
        results.clear();
        index = -1;
        nextQuestion();
    }

    /** Drops the correctly answered units from the test list and shows the results again. */
    public void removeCorrectAnswers() {
        units.removeIf(tu -> Boolean.TRUE.equals(results.get(tu)));
        results.values().removeIf(r -> r);
        testEnd();
    }

    public int getAnswerStatus() { return answerStatus; }
    /** 0 none, 1 typed, 2 knows, 3 does not know. */
    public void setAnswerStatus(int status) { answerStatus = status; }
    /** A skipped answer is recorded and the test moves on without revealing it. */
    public void skipAnswer(boolean skip) { this.skip = skip; }

    /**
     * One test step: an answer to the question is recorded and revealed (or, when skipped,
     * the next unit is asked); a changed answer to a revealed unit is recorded again; without an
     * answer the next unit is asked.
     */
    public void testNext() {
        XLIFFUnit tu = getCurrentUnit();
        if (tu == null || answerStatus == 0 || (revealed && answerStatus == 1)) {
            nextQuestion();
            return;
        }
        if (answerStatus == 1) {
            typed = topui.getTargetView().getTargetPaneText().trim();
            results.put(tu, normal(typed).equals(normal(tu.getSourceText())));
        } else
            results.put(tu, answerStatus == 2);
        if (skip) {
            skip = false;
            nextQuestion();
        } else {
            revealed = true;
            showTestUnit();
        }
    }

    /** Asks the previous unit of the test again. */
    public void testPrevious() {
        if (index > 0) {
            index--;
            answerStatus = 0;
            revealed = false;
            showTestUnit();
        }
    }

    private static String normal(String s) {
        return s.toLowerCase().replaceAll("[\\p{P}\\s]+", " ").trim();
    }

    private void nextQuestion() {
        answerStatus = 0;
        revealed = false;
        typed = "";
        if (index + 1 >= units.size()) {
            index = units.size();
            testEnd();
        } else {
            index++;
            showTestUnit();
        }
    }

    /**
     * The test page of the current unit: the question (the source in the recognition test, the
     * target in the typed ones) and, once answered, the answer and whether it was right. The typing
     * pane is emptied for the next key.
     */
    private void showTestUnit() {
        topui.getTargetView().setTargetPaneText("");
        XLIFFUnit tu = getCurrentUnit();
        if (tu == null) {
            testEnd();
            return;
        }
        boolean typedTest = AppPreferences.testType == 1 || AppPreferences.testType == 2;
        String q = typedTest ? tu.getTargetText() : tu.getSourceText();
        String a = "";
        if (revealed) {
            a = format(typedTest ? tu.getSourceText() : tu.getTargetText());
            if (typedTest)
                a += "<br><i>" + format(typed) + "</i>";
            a += Boolean.TRUE.equals(results.get(tu)) ? " &#10004;" : " &#10008;";
        }
        setPage("<p class=\"head\">" + (index + 1) + " / " + units.size() + "</p><table class=\"big\"><tr>"
                + "<td class=\"src\">" + format(q) + "</td><td class=\"tgt\">" + a + "</td></tr></table>");
        project.setTitleForUnit(index);
        AIResource ai = topui.getResourceView().getAIResource();
        if (ai != null)
            ai.setLanguageUnit(tu);
    }

    /** The end of the test: the counts and the links to go on. */
    private void testEnd() {
        AppPreferences.testEnd = true;
        int right = 0;
        for (Boolean r : results.values())
            if (r)
                right++;
        setPage("<p><b>Test results</b></p><p>Correct: " + right + "<br>Wrong: " + (results.size() - right)
                + "<br>Not answered: " + (units.size() - results.size()) + "</p>"
                + "<p><a href=\"remove_correct\">Remove correct answers</a> &nbsp; <a href=\"test\">Test again</a>"
                + " &nbsp; <a href=\"learn\">Back to learning</a></p>");
        project.setTitleForUnit(-1);
    }
}
