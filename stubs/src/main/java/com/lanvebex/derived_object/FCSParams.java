/* Stand-in for the derived-object services (com.lanvebex.derived_object): parameters of one file conversion on the FCS side. */
package com.lanvebex.derived_object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Conversion parameters sent with each file to the FCS side, keyed by file in a map; the map also holds the
 * {@link GlobalConfigForFCSSide}.
 */
public abstract class FCSParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kind of conversion asked for a file. */
    public enum ConversionInputFormat {
        /** Text extraction of a document. */
        FILE,
        /** Octree computed from a CGR by the former stack. */
        DEPRECATED_CGR,
        /** CAD file structure links. */
        CADFILE
    }

    /** V_Scale attribute of a representation: its value is the ordinal. */
    public enum VSCALE {
        NORMAL,
        LARGE,
        SMALL,
        EXTRA_LARGE,
        EXTRA_SMALL;

        /** The constants by V_Scale value. */
        public static final VSCALE[] values = values();
    }

    public static final VSCALE DEFAULT_VSCALE_VALUE = VSCALE.NORMAL;

    public final ConversionInputFormat conversionType;
    private ConfiguredServerGroup configuredServerGroup;

    protected FCSParams(ConversionInputFormat conversionType) {
        this.conversionType = conversionType;
    }

    public ConfiguredServerGroup getConfiguredServerGroup() {
        return configuredServerGroup;
    }

    public void setConfiguredServerGroup(ConfiguredServerGroup configuredServerGroup) {
        this.configuredServerGroup = configuredServerGroup;
    }

    /** Collaborative space and taxonomies of the object a file belongs to (copied on the indexed documents). */
    public static class ConfiguredServerGroup implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String collabSpace;
        private final List<String> flattenedTaxonomies;

        public ConfiguredServerGroup(String collabSpace, List<String> flattenedTaxonomies) {
            this.collabSpace = collabSpace;
            this.flattenedTaxonomies = flattenedTaxonomies == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(flattenedTaxonomies));
        }

        /** The vault is not part of a group made from a collaborative space: null. */
        public String getVault() {
            return null;
        }

        public String getCollabSpace() {
            return collabSpace;
        }

        public List<String> getFlattenedTaxonomies() {
            return flattenedTaxonomies;
        }
    }

    /** Octree settings shared by all files of a job. */
    public static class GlobalConfigForFCSSide implements Serializable {
        private static final long serialVersionUID = 1L;
        private static final String MAP_KEY = GlobalConfigForFCSSide.class.getName();

        public int octreeDepth;
        public double octreePrecision;
        public int nBuilders;
        public boolean isAutoPrecision;

        public GlobalConfigForFCSSide(int octreeDepth, double octreePrecision, int nBuilders, boolean isAutoPrecision) {
            this.octreeDepth = octreeDepth;
            this.octreePrecision = octreePrecision;
            this.nBuilders = nBuilders;
            this.isAutoPrecision = isAutoPrecision;
        }

        /** Puts this config in a job's parameter map. */
        public void putInMap(Map<String, Object> map) {
            map.put(MAP_KEY, this);
        }

        /** The config {@link #putInMap} put in a job's parameter map, or null. */
        public static GlobalConfigForFCSSide getFromMap(Map<String, ?> map) {
            Object config = map == null ? null : map.get(MAP_KEY);
            return config instanceof GlobalConfigForFCSSide ? (GlobalConfigForFCSSide) config : null;
        }
    }

    /** Text extraction of a document file. */
    public static class ForDocuments extends FCSParams {
        private static final long serialVersionUID = 1L;

        public final String format;
        public final String fileName;

        public ForDocuments(String format, String fileName) {
            super(ConversionInputFormat.FILE);
            this.format = format;
            this.fileName = fileName;
        }
    }

    /** Structure links of a CAD file. */
    public static class ForXCAD extends FCSParams {
        private static final long serialVersionUID = 1L;

        public final String format;
        public final String fileName;

        public ForXCAD(String format, String fileName) {
            super(ConversionInputFormat.CADFILE);
            this.format = format;
            this.fileName = fileName;
        }
    }

    /** A conversion of a 3D geometry. */
    public abstract static class ForGeometries extends FCSParams {
        private static final long serialVersionUID = 1L;

        public final VSCALE vScale;

        protected ForGeometries(ConversionInputFormat conversionType, VSCALE vScale) {
            super(conversionType);
            this.vScale = vScale;
        }
    }

    /** Octree of a CGR file, with what is known of its stream. */
    public static class ForOctreesWithStreamInfosOnPremise extends ForGeometries {
        private static final long serialVersionUID = 1L;

        public final String format;
        public final String filename;
        public final long fsize;
        public final boolean isFromDECOctreeModule;
        /** Watermark stamp of the CGR stream, "-1" when not known. */
        public final String cgrWMS;

        public ForOctreesWithStreamInfosOnPremise(VSCALE vScale, String format, String filename, long fsize,
                boolean isFromDECOctreeModule) {
            this(vScale, format, filename, fsize, isFromDECOctreeModule, "-1");
        }

        public ForOctreesWithStreamInfosOnPremise(VSCALE vScale, String format, String filename, long fsize,
                boolean isFromDECOctreeModule, String cgrWMS) {
            super(ConversionInputFormat.DEPRECATED_CGR, vScale);
            this.format = format;
            this.filename = filename;
            this.fsize = fsize;
            this.isFromDECOctreeModule = isFromDECOctreeModule;
            this.cgrWMS = cgrWMS;
        }
    }
}
