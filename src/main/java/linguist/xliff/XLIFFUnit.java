package linguist.xliff;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import linguist.DefaultXMLElement;

/**
 * A &lt;trans-unit&gt;.
 */
public class XLIFFUnit extends DefaultXMLElement {

    /** Inline codes whose content is native code, not text. */
    private static final Set<String> CODES = Set.of("ph", "bpt", "ept", "it", "ut", "x", "bx", "ex");

    public XLIFFUnit() {
        super("trans-unit");
    }

    /** A new unit with that id and source, an empty target and learn:date date (none when null). */
    public static XLIFFUnit newUnit(String id, String source, String date) {
        XLIFFUnit unit = new XLIFFUnit();
        unit.setAttribute("id", id);
        if (date != null)
            unit.setDate(date);
        DefaultXMLElement s = new DefaultXMLElement("source");
        s.addContent(source);
        unit.addContent(s);
        unit.addContent(new DefaultXMLElement("target"));
        return unit;
    }

    public String getId() { return getAttribute("id"); }

    /** The text of e with inline codes left out and the text of their wrappers kept. */
    static String flatten(DefaultXMLElement e) {
        if (e == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (Object o : e.getContents()) {
            if (o instanceof String)
                sb.append((String) o);
            else if (!CODES.contains(((DefaultXMLElement) o).getName()))
                sb.append(flatten((DefaultXMLElement) o));
        }
        return sb.toString();
    }

    /** The source text; a segmented source (&lt;seg-source&gt;) is read when present. */
    public String getSourceText() {
        DefaultXMLElement seg = getChild("seg-source");
        return flatten(seg != null ? seg : getSource());
    }

    public String getTargetText() { return flatten(getChild("target")); }

    /** The unit's context text ("" when none): its contexts joined with newlines. */
    public String getContext() {
        List<String> list = new ArrayList<>();
        for (ContextGroup g : getContextGroups())
            for (DefaultXMLElement c : g.getContexts())
                list.add(c.getText());
        return String.join("\n", list);
    }

    public DefaultXMLElement getSource() { return getChild("source"); }

    /** The target element, added empty after the source when missing. */
    public DefaultXMLElement getTarget() {
        DefaultXMLElement target = getChild("target");
        if (target == null) {
            target = new DefaultXMLElement("target");
            DefaultXMLElement before = getChild("seg-source") != null ? getChild("seg-source") : getSource();
            addContent(getContents().indexOf(before) + 1, target);
        }
        return target;
    }

    /** Appends &lt;context context-type=type&gt;text to the first context group (added when none). */
    public void addContext(String type, String text) {
        List<ContextGroup> groups = getContextGroups();
        ContextGroup group = groups.isEmpty() ? new ContextGroup() : groups.get(0);
        if (groups.isEmpty())
            addContent(group);
        DefaultXMLElement context = new DefaultXMLElement("context");
        context.setAttribute("context-type", type);
        context.addContent(text);
        group.addContent(context);
    }

    public List<ContextGroup> getContextGroups() {
        List<ContextGroup> list = new ArrayList<>();
        for (Object o : getContents())
            if (o instanceof ContextGroup)
                list.add((ContextGroup) o);
        return list;
    }

    /** learn:date, yyyy-MM-dd, or null. */
    public String getDate() { return getAttribute("learn:date"); }
    public void setDate(String date) { setAttribute("learn:date", date); }

    /** Records the match (when not negative) and origin of the target, only when store is set. */
    public void setMatch(int match, int origin, boolean store) {
        if (store) {
            setAttribute("lc:origin", Integer.toString(origin));
            if (match >= 0)
                setAttribute("lc:match", Integer.toString(match));
        }
    }

    /** Removes the stored match and origin, only when store is set. */
    public void removeMatch(boolean store) {
        if (store) {
            removeAttribute("lc:origin");
            removeAttribute("lc:match");
        }
    }
}
