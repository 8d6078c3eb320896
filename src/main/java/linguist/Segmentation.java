package linguist;

/**
 * Segmentation settings of the session.
 */
public class Segmentation {

    private String filter;

    public void setFilterSegmenation(String filter) {
        this.filter = filter;
    }
}
