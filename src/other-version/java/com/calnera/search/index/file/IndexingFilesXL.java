package com.calnera.search.index.file;

import com.lanvebex.derived_object.FCSParams;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.index.helper.PQ.StaticPQ;
import com.calnera.search.index.impl.IndexingUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IndexingFiles Handles Papi Indexing as well as XL code
 *
 */
public class IndexingFilesXL  extends IndexingFilesXLAbstractRemoteClass{

		/** Logger for this class */
		static final Logger logger = LoggerFactory.getLogger( IndexingFilesXL.class );

		/**
		 * Calls the corresponding parent constructor
		 * @param args : Packed arguments, handed over to the parent class
		 */
		public IndexingFilesXL(Context context , String[] args)  {
			// The context is not used; only the packed args reach the parent.
			super(args);
		}

		/**
		 * This JPO method is invoked to submit a file to be indexed to the persistent queue.
		 *
		 * @param context
		 *            the eMatrix <code>Context</code> object
		 * @param args
		 *            holds the following input arguments:
		 *              0: Filepath or URL
		 *              1: Tenant Id
		 *              2, 3: packed fcs params Map
		 */
		public void submitJobToQueue(Context context , String[] args) throws MatrixException {
			try {
				// The thread count comes from the constructor args and stays 0 when none were
				// given.
				StaticPQ.initAndStartFetcher(numOfFCSThreads);
				String fileURL = args[0];
				String tenantID = args[1];
				String packedFcsParams1 = args[2];
				String packedFcsParams2 = args[3];
				// Arguments 2 and 3 together form one packed value whose first element is the
				// parameter map.
				HashMap<String, FCSParams> fcsParamsMap = (HashMap<String, FCSParams> )((Object[]) JPO.unpackArgs(new String[]{packedFcsParams1, packedFcsParams2}))[0];
				
				IndexingFilesJobXL myJob = new IndexingFilesJobXL(fileURL, connectionKeys, tenantID, fcsParamsMap , new LinkedBlockingQueue<FSFAbstractLocalFileSource.PathSize>());
				// The same URL always yields the same job ID, and jobCleanUp uses this ID as the
				// queue directory name.
				String jobId = IndexingUtils.getHash(fileURL);

				StaticPQ.Producer._pqueue.addAndCommit(jobId, myJob);

			} catch (Exception e) {
				logger.error("File indexing error!", e);
			}
		}

		/**
		 * This method sends the Document to Index Engine using PAPI interface
		 *
		 * @param listOfDcos
		 *            : document to be indexed by papi
		 * @throws MatrixException : if the operation fails
		 */
		public static void sendFileContentToIndex(List<Document> listOfDcos, String tenantID) throws Exception {
			// Null or empty input returns without sending anything and without the success log.
			if (null == listOfDcos || listOfDcos.isEmpty())
				return;

			Document[] documents = listOfDcos.toArray(new Document[0]);
			try {
				StaticPapiAccessor.getPapi(tenantID).addDocumentList(documents);
			} catch (Exception e) {
				StringBuffer docURI = new StringBuffer();
				for (Document d : documents) {
					docURI.append(d.getUri());
					docURI.append(" ");
				}
				logger.error("UNSuccessful File Index : {}", docURI.toString(), e);
				throw new MatrixException(e);
			}  catch(Throwable e) {
				logger.error("Failed to send file content for indexing. \n Throwable Trace:", e);
			} finally {
				// Close input stream
				for (Document document : documents) {

					List<Part> parts = document.getPartContainer().getList();

					for (Part pt : parts) {
						// Each close has its own try, so one failing stream does not stop the rest
						// from closing.
						try {
							InputStream inStream = pt.getContentStreamSafe().getStream();
							if (null != inStream) {
								inStream.close();
							}
						} catch (Exception e) {
							logger.error("Error closing Part stream!", e);
						}
					}
				}
			}
			logger.info("Successful File Index");
		}

	}
