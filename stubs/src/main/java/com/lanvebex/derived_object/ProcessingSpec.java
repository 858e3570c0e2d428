/* Stand-in for the derived-object services (com.lanvebex.derived_object): what to compute from which input. */
package com.lanvebex.derived_object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.thbbuilderclient.status.ConvertActions;

/**
 * A processing request: the input stream ({@link #si}) and the derived objects to compute from it ({@link #actions}).
 */
public class ProcessingSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kind of input, with the actions that apply to it (as the indexing modules pair them). */
    public enum ConversionInputFormat {
        CGR(EnumSet.of(ConvertActions.OCTREE, ConvertActions.NAVREP, ConvertActions.TWODTHB, ConvertActions.SEND_TO_VISU)),
        FILE(EnumSet.of(ConvertActions.DOCPDF)),
        CADFILE(EnumSet.of(ConvertActions.XCAD)),
        DRAWING(EnumSet.of(ConvertActions.SEND_TO_VISU)),
        VPM_POINT_CLOUD(EnumSet.noneOf(ConvertActions.class)),
        /** Input known by its bounding box only. */
        BBOX(EnumSet.of(ConvertActions.OCTREE_FROM_BBOX)),
        /** Removal of the derived objects of an object: every action applies. */
        DELETE(EnumSet.allOf(ConvertActions.class));

        public final Set<ConvertActions> allowedActions;

        ConversionInputFormat(Set<ConvertActions> allowedActions) {
            this.allowedActions = Collections.unmodifiableSet(allowedActions);
        }
    }

    public final StreamInfos si;
    public final List<ConvertActions> actions;

    public ProcessingSpec(StreamInfos si, Collection<ConvertActions> actions) {
        this.si = si;
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
    }

    /** This spec as a JSON object: the stream infos' fields and an {@code actions} array. */
    public String toJson() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> field : si.fields().entrySet()) {
            appendString(sb, field.getKey()).append(':');
            Object value = field.getValue();
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Number) {
                sb.append(value);
            } else {
                appendString(sb, value.toString());
            }
            sb.append(',');
        }
        appendString(sb, "actions").append(":[");
        for (int i = 0; i < actions.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            appendString(sb, actions.get(i).name());
        }
        return sb.append("]}").toString();
    }

    private static StringBuilder appendString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"');
    }

    /** A spec whose stream infos have been completed by the indexer. */
    public static class Resolved extends ProcessingSpec {
        private static final long serialVersionUID = 1L;

        public Resolved(StreamInfos si, Collection<ConvertActions> actions) {
            super(si, actions);
        }
    }
}
