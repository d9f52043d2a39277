/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

public interface APIActionHandler {
    void handle(APIRequest request, APIResponder responder);
}
