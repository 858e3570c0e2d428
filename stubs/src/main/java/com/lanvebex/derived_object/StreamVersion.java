/* Stand-in for the derived-object services (com.lanvebex.derived_object): version of a file stream. */
package com.lanvebex.derived_object;

import java.io.Serializable;
import java.util.Objects;

/** Identifies one version of a stream: a name (or id) and a revision (or label). */
public class StreamVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String name;
    public final String revision;

    public StreamVersion(String name, String revision) {
        this.name = name == null ? "" : name;
        this.revision = revision == null ? "" : revision;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamVersion)) {
            return false;
        }
        StreamVersion other = (StreamVersion) obj;
        return name.equals(other.name) && revision.equals(other.revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, revision);
    }

    @Override
    public String toString() {
        return name + "/" + revision;
    }
}
