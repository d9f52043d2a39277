/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

import java.util.HashMap;
import java.util.Map;

/** An incoming request as APIServer reads it. */
public class APIRequest {
    String method;
    String resource;
    String query;
    String content;
    final Map<String, Object> attributes = new HashMap<>();

    public String getMethod() {
        return method;
    }

    public String getResource() {
        return resource;
    }

    public String getContent() {
        return content;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
