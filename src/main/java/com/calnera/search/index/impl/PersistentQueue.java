package com.calnera.search.index.impl;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent queue for job management
 *
 */

public final class PersistentQueue {

	/**
	 * Static, so all instances share one path, and the last constructor call sets it for getRoot
	 * and for every instance.
	 */
	private static String _directory;
	private static final String JOB_READY_PREFIX = "jobFile_";
	private static final String JOB_TEMP_PREFIX = "temp_";
	/**
	 * Ready file names already handed out by remove. Their files stay on disk, and later remove
	 * calls skip them.
	 */
	private LinkedList<String> runningJobs = new LinkedList<String>();
    private SortByFileCreationTimeStamp sortByFileCreationTimeStamp;

	private static final JobReadyFilter JOB_READY_FILTER = new JobReadyFilter();

	private final Logger logger = LoggerFactory.getLogger(PersistentQueue.class);

	static final class JobReadyFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// Temp files are excluded, so a job is only seen after commitID renames it.
			if (name.startsWith(JOB_READY_PREFIX)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Create a new persistent queue on the given path
	 * @param root Path of the queue
	 */
	public PersistentQueue(String root)
	{
		_directory = root+"/JOBS";
		// This must come after _directory is set, because the comparator reads _directory only
		// once, when its class is first loaded.
		sortByFileCreationTimeStamp = new SortByFileCreationTimeStamp();
		init();
	}

	/**
	 * Returns the path of the queue
	 * @return Path of the queue
	 */
	public static String getRoot() throws Exception
	{
		if(_directory == null)
		{
			throw new Exception("PersistentQueue not initialized");
		}
		return _directory;
	}

	/**
	 * Return the size of the persistent queue
	 * @return size of the persistent queue
	 */
	public int size() {
		// The listing is null when the directory is missing, which gives a size of 0.
		String[] s = new File(_directory).list(JOB_READY_FILTER);

		if (s!=null){
			LinkedList<String> list = new LinkedList<String>(Arrays.asList(s));
			list.removeAll(runningJobs);
			// Running jobs count even when their file is gone. For example, 5 ready files and 3
			// running names (2 of them matching) give 3 + 3 = 6.
			return list.size() + runningJobs.size();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * A new job is added to the persistent queue
	 * @param id indexing ID of the job
	 * @param obj A java objects - passed here when the seriablization implementation is required
	 */
	public void add(String id,Object obj){

		try
		{
			File ftmp = createJobFile(id);
			writeObject(ftmp, obj);
		}
		catch (IOException e)
		{
			// The failure is only logged, so the caller cannot tell the job was not stored. A temp
			// file left by a failed write blocks another add with the same id.
			logger.error("Error while adding element to persistent queue!", e);
		}
	}

	/**
	 * Remove an object from the persistent queue
	 * @return list of PersistentQueue job holder
	 */
	public List<PersistentQueueJobHolder> remove(){
		return remove(1);
	}

	/**
	 * Remove a list of objects with a given count from the persistent queue
	 * @param count
	 * @return list of PersistentQueue job holder
	 */
	public List<PersistentQueueJobHolder> remove(int count){

		ArrayList<PersistentQueueJobHolder> tasks = new ArrayList<PersistentQueueJobHolder>();
		File dir = new File(_directory);
		if (dir.exists()){
			String[] s = dir.list(JOB_READY_FILTER);
			if (s!=null){
				// Oldest files come first, ordered by last-modified time.
				Arrays.sort(s, sortByFileCreationTimeStamp);
				// A count of zero or less returns an empty list.
				int size = s.length>count ? count : s.length; 
				File tfile = null;
				String filename = null;
				int len=0;
				// Scanning continues past running or unreadable files until enough new jobs are
				// found or the listing ends.
				for (int i = 0; len < size && i < s.length; i++) {
					tfile = new File(dir,s[i]);
					if (tfile.exists() && tfile.isFile()){
						filename=tfile.getName();
						if(!runningJobs.contains(filename)) {
							try
							{
								tasks.add(new PersistentQueueJobHolder(filename, getObject(tfile)));
							}
							catch (IOException e)
							{
								logger.error("Error while getting job ID: " + tfile.getName() + " Will retry in some time. Job failed exception: " , e);
								// The file is not marked running, so a later remove tries it
								// again.
								continue;
							}
							runningJobs.add(filename);
							len++;
						}
					}
				}
			}
		}
		return tasks;
	}

	/**
	 * Delete the job directory of the persistent queue and create it again
	 * All the files from the folder will be deleted permenantly
	 */
	public void clear() throws IOException {
		try{

			File f=new File(_directory);
			removeDir(f);
			// Running names are forgotten because their files have just been deleted.
			runningJobs.clear();
			f.mkdir();
		}
		catch (Exception e)
		{
			logger.error("Error while clearing job dir!", e);
		}
	}

	/**
	 * Commits a job by renaming its temporary file to a ready job file
	 * @param id Job ID
	 *
	 */
	public void commitID(String id) throws IOException
	{
		File t = new File(_directory,JOB_TEMP_PREFIX+id);
		File j = new File(_directory,JOB_READY_PREFIX+id);
		// If no temp file exists for the id, the rename fails without an exception and the commit
		// is still logged.
		t.renameTo(j);
		logger.debug("Committing job:"+id);
	}

	/**
	 * Gets the status of the persistant queue
	 * @return Status Information set
	 */
	public String status() throws IOException
	{
		StringBuffer status = new StringBuffer();

		try{
			File dir = new File(_directory);
			status.append("  JOBS directory: "+dir.getAbsolutePath()+"\n");
			status.append("  JOBS in Queue: "+ size());
		}
		catch (Exception e)
		{
			logger.error("Error while getting queue status!", e);
		}
		return status.toString();
	}

	/**
	 * Initiate the persistant queue
	 */
	private void init() {
		File queueDir = new File(_directory);

		try
		{
			if (!queueDir.exists()){
				queueDir.mkdirs();
			}
		}
		catch (Exception e)
		{
			logger.error("Error while creating file in {}", queueDir.getPath(), e);
		}
	}

	/**
	 * Forget all jobs marked as running
	 */
	public void resume() {
		// Lets remove hand out files that were already handed out before.
		runningJobs.clear();
	}

	/**
	 * Delete the directory from the persitance queue
	 * @param d Directory to delete
	 */
	private void removeDir(File d) {
		File s[] = d.listFiles();
		if (s == null) return;
		for (File f : s) f.delete();
		d.delete();
	}

	/**
	 * Create a job File for the Persistance queue
	 * @param id ID of the new job file
	 * @return Job file handle
	 */
	private File createJobFile(String id) throws IOException
	{
		File ftmp = null;
		File dir = new File(_directory);
		if (dir.exists())
		{
			ftmp=new File(dir,JOB_TEMP_PREFIX+id);
			if (!ftmp.exists()){
				ftmp.createNewFile();
			}
			else {
				logger.error("JOB file exists:"+id);
				throw new IOException("JOB file exists:"+id);
			}
		}
		else
		{
			logger.error("Jobs root directory does not exist at path:"+_directory);
			throw new IOException("Jobs root directory does not exist at path:"+_directory);
		}
		return ftmp;
	}

	/**
	 * Reads the job object from the given job file
	 * @param file Job File handler
	 * @return Object job holder
	 */
	private static Object getObject(File file) throws IOException{
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try{
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			return ois.readObject();
		}
		catch (Exception e) {
			// Only the message survives; the original exception is not attached as a cause.
			throw new IOException(e.toString());
		}
		finally{
			if (ois != null){
				try{
					ois.close();
				}
				catch (IOException e)
				{
				}
			}
			if (fis != null){
				try{
					fis.close();
				}
				catch (IOException e){
				}
			}
		}
	}

	/**
	 * Writes the job object to the given job file
	 * @param file Job File handler
	 * @param obj Job object holder
	 */
	private static void writeObject(File file, Object obj) throws IOException

	{
		// The file was just created empty, so appending still gives a stream with a single header.
		FileOutputStream fos = new FileOutputStream(file, true);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		try {
			oos.writeObject(obj);
		}
		catch (IOException e){
			throw e;
		}
		finally {
			try{
				oos.close();
			}
			catch (IOException e) {
				throw new IOException(e.toString());
			}
			try {
				fos.close();
			}
			catch (IOException e) {
				throw new IOException(e.toString());
			}
		}
	}
	/**
	 * Cleanup the persistent queue
	 */
	public void cleanup()
	{
		String[] s = new File(_directory).list(JOB_READY_FILTER);
		ArrayList<String> list = null;
		if(s != null)
		{
			list = new ArrayList<String>(Arrays.asList(s));
			// Drops running names whose ready files no longer exist. If the listing fails, every
			// running name is cleared.
			runningJobs.retainAll(list);
		}
		else
		{
			runningJobs.clear();
		}
	}
	private static class SortByFileCreationTimeStamp implements Comparator<String>{

		private static final File jobDir = new File(_directory);
		@Override
		public int compare(String jobID1, String jobID2) {
			File f1 = null;
			File f2 = null;
			long t1 = 0;
			long t2 = 0;

			if(jobID1 != null){
				f1 = new File(jobDir, jobID1);

				if(f1.exists() && f1.isFile())
					 t1 = f1.lastModified();
			}

			if(jobID2 != null){
				f2 = new File(jobDir, jobID2);

				if(f2.exists() && f2.isFile())
					 t2 = f2.lastModified();
			}

			// A missing file gets time 0 and sorts first. A null name compares equal to
			// everything.
			if(f1==null || f2==null)
				return 0;
			if (t1 < t2)
				return -1;
			if (t1 > t2)
				return 1;

			return 0;
		}

	}
}
