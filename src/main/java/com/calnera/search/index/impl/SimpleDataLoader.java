package com.calnera.search.index.impl;

import com.calnera.jdl.bosSelectArraySt;
import com.calnera.jdl.bosSelectDataLoader;
import com.calnera.jdl.bosSelectObjectsDataSt;
import com.calnera.jdl.bosSelectableMapSt;
import com.calnera.search.Log;
import com.calnera.search.exception.IndexingDataLoadingException;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.util.StringUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * An implementation of {@link DataLoader} backed by a {@link bosSelectDataLoader}
 * allowing to load different data for business object or relationship to index. This data loader implementation is
 * using the {@link bosSelectableMapSt} statements passed when instantiating an object
 * to build the response and return a {@link Record} array.
 */
public final class SimpleDataLoader extends DataLoader {
	/**
	 * Empty input returns this shared array without calling the loader.
	 */
	private static final Record[] EMPTY_RECORD_ARRAY = new Record[0];

	private final bosSelectDataLoader loader;
	/**
	 * This single builder holds per-record state between withKeyValues and recycle, so calls to
	 * load on one instance must not overlap.
	 */
	private final Record.Builder<? extends Record> builder;

	/**
	 * Constructor
	 * 
	 * @param context {@link Context} on which to open a connection to load data.
	 * @param loadBusinessObject <tt>boolean</tt> representing whether we need to load business object (<tt>true</tt>)
	 * or relationship (<tt>false</tt>)
	 * @param selectableMapStmtList {@link List} of {@link bosSelectableMapSt} containing the mapping
	 * between designed types and Select statements to execute to load data for this type.
	 * @param allowPartial <tt>boolean</tt> passed to the initialization of the {@link bosSelectDataLoader}
	 * @param loadDurationWarningInS {@link int} representing the threshold in seconds used to log a warning about
	 * data loading duration.
	 * @param matrixDateFormatter {@link DateTimeFormatter} used to handle data giving date in mx_normal representation
	 * and converting it
	 * @throws MatrixException in case of Matrix or technical error.
	 */
	public SimpleDataLoader(Context context, boolean loadBusinessObject,
			List<bosSelectableMapSt> selectableMapStmtList, boolean allowPartial, int loadDurationWarningInS, DateTimeFormatter matrixDateFormatter) throws MatrixException {
		super(context, loadBusinessObject, allowPartial, loadDurationWarningInS);
		Objects.requireNonNull(selectableMapStmtList, "selectableMapStmtList");
		Objects.requireNonNull(matrixDateFormatter, "matrixDateFormatter");

		try {
			// The loader is allocated on loadContext's session, and close() frees it on that same
			// session.
			this.loader = this.loadContext.getInterface().allocSelectDataLoader(this.loadContext.getSession());
			this.loader.init(loadBusinessObject, selectableMapStmtList.toArray(new bosSelectableMapSt[selectableMapStmtList.size()]), allowPartial);
		}  catch (Exception j2ce) {
			Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "An error happened while initializing the data loader: " + j2ce.getMessage(), j2ce);
			throw new MatrixException(j2ce);
		}

