/*
 * Collects conversion jobs and, on submit, groups them by location and hands each group to
 * IndexingFilesActionXL.submitBopsToFCS in chunks of the configured maximum size. The job list is
 * the only state, and a completed submit empties it.
 */
package com.calnera.search.index.helper;

import com.calnera.search.index.config.CrawlerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class FCSBopsSubmitter
{
	private final List<ConvertJob> _allJobs = new ArrayList<ConvertJob>();
	
	public void addJob(ConvertJob cj)
	{
		this._allJobs.add(cj);
	}
	
	public void addAllJobs(List<ConvertJob> newJobs)
	{
		this._allJobs.addAll(newJobs);
	}
	
	public boolean hasJobToSend()
	{
		return this._allJobs.size()>0;
	}
	
	public void submitBopsToFCS(Context context, CrawlerConfig config, boolean canIndexFiles) throws MatrixException
	{
		// Returning here keeps the queued jobs for a later call when file indexing is off.
		if(!hasJobToSend() || !canIndexFiles)
			return;
		
		for(String loc : getAllLocation())
		{
			// The location is split at its first ';': the part before it is passed as the URL
			// argument, and the part after it, if any, as the host name.
			int semColPos = loc.indexOf(';');
			String urls = loc.substring(0, semColPos);
			String hName = "";
			if(loc.length()>semColPos+1)
				hName = loc.substring(semColPos+1);
		
			List<ConvertJob> lcj = getAllJobForLocation(loc);

			if (lcj != null && !lcj.isEmpty()) {
				if(lcj.size()<config.getMaxFileChunk())
					IndexingFilesActionXL.submitBopsToFCS(context, config, urls, hName, lcj);
				else
				{
					// With a chunk size of 3 and 7 jobs, the loop sends jobs 0-2 and 3-5, and job
					// 6 is sent after it; with 6 jobs, start ends equal to stop-1 and nothing more
					// is sent.
					int start = 0;
					int stop = 1;
					for(;stop<=lcj.size();stop++)
					{
						if(stop%config.getMaxFileChunk()==0)
						{
							IndexingFilesActionXL.submitBopsToFCS(context, config, urls, hName, new ArrayList<ConvertJob>(lcj.subList(start, stop)));
							start=stop;
						}
					}
					if(start!=stop-1)
						IndexingFilesActionXL.submitBopsToFCS(context, config, urls, hName, new ArrayList<ConvertJob>(lcj.subList(start, stop-1)));
				}
			}
		}
		// This is reached only when no submit threw, so a failure keeps every job for another
		// call.
		this._allJobs.clear();
	}
	
	private Set<String> getAllLocation()
	{
		Set<String> result = new HashSet<String>();
		for(ConvertJob cj : this._allJobs)
			result.add(cj.location);
		return result;
	}
	
	private List<ConvertJob> getAllJobForLocation(String location)
	{
		List<ConvertJob> result = new ArrayList<ConvertJob>();
		for(ConvertJob cj : this._allJobs)
			if(cj.location.contentEquals(location))
				result.add(cj);
		return result;
	}
}
