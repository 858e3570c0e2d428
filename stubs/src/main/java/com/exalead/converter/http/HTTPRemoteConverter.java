/* Stand-in for the CloudView converter client (com.exalead.converter.http): converts documents on a convert server.
 * The stand-in converts plain text only: it returns the text of a plain-text input (UTF-8, no control characters
 * other than white space) and refuses any other input, or any mime type other than text/*, with an IOException. */
package com.exalead.converter.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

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

    public byte[] convertToNDocBuffer(InputStream input, String path, int timeout) throws IOException {
        return plainText(input, path);
    }

    public ContentStream processToStream(ContentStream input, Object... args) throws IOException {
        return bytesStream(processToBuffer(input.getStream(), args));
    }

    public byte[] processToBuffer(InputStream input, Object... args) throws IOException {
        String url = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String key = String.valueOf(args[i]);
            String value = String.valueOf(args[i + 1]);
            if (key.equals("url")) {
                url = value;
            } else if (key.equals("mime") && !value.startsWith("text/")) {
                throw new IOException("conversion failed on " + address + ": the converter stand-in converts plain text"
                        + " only, not " + value);
            }
        }
        return plainText(input, url);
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
