/*
 * Keeps a queue of jobs as files in one directory, each file holding one serialized Java object. A
 * job is first written to a temporary file by add or addAndCommit, and it becomes visible only
 * after commitID renames it to the ready prefix. remove reads the oldest ready files by
 * modification time and records their names in the in-memory runningJobs list, so later calls skip
 * them. cleanup, resume and clear bring that list back in line with the directory. The directory
 * path is static and shared by every instance, and the most recent constructor call sets it.
 */
package com.calnera.search.index.helper.PQ;

import com.calnera.search.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class PersistentQueue {
	
	/**
	 * Orders file names oldest first, by the last-modified time of the matching file in jobDir. A
	 * name whose file is missing or is not a regular file keeps time 0, so it sorts before
	 * existing files. A null name compares equal to anything.
	 */
	private static class SortByFileCreationTimeStamp implements Comparator<String> {
		/**
		 * Set once, when this nested class is initialized. That happens at the first construction,
		 * after _directory has been assigned, so it holds the first queue directory.
		 */
		private static final File jobDir = new File(_directory);
		
		@Override
		public int compare(String file1, String file2) {
			File file1Obj = null, file2Obj = null;
			long timeFile1 = 0, timeFile2 = 0;
			if(file1 != null) {
				file1Obj = new File(jobDir, file1);
				if(file1Obj != null && file1Obj.exists() && file1Obj.isFile()) {
					timeFile1 = file1Obj.lastModified();
				}
			}
			if(file2 != null) {
				file2Obj = new File(jobDir, file2);
				if(file2Obj != null && file2Obj.exists() && file2Obj.isFile()) {
					timeFile2 = file2Obj.lastModified();
				}
			}

			if(file1Obj != null && file2Obj != null) {
				if(timeFile1 < timeFile2) {
					return -1;
				}
				else if(timeFile1 > timeFile2) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else {
				return 0;
			}
		}
	} 
	
	// Accepts only committed job files
	static final class JobReadyFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			// Temporary files written by add lack this prefix, so size, remove and cleanup never
			// list uncommitted jobs.
			if(name.startsWith(JOB_READY_PREFIX))
			{
				return true; 
			}
			return false;
		}
	}

	/**
	 * Ready file names, prefix included, that remove has already handed out; kept only in memory.
	 */
	private final LinkedList<String> 		runningJobs;	
	final private SortByFileCreationTimeStamp sortByFileCreationTimeStamp;

	// static information for this queue
	private static String			_directory;
	private static final String 	JOB_READY_PREFIX = "jobFile_";
	private static final String 	JOB_TEMP_PREFIX = "temp_";
	private static final JobReadyFilter		JOB_READY_FILTER = new JobReadyFilter();

	public PersistentQueue(String aWorkspace) 
	{
		runningJobs = new LinkedList<String>();
		// Must be assigned before the comparator below is created, because creating it initializes
		// the comparator's static jobDir from this field.
		_directory = aWorkspace + "/JOBS";
		sortByFileCreationTimeStamp = new SortByFileCreationTimeStamp();
		init();
	}
	
	/**
	 * Get the PersistentQueue filesystem root
	 * @return
	 * @throws Exception
	 */
	public static String getRoot() throws Exception{
		if (_directory == null) {
			throw new Exception("PersistentQueue not initialized");
		}
		return _directory;
	}

	/**
	 * returns the count of items in the queue
	 * @return
	 */
	public int size()
	{
		File aFile = new File(_directory);
		String[] jobIds = aFile.list(JOB_READY_FILTER);
		if(jobIds != null)
		{
			// Counts the ready files not handed out plus every running entry, so a running id
			// whose file has been deleted still counts until cleanup drops it. Example: 5 ready
			// files, 2 of them running, plus 1 running id with no file gives 3 + 3 = 6.
			List<String> readyFiles = new LinkedList<String>(Arrays.asList(jobIds));
			readyFiles.removeAll(runningJobs);
			return readyFiles.size() + runningJobs.size();
		}
		return 0;
	}

	/**
	 * An IOException from either write step propagates before commitID runs, so the job stays
	 * uncommitted.
	 */
	public void addAndCommit(String jobId, Object info) throws IOException
	{
		File f2 = createJobFile(jobId);
		writeObject(f2, info);
		commitID(jobId);
	}

	/**
	 * Leaves the job in its temporary file, so remove will not return it until commitID is called
	 * with the same id. Failures are only logged.
	 */
	public void add(String jobId, Object info) 
	{
		try
		{
			File f2 = createJobFile(jobId);
			writeObject(f2, info);
		}
		catch(IOException e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(), "Error while adding element to persistent queue!", e);
		}
	}

	public List<PersistentQueueJobHolder> remove()
	{
		return remove(1);
	}
	
	public List<PersistentQueueJobHolder> remove(int iNumJobs)
	{
		List<PersistentQueueJobHolder> newList = new ArrayList<PersistentQueueJobHolder>();
		
		File iDir = new File(_directory);
		if(iDir.exists())
		{
			String [] jobFilesandDirs = iDir.list(JOB_READY_FILTER);
			
			if(jobFilesandDirs != null)				
			{
				Arrays.sort(jobFilesandDirs, sortByFileCreationTimeStamp);
				
				int ii, i;
				// count caps the number of jobs accepted; ii walks the ready names while i counts
				// only the accepted ones. Example: 6 ready files, 2 running, iNumJobs 3: the scan
				// continues past index 3 if needed until three non-running files are read.
				int count = jobFilesandDirs.length > iNumJobs ? iNumJobs : jobFilesandDirs.length;
				for(ii = 0, i = 0; i < count && ii < jobFilesandDirs.length; ++ii)
				{
					File j = new File(iDir, jobFilesandDirs[ii]);
					if(j.exists() && j.isFile()) {
						// This id is the full file name including the ready prefix, not the id
						// passed to add.
						String jobId = j.getName();
						if(!runningJobs.contains(jobId))
						{
							Object JobObj = null;
							
							try 
							{
								JobObj = getObject(j);	
								newList.add(new PersistentQueueJobHolder(jobId, JobObj));
							}
							catch (IOException e) 
							{
								Log.OLOGGER.error(Log.getTenantMarker(),"Error while getting job ID: " + j.getName() + " Will retry in some time. Job failed exception: ",e);
								// A file that fails to deserialize is not added to runningJobs, so
								// a later remove tries it again.
								continue;
							}
							
							runningJobs.add(jobId);
							i++;				
						}
					}
				}
			}				
		}
		return newList;
	}

	/**
	 * delete the contents of the current queue
	 * @throws IOException 
	 */
	public void clear() throws IOException
	{
		// Deletes only the directory's direct entries, then recreates the directory; errors are
		// logged and not rethrown.
		try
		{
			File iDir = new File(_directory);
			removeDir(iDir);
			runningJobs.clear();
			iDir.mkdir();
		}
		catch(Exception e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(), "Error while clearing job dir!", e);
		}
	}

	public void commitID(String jobId) throws IOException
	{
		File iSrc 		= new File(_directory, JOB_TEMP_PREFIX + jobId);
		File iTarget 	= new File(_directory, JOB_READY_PREFIX + jobId);
	    // After the rename the job counts in size and can be returned by remove.
	    iSrc.renameTo(iTarget);
	    
	    if(Log.BLOGGER.isDebugEnabled())
	    	Log.BLOGGER.debug(Log.getTenantMarker(), "Committing job:" + jobId);
	}

	public String status() throws IOException 
	{
		StringBuffer message = new StringBuffer();
		try
		{
			message.append("  JOBS directory: " + new File(_directory).getAbsolutePath() + "\n");
			message.append("  JOBS in Queue: " + size());
		}
		catch(Exception e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(), "Error while getting queue status!", e);
		}
		return message.toString();
	}