		// The builder matches the kind being loaded: BusinessObjectRecord for business objects,
		// RelationshipRecord otherwise.
		this.builder = this.loadBusinessObject ? new BusinessObjectRecord.Builder(matrixDateFormatter) : new RelationshipRecord.Builder(matrixDateFormatter);
	}

	/* (non-Javadoc)
	 * @see com.calnera.search.index.impl.DataLoader#load(java.util.List)
	 */
	@Override
	public Record[] load(final List<LatticeObject> latticeObjects) throws IndexingDataLoadingException {
		if (latticeObjects.isEmpty()) {
			return EMPTY_RECORD_ARRAY;
		}

		final long startTS = System.nanoTime();
		// Ids and types alternate in the array, for example [id1, type1, id2, type2].
		final String[] ids = SimpleDataLoader.convertLatticeObjectToDataLoaderInput(latticeObjects);
		try {

			final String recordIds = latticeObjects.stream().map(LatticeObject::toString).collect(Collectors.joining(","));
			Log.BLOGGER.info(Log.getTenantMarker(this.tenant), "On tenant:{}, loading data for the record(s): {}", this.tenant, recordIds);

			// load the data
			final bosSelectObjectsDataSt result = loader.load(ids);

			final long duration = System.nanoTime() - startTS;
			// This only logs a warning; the loaded result is still processed.
			if (duration > this.loadDurationWarningInNS) {
				Log.BLOGGER.warn(Log.getTenantMarker(this.tenant), "Took '{}' to load the following record(s) '{}'",
						StringUtils.nanosecondsToString(duration), recordIds);
			}

			// A null result raises a NullPointerException, which the catch below wraps in a
			// RuntimeException rather than an IndexingDataLoadingException.
			if (result == null) {
				// catastrophic error occurred
				throw new NullPointerException("bsod");

			} else if (result.errmsg != null && result.errmsg.length() > 0) {
				// error occurred
				Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Failed to load data for the following record(s): '{}' - reason: '{}'", recordIds,
						result.errmsg);
				throw new IndexingDataLoadingException("Failed to load data for the following record(s): '" + recordIds
						+ "' - reason: '" + result.errmsg + "'");

			}

			final Record[] records = new Record[result.objects.list.length];

			for (int i = 0; i < result.objects.list.length; ++i) {
				// All objects share one strings table, indexed by each entry's nameIndex and
				// valueIndex.
				final String[] strings = result.objects.strings;
				final bosSelectArraySt results = result.objects.list[i];

				this.builder.withKeyValues(results, strings);
				records[i] = this.builder.build(results.id);

				// Recycling after build leaves the built record its own map and starts the next
				// object empty.
				this.builder.recycle();
			}	

			return records;
		} catch (Exception e) {
			// An out-of-range index while reading the result is reported as a loading failure
			// naming the record ids.
			if (e instanceof ArrayIndexOutOfBoundsException) {
				final String recordIds = latticeObjects.stream().map(LatticeObject::toString).collect(Collectors.joining(","));
				Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Failed to load data for the following record(s): '{}' - reason: '{}'", recordIds,
						"ArrayIndexOutOfBoundsException");
				throw new IndexingDataLoadingException("Failed to load data for the following record(s): '" + recordIds
						+ "' - reason: 'ArrayIndexOutOfBoundsException'");
			} else if(e instanceof IndexingDataLoadingException) {
				// This is rethrown unchanged so that error-message failures are not wrapped in a
				// RuntimeException.
				throw (IndexingDataLoadingException)e;
			}
			// Wrap and rethrow the exception
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.calnera.search.index.impl.DataLoader#close()
	 */
	@Override
	public void close() {
		try {
			// The iterator and the loader are freed before the context that owns their session is
			// closed.
			this.loadContext.getSession().freeIterator(this.loader);
			this.loadContext.getInterface().freeSelectDataLoader(this.loadContext.getSession(), this.loader);
			this.loadContext.close();
		} catch (Exception j2ce) {
			throw new RuntimeException(j2ce.getMessage(), j2ce);
		}
	}


	/**
	 * Method converting the {@link LatticeObject} objects passed as a parameter of the method into a
	 * {@link String} array used as an input for the data loading framework.
	 * @param latticeObjects {@link LatticeObject} list to convert
	 * @return {@link String} array holding, for each object, its object id followed by its type
	 */
	private static final String[] convertLatticeObjectToDataLoaderInput(final List<LatticeObject> latticeObjects) {
		final List<String> vLatticeObjectArray = new ArrayList<>();
		for(final LatticeObject latticeObject : latticeObjects) {
			vLatticeObjectArray.add(latticeObject.getObjectID());
			vLatticeObjectArray.add(latticeObject.getType());
		}
		return vLatticeObjectArray.toArray(new String[vLatticeObjectArray.size()]);
	}
}
