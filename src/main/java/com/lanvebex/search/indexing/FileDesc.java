package com.lanvebex.search.indexing;

/**
 * A file of a business object described by a stream descriptor: its kernel format and file name, and the
 * watermark stamp of the stream.
 */
public class FileDesc {

    private final String format;
    private final String name;
    private final String wms;

    /**
     * Values are stored as given and unchecked, so the "-1" for a stream without a stamp must
     * already be passed in by the caller.
     */
    public FileDesc(String format, String name, String wms) {
        this.format = format;
        this.name = name;
        this.wms = wms;
    }

    public String getFormat() {
        return format;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the watermark stamp of the stream, "-1" when the descriptor has none
     */
    public String getWMS() {
        return wms;
    }
}
