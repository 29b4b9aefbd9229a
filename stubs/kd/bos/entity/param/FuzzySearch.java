// Stand-in for the platform's quick-search setting of a base-data entity: the fields a search looks in.
package kd.bos.entity.param;

import java.util.List;

public class FuzzySearch {
    private final List<String> searchFields;

    public FuzzySearch(List<String> searchFields) {
        this.searchFields = searchFields;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }
}
