package linguist.xliff;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import linguist.DefaultXMLElement;
import linguist.MemoryView;
import linguist.Workflow;

/**
 * The root of an XLIFF 1.2 document: the session.
 */
public class XLIFF extends DefaultXMLElement {

    public static int unitCounter = 0;
    public static int fileCounter = 0;
    public static int firstPassCounter = 0;

    public boolean isCrackerXLIFF = false;
    public boolean isExternalToolXLIFF = true;
    public boolean saved = true;

    /** The namespaces of the session files, as ProjectView.createProject declares them. */
    private static final String NS = "urn:languagecracker:";

    private String path;
    private MemoryView view;
    private Workflow workflow;

    public XLIFF() {
        super("xliff");
    }

    /** An empty session root with the app's namespaces and no file. */
    public static XLIFF newSession() {
        XLIFF xliff = new XLIFF();
        xliff.setAttribute("version", "1.2");
        xliff.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
        xliff.setAttribute("xmlns:lc", NS + "lc");
        xliff.setAttribute("xmlns:text", NS + "text");
        xliff.setAttribute("xmlns:learn", NS + "learn");
        xliff.isCrackerXLIFF = true;
        xliff.isExternalToolXLIFF = false;
        return xliff;
    }

    /** The element object for an element name: the xliff classes for theirs. */
    private static DefaultXMLElement make(String name) {
        switch (name) {
            case "xliff": return new XLIFF();
            case "file": return new XliffFile();
            case "body": return new FileBody();
            case "trans-unit": return new XLIFFUnit();
            case "context-group": return new ContextGroup();
            default: return new DefaultXMLElement(name);
        }
    }

    /** Reads a session from any format openProject accepts (XLIFF family, .tmx, .ttx, .txml). */
    public static XLIFF load(File file) throws Exception {
        String name = file.getName().toLowerCase();
        DefaultXMLElement root = read(file, XLIFF::make);
        XLIFF xliff;
        if (name.endsWith(".tmx"))
            xliff = fromPairs(root, "tu", "tuv", "xml:lang", root.getChild("header") == null ? null : root.getChild("header").getAttribute("srclang"), null, file);
        else if (name.endsWith(".ttx")) {
            List<DefaultXMLElement> settings = root.getDescendants("UserSettings");
            DefaultXMLElement s = settings.isEmpty() ? new DefaultXMLElement("UserSettings") : settings.get(0);
            xliff = fromPairs(root, "Tu", "Tuv", "Lang", s.getAttribute("SourceLanguage"), s.getAttribute("TargetLanguage"), file);
        } else if (name.endsWith(".txml"))
            xliff = fromPairs(root, "segment", null, null, root.getAttribute("locale"), root.getAttribute("targetlocale"), file);
        else if (root instanceof XLIFF) {
            xliff = (XLIFF) root;
            xliff.isCrackerXLIFF = xliff.getAttribute("xmlns:learn") != null;
            xliff.isExternalToolXLIFF = !xliff.isCrackerXLIFF;
        } else
            throw new IOException(file.getName() + ": not an XLIFF document (" + root.getName() + ")");

        fileCounter += xliff.getFiles().size();
        for (XLIFFUnit unit : xliff.getUnits()) {
            unitCounter++;
            if (!unit.getTargetText().isEmpty())
                firstPassCounter++;
        }
        xliff.setPath(file.getPath());
        return xliff;
    }

    /**
     * A session of one file built from a memory's pairs: every unitName element below root gives
     * a unit. With variant (TMX, TTX) the first variant is the source, the second the target, and
     * langKey their language; without (TXML) the pair's source and target children are read.
     */
    private static XLIFF fromPairs(DefaultXMLElement root, String unitName, String variant, String langKey,
            String srcLang, String tgtLang, File file) {
        XliffFile xfile = XliffFile.newFile(file.getPath(), srcLang, tgtLang);
        int id = 1;
        for (DefaultXMLElement tu : root.getDescendants(unitName)) {
            DefaultXMLElement src, tgt;
            if (variant != null) {
                List<DefaultXMLElement> tuvs = tu.getChildren(variant);
                src = tuvs.isEmpty() ? null : tuvs.get(0);
                tgt = tuvs.size() < 2 ? null : tuvs.get(1);
                if (src != null && xfile.getAttribute("source-language") == null)
                    xfile.setAttribute("source-language", src.getAttribute(langKey));
                if (tgt != null && xfile.getAttribute("target-language") == null)
                    xfile.setAttribute("target-language", tgt.getAttribute(langKey));
            } else {
                src = tu.getChild("source");
                tgt = tu.getChild("target");
            }
            XLIFFUnit unit = XLIFFUnit.newUnit(Integer.toString(id++), text(src), null);
            String target = text(tgt);
            if (!target.isEmpty())
                unit.getTarget().addContent(target);
            xfile.getBody().addUnit(unit);
        }
        xfile.getAttributes().values().removeIf(v -> v == null);
        XLIFF xliff = newSession();
        xliff.addFile(xfile);
        return xliff;
    }

