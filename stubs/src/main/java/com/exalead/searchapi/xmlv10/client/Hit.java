/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): one hit of an answer (URL, metas,
 * infos, category groups). */
package com.exalead.searchapi.xmlv10.client;

import java.util.List;
import java.util.Map;

public class Hit {

    private final String url;
    private final List<Meta> metas;
    private final Map<String, String> infos;
    private final List<CategoryGroup> categoryGroups;

    public Hit(String url, List<Meta> metas, Map<String, String> infos, List<CategoryGroup> categoryGroups) {
        this.url = url;
        this.metas = metas;
        this.infos = infos;
        this.categoryGroups = categoryGroups;
    }

    public String getUrl() {
        return url;
    }

    public List<Meta> getMetas() {
        return metas;
    }

    /** The meta of that name, or null. */
    public Meta getMeta(String name) {
        for (Meta meta : metas) {
            if (meta.getName().equals(name)) {
                return meta;
            }
        }
        return null;
    }

    /** Infos such as "source". */
    public Map<String, String> getInfos() {
        return infos;
    }

    public List<CategoryGroup> getCategoryGroups() {
        return categoryGroups;
    }

    /** The category group of that name, or null. */
    public CategoryGroup getCategoryGroup(String name) {
        for (CategoryGroup group : getCategoryGroups()) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }
}
