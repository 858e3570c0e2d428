/*
 * Carries a converter's outcome: a list of output streams, an optional exception and a map of
 * status per action. Each output type implements Stream and reports a Format whose code getStream
 * matches. Streamed results wrap a live input stream, byte-array results hold their data in
 * memory, and ObjectBidonStream carries an object with no bytes. When no stream has the requested
 * code, getStream turns the stored exception into a MissingStreamException.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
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

	/**
	 * converter output stream format type
	 *
	 */
	public static enum Format {
		/**
		 * Codes are not unique: THUMBNAIL and ASSEMBLYTHUMBNAIL share 6, and XCADINFO and XCVZIP
		 * share 9, so a lookup by code returns whichever such stream was added first.
		 */
		THUMBNAIL("6"), NAVREP("4"), OCTREE("5"), UNCONVERTED("-1"), XCADINFO("9"), XCVZIP("9"),
		ASSEMBLYTHUMBNAIL("6"), DOCUMENT("7"), CGR("2");
		public final String formatStr;

		Format(final String v) {
			formatStr = v;
		}

	}

	public static interface Stream extends ContentStreamSafe, AutoCloseable {
		Format getFormat();
	}

	/**
	 * InStream is converter input; getStream and getStreamUnsafe return the same stream, and the
	 * physical id only travels along with it.
	 */
	public static class InStream implements HTTPRemoteConverter.ContentStream, AutoCloseable {

		/**
		 * In addition to the stream and its length, an ID for that stream is kept,
		 * typically the physical id.
		 * 
		 * @param stream
		 */
		public InStream(final InputStream stream, final long length, final String physicalID) {
			this.stream = stream;
			this.size = length;
			this.phyid = physicalID;
		}

		private final InputStream stream;
		private final long size;
		public final String phyid;

		@Override
		public InputStream getStream() {
			return stream;
		}

		@Override
		public long getStreamLength() {
			return size;
		}

		@Override
		public void close() throws Exception {
			stream.close();
		}

		public InputStream getStreamUnsafe() {
			return stream;
		}
	}

	/**
	 * No bytes stand behind this stream: canRead is false, length is 0, both stream getters return
	 * null and close does nothing, so readers must check canRead first.
	 */
	public static class ObjectBidonStream implements Stream {
		private static final long serialVersionUID = 5531077104694098352L;

		public interface IObject {
		}

		public final IObject o;
		public final Format format;

		public ObjectBidonStream(IObject object, Format format) {
			this.o = object;
			this.format = format;
		}

		@Override
		public ContentInputStream getContentInputStream() throws IOException {
			return null;
		}

		@Override
		public boolean canRead() {
			return false;
		}

		@Override
		public Format getFormat() {
			return format;
		}

		@Override
		public InputStream getStream() {
			return null;
		}

		@Override
		public long getStreamLength() {
			return 0;
		}

		@Override
		public void close() throws Exception {
		}

	}

	public static class StreamedContentStream implements Stream {
		private static final long serialVersionUID = 1L;
		public final Format format;
		private final InputStream stream;
		private final long size;

		public StreamedContentStream(final HTTPRemoteConverter.ContentStream stream, final Format format) throws IOException {
			this.format = format;
			// The source's stream and length are taken once here, and the source itself is not
			// kept.
			this.stream = stream.getStream();
			this.size = stream.getStreamLength();
		}

		public StreamedContentStream(final InputStream stream, final Format format, final long size) {
			this.format = format;
			this.stream = stream;
			this.size = size;
		}

		@Override
		public Format getFormat() {
			return format;
		}

		@Override
		public boolean canRead() {
			// A size of 0 or below reports unreadable, whatever the stream actually holds.
			return size > 0;
		}

		@Override
		public InputStream getStream() {
			return stream;
		}

		@Override
		public long getStreamLength() {
			return size;
		}

		@Override
		public void close() throws Exception {
			stream.close();
		}

		@Override
		public ContentInputStream getContentInputStream() throws IOException {
			// Each call wraps the same stream, so bytes read through one wrapper are gone for the
			// next.
			return new ContentInputStreamContainer(stream, size);
		}
	}

	public static class ByteArrayContentStream extends com.exalead.papi.helper.stream.ByteArrayContentStream
			implements Stream {
		private static final long serialVersionUID = 1L;

		public ByteArrayContentStream(final byte[] input, final Format format) {
			super(input);
			this.format = Objects.requireNonNull(format, "format");
		}

		@Override
		public Format getFormat() {
			return format;
		}

		private final Format format;

		/**
		 * close does nothing; the data stays in the byte array.
		 */
		@Override
		public void close() throws Exception {
		}

		public static class WithHash extends ByteArrayContentStream {
			private static final long serialVersionUID = 3937148711869317592L;

			/**
			 * The hash is computed once, as the MD5 digest of data encoded in Base64; a 16-byte
			 * digest gives 24 characters ending in ==.
			 */
			public WithHash(byte[] data, Format format) {
				super(data, format);
				String ret = "NoSuchAlgorithmException";
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					byte[] digest = md.digest(data);
					ret = enc.encodeToString(digest);
				} catch (NoSuchAlgorithmException e) {
				}
				// If MD5 is unavailable, the hash is the text NoSuchAlgorithmException and
				// construction still succeeds.
				hash = ret;

			}

			private final String hash;

			public String getHash() {
				return hash;
			}

			private static final Base64.Encoder enc = Base64.getEncoder();

		}
	}

	/**
	 * Stream references are copied into this answer's own list, so later changes to the caller's
	 * list do not reach it.
	 */
	public ConverterAnswer(ArrayList<Stream> streams) {
		this.streams.addAll(streams);
	}

	public ConverterAnswer(final ArrayList<Stream> streams, Exception e) {
		this.streams.addAll(streams);
		this.exception = e;
	}

	public static class MissingStreamException extends Exception {
		MissingStreamException(final String str) {
			super(str);
		}

		MissingStreamException(final Throwable t) {
			super(t);
		}

		/**
		 * With a cause, the cause's message is appended after " - "; when built from a cause
		 * alone, the message already holds the cause's string form.
		 */
		public String toString() {
			return (null == this.getCause()) ? this.getMessage()
					: this.getMessage() + " - " + this.getCause().getMessage();
		}
	}

	/**
	 * objectsThatAreKO collects one or many object IDs from the constructor, beside either an
	 * exception or a result stream.
	 */
	public static class NoLocalConverterAnswer extends ConverterAnswer {

		public final List<String> objectsThatAreKO = new ArrayList<>();

		public NoLocalConverterAnswer(Exception e, final String objectID) {
			super(e);
			objectsThatAreKO.add(objectID);
		}

		public NoLocalConverterAnswer(Exception e, final List<String> objectids) {
			super(e);
			objectsThatAreKO.addAll(objectids);
		}

		public NoLocalConverterAnswer(ConverterAnswer.Stream result, final String objectid) {
			super(result);
			objectsThatAreKO.add(objectid);
		}

	}

	public static class MissingConverterException extends MissingStreamException {

		public MissingConverterException(final String str) {
			super(str);
		}

	}

	/**
	 * Default builder without stream
	 * 
	 * @param e to keep the original cause of the problem
	 */
	public ConverterAnswer(Exception e) {
		this.exception = e;
	}

	public ConverterAnswer() {
	}

	/**
	 * Default builder with stream
	 */
	public ConverterAnswer(ConverterAnswer.Stream result) {
		streams.add(result);
	}

	public ConverterAnswer(ConverterAnswer.Stream result, Exception e) {
		streams.add(result);
		this.exception = e;
	}

	public Exception getException() {
		return exception;
	}

	// Exception associated with this converter, set to NULL if absent
	// Exception that truly represents the error cause (if any)
	private Exception exception = null;

	/**
	 * 
	 * @return true if an exception is set
	 */
	public boolean hasException() {
		return null != exception;
	}

	public boolean hasStreams() {
		return streams.size() > 0;
	}

	/**
	 * Returns the first stream, in insertion order, whose format code equals kind. Otherwise a
	 * stored MissingStreamException is rethrown as is, and any other stored exception, or null,
	 * becomes the cause of a new one.
	 */
	public Stream getStream(final String kind) throws MissingStreamException {
		for (final Stream stream : this.streams) {
			if (stream.getFormat().formatStr.equals(kind)) {
				return stream;
			}
		}

		if (this.exception instanceof MissingStreamException) {
			throw (MissingStreamException) this.exception;
		}

		throw new MissingStreamException(this.exception);
	}

	/**
	 * Replaces any earlier exception, so a later miss in getStream rethrows this one.
	 */
	public void setMissingStreamException(final String errorMsg) {
		this.exception = new MissingStreamException(errorMsg);
	}
	
	public final ArrayList<Stream> streams = new ArrayList<>();
	 
	/**
	 * Starts empty in every answer; no constructor fills it.
	 */
	public final Map<AnswerMessageWrapper.ConvertActions, AnswerMessageWrapper.ThumbnailRepStatus> actionStatus = new HashMap<>();
	
}
