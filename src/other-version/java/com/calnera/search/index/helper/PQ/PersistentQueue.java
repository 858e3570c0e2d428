package com.calnera.search.index.helper.PQ;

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
 * <code>PersistentQueue</code> is a queue backed by the file system.
 * Jobs added to the queue are java serializable objects, each stored in its own
 * file in the JOBS directory. Committed jobs are removed oldest first.
 */
public final class PersistentQueue {

	// The path to PersistentQueue
	private static String _directory;

	// LinkedList to keep track of job currently in process, so that they are not
	// fetched more than once until they are processed fully.
	private final LinkedList<String> runningJobs = new LinkedList<String>();
	private final SortByFileCreationTimeStamp sortByFileCreationTimeStamp;

	/**
	 * Two-stage naming: a job is written as temp_<id> and becomes visible to size(), remove() and
	 * cleanup() only once commitID renames it to jobFile_<id>.
	 */
	private final static String JOB_READY_PREFIX = "jobFile_";
	private final static String JOB_TEMP_PREFIX = "temp_";
	private final static JobReadyFilter JOB_READY_FILTER = new JobReadyFilter();
    //Object Logger 
    private final Logger logger = LoggerFactory.getLogger(PersistentQueue.class);

	/**
	 * Accepts only committed job files. Temp files are ignored until they are renamed.
	 */
	static final class JobReadyFilter implements FilenameFilter {
		public boolean accept(File dir, String filename) {
			if (filename.startsWith(JOB_READY_PREFIX)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Creates an instance of PersistentQueue
	 * 
	 * @param rootPath
	 *            Root Directory for Persistent Queue i.e MATRIX WORKSPACE
	 */
	public PersistentQueue(String rootPath) {
		// This must be set before the comparator below is created. Its class reads _directory
		// once, when it is first loaded.
		_directory = rootPath + "/JOBS";
		sortByFileCreationTimeStamp = new SortByFileCreationTimeStamp();
		init();
	}
	
	/**
	 * Return the underlying directory
	 * @return path
	 * @throws Exception
	 */
	public static String getRoot() throws Exception {
		if(_directory == null) {
			throw new Exception("PersistentQueue not initialized");
		}
		return _directory;
	}
	
	/**
	 * Method is used for getting the total Jobs (In progress + waiting) present in queue
	 * @return total Job in queue
	 */
	public int size() {
		File jdir = new File(_directory);
		String[] list = jdir.list(JOB_READY_FILTER);
		if (list != null) {
			LinkedList<String> jobQueue = new LinkedList<String>(Arrays.asList(list));
			// Running names are subtracted and then added back, so each job is counted once. A
			// running name whose file is gone still counts. Example: 3 ready files, 2 of them
			// running, plus 1 stale running name gives 3 - 2 + 3 = 4.
			jobQueue.removeAll(runningJobs);
			return jobQueue.size() + runningJobs.size();
		} else {
			return 0;
		}
	}

	/**
	 * Method for creating job and commiting it at same time
	 * @param jobIDKey
	 * @param obj
	 * @throws IOException
	 */
	public void addAndCommit(String jobIDKey, Object obj) throws IOException {
		// Unlike add(), write failures propagate here, and the job is committed at once.
		writeObject(createJobFile(jobIDKey), obj);
		commitID(jobIDKey);
	}
	
	/**
	 * Creates a job in a Temporary state (TempJob) and writes content to the file
	 * @param jobIDKey
	 * @param obj
	 */
	public void add(String jobIDKey, Object obj) {
		try {
			// A failure is only logged. A job written here stays in the temp state until commitID
			// is called.
			File jobFile = createJobFile(jobIDKey);
			writeObject(jobFile, obj);			
		} catch (IOException ioe) {
			logger.error("Error while adding element to persistent queue!", ioe);
		}

	}

	/**
	 * Pops the top Obj in the queue.
	 * 
	 * @return Holder Object for the Popped File. Returns an empty list if there are no
	 *         jobs in Queue.
	 */
	public List<PersistentQueueJobHolder> remove() {
		return remove(1);
	}

	/**
	 * Returns limit (n) number of object from top of queue
	 * @param limit
	 * @return holders of the fetched jobs
	 */
	public List<PersistentQueueJobHolder> remove(int limit) {
		List<PersistentQueueJobHolder> list = new ArrayList<PersistentQueueJobHolder>();
		File jdir = new File(_directory);
		if (jdir.exists()) {
			final String[] children = jdir.list(JOB_READY_FILTER);
			if (children != null) {
				// Oldest file first, by last-modified time.
				Arrays.sort(children, sortByFileCreationTimeStamp);
				// At most limit jobs are returned. The loop also ends at the end of the listing,
				// so running or unreadable files can leave fewer. Example: with limit 2 and five
				// files where the first is running, the second and third are returned.
				int listSize = (children.length > limit) ? limit : children.length;
				int length = 0;
				
				for (int i = 0; length < listSize && i < children.length; i++) {
					File file = new File(jdir, children[i]);
					if (file.exists() && file.isFile()) {
						String jid = file.getName();
						if (!runningJobs.contains(jid)) {
							PersistentQueueJobHolder holder = null;
							try {
								holder = new PersistentQueueJobHolder(jid, getObject(file));
							} catch (IOException e) {
								logger.error("Error while getting job ID: " + file.getName()
										+ " Will retry in some time. Job failed exception: ",e);
								// An unreadable job is neither returned nor marked running, so the
								// next remove() tries it again.
								continue;
							}
							list.add(holder);
							// Marking the name keeps later calls from returning this job again
							// until resume(), cleanup() or clear() drops it. The file itself is
							// not deleted here.
							runningJobs.add(jid);
							length++;
						}
					}
				}
			}
		}
		return list; 
	}

	/**
	 * Method for removing all the jobs from queue
	 * @throws IOException
	 */
	public void clear() throws IOException {
		try {
			File jdir = new File(_directory);
			removeDir(jdir);
			runningJobs.clear();
			// The directory is recreated empty, so later add() calls find it.
			jdir.mkdir();						
		} catch (Exception e) {
			logger.error("Error while clearing job dir!", e);
		}
	}
	
	/**
	 *  Commits a job from 
	 * temporary state to ready state
	 * 
	 * @param jobIDKey
	 *            ID of the job used to add to the Queue
	 */
	public void commitID(String jobIDKey) throws IOException {
		File oldFile = new File(_directory, JOB_TEMP_PREFIX + jobIDKey);
		File newFile = new File(_directory, JOB_READY_PREFIX + jobIDKey);
		// The job can be fetched by remove() only after this rename to the ready prefix.
		oldFile.renameTo(newFile);
		logger.debug("Committing job:" + jobIDKey);
	}

	/**
	 * Gives a one time snapshot status of the job queue.
	 * Returns a String to be displayed on CL.
	 * @return status 
	 * @throws IOException
	 */
	public String status() throws IOException {
		final StringBuffer status = new StringBuffer();
		try {
			File jdir = new File(_directory);
			
			status.append("  JOBS directory: " + jdir.getAbsolutePath() + "\n");
			status.append("  JOBS in Queue: " + size());
		} catch (Exception e) {
			logger.error("Error while getting queue status!", e);
		}
		return status.toString();
	}	
	
	
    /**
     * Initialize the JOBS dir
     */
	private void init() {
        File jobDir = new File(_directory);
        try {
            if (!jobDir.exists()) {
                jobDir.mkdirs();
            }
        } catch (Exception ioe) {
        	logger.error("Error while creating file in {}",jobDir.getPath(),ioe);
        }	
	}
	
	public void resume() {
		// Forgets every handed-out name, so all ready files, including ones already returned, can
		// be fetched again.
		runningJobs.clear();
	}

	/**
	 * Clean up of the job dir
	 * @param dir
	 */
	private void removeDir(File dir) {
		final File[] children = dir.listFiles();
		if(children == null) {
			return;
		}
		for (File file : children) {
			file.delete();
		}
		dir.delete();
	}

	/**
	 * Creates the temporary file for a new job
	 * @param jobIDKey
	 * @return the created job file
	 * @throws IOException if the file already exists or the jobs directory is missing
	 */
	private File createJobFile(String jobIDKey) throws IOException {
		File jobDir = new File(_directory);	
		if (jobDir.exists()) {
			File job = new File(jobDir, JOB_TEMP_PREFIX + jobIDKey);
			if (!job.exists()) {
				// A temp file with the same id makes this throw instead, so an id can't be added
				// twice while uncommitted.
				job.createNewFile();
				return job;
			} else {
				logger.error("JOB file exists:" + jobIDKey);
				throw new IOException("JOB file exists:" +  jobIDKey);
			}
		} else {
			logger.error("Jobs root directory does not exist at path:" +_directory);
			throw new IOException("Jobs root directory does not exist at path:" +_directory);
		}
	}
	
	private static Object getObject(File file) throws IOException {
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			return ois.readObject();
		} catch (Exception e) {
			// Every failure, including an unknown class, reaches callers as IOException. Only the
			// cause's text is kept.
			throw new IOException(e.toString());
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (IOException e) {
				}
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}
	}

	private static void writeObject(File file, Object obj) throws IOException {
		FileOutputStream fos;
		// Append mode, but createJobFile has just created the file empty, so it ends up holding
		// one serialized object.
		fos = new FileOutputStream(file, true);
		final ObjectOutputStream oos = new ObjectOutputStream(fos);
		try {
			oos.writeObject(obj);
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				oos.close();
			} catch (IOException e) {
				throw new IOException(e.toString());
			}
			try {
				fos.close();
			} catch (IOException e) {
				throw new IOException(e.toString());
			}
		}
	}	
	
