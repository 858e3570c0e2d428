/* Stand-in for the CloudView push API (com.exalead.papi.helper): the metas of a document, in push order. */
package com.exalead.papi.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaContainer implements Iterable<Meta> {

    private final List<Meta> metas = new ArrayList<>();

    public List<Meta> getList() {
        return metas;
    }

    /** First meta of that name, or null. */
    public Meta getMeta(String name) {
        for (Meta meta : metas) {
            if (meta.getName().equals(name)) {
                return meta;
            }
        }
        return null;
    }

    /** All metas of that name (empty if none). */
    public List<Meta> getMetaValues(String name) {
        List<Meta> values = new ArrayList<>();
        for (Meta meta : metas) {
            if (meta.getName().equals(name)) {
                values.add(meta);
            }
        }
        return values;
    }

    @Override
    public Iterator<Meta> iterator() {
        return metas.iterator();
    }
}
