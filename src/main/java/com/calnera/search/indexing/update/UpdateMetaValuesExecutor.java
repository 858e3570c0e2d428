/*
 * Sets one meta on many documents from a text file and pushes the changes to every configured Push
 * API connection. The constructor opens one PushAPIService per connection, and these services stay
 * open across calls to updateDocuments until close. Each file line holds a document URI followed
 * by one or more values separated by "|". Lines become documents carrying one meta per value, and
 * the documents are pushed in batches of 100. Each successful file ends with endJob on every
 * service.
 */
package com.calnera.search.indexing.update;

import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.calnera.search.Log;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.indexing.push.PushAPIService;
import com.calnera.search.indexing.push.UpdateDocumentsPushAPIOrder;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import matrix.util.MatrixException;

public class UpdateMetaValuesExecutor implements Closeable {

	public static final String URI_META_VALUES_SEPARATOR = "|";
	private static final Pattern URI_META_VALUES_SEPARATOR_PATTERN = Pattern.compile(Pattern.quote(URI_META_VALUES_SEPARATOR));

	/**
	 * Documents are pushed to every service once this many lines have been read.
	 */
	private static final int UPDATE_BATCH_SIZE = 100;

	/**
	 * Name given to every meta added; each value on a line becomes a separate meta under this one
	 * name.
	 */
	private final String metaToUpdate;

	private final List<PushAPIService> pushAPIServices;
	private final Object closeLock = new Object();
	private String tenant;
	private volatile boolean closed;

	public UpdateMetaValuesExecutor(String tenant, CrawlerConfig crawlerConfig, String metaToUpdate) throws MatrixException {
		super();
		closed = false;
		this.tenant = tenant;

		this.metaToUpdate = Objects.requireNonNull(metaToUpdate, "metaToUpdate");
		Objects.requireNonNull(crawlerConfig, "config");

		List<PushAPIService> pushAPIServices = new ArrayList<>();

		// no more than 8 PAPI sources per connections
		int sourceCountPerConnection = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() / Math.max(1, crawlerConfig.getConnections().size())));

		PushAPIService service;
		// If any service cannot be created, the error is logged and rethrown unchecked, and
		// services already created stay open.
		for (Connection connection : crawlerConfig.getAllConnections()) {
			try {
				service = new PushAPIService(tenant, connection, sourceCountPerConnection);
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), e.getMessage(), e);
				throw new RuntimeException(e.getMessage(), e);
			}

			pushAPIServices.add(service);
		}

		this.pushAPIServices = Collections.unmodifiableList(pushAPIServices);

	}

	@Override
	public void close() throws IOException {
		// Only the flag flip is locked; the services are closed outside the lock, and a second
		// call returns at once.
		synchronized (closeLock) {
			if (this.closed) {
				return; // nothing to do
			}

			this.closed = true;
		}

		for (PushAPIService service : pushAPIServices) {
			service.close();
		}

	}

	/**
	 * Returns the number of documents built from the file; a null or empty path returns 0 without
	 * reading a file or sending endJob.
	 */
	public int updateDocuments(String absoluteFilePath) throws Exception {
		int countOfUpdatedDocuments = 0;

		if ((absoluteFilePath == null) || (absoluteFilePath.isEmpty())) {
			return countOfUpdatedDocuments;
		}

		Path csvFilePath = Paths.get(absoluteFilePath);
		// A missing file throws before any service is used.
		if (Files.notExists(csvFilePath)) {
			throw new RuntimeException("File '" + csvFilePath.toAbsolutePath().toString() + "' does not exist");
		}

		try (Stream<String> stream = Files.lines(csvFilePath, StandardCharsets.UTF_8)) {
			Iterator<String> it = stream.iterator();
			String line;
			String values[];

			List<Document> updates = new ArrayList<>();

			while (it.hasNext()) {
				line = it.next();
				// Pattern.split drops trailing empty strings, so "u|" and "u" both give one
				// element and are skipped, while "u||x" gives metas "" and "x".
				values = URI_META_VALUES_SEPARATOR_PATTERN.split(line);

				if (values.length < 2) {
					Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Skip line '{}' update: no meta value available", line);
					continue;
				}

				Document document = new Document(values[0]);

				// patch all metas
				for (int metaIndex = 1; metaIndex < values.length; ++metaIndex) {
					document.addMeta(new Meta(metaToUpdate, values[metaIndex]));
				}

				updates.add(document);

				// Counts rise by 100 per full batch, so this progress line fires at each multiple
				// of 100000 reached by full batches.
				if (updates.size() >= UPDATE_BATCH_SIZE) {
					countOfUpdatedDocuments += pushDocumentsUpdates(tenant, pushAPIServices, updates);

					if (countOfUpdatedDocuments % 100000 == 0) {
						Log.BLOGGER.info(Log.getTenantMarker(tenant), "Updated '{}' documents... [file='{}']", countOfUpdatedDocuments, absoluteFilePath);
					}
					// A new list is created rather than clearing the old one, so the list handed
					// to the orders is not changed later.
					updates = new ArrayList<>();
				}
			}

			// Flushes the last partial batch; an empty list makes pushDocumentsUpdates return 0
			// without pushing.
			countOfUpdatedDocuments += pushDocumentsUpdates(tenant, pushAPIServices, updates);
		}

		// end the job
		for (PushAPIService service : pushAPIServices) {
			service.endJob();
		}

		return countOfUpdatedDocuments;
	}

	/**
	 * Returns the batch size once, though the same batch is pushed to each service; on interrupt
	 * it restores the flag and throws unchecked.
	 */
	private static final int pushDocumentsUpdates(String tenant, List<PushAPIService> pushAPIServices, List<Document> updates) {
		if ((updates == null) || updates.isEmpty()) {
			return 0;
		}

		if (Log.BLOGGER.isTraceEnabled()) {
			for (Document update : updates) {
				if (Log.BLOGGER.isTraceEnabled()) {
					Log.BLOGGER.trace(Log.getTenantMarker(tenant), PushAPIDocumentHelper.createPushAPIDocumentDebugOutput(update, "PAPI Document update order"));
				}
			}
		}

		for (PushAPIService pushAPIService : pushAPIServices) {
			try {
				pushAPIService.push(new UpdateDocumentsPushAPIOrder(updates));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("interrupted");
			}
		}

		return updates.size();
	}
}
