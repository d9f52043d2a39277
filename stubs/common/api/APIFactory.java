/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

/** HTTP is the only protocol. */
public class APIFactory {
    public static APIServer createAPIServer(APIProtocol protocol) {
        return new APIServer();
    }

    public static <T> APIClient<T> createAPIClient(APIProtocol protocol, String endpoint, Class<T> type) {
        return new APIClient<>(endpoint, type);
    }
}
