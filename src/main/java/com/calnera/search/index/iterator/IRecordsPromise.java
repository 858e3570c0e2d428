package com.calnera.search.index.iterator;

import com.calnera.search.index.impl.Record;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * A promise for one chunk of Records. It is concluded once, by setSuccess or setFailure. getResult
 * then returns the Result or throws the failure wrapped in an ExecutionException.
 */
public interface IRecordsPromise {

	/**
	 * Retrieves this promise identifier. 
	 * 
	 * @return the unique identifier
	 */
	public abstract int getId();

	/**
	 * Retrieves the string with the identifiers of the promised Records.
	 * 
	 * @return a string with all ids for the promised Records
	 */
	public String getPromisedRecordsIdsAsString();

	/**
	 * Retrieves the list of promised Records.
	 * 
	 * @return the promised Records
	 */
	public List<LatticeObject> getPromisedRecords();

	/**
	 * Retrieves the result associates with this promise
	 * 
	 * @return the associated result
	 * 
	 * @throws InterruptedException
	 *            if the thread is waiting, sleeping, or otherwise occupied, and
	 *            the thread is interrupted, either before or during the
	 *            activity. Occasionally a method may wish to test whether the
	 *            current thread has been interrupted, and if so, to immediately
	 *            throw this exception. The following code can be used to
	 *            achieve this effect:
	 * 
	 * <pre>
	 * if (Thread.interrupted()) // Clears interrupted status!
	 * throw new InterruptedException();
	 * </pre>
	 * 
	 * @throws ExecutionException
	 *             if the computation threw an exception
	 */
	public Result getResult() throws InterruptedException, ExecutionException;

	/**
	 * Indicates whether this promise has completed.
	 * 
	 * @return <tt>true</tt> if completed
	 */
	public boolean isDone();

	/**
	 * Indicates whether this promise was concluded successfully.
	 * 
	 * @return <tt>true</tt> if successful
	 */
	public boolean isSuccess();

	/**
	 * Sets this promise as <em>successful</em> and provides its result,
	 * represented by the parameter passed.
	 * <p>
	 * As this is just a wrap to {@link #setSuccess(int, Record[], List)}, it
	 * sets the parameter <tt>totalRecordsToLoad</tt> as the length of parameter
	 * <tt>loadedRecords</tt> and the <tt>loadingFailures</tt> list is set to be
	 * an empty list. See {@link #setSuccess(int, Record[], List)} for more
	 * details.
	 * 
	 * @param loadedRecords
	 *            the successfully loaded Records
	 */
	public void setSuccess(Record[] loadedRecords);

	/**
	 * Sets this promise as <em>successful</em> and provides its result,
	 * represented by the parameters passed.
	 * <p>
	 * As this is just a wrap to {@link #setSuccess(int, Record[], List)}, it
	 * sets the parameter <tt>totalRecordsToLoad</tt> as the length of parameter
	 * <tt>loadedRecords</tt>.
	 * <p>
	 * See {@link #setSuccess(int, Record[], List)} for more details.
	 * 
	 * @param loadedRecords
	 *            the successfully loaded Records
	 * @param loadingFailures
	 *            the exceptions thrown by data loaders during Records
	 *            initialization. This also includes loading exceptions thrown by
	 *            the {@link RichLatticeObject} instances obtained from data
	 *            loaders
	 */
	public void setSuccess(Record[] loadedRecords, List<Throwable> loadingFailures);

