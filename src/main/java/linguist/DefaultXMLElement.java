package linguist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML element: name, attributes, and ordered content (child elements and text strings).
 */
public class DefaultXMLElement {

    private String name;
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
    private final List<Object> contents = new ArrayList<>();

    public DefaultXMLElement() {
    }

    public DefaultXMLElement(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAttribute(String name) { return attributes.get(name); }
    public void setAttribute(String name, String value) { attributes.put(name, value); }
    public void removeAttribute(String name) { attributes.remove(name); }
    public LinkedHashMap<String, String> getAttributes() { return attributes; }

    /** Content item i: a DefaultXMLElement or a String; null when out of range. */
    public Object getContent(int i) {
        return i >= 0 && i < contents.size() ? contents.get(i) : null;
    }

    /** Replaces content item i; at the end of the content it is added. */
    public void setContent(int i, Object o) {
        if (i == contents.size())
            contents.add(o);
        else
            contents.set(i, o);
    }

    public List<Object> getContents() { return contents; }
    public void addContent(Object o) { contents.add(o); }
    /** Inserts o at content position i. */
    public void addContent(int i, Object o) { contents.add(i, o); }
    public void removeChild(Object o) { contents.remove(o); }

    /** First child element with that name, or null. */
    public DefaultXMLElement getChild(String name) {
        List<DefaultXMLElement> list = getChildren(name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** All child elements with that name. */
    public List<DefaultXMLElement> getChildren(String name) {
        List<DefaultXMLElement> list = new ArrayList<>();
        for (Object o : contents) {
            if (o instanceof DefaultXMLElement && ((DefaultXMLElement) o).name.equals(name))
                list.add((DefaultXMLElement) o);
        }
        return list;
    }

    /** All elements with that name below this one, in document order. */
    public List<DefaultXMLElement> getDescendants(String name) {
        List<DefaultXMLElement> list = new ArrayList<>();
        for (Object o : contents) {
            if (o instanceof DefaultXMLElement) {
                DefaultXMLElement e = (DefaultXMLElement) o;
                if (e.name.equals(name))
                    list.add(e);
                list.addAll(e.getDescendants(name));
            }
        }
        return list;
    }

    /** The element below this one whose content holds child, or null. */
    public DefaultXMLElement getParentOf(Object child) {
        if (contents.contains(child))
            return this;
        for (Object o : contents) {
            if (o instanceof DefaultXMLElement) {
                DefaultXMLElement p = ((DefaultXMLElement) o).getParentOf(child);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    /** Whether this element or one below it has a name or attribute with that namespace prefix. */
    public boolean usesPrefix(String prefix) {
        String p = prefix + ":";
        return name.startsWith(p) || attributes.keySet().stream().anyMatch(k -> k.startsWith(p))
                || contents.stream().anyMatch(o -> o instanceof DefaultXMLElement && ((DefaultXMLElement) o).usesPrefix(prefix));
    }

    /** The text content of this element and its descendants. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Object o : contents)
            sb.append(o instanceof String ? (String) o : ((DefaultXMLElement) o).getText());
        return sb.toString();
    }

    /**
     * Reads an XML file into elements; make gives the element object for an element name.
     * Whitespace between the children of an element that holds no other text is dropped.
     */
    public static DefaultXMLElement read(File file, Function<String, DefaultXMLElement> make) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setCoalescing(true);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = f.newDocumentBuilder();
        // errors are thrown, not printed
        builder.setErrorHandler(new DefaultHandler());
        return read(builder.parse(file).getDocumentElement(), make);
    }

    private static DefaultXMLElement read(Element node, Function<String, DefaultXMLElement> make) {
        DefaultXMLElement e = make.apply(node.getTagName());
        e.setName(node.getTagName());
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            e.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        boolean structural = true;
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                e.addContent(read((Element) n, make));
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                e.addContent(n.getNodeValue());
                structural &= n.getNodeValue().isBlank();
            }
        }
        if (structural && e.contents.stream().anyMatch(o -> o instanceof DefaultXMLElement))
            e.contents.removeIf(o -> o instanceof String);
        return e;
    }

    /** Writes this element as a UTF-8 XML document, children of text-free elements indented. */
    public void write(File file) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        write(sb, "");
        Files.writeString(file.toPath(), sb.append('\n'), StandardCharsets.UTF_8);
    }

    /** indent null writes inline (inside text). */
    private void write(StringBuilder sb, String indent) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet())
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue(), true)).append('"');
        if (contents.isEmpty()) {
            sb.append("/>");
            return;
        }
        boolean pretty = indent != null && contents.stream().noneMatch(o -> o instanceof String);
        sb.append('>');
        for (Object o : contents) {
            if (o instanceof String)
                sb.append(escape((String) o, false));
            else if (pretty) {
                sb.append('\n').append(indent).append("  ");
                ((DefaultXMLElement) o).write(sb, indent + "  ");
            } else
                ((DefaultXMLElement) o).write(sb, null);
        }
        if (pretty)
            sb.append('\n').append(indent);
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s, boolean attribute) {
        s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
        return attribute ? s.replace("\"", "&quot;").replace("\n", "&#10;").replace("\t", "&#9;") : s;
    }
}
