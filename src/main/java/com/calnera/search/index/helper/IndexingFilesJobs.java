/*
 * Runnable holding a tenant and a list of persistent queue job holders; run only logs an info line
 * for the tenant and does nothing with the list.
 */
package com.calnera.search.index.helper;

import com.calnera.search.Log;
import com.calnera.search.index.helper.PQ.PersistentQueueJobHolder;

import java.util.List;

/**
 * Job of indexing files, to submit to Executor
 */
public class IndexingFilesJobs implements Runnable {

    protected String tenant;
		protected List<PersistentQueueJobHolder> _list;

		public IndexingFilesJobs(final String tenant, final List<PersistentQueueJobHolder> list) {
			_list = list;
      this.tenant = tenant;
		}

		@Override
		public void run() {
            Log.BLOGGER.info(Log.getTenantMarker(tenant), "RUN in IndexingFilesJobs not implemented");
        }

	}