	/**
	 * Sets this promise as <em>successful</em> and provides its result,
	 * represented by the parameters passed.
	 * <p>
	 * As the promise is now done and successful,
	 * {@link #getResult()} method will return in
	 * a non-blocking context (actually this method will return immediately). 
	 * <p>
	 * If this promise was already concluded (done, successful or failed) it
	 * throws an {@link IllegalStateException}.
	 * <p>
	 * The parameter <tt>loadedRecords</tt> cannot be null, as it is wrapped by
	 * {@link Objects#requireNonNull(Object, String)} and a
	 * {@link NullPointerException} will be thrown if it is.
	 * <p>
	 * If <tt>totalRecordsToLoad</tt> is less than the length of
	 * <tt>loadedRecords</tt> an {@link IllegalArgumentException} will be thrown.
	 * 
	 * @param totalRecordsToLoad
	 *            the number of Records that should be successfully loaded
	 * @param loadedRecords
	 *            the successfully loaded Records
	 * @param loadingFailures
	 *            the exceptions thrown by data loaders during Records
	 *            initialization. This also should include loading exceptions
	 *            thrown by the {@link RichLatticeObject} instances obtained from
	 *            data loaders
	 * 
	 * @throws IllegalStateException
	 *             if this promise is already concluded
	 * @throws IllegalArgumentException
	 *             if <tt>totalRecordsToLoad</tt> is less than the length of
	 *             parameter <tt>loadedRecords</tt>
	 * @throws NullPointerException
	 *             if <tt>loadedRecords</tt> is <tt>null</tt>
	 */
	public void setSuccess(int totalRecordsToLoad, Record[] loadedRecords, List<Throwable> loadingFailures);

	/**
	 * Sets this promise as <em>failed</em> and provides the {@link Throwable}
	 * cause associated with the error in case it occurs.
	 * <p>
	 * As the promise is now done, once {@link #getResult()} method is called it
	 * will return either in a non-blocking context (if such exception already
	 * occurred) or in a blocking context otherwise. In the latter case it will
	 * throw the provided failure as an {@link ExecutionException}.
	 * <p>
	 * If this promise was already concluded (done, successful or failed) it
	 * throws an {@link IllegalStateException}.
	 * <p>
	 * The parameter <tt>failure</tt> cannot be null, as it is wrapped by
	 * {@link Objects#requireNonNull(Object, String)} and a
	 * {@link NullPointerException} will be thrown if it is.
	 * 
	 * @param failure
	 *            the cause of the promise failure
	 * 
	 * @throws IllegalStateException
	 *             if this promise is already concluded
	 * @throws NullPointerException
	 *             if <tt>failure</tt> is <tt>null</tt>
	 */
	public void setFailure(Throwable failure);

	/**
	 * Represents the result of a {@link IRecordsPromise}
	 */
	public static final class Result {

		/**
		 * The caller's array is stored as is and not copied. Changes to it stay visible through
		 * getLoadedRecords.
		 */
		private final Record[] loadedRecords;
		/**
		 * An unmodifiable view of the list passed in. Callers cannot change it through this field,
		 * but changes to the original list still show.
		 */
		private final List<Throwable> loadingFailures;
		/**
		 * Not checked against the array length or failure count here. The bound documented on
		 * setSuccess is the only rule stated for it.
		 */
		private final int totalRecordsToLoad;

		/**
		 * Both the array and the list must be non-null, or a NullPointerException is thrown. An
		 * empty array with totalRecordsToLoad 0 is how an empty chunk is reported.
		 */
		public Result(int totalRecordsToLoad, Record[] loadedRecords, List<Throwable> loadingFailures) {
			this.totalRecordsToLoad = totalRecordsToLoad;
			this.loadedRecords = Objects.requireNonNull(loadedRecords, "loadedRecords");
			// Wrapping happens after the null check, so a null list fails with the
			// "loadingFailures" message.
			this.loadingFailures = Collections.unmodifiableList(Objects.requireNonNull(loadingFailures, "loadingFailures"));
		}

		/**
		 * Returns the Records successfully loaded
		 * 
		 * @return the Records successfully loaded
		 */
		public Record[] getLoadedRecords() {
			// Callers receive the stored array itself and may index into it directly.
			return loadedRecords;
		}

		/**
		 * Returns the Records loading failures
		 * 
		 * @return the Records loading failures
		 */
		public List<Throwable> getLoadingFailures() {
			// Attempts to modify the returned list throw UnsupportedOperationException.
			return loadingFailures;
		}

		/**
		 * Returns the total amount of Records that were intended to be loaded.
		 * This number must be greater or equals to both the total successfully
		 * loaded Records and the total loading failures.
		 * 
		 * @return the total amount of Records that were intended to be loaded
		 */
		public int getTotalRecordsToLoad() {
			return totalRecordsToLoad;
		}

	}

}
