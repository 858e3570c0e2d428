/*
 * Loads content records for a batch of lattice objects through a database context. The constructor
 * picks a business-object or relationship content builder from the bo flag. load starts a
 * transaction if none is active and runs one content-ID query of the matching kind. Each row whose
 * LMI equals Integer.MAX_VALUE becomes a record through the shared builder. On failure load closes
 * the iterator and aborts, and the finally block commits any transaction still active; close shuts
 * the context down.
 */
package com.calnera.search.index.impl;

import com.calnera.search.Log;
import com.calnera.search.exception.IndexingDataLoadingException;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.ContentIDInfo;
import matrix.db.ContentIDInfoQueryIterator;
import matrix.db.ContentIDInfoQueryParams;
import matrix.db.Context;
import matrix.db.QueryParamsBase;
import matrix.util.MatrixException;

public final class ContentDataLoader extends DataLoader {
	private static final Record[] EMPTY_RECORD_ARRAY = new Record[0];

	/**
	 * One builder is reused for every row of every load call, so a loader should serve one thread
	 * at a time.
	 */
	private final ContentRecord.ContentBuilder<? extends Record> builder;

	public ContentDataLoader(final Context ctx, final boolean bo, final boolean substituteIndxName,
			final int loadWarningThresholdInS) throws MatrixException {
		super(ctx, bo, substituteIndxName, loadWarningThresholdInS);

		if (bo) {
			builder = new BusinessObjectContentRecord.Builder();
		} else {
			builder = new RelationshipContentRecord.Builder();
		}
	}

	@Override
	public Record[] load(final List<LatticeObject> los) throws IndexingDataLoadingException {
		// An empty list returns the shared empty array without touching the context or starting a
		// transaction.
		if (los.isEmpty()) {
			return ContentDataLoader.EMPTY_RECORD_ARRAY;
		}

		final long start = System.nanoTime();
		final List<Record> records = new ArrayList<>();

		ContentIDInfoQueryIterator iterator = null;

		try {
			// A transaction is started only when none is active, but the finally block commits
			// whatever is active at the end.
			if (!loadContext.isTransactionActive()) {
				loadContext.start(false);
			}

			// The joined id string is reused by the start log and the slow-load warning.
			final String recordIds = los.stream().map(LatticeObject::toString).collect(Collectors.joining(","));

			Log.BLOGGER.info(Log.getTenantMarker(), "On tenant:{}, loading data for the record(s): {}", tenant,
					recordIds);

			final ContentIDInfoQueryParams params = ContentIDInfoQueryParams.getParams();
			params.setQueryScope(QueryParamsBase.QueryScope.ALL);
			params.setKind(loadBusinessObject ? ContentIDInfoQueryIterator.QueryKind.bocontent
					: ContentIDInfoQueryIterator.QueryKind.rocontent);
			los.forEach(lo -> {
				params.setUUID(lo.getObjectID());
			});

			iterator = params.exec(loadContext);
			while (iterator.hasNext()) {
				final ContentIDInfo ci = iterator.next();

				// Rows with a null or blank LMI are logged and skipped rather than failing the
				// whole batch.
				if ((ci.getLMI() == null) || ci.getLMI().trim().isEmpty()) {
					Log.BLOGGER.warn(Log.getTenantMarker(),
							"Failed to load content data for a content record in module:{} as the LMI is either null or empty",
							ci.getModule());

					continue;
				}

				// A non-numeric LMI throws NumberFormatException, which the catch block rethrows
				// as a RuntimeException.
				final int lmi = Integer.parseInt(ci.getLMI());
				// Only rows whose LMI equals Integer.MAX_VALUE become records; all other rows are
				// dropped without a log entry.
				if (Integer.MAX_VALUE == lmi) {
					final String recordId = ci.getContentID();
					builder.withKeyValue("contentId", recordId);
					builder.withKeyValue("contentInstanceId", ci.getContentInstanceID());
					builder.withKeyValue("branch", ci.getBranch());
					builder.withKeyValue("module", ci.getModule());
					builder.withKeyValue("fmi", ci.getFMI());
					builder.withKeyValue("lmi", ci.getLMI());
					builder.withKeyValue("physicalid", ci.getPhysicalID());
					// Relationship content also records its from and to physical ids and the
					// target branch.
					if (!loadBusinessObject) {
						builder.withKeyValue("from.physicalid", ci.getFrom());
						builder.withKeyValue("to.physicalid", ci.getTo());
						builder.withKeyValue("toBranch", ci.getToBranch());
					}
					records.add(builder.build(recordId));
					// recycle swaps in a new map, so the record just built keeps its own pairs and
					// the next row starts empty.
					builder.recycle();
				}
			}

			final long end = System.nanoTime();
			final long duration = end - start;
			if (duration > loadDurationWarningInNS) {
				Log.BLOGGER.warn(Log.getTenantMarker(), "Took '{}' to load the following content record(s) '{}'",
						StringUtils.nanosecondsToString(duration), recordIds);
			}

			return records.toArray(new Record[0]);
		} catch (final Exception e) {
			// This cleanup runs before the finally block, which closes the iterator again and
			// checks the transaction once more.
			try {
				if (null != iterator) {
					iterator.close();
				}

				if (loadContext.isTransactionActive()) {
					loadContext.abort();
				}
			} catch (final MatrixException me) {
				Log.OLOGGER.error(Log.getTenantMarker(), "Error while aborting the content dataloader context: {}",
						loadContext.toString(), e);
			}

			// An ArrayIndexOutOfBoundsException is reported as an IndexingDataLoadingException
			// naming the records, an IndexingDataLoadingException passes through, and anything
			// else is wrapped unchecked.
			if (e instanceof ArrayIndexOutOfBoundsException) {
				final String recordIds = los.stream().map(LatticeObject::toString).collect(Collectors.joining(","));

				Log.OLOGGER.error(Log.getTenantMarker(),
						"Failed to load content data for the following content record(s): '{}' - reason: '{}'",
						recordIds, "ArrayIndexOutOfBoundsException");

				throw new IndexingDataLoadingException("Failed to load content data for the following content record(s): '" + recordIds + "' - reason: '" + "ArrayIndexOutOfBoundsException" + "'");
			} else if (e instanceof IndexingDataLoadingException) {
				throw (IndexingDataLoadingException) e;
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		} finally {
			try {
				if (null != iterator) {
					iterator.close();
				}

				if (loadContext.isTransactionActive()) {
					loadContext.commit();
				}
			} catch (final MatrixException me) {
				Log.OLOGGER.error(Log.getTenantMarker(), "Error while committing the content dataloader context: {}",
						loadContext.toString(), me);
			}
		}
	}

	@Override
	public void close() {
		try {
			loadContext.shutdown();
		} catch (final Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
