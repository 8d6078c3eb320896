package linguist.xliff;

import java.io.File;

import linguist.DefaultXMLElement;

/**
 * A &lt;file&gt; element of an XLIFF document.
 */
public class XliffFile extends DefaultXMLElement {

    public XliffFile() {
        super("file");
    }

    /** A new plaintext file with an empty header and body. */
    public static XliffFile newFile(String original, String sourceLanguage, String targetLanguage) {
        XliffFile file = new XliffFile();
        file.setAttribute("original", original);
        file.setAttribute("source-language", sourceLanguage);
        file.setAttribute("target-language", targetLanguage);
        file.setAttribute("datatype", "plaintext");
        file.addContent(new DefaultXMLElement("header"));
        file.addContent(new FileBody());
        return file;
    }

    public FileBody getBody() { return (FileBody) getChild("body"); }

    /** The original document when it is a file path, else null. */
    public String getTranslatablePath() {
        String original = getAttribute("original");
        return original != null && new File(original).isAbsolute() ? original : null;
    }

    /** lc:lastID of the file, or null. */
    public String getLastID() { return getAttribute("lc:lastID"); }

    /** The header, added first when missing. */
    private DefaultXMLElement header() {
        DefaultXMLElement header = getChild("header");
        if (header == null) {
            header = new DefaultXMLElement("header");
            addContent(0, header);
        }
        return header;
    }

    /** Adds &lt;kind&gt;&lt;external-file href uid/&gt;&lt;/kind&gt; to the header. */
    private void addExternal(String kind, String href, String uid) {
        DefaultXMLElement entry = new DefaultXMLElement(kind);
        DefaultXMLElement ext = new DefaultXMLElement("external-file");
        ext.setAttribute("href", href);
        ext.setAttribute("uid", uid);
        entry.addContent(ext);
        header().addContent(entry);
    }

    /** Removes the header entries of that kind whose external file's attribute key is value. */
    private void removeExternal(String kind, String key, String value) {
        DefaultXMLElement header = header();
        for (DefaultXMLElement e : header.getChildren(kind)) {
            DefaultXMLElement ext = e.getChild("external-file");
            if (ext != null && value.equals(ext.getAttribute(key)))
                header.removeChild(e);
        }
    }

    public void addGlossary(String href, String uid) { addExternal("glossary", href, uid); }
    public void removeGlossary(String href) { removeExternal("glossary", "href", href); }
    public void addReference(String href, String uid) { addExternal("reference", href, uid); }
    public void removeReference(String href) { removeExternal("reference", "href", href); }

    /** The href of the reference with that uid, or null. */
    public String getReference(String uid) {
        for (DefaultXMLElement e : header().getChildren("reference")) {
            DefaultXMLElement ext = e.getChild("external-file");
            if (ext != null && uid.equals(ext.getAttribute("uid")))
                return ext.getAttribute("href");
        }
        return null;
    }

    /** Removes the reference whose uid is "LibreOffice". */
    public void removeLibreOfficeReference() { removeExternal("reference", "uid", "LibreOffice"); }
}
