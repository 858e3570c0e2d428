/* Stand-in for the CloudView push API (com.exalead.papi.helper): a document to push (URI, stamp, metas, parts, directives). */
package com.exalead.papi.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Document {

    private String uri;
    private String stamp;
    private final MetaContainer metas = new MetaContainer();
    private final PartContainer parts = new PartContainer();
    private final Map<String, List<String>> directives = new LinkedHashMap<>();

    public Document(String uri) {
        this(uri, null);
    }

    public Document(String uri, String stamp) {
        this.uri = uri;
        this.stamp = stamp;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public void addMeta(String name, String value) {
        metas.getList().add(new Meta(name, value));
    }

    public void addMeta(Meta meta) {
        metas.getList().add(meta);
    }

    /** Removes every meta of that name. */
    public void deleteMeta(String name) {
        for (Iterator<Meta> it = metas.getList().iterator(); it.hasNext();) {
            if (it.next().getName().equals(name)) {
                it.remove();
            }
        }
    }

    public MetaContainer getMetaContainer() {
        return metas;
    }

    public void addPart(Part part) {
        parts.getList().add(part);
    }

    public PartContainer getPartContainer() {
        return parts;
    }

    public void addCustomDirective(String key, String value) {
        directives.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public Set<Map.Entry<String, List<String>>> getDirectiveContainer() {
        return directives.entrySet();
    }

    @Override
    public String toString() {
        return "Document[uri=" + uri + ", metas=" + metas.getList() + ", parts=" + parts.getList().size() + "]";
    }

    /** The parts of a document, in push order. */
    public static class PartContainer {

        private final List<Part> parts = new ArrayList<>();

        public List<Part> getList() {
            return parts;
        }
    }
}
