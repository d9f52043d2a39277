/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The resources an APIServer serves, by exact path. */
public class APIContainer {
    private final Map<String, APIResource> resources = new ConcurrentHashMap<>();

    public void addResource(APIResource resource) {
        resources.put(resource.name, resource);
    }

    APIResource getResource(String path) {
        return resources.get(path);
    }
}
