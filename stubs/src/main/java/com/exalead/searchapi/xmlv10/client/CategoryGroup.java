/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): the categories of one facet. */
package com.exalead.searchapi.xmlv10.client;

import java.util.List;

public class CategoryGroup {

    private final String name;
    private final String root;
    private final List<Category> categories;

    public CategoryGroup(String name, String root, List<Category> categories) {
        this.name = name;
        this.root = root;
        this.categories = categories;
    }

    public String getName() {
        return name;
    }

    public String getRoot() {
        return root;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
