/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

public class APIModel<ID> {
    public ID id;
}
