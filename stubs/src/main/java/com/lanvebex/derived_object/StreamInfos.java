/* Stand-in for the derived-object services (com.lanvebex.derived_object): what is known of the input stream of a conversion. */
package com.lanvebex.derived_object;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The input of a derived-object computation, from least to most known: {@link Implicit} (only its kind),
 * {@link Explicit} (format and file name), {@link Resolved} (plus version and size); {@link WithBBox} for an
 * object known by its bounding box only.
 */
public abstract class StreamInfos implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Version used when a stream has no known version. */
    public static final StreamVersion DEFAULT_VERSION = new StreamVersion("", "");

    public final ProcessingSpec.ConversionInputFormat cif;

    protected StreamInfos(ProcessingSpec.ConversionInputFormat cif) {
        this.cif = cif;
    }

    /** The fields of these infos, in a fixed order, for keys and JSON. */
    Map<String, Object> fields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("cif", cif == null ? null : cif.name());
        return fields;
    }

    public static class Implicit extends StreamInfos {
        private static final long serialVersionUID = 1L;

        public Implicit(ProcessingSpec.ConversionInputFormat cif) {
            super(cif);
        }
    }

    public static class Explicit extends StreamInfos {
        private static final long serialVersionUID = 1L;

        public final String format;
        public final String filename;

        public Explicit(String format, String filename, ProcessingSpec.ConversionInputFormat cif) {
            super(cif);
            this.format = format;
            this.filename = filename;
        }

        @Override
        Map<String, Object> fields() {
            Map<String, Object> fields = super.fields();
            fields.put("format", format);
            fields.put("filename", filename);
            return fields;
        }
    }

    public static class Resolved extends Explicit {
        private static final long serialVersionUID = 1L;

        public final StreamVersion version;
        public final long size;

        public Resolved(ProcessingSpec.ConversionInputFormat cif, String format, String filename, StreamVersion version,
                long size) {
            super(format, filename, cif);
            this.version = version;
            this.size = size;
        }

        @Override
        Map<String, Object> fields() {
            Map<String, Object> fields = super.fields();
            fields.put("versionName", version == null ? null : version.name);
            fields.put("versionRevision", version == null ? null : version.revision);
            fields.put("size", size);
            return fields;
        }
    }

    public static class WithBBox extends StreamInfos {
        private static final long serialVersionUID = 1L;

        public final StreamVersion version;
        public final String phyid;

        public WithBBox(StreamVersion version, String phyid) {
            super(ProcessingSpec.ConversionInputFormat.BBOX);
            this.version = version;
            this.phyid = phyid;
        }

        @Override
        Map<String, Object> fields() {
            Map<String, Object> fields = super.fields();
            fields.put("versionName", version == null ? null : version.name);
            fields.put("versionRevision", version == null ? null : version.revision);
            fields.put("phyid", phyid);
            return fields;
        }
    }
}
