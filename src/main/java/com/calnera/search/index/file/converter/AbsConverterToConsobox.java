/*
 * Converters whose result is pushed as a document. Subclasses build the document, and the final
 * wrapper methods add everybody security to it, so no subclass can skip that step. The nested
 * variant adds an unconverted-document path wired the same way, a default error document of null,
 * and a fallback flag that is on.
 */
package com.calnera.search.index.file.converter;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorV1;
import com.exalead.papi.helper.Document;
import com.calnera.search.indexing.IndexingHelper;

public abstract class AbsConverterToConsobox extends AbsConverterToAnywhere {
  protected final ISDCGraphDescriptor _graphDesc = new SDCGraphDescriptorV1();
  
  protected AbsConverterToConsobox( final String correctedFullPath, final boolean streamResults) {
      super(correctedFullPath, streamResults);
  }
  
  /**
   * Produces a single output stream; subclasses may override this.
   */
  public @Override int getNumberOfStreams() { return 1; }
  public final Document getSuccessDocument(final String objectID, final String tenantId, final ConverterAnswer.Stream contentStream) {
    Document doc = createSuccessDocument(objectID, tenantId, contentStream);
    IndexingHelper.addEverybodySecurityToDocument(doc);
    return doc;
  }
  protected abstract Document createSuccessDocument(final String objectID, final String tenantId, final ConverterAnswer.Stream contentStream) ;

  /**
   * Fallback variant: when conversion is not used, callers can still push the raw content as an
   * unconverted document.
   */
  public static abstract class AbsConverterToConsoboxWithFallback extends AbsConverterToConsobox {
    protected AbsConverterToConsoboxWithFallback(String correctedFullPath, boolean streamResults) {
      super(correctedFullPath, streamResults);
    }

    public final Document getUnconvertedDocument(final String objectID, final String tenantId, final ConverterAnswer.Stream contentStream) {
      final Document doc = createUnconvertedDocument(objectID, tenantId, contentStream);
      IndexingHelper.addEverybodySecurityToDocument(doc);
      return doc;
    }

    /**
     * Not final and not secured here: the default yields no error document, and an override
     * returns its document as built.
     */
    public Document getErrorDocument(final String objectID, final String tenantId, final ConverterAnswer.Stream contentStream) {
      return null;
    }
    
    protected abstract Document createUnconvertedDocument(final String objectID, final String tenantId, final ConverterAnswer.Stream contentStream) ;
    /**
     * Always true here; subclasses may override it to turn the fallback off.
     */
    public boolean isFallbackActive() { return true; } 
  }
}
