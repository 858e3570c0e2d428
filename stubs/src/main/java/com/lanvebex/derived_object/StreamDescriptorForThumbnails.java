/* Stand-in for the derived-object services (com.lanvebex.derived_object): stream descriptor of a thumbnail. */
package com.lanvebex.derived_object;

/**
 * A stream descriptor read by the thumbnail stack. Parsing the descriptor text is not stood in.
 */
public class StreamDescriptorForThumbnails {

    public final String format;
    public final String role;
    public final String latetype;
    public final String watermarkstamp;

    public StreamDescriptorForThumbnails(String format, String role, String latetype, String watermarkstamp) {
        this.format = format;
        this.role = role;
        this.latetype = latetype;
        this.watermarkstamp = watermarkstamp;
    }

    public static StreamDescriptorForThumbnails fromString(String descriptor) {
        throw new UnsupportedOperationException(
                "derived-object stand-in: parsing thumbnail stream descriptors is not stood in");
    }

    public static String marshallName(String name) {
        throw new UnsupportedOperationException(
                "derived-object stand-in: marshalling stream descriptor names is not stood in");
    }
}
