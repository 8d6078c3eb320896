package linguist;

import java.util.ArrayList;
import java.util.List;

import linguist.ai.AIResource;

/**
 * Creates the resources and keeps the resource, document and last-session lists.
 */
public class ResourceLoader {

    private MainView topui;
    private List<DefaultResource> resources = new ArrayList<>();
    private List<Object> documents = new ArrayList<>();
    private List<DefaultResource> lastSession = new ArrayList<>();

    public ResourceLoader(MainView topui) {
        this.topui = topui;
    }

    /**
     * Creates the AI resource, registers it with the resource view and sets it up in the window.
     */
    public void loadServices() {
        AIResource ai = new AIResource();
        resources.add(ai);
        topui.getResourceView().setAIResource(resources.indexOf(ai));
        ai.setMainView(topui);
    }

    public List<DefaultResource> getResourceLoaderList() {
        return resources;
    }

    public List<Object> getDocumentLoaderList() {
        return documents;
    }

    /** Keeps the resources of the closing session. */
    public void createLastSessionResourcesList() {
        lastSession = new ArrayList<>(resources);
    }

}
