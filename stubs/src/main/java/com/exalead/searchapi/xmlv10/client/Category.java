/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): a category of a facet, with its
 * sub-categories. */
package com.exalead.searchapi.xmlv10.client;

import java.util.List;
import java.util.Map;

public class Category {

    private final String title;
    private final String path;
    private final Map<String, String> infos;
    private final List<Category> categories;

    public Category(String title, String path, Map<String, String> infos, List<Category> categories) {
        this.title = title;
        this.path = path;
        this.infos = infos;
        this.categories = categories;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    /** Infos such as "count". */
    public Map<String, String> getInfos() {
        return infos;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
