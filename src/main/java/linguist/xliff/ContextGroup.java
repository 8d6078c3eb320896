package linguist.xliff;

import java.util.List;

import linguist.DefaultXMLElement;

/**
 * A &lt;context-group&gt;.
 */
public class ContextGroup extends DefaultXMLElement {

    public ContextGroup() {
        super("context-group");
    }

    /** The &lt;context&gt; elements of the group. */
    public List<DefaultXMLElement> getContexts() { return getChildren("context"); }
}