    /** Text of a memory variant: of its seg when it has one. */
    private static String text(DefaultXMLElement e) {
        if (e != null && e.getChild("seg") != null)
            e = e.getChild("seg");
        return XLIFFUnit.flatten(e).trim();
    }

    /** Writes this document as XLIFF 1.2, declaring the app's namespaces that it uses, and marks it saved. */
    public void save(File file) throws Exception {
        for (String prefix : new String[] {"lc", "text", "learn"})
            if (getAttribute("xmlns:" + prefix) == null && usesPrefix(prefix))
                setAttribute("xmlns:" + prefix, NS + prefix);
        write(file);
        saved = true;
    }

    /** Writes every unit as a TMX memory. */
    public void exportTMX(File file) throws Exception {
        XliffFile first = getFile(0);
        String src = first == null ? null : first.getAttribute("source-language");
        String tgt = first == null ? null : first.getAttribute("target-language");
        DefaultXMLElement tmx = new DefaultXMLElement("tmx");
        tmx.setAttribute("version", "1.4");
        DefaultXMLElement header = new DefaultXMLElement("header");
        header.setAttribute("creationtool", "Linguist");
        header.setAttribute("creationtoolversion", "1.0");
        header.setAttribute("segtype", "sentence");
        header.setAttribute("o-tmf", "xliff");
        header.setAttribute("adminlang", "en");
        header.setAttribute("srclang", src == null ? "*all*" : src);
        header.setAttribute("datatype", "plaintext");
        DefaultXMLElement body = new DefaultXMLElement("body");
        tmx.addContent(header);
        tmx.addContent(body);
        for (XLIFFUnit unit : getUnits()) {
            DefaultXMLElement tu = new DefaultXMLElement("tu");
            tu.addContent(variant(src, unit.getSourceText()));
            tu.addContent(variant(tgt, unit.getTargetText()));
            body.addContent(tu);
        }
        tmx.write(file);
    }

    private static DefaultXMLElement variant(String lang, String text) {
        DefaultXMLElement tuv = new DefaultXMLElement("tuv");
        if (lang != null)
            tuv.setAttribute("xml:lang", lang);
        DefaultXMLElement seg = new DefaultXMLElement("seg");
        seg.addContent(text);
        tuv.addContent(seg);
        return tuv;
    }

    /** Writes every unit as a line "source TAB target". */
    public void exportText(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (XLIFFUnit unit : getUnits())
            sb.append(oneLine(unit.getSourceText())).append('\t').append(oneLine(unit.getTargetText())).append('\n');
        Files.writeString(file.toPath(), sb, StandardCharsets.UTF_8);
    }

    private static String oneLine(String s) {
        return s.replaceAll("[\\t\\r\\n]+", " ");
    }

    /** The files of the document (a copy: removing files while walking it is safe). */
    public List<XliffFile> getFiles() {
        List<XliffFile> list = new ArrayList<>();
        for (Object o : getContents())
            if (o instanceof XliffFile)
                list.add((XliffFile) o);
        return list;
    }

    /** File i, or null when there is none. */
    public XliffFile getFile(int i) {
        List<XliffFile> files = getFiles();
        return i >= 0 && i < files.size() ? files.get(i) : null;
    }

    /** The file new units go to: the last one, null when none. */
    public XliffFile getCurrentFile() { return getFile(getFiles().size() - 1); }
    public void addFile(XliffFile file) { addContent(file); }

    /** All units of all files, in document order. */
    public List<XLIFFUnit> getUnits() {
        List<XLIFFUnit> list = new ArrayList<>();
        for (XliffFile file : getFiles())
            if (file.getBody() != null)
                list.addAll(file.getBody().getTransUnits());
        return list;
    }

    /** An id no unit of the document has yet: one more than the highest numeric id. */
    public String newUnitId() {
        int max = 0;
        for (XLIFFUnit unit : getUnits()) {
            try {
                max = Math.max(max, Integer.parseInt(unit.getId()));
            } catch (NumberFormatException e) {
                // ids that are no numbers take no part
            }
        }
        return Integer.toString(max + 1);
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getGlueMode() { return getAttribute("lc:glueMode"); }
    public String getLastID() { return getAttribute("lc:lastID"); }
    public void setLastID(String id) { setAttribute("lc:lastID", id); }

    public MemoryView getView() { return view; }
    public void setView(MemoryView view) { this.view = view; }
    public Workflow getWorkflow() { return workflow; }
    public void setWorkflow(Workflow workflow) { this.workflow = workflow; }

    public void spacedRepetition(boolean on) { view.spacedRepetition(on); }
    public void spacedRepetitionTest(boolean on) { view.spacedRepetitionTest(on); }
}