	/**
	 * Keeps only the running job entries whose job files are still present in the job dir
	 */
	public void cleanup() {
		File jdir = new File(_directory);
		String[] list = jdir.list(JOB_READY_FILTER);
		List<String> jobQueue = null;
		if (list != null) {
			jobQueue = new ArrayList<String>(Arrays.asList(list));
		}
		if (jobQueue != null) {
			// Keeps only running names whose ready files still exist. If the directory can't be
			// listed, all running names are dropped.
			runningJobs.retainAll(jobQueue);
		} else {
			runningJobs.clear();
		}
	}

	/**
	 * Compares job file names by last-modified time, oldest first. A name whose file is missing
	 * counts as time 0. Equal times return 0, and Arrays.sort on objects is stable, so listing
	 * order is kept for ties.
	 */
	private static class SortByFileCreationTimeStamp implements Comparator<String> {

		private final static File jobDir = new File(
				_directory);

		public int compare(String left, String right) {
			File file = null;
			File file2 = null;
			long t = 0;
			long diff = 0;
			long diff2 = 0;
			if (left != null) {
				file = new File(jobDir, left);
				if (file.exists() && file.isFile()) {
					t = file.lastModified();
				}
			}
			if (right != null) {
				file2 = new File(jobDir, right);
				if (file2.exists() && file2.isFile()) {
					diff2 = file2.lastModified();
				}
			}
			if (file != null && file2 != null) {
				diff = t - diff2;
				if (diff < 0) {
					return -1;
				} else if (diff > 0) {
					return 1;
				}
			}
			return 0;
		}
	}	
}
