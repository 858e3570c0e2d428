/*
 * Carries the result of one conversion: a list of typed output streams, an optional exception and
 * a map of action statuses. The stream types are InStream for input, a placeholder that carries an
 * object instead of bytes, a wrapper over a live InputStream, and in-memory byte arrays,
 * optionally with an MD5 hash. getStream finds an output by its format code and, when it is
 * missing, reports the stored exception as a MissingStreamException. NoLocalConverterAnswer also
 * records which object IDs failed.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.papi.helper.stream.ContentInputStream;
import com.exalead.papi.helper.stream.ContentInputStreamContainer;
import com.exalead.papi.helper.stream.ContentStreamSafe;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConverterAnswer {
  public enum Format {
    /**
     * THUMBNAIL and ASSEMBLYTHUMBNAIL share a code, so getStream, which matches on the code,
     * returns whichever of the two comes first.
     */
    THUMBNAIL("6"),
    NAVREP("4"),
    OCTREE("5"),
    UNCONVERTED("-1"),
    XCADINFO("9"),
    ASSEMBLYTHUMBNAIL("6"),
    DOCUMENT("7"),
    CGR("2");

    public final String formatStr;
    private Format(String formatStr) { this.formatStr = formatStr; }
  }

  public static class InStream implements HTTPRemoteConverter.ContentStream, AutoCloseable {
    /**
     * actualSize defaults to the reported length when the caller gives only one size.
     */
    public InStream(InputStream s, long size, final String phyid) { this(s, size, phyid, size); }
    /**
     * size is what getStreamLength reports; actualSize is kept in a separate public field.
     */
    public InStream(InputStream s, long size, final String phyid, final long actualSize) { 
      stream = s; 
      this.size = size; 
      this.phyid = phyid;
      this.actualSize = actualSize;
    }

    @Override public InputStream getStream() { return stream; }
    @Override public long getStreamLength() { return size; }
    /**
     * Closing the wrapper closes the underlying InputStream.
     */
    @Override public void close() throws Exception { stream.close(); }

    public final String phyid;
    public final long actualSize;

    public InputStream getStreamUnsafe() { return stream; } 

    private final InputStream stream;
    private final long size; 
  }

  public interface Stream extends ContentStreamSafe, AutoCloseable {
    public Format getFormat();
  }

  /**
   * Placeholder stream with no bytes: its stream is null, its length 0 and canRead false, and
   * close does nothing; it only carries an object and a format.
   */
  public static class ObjectBidonStream implements Stream {
    @Override public InputStream getStream() { return null; }
    @Override public long getStreamLength() { return 0L; }
    @Override public void close() throws Exception {  }
    public ContentInputStream getContentInputStream() throws IOException { return null; }
    public boolean canRead() { return false; }

    public interface IObject {}

    public ObjectBidonStream(IObject o, Format f) { this.o = o; format = f; }
    public Format getFormat() { return format; }
    
    public final IObject o;

    public final Format format;
    private static final long serialVersionUID = 5531077104694098352L;
  }
  /** Wraps a {@link HTTPRemoteConverter.ContentStream} as a {@link Stream} instance */
  public static class StreamedContentStream implements Stream {
    private static final long serialVersionUID = 1L;
    public StreamedContentStream(InputStream stream, Format format, long size) {  this.format = format; this.stream = stream; this.size = size; }
    /**
     * Reads the source's stream and length once, here; later changes to the source are not seen.
     */
    public StreamedContentStream(HTTPRemoteConverter.ContentStream cs, Format format) throws IOException { 
      this.format = format;
      this.stream = cs.getStream(); 
      this.size = cs.getStreamLength();
    }

    @Override public Format getFormat() { return format; }
    @Override public InputStream getStream() { return stream; }
    @Override public long getStreamLength() { return size; }
    @Override public void close() throws Exception { stream.close(); }

    /**
     * A zero or negative size makes the stream count as unreadable.
     */
    public boolean canRead() { return size > 0; }
    /**
     * Each call wraps the same InputStream instead of reopening it, so the bytes can be consumed
     * only once across calls.
     */
    public ContentInputStream getContentInputStream() throws IOException { return new ContentInputStreamContainer(this.stream, this.size); }

    public final Format format;
    private final InputStream stream;
    private final long size;
  }

  public static class ByteArrayContentStream extends com.exalead.papi.helper.stream.ByteArrayContentStream implements Stream {
    private static final long serialVersionUID = 1L;
    /**
     * A null format fails at construction, so getStream can call getFormat on this stream without
     * a null check.
     */
    public ByteArrayContentStream(byte[] data, Format format) { super(data); this.format = Objects.requireNonNull(format, "format"); }
    @Override public Format getFormat() { return format; }
    public @Override void close() throws Exception {}
    
    /** Computes the MD5 hash of the data */
    public static class WithHash extends ByteArrayContentStream {
		private static final long serialVersionUID = 3937148711869317592L;
		private static final Base64.Encoder enc = Base64.getEncoder();

      /**
       * The hash is the Base64 form of the 16-byte MD5 digest, always 24 characters; if MD5 is
       * unavailable the field keeps the marker string set first.
       */
      public WithHash(byte[] data, Format format) {
        super(data, format);
        String temp = "NoSuchAlgorithmException";
        try {
          final MessageDigest md = MessageDigest.getInstance("MD5");
          temp = enc.encodeToString(md.digest(data));
        } catch (NoSuchAlgorithmException e) { }
        hash = temp;
      }
      public String getHash() { return this.hash; }
      private final String hash;
    }
    private final Format format;
  }

  public static class MissingStreamException extends Exception {
    /**
     * Package-private, so only code in this package creates these directly; the public subclass is
     * open to all.
     */
    MissingStreamException(String reason) { super(reason); }
    MissingStreamException(Throwable cause) { super(cause); }
    /**
     * Built from a cause, Exception's message is the cause's toString, so the result reads as the
     * cause's class and message, then " - " and its message again.
     */
    @Override public String toString() {
      if (getCause() == null) return  getMessage(); 
      else return getMessage() + " - " + getCause().getMessage();
    }
  }
  public static class MissingConverterException extends MissingStreamException {
    public MissingConverterException(String reason) { super(reason); }
  }
  
  
  /**
   * Answer that records the IDs of objects that could not be converted locally, alongside a stream
   * or an exception.
   */
  public static class NoLocalConverterAnswer extends ConverterAnswer {
    public final List<String> objectsThatAreKO = new ArrayList<String>();

    public NoLocalConverterAnswer(ConverterAnswer.Stream stream, String objectID) {
      super(stream);
      objectsThatAreKO.add(objectID);
    }
    public NoLocalConverterAnswer(Exception e, String objectID) {
      super(e);
      objectsThatAreKO.add(objectID);
    }
    public NoLocalConverterAnswer(Exception e, List<String> objectIDs) {
      super(e);
      objectsThatAreKO.addAll(objectIDs);
    }
  }

  public ConverterAnswer() { }
  /**
   * Copies the elements into this answer's own list; the caller's list is not kept.
   */
  public ConverterAnswer(ArrayList<Stream> streams) { this.streams.addAll(streams); }
  public ConverterAnswer(ArrayList<Stream> streams, Exception exception) { 
    this.streams.addAll(streams); 
    this.exception = exception;  
  }
  public ConverterAnswer(Stream stream) { this.streams.add(stream); }
  public ConverterAnswer(Stream stream, Exception exception) {
    this.streams.add(stream);
    this.exception = exception;
  }
  public ConverterAnswer(Exception exception) { this.exception = exception; }

  public Exception getException() { return exception; }
  public boolean hasException() { return exception != null; }
  public boolean hasStreams() { return streams.size() > 0; }

  /**
   * Returns the first stream whose code equals the argument. If none matches, a stored
   * MissingStreamException is rethrown as is, and any other stored exception, or null, becomes the
   * cause of a new one; e.g. an answer holding only a DOCUMENT stream and no exception throws a
   * MissingStreamException with a null cause for any other code.
   */
  public Stream getStream(String format) throws MissingStreamException { 
    for (final Stream stream : streams) if (stream.getFormat().formatStr.equals(format)) return stream;
    if (exception instanceof MissingStreamException) throw (MissingStreamException) exception; 
    throw new MissingStreamException(exception);
  }

  /**
   * Replaces any exception already stored, including one passed to a constructor.
   */
  public void setMissingStreamException(String reason) { this.exception = new MissingStreamException(reason); }
  
  public final ArrayList<Stream> streams = new ArrayList<Stream>();
  private Exception exception = null;
  /**
   * Starts empty; nothing in this class writes to it.
   */
  public final Map<ConvertActions, ThumbnailRepStatus> actionStatus = new HashMap<ConvertActions, ThumbnailRepStatus>();
}