//----------- private methods -------------------------------------------

	private void init()
	{
		File fFile = new File(_directory);
		
		try
		{
			// If creating the directory fails, createJobFile later throws because the directory
			// does not exist.
			if(!fFile.exists())
			{
				fFile.mkdirs();
			}		
		}
		catch(Exception e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(), "Error while creating file in {}", fFile.getPath(), e);
		}
		
	}
	
	/**
	 * Forgets every handed-out id, so each ready file still on disk becomes eligible for remove
	 * again.
	 */
	public void resume() {
		runningJobs.clear();
	}
		

	private void removeDir(File inDir)
	{
		File[] files = inDir.listFiles();
		
		if (files == null) {
			return;
		}
		
		for (File f : files)
		{
			f.delete();
		}
				
		inDir.delete();
	}
	
	private File createJobFile(String jobId) throws IOException
	{
		File localDir = new File(_directory);
		if(localDir.exists())
		{
			File f 	= new File(localDir, JOB_TEMP_PREFIX + jobId);
			// Refusing an existing temp file keeps writeObject, which appends, from writing a
			// second object into one job file. Example: calling add twice with the same id before
			// commitID makes the second call throw.
			if(f.exists() == false)
			{
				f.createNewFile();
				return f;
			}
			
			Log.OLOGGER.error(Log.getTenantMarker(), "JOB file exists:" + jobId);
			throw new IOException("JOB file exists:" + jobId);
		}
		
		Log.OLOGGER.error(Log.getTenantMarker(), "Jobs root directory does not exist at path:" + _directory);
		throw new IOException("Jobs root directory does not exist at path:" + _directory);
	}

	private static Object getObject(File file)
			throws IOException {
		FileInputStream fileInput = null;
		ObjectInputStream ois = null;
		try {
			fileInput = new FileInputStream(file);
			ois = new ObjectInputStream(fileInput);

			Object jo = ois.readObject();

			return jo;
		} catch (Exception e) {
			// Any failure, including an unknown class during deserialization, becomes an
			// IOException that carries only the original's text.
			throw new IOException(e.toString());
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					;
				}
			}
			if (fileInput != null) {
				try {
					fileInput.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	private static void writeObject(File aFile, Object aObject) throws IOException
	{
		// createJobFile has just created the file, so append mode still leaves one stream header
		// and one object in it.
		FileOutputStream fos = new FileOutputStream(aFile,true);
		ObjectOutputStream o = new ObjectOutputStream(fos);
		try
		{
			o.writeObject(aObject);
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		finally
		{
			try
			{
				o.close();
			}
			catch (IOException e) 
			{
				throw new IOException(e.toString());
			}
			try
			{
				fos.close();
			}
			catch (IOException e) 
			{
				throw new IOException(e.toString());
			}
		}		
	}  
	
	/*
	 * Drops job ids from the runningJobs list whose ready files no longer exist.
	 */
	public void cleanup() {
		 File iDir = new File(_directory);
		 String[] jobFilesandDirs = iDir.list(JOB_READY_FILTER);
		 List<String> readyFiles = null;
		 
		 if(jobFilesandDirs != null)
		 {
			 readyFiles = new ArrayList(Arrays.asList(jobFilesandDirs));
		 }
		
		if( readyFiles != null ){
			// Drops ids whose ready files are gone and keeps the ids of files still present.
			runningJobs.retainAll(readyFiles);
		}
		else {
			// If the readyFiles is null that means there are no readyFiles.
			// So runningJobs should also be removed.
			runningJobs.clear();
		}
	}
} //PersistentQueue
