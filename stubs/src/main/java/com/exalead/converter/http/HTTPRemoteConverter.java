/* Stand-in for the CloudView converter client (com.exalead.converter.http): converts documents on a convert server.
 * The stand-in converts plain text only: it returns the text of a plain-text input (UTF-8, no control characters
 * other than white space) and refuses any other input, or any mime type other than text/* and the octree one, with
 * an IOException.
 * Octree requests (mime model/exalead-CGR-v1): the 3D converter computes octrees from the CGR's geometry; the
 * stand-in computes no geometry. It answers the zip the octree client reads: report.xml with the size of the input
 * (CGR_INPUT_SIZE: the file named by plugin.octree.filepath, else the stream) and of the octree entry, and no
 * triangle count; and an "octree" entry that is a line of text naming the request (docid, maxdepth, precision,
 * v_scale) and the input's size, not an octree. */
package com.exalead.converter.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HTTPRemoteConverter {

    /** A converted (or to be converted) content. */
    public interface ContentStream {

        InputStream getStream() throws IOException;

        long getStreamLength();
    }

    private final String address;

    public HTTPRemoteConverter(String address) {
        this.address = address;
    }

    public ContentStream convertToNDocStream(ContentStream input, String path, int timeout) throws IOException {
        return bytesStream(convertToNDocBuffer(input.getStream(), path, timeout));
    }

    /**
     * This stub makes no request to the address and ignores the timeout, unlike the real client,
     * which has a convert server do the conversion. It only checks that the input is plain text
     * and returns that text.
     */
    public byte[] convertToNDocBuffer(InputStream input, String path, int timeout) throws IOException {
        return plainText(input, path);
    }

    public ContentStream processToStream(ContentStream input, Object... args) throws IOException {
        return bytesStream(processToBuffer(input.getStream(), args));
    }

    public byte[] processToBuffer(InputStream input, Object... args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(String.valueOf(args[i]), String.valueOf(args[i + 1]));
        }
        String mime = options.getOrDefault("mime", "text/plain");
        if (mime.equals("model/exalead-CGR-v1")) {
            return octreeZip(input, options);
        }
        if (!mime.startsWith("text/")) {
            throw new IOException("conversion failed on " + address + ": the converter stand-in converts plain text"
                    + " (and answers octree requests) only, not " + mime);
        }
        return plainText(input, options.get("url"));
    }

    /** The octree answer: report.xml and the "octree" entry (see the top of the file); no geometry is computed. */
    private byte[] octreeZip(InputStream input, Map<String, String> options) throws IOException {
        // a converter on the file server's host reads the CGR from the request's path (the stream is then a placeholder)
        Path cgr = Paths.get(options.getOrDefault("plugin.octree.filepath", ""));
        long size;
        try (InputStream in = input) {
            size = Files.isRegularFile(cgr) ? Files.size(cgr) : in.transferTo(OutputStream.nullOutputStream());
        }
        StringBuilder octree = new StringBuilder("no octree: the converter stand-in computes no geometry;");
        for (String option : new String[] { "docid", "maxdepth", "precision", "v_scale" }) {
            octree.append(' ').append(option).append('=').append(options.get("plugin.octree." + option));
        }
        byte[] octreeBytes = octree.append(" cgrsize=").append(size).toString().getBytes(StandardCharsets.UTF_8);
        String report = "<OctreeReport><SUCCESS_CATReadCGR/><INFO_CATReadCGR CGR_INPUT_SIZE=\"" + size
                + "\"/><SUCCESS_ConvertRep/><INFO_ConvertRep OCTREE_DATA_SIZE=\"" + octreeBytes.length + "\"/></OctreeReport>";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("report.xml"));
            out.write(report.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("octree"));
            out.write(octreeBytes);
        }
        return zip.toByteArray();
    }

    private byte[] plainText(InputStream input, String path) throws IOException {
        byte[] data;
        try (InputStream in = input) {
            data = in.readAllBytes();
        }
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            throw notPlainText(path);
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isISOControl(c) && !Character.isWhitespace(c)) {
                throw notPlainText(path);
            }
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private IOException notPlainText(String path) {
        return new IOException("conversion failed on " + address + ": the converter stand-in converts plain text only, "
                + (path == null ? "the input" : path) + " is not plain text");
    }

    private static ContentStream bytesStream(byte[] data) {
        return new ContentStream() {
            @Override
            public InputStream getStream() {
                return new ByteArrayInputStream(data);
            }

            @Override
            public long getStreamLength() {
                return data.length;
            }
        };
    }
}
