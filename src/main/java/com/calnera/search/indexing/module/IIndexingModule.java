package com.calnera.search.indexing.module;

import com.lanvebex.derived_object.FCSParams;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.impl.Record;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObjectProxy;

/**
 * Only the identity and select-dependency methods are mandatory; the others default to accepting
 * every record and doing nothing.
 */
public interface IIndexingModule {

	/**
	 * Return the SDC code that identifies uniquely the <b>IIndexingModule</b>
	 * @return the SDC code
	 */
	String getSDCCode();

	/**
	 * Return the name of the indexing module
	 * @return the name of the module
	 */
	String getModuleName();

	/**
	 * Add the program fragments to the <b>SELECT</b> expand of the Expand query
	 * @return the select expand
	 */
	Set<String> getSelectDependencies();
	
	/**
	 * Ignores both the record and the dirty flag; override to skip records this module should not
	 * index.
	 */
	default boolean isApplying(VaultIndexingContext context, Record record, boolean dirty) {
		return true;
	};

	/**
	 * Apply the indexing from the information contain in <code>record</code> to
	 * fill out <code>document</code>.
	 * 
	 * @param context    the <i>VaultIndexingContext</i> representing the
	 *                   environment
	 * @param record     the input <i>Record</i>
	 * @param document   the output <i>Document</i>
	 * @throws Exception the first exception to be thrown if anything goes wrong
	 */
	default void apply(VaultIndexingContext context, Record record, Document document) throws Exception {};

	/**
	 * Compute the conversion jobs for the given record; none by default.
	 */
	default List<ConvertJob> computeConvertJobs(VaultIndexingContext context, Record record, Document document) throws Exception {
		// The returned list is immutable, so callers must copy it before adding jobs.
		return Collections.emptyList();
	}
	
	/**
	 * Creates a new <i>ConvertJob</i> with given parameters
	 * 
	 * @param id       the conversion id to identify the document format
	 * @param params   the <i>FCSParams</i>
	 * @param document the business object proxy
	 * @return the new <i>ConvertJob</i>
	 */
	default ConvertJob createConversionJob(String id, FCSParams params, BusinessObjectProxy document, String owner,
			String store) {
		// Arguments are passed to the ConvertJob unchecked.
		return new ConvertJob(id, params, document, owner, store);
	}
}
