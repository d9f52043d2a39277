/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

public enum APIStatus {
    OK,
    INVALID,
    NOT_FOUND,
    ERROR
}
