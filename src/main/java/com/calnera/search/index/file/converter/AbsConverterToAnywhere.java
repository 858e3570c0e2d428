/*
 * Base type for converters: it holds a non-empty source path and a flag choosing streamed or
 * buffered results. Subclasses report how many output streams they produce and turn an input
 * stream into a ConverterAnswer.
 */
package com.calnera.search.index.file.converter;

import java.io.IOException;

public abstract class AbsConverterToAnywhere {
  public AbsConverterToAnywhere(String correctedFullPath, boolean streamResults) {
    if ((correctedFullPath == null) || correctedFullPath.isEmpty()) 
      throw new IllegalArgumentException("correctedFullPath can't be null or empty");
    this.correctedFullPath = correctedFullPath; 
    this.streamResults = streamResults;
  }

  public final String getCorrectedFullPath() { return this.correctedFullPath; }
  public final boolean streamResults() { return this.streamResults; }

  public abstract int getNumberOfStreams() ;
  public abstract ConverterAnswer getResult(final ConverterAnswer.InStream in) throws IOException  ;
  
  protected final String correctedFullPath;
  protected final boolean streamResults;
}
