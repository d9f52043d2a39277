/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request that APIClient sends. */
public class APIOutRequest {
    public String method;
    public String resource;
    public String content;
    String query;
    final Map<String, String> headers = new LinkedHashMap<>();

    public APIOutRequest() {
    }

    /** Copies method, path, query and body of an incoming request, to pass it on. */
    public APIOutRequest(APIRequest request) {
        method = request.method;
        resource = request.resource;
        query = request.query;
        content = request.content;
    }

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }
}
