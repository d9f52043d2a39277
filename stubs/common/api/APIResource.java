/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

import common.api.annotation.APIMethod;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One path and its actions by HTTP method; methods marked @APIMethod become actions. */
public class APIResource {
    public final Map<String, APIActionHandler> actionMap = new ConcurrentHashMap<>();
    final String name;

    public APIResource(String name) {
        this.name = name;
        for (Method method : getClass().getDeclaredMethods()) {
            APIMethod api = method.getAnnotation(APIMethod.class);
            if (api == null)
                continue;
            method.setAccessible(true);
            setAction(api.name(), (request, responder) -> {
                try {
                    method.invoke(this, request, responder);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            });
        }
    }

    public void setAction(String method, APIActionHandler handler) {
        actionMap.put(method, handler);
    }
}
