package linguist.xliff;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import linguist.DefaultXMLElement;

/**
 * The &lt;body&gt; of a file.
 */
public class FileBody extends DefaultXMLElement {

    private List<XLIFFUnit> units;

    /** The units of the body, groups included; changes to it go to the body. */
    private final List<XLIFFUnit> live = new AbstractList<XLIFFUnit>() {
        @Override
        public XLIFFUnit get(int i) { return units().get(i); }
        @Override
        public int size() { return units().size(); }
        @Override
        public void add(int i, XLIFFUnit unit) {
            if (i == size())
                addContent(unit);
            else {
                DefaultXMLElement parent = getParentOf(get(i));
                parent.addContent(parent.getContents().indexOf(get(i)), unit);
                units.add(i, unit);
            }
        }
        @Override
        public XLIFFUnit remove(int i) {
            XLIFFUnit unit = units().remove(i);
            getParentOf(unit).removeChild(unit);
            return unit;
        }
    };

    public FileBody() {
        super("body");
    }

    private List<XLIFFUnit> units() {
        if (units == null) {
            units = new ArrayList<>();
            for (DefaultXMLElement e : getDescendants("trans-unit"))
                if (e instanceof XLIFFUnit)
                    units.add((XLIFFUnit) e);
        }
        return units;
    }

    @Override
    public void removeChild(Object o) {
        super.removeChild(o);
        if (units != null)
            units.remove(o);
    }

    @Override
    public void addContent(Object o) {
        super.addContent(o);
        if (units != null && o instanceof XLIFFUnit)
            units.add((XLIFFUnit) o);
    }

    /** The live list of units; changes to it change the body. */
    public List<XLIFFUnit> getTransUnits() { return live; }
    /** Adds the unit at the end of the body. */
    public void addUnit(XLIFFUnit unit) { addContent(unit); }
    public void removeUnit(XLIFFUnit unit) { live.remove(unit); }
}
