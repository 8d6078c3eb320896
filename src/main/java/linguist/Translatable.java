package linguist;

/**
 * A document opened for translation, by its path.
 */
public class Translatable {

    private String path;

    public Translatable(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
