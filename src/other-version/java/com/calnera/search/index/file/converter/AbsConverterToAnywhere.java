package com.calnera.search.index.file.converter;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;

public abstract class AbsConverterToAnywhere {

	protected final Logger logger;
	protected final String correctedFullPath;
	protected final boolean streamResults;

	/**
	 * 
	 * @param correctedFullPath path of the content to convert, must not be null or empty
	 */
	public AbsConverterToAnywhere(Logger logger, final String correctedFullPath, final boolean streamResults) {
		// The path is checked before any field is set, so a null or empty path fails with
		// IllegalArgumentException even when the logger is also null.
		if (null == correctedFullPath || correctedFullPath.isEmpty()) {
			throw new IllegalArgumentException("correctedFullPath can't be null or empty");
		}
		this.correctedFullPath = correctedFullPath;
		this.logger = Objects.requireNonNull(logger, "logger");
		this.streamResults = streamResults;
	}

	public final String getCorrectedFullPath() {
		return correctedFullPath;
	}

	/**
	 * Subclasses use this to choose between returning a live stream and a fully buffered byte
	 * array from getResult.
	 */
	public final boolean streamResults() {
		return streamResults;
	}

	/**
	 * number corresponding to the number of streams returned by getResult
	 */
	public abstract int getNumberOfStreams();

	public abstract ConverterAnswer getResult(ConverterAnswer.InStream source) throws IOException;

}
