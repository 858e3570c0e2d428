package com.calnera.search.index.file.converter;

import com.lanvebex.search.index.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.graph.SDCGraphDescriptorV1;
import com.exalead.papi.helper.Document;
import com.calnera.search.indexing.IndexingHelper;

import org.slf4j.Logger;

/**
 *
 *	An instance of this class will create and return the Consobox representation of a given content stream
 *
 */
public abstract class AbsConverterToConsobox extends AbsConverterToAnywhere {

	/**
	 * Each converter instance gets its own V1 descriptor, which is used to build document URIs and
	 * node types.
	 */
	protected final ISDCGraphDescriptor _graphDesc = new SDCGraphDescriptorV1();

	protected AbsConverterToConsobox(final Logger logger, final String correctedFullPath, final boolean streamResults) {
		super(logger, correctedFullPath, streamResults);
	}

	/**
	 * Always one, because FileConverterSDC and OctreeConverter each wrap their output in a single
	 * stream.
	 */
	@Override
	public int getNumberOfStreams() {
		return 1;
	}

	/**
	 * get corresponding success document, with everybody security added
	 * 
	 * @param objectUUID renditions are attached to an object ID
	 * @param tenant
	 * @param content the data for the doc to be created
	 * @return
	 */
	public final Document getSuccessDocument(final String objectUUID, final String tenant,
			final ConverterAnswer.Stream content) {
		// This method is final so every success document gets everybody security after the
		// subclass builds it. Subclasses only supply createSuccessDocument.
		Document doc = createSuccessDocument(objectUUID, tenant, content);
		IndexingHelper.addEverybodySecurityToDocument(doc);
		return doc;
	}

	protected abstract Document createSuccessDocument(final String objectUUID,
			final String tenant, final ConverterAnswer.Stream content);

	/**
	 * Provides a common interface to ask for a Document in case of conversion
	 * problem or a success Document
	 *
	 */
	public abstract static class AbsConverterToConsoboxWithFallback extends AbsConverterToConsobox {

		protected AbsConverterToConsoboxWithFallback(final Logger logger, final String correctedFullPath,
				final boolean streamResults) {
			super(logger, correctedFullPath, streamResults);
		}

		/**
		 * get an unconverted document
		 * 
		 * @param objectUUID the original object UUID to which this resulting file
		 *                   belongs
		 * @param tenant     the tenant
		 * @param content    the original data to index
		 * @return
		 */
		public final Document getUnconvertedDocument(final String objectUUID,
				final String tenant, final ConverterAnswer.Stream content) {
			// Security is added here, as in getSuccessDocument. getErrorDocument adds none, and it
			// returns null unless a subclass overrides it.
			Document doc = createUnconvertedDocument(objectUUID, tenant, content);
			IndexingHelper.addEverybodySecurityToDocument(doc);
			return doc;
		}

		/**
		 * 
		 * @param objectUUID the original object UUID to which this resulting file
		 *                   belongs
		 *
		 * @param tenant
		 * @param content
		 * @return null unless overridden
		 */
		public Document getErrorDocument(final String objectUUID, final String tenant,
				final ConverterAnswer.Stream content) {
			// to be overridden in actual instances
			return null;
		}

		protected abstract Document createUnconvertedDocument(final String objectUUID,
				final String tenant, final ConverterAnswer.Stream content);

	}

}
