package linguist;

/**
 * Base of the resources the ResourceLoader creates.
 */
public abstract class DefaultResource {

    public abstract void setMainView(MainView topui);

    public abstract void search(String key, String rep);

    public abstract void closeResource();

    public abstract void minusResource();

    public abstract void plusResource();
}
