/* Stand-in for the derived-object services (com.lanvebex.derived_object): result of one action of a processing. */
package com.lanvebex.derived_object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

public class ProcessingAnswer implements Serializable {

    private static final long serialVersionUID = 1L;

    public final StreamInfos si;
    public final ConvertActions action;
    public final ThumbnailRepStatus status;
    public final int errorCode;

    public ProcessingAnswer(StreamInfos si, ConvertActions action, ThumbnailRepStatus status, int errorCode) {
        this.si = si;
        this.action = action;
        this.status = status;
        this.errorCode = errorCode;
    }

    /**
     * Key naming this answer in document URIs: the action and the stream infos' values joined by '_'
     * (for example {@code OCTREE_CGR_<format>_<filename>}).
     */
    public String getKeyForURI() {
        List<String> parts = new ArrayList<>();
        parts.add(action.name());
        for (Object value : si.fields().values()) {
            if (value != null) {
                parts.add(value.toString());
            }
        }
        return String.join("_", parts);
    }
}
