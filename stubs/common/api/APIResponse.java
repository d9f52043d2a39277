/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class APIResponse<T> {
    public APIStatus status;
    public String message;
    public List<T> data;
    /** Filled by APIClient from the reply; never sent on. */
    transient String rawText;
    transient Map<String, String> headers;

    public APIResponse(APIStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public T getFirst() {
        return data == null || data.isEmpty() ? null : data.get(0);
    }

    public String getRawText() {
        return rawText;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** First value of each header, names matched in any case (the JDK server rewrites their case). */
    static Map<String, String> headerMap(Map<String, List<String>> headers) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.forEach((name, values) -> {
            if (name != null && !values.isEmpty())
                map.put(name, values.get(0));
        });
        return map;
    }
}
