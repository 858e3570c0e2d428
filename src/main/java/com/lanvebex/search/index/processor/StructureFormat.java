package com.lanvebex.search.index.processor;

import com.lanvebex.search.indexing.FileDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading of the stream descriptors (attribute StreamDescriptors) of the representations, such as
 * <tt>SDv2(2,'',cgr,'1090439692','1090438795','',''):SDv2(2,'ALTERNATIVE',SVG,...)</tt>: each descriptor gives
 * the format, role, late type, watermark stamp, synchro stamp, file type and file name of a stream.
 */
public final class StructureFormat {

    /**
     * This watermark stamp is used when a descriptor gives none or an empty one.
     */
    private static final String NO_WMS = "-1";

    /**
     * Formats of the cgr streams.
     */
    public enum CGRType {
        REP_3D_FORMAT1("1"),
        REP_3D_FORMAT2("2"),
        THREEDTHB_FORMAT("4"),
        TWODTHB_FORMAT("6"),
        REP_DEC("CGR");

        private final String format;

        CGRType(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }
    }

    /**
     * @return the cgr file of the representation, format "2" first then format "1", null if none
     */
    public static FileDesc getCgrFileDesc(String physicalId, String streamDescriptors) throws Exception {
        // Format "2" is preferred over "1", and the late type is compared ignoring case.
        FileDesc fileDesc = getFileDesc(physicalId, streamDescriptors, CGRType.REP_3D_FORMAT2.getFormat(), "cgr");
        if (fileDesc == null) {
            fileDesc = getFileDesc(physicalId, streamDescriptors, CGRType.REP_3D_FORMAT1.getFormat(), "cgr");
        }
        return fileDesc;
    }

    /**
     * @return the light drawing (udl) file of the drawing, format "2" first then format "1", null if none
     */
    public static FileDesc getUDLFileDesc(String physicalId, String streamDescriptors) throws Exception {
        FileDesc fileDesc = getFileDesc(physicalId, streamDescriptors, CGRType.REP_3D_FORMAT2.getFormat(), "udl");
        if (fileDesc == null) {
            fileDesc = getFileDesc(physicalId, streamDescriptors, CGRType.REP_3D_FORMAT1.getFormat(), "udl");
        }
        return fileDesc;
    }

    /**
     * @return the file of the first stream of the given format and late type (any late type if empty)
     */
    private static FileDesc getFileDesc(String physicalId, String streamDescriptors, String format, String lateType) throws Exception {
        if (streamDescriptors == null || streamDescriptors.isEmpty()) {
            return null;
        }
        // Descriptors are separated by ':'. Empty pieces, such as from a trailing ':', are
        // skipped.
        for (String descriptor : streamDescriptors.split(":")) {
            if (descriptor.isEmpty()) {
                continue;
            }
            final int open = descriptor.indexOf('(');
            // lastIndexOf is used so that parentheses inside fields do not end the field list
            // early. A missing parenthesis throws.
            final int close = descriptor.lastIndexOf(')');
            if (open < 0 || close < open) {
                throw new Exception("Failed to parse stream descriptor: " + descriptor);
            }
            final String version = descriptor.substring(0, open);
            final String[] fields = splitFields(descriptor.substring(open + 1, close));
            // Fewer than three fields throw even before the format is compared.
            if (fields.length < 3) {
                throw new Exception("Failed to parse stream descriptor: " + descriptor);
            }
            final String aFormat = unquote(fields[0]);
            final String role = unquote(fields[1]);
            final String aLateType = unquote(fields[2]);
            // The first matching descriptor wins. Non-matching ones are skipped before the version
            // check, so their version is never validated.
            if (!format.equals(aFormat) || (!lateType.isEmpty() && !lateType.equalsIgnoreCase(aLateType))) {
                continue;
            }
            String wms = NO_WMS;
            String fileName = null;
            // The watermark is at index 3 in both versions. The file name is at 5 for SDv1 and at
            // 6 for SDv2 and SDv3. "SDV0", as spelled, keeps "-1" and no file name. Other
            // versions, or too few fields, throw.
            if ("SDv1".equals(version) && fields.length >= 6) {
                wms = unquote(fields[3]);
                fileName = unquote(fields[5]);
            } else if (("SDv2".equals(version) || "SDv3".equals(version)) && fields.length >= 7) {
                wms = unquote(fields[3]);
                fileName = unquote(fields[6]);
            } else if (!"SDV0".equals(version)) {
                throw new Exception("Failed to parse stream descriptor: " + descriptor);
            }
            final StringBuilder mxFileName = new StringBuilder();
            // Example: physical id "P", role "ALTERNATIVE", format "cgr" and file "a.cgr" give
            // "P_'ALTERNATIVE'.cgr=a.cgr". Without a file name, the "=" part is left out.
            mxFileName.append(physicalId).append("_'").append(role).append("'.").append(aFormat);
            if (fileName != null && !fileName.isEmpty()) {
                mxFileName.append('=').append(fileName);
            }
            return new FileDesc(aFormat, mxFileName.toString(), wms.isEmpty() ? NO_WMS : wms);
        }
        return null;
    }

    // fields separated by commas, a quoted field may hold commas and doubled quotes
    private static String[] splitFields(String text) {
        final List<String> fields = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Quotes stay in the field for unquote. A doubled quote toggles twice, so the field
            // stays quoted.
            if (c == '\'') {
                quoted = !quoted;
                current.append(c);
            } else if (c == ',' && !quoted) {
                fields.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last field is always added, so empty text gives one empty field.
        fields.add(current.toString());
        return fields.toArray(new String[0]);
    }

    private static String unquote(String field) {
        final String f = field.trim();
        if (f.length() >= 2 && f.charAt(0) == '\'' && f.charAt(f.length() - 1) == '\'') {
            // Example: 'it''s' becomes it's.
            return f.substring(1, f.length() - 1).replace("''", "'");
        }
        return f;
    }

    private StructureFormat() {
    }
}
