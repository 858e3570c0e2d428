package com.calnera.search.index.helper;

import com.calnera.search.index.helper.PQ.PersistentQueueJobHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Runnable meant to process a list of queued jobs; the processing itself is not implemented.
public class  IndexingFilesJobs implements Runnable {
	  
	  // queued jobs to work with
	  protected List<PersistentQueueJobHolder> _list;

	  private final Logger  logger              = LoggerFactory.getLogger(IndexingFilesJobs.class);

	  
	  /**
	   * The caller's list itself is kept, so later changes to it show through _list.
	   */
	  public IndexingFilesJobs(List<PersistentQueueJobHolder> list){
	  	_list = list;
	  }

	  @Override
	  public void run(){
		logger.info("RUN in IndexingFilesJobs not implemented");
	  }
	}
