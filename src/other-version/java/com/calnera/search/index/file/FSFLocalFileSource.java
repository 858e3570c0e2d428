package com.calnera.search.index.file;

import com.lanvebex.derived_object.FCSParams;
import com.exalead.papi.helper.Document;
import com.calnera.client.fcs.LocalFileSource;
import com.calnera.search.index.file.converter.AbsConverterToConsobox;
import com.calnera.search.index.file.converter.AbsConverterToConsobox.AbsConverterToConsoboxWithFallback;
import com.calnera.search.index.file.converter.ConverterAnswer;
import com.calnera.search.index.file.converter.ConverterAnswer.ByteArrayContentStream;
import com.calnera.search.index.file.converter.ConverterAnswer.Format;
import com.calnera.search.index.file.converter.ConverterAnswer.InStream;
import com.calnera.search.index.file.converter.ConverterAnswer.NoLocalConverterAnswer;
import com.calnera.search.index.file.converter.ConverterAnswer.Stream;
import com.calnera.search.index.file.converter.ConverterAnswer.StreamedContentStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A LocalFileSource that reads the checked-out files from the local filesystem and sends
 * the resulting documents to the consobox servers.
 */
public class FSFLocalFileSource extends FSFAbstractLocalFileSource implements LocalFileSource, Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FSFLocalFileSource.class);
	/**
	 * Size, in bytes, of the documents held in memory above which they are
	 * sent to the consobox servers.
	 */
	private static final long MAX_BYTES_READ_IN_MEMORY = 250l * 1024l * 1024l;

	private static final long serialVersionUID = 1L;

	/**
	 * Pending documents. After each flush the list is replaced, not cleared.
	 */
	private List<Document> _docs = new ArrayList<Document>();

	/**
	 * @param someConnectionInformation is a helper holding the string for the FCS checkin and checkout tickets, as well as the consobox URLs.
	 * @param tenant is the tenant from which the Intent was created.
	 * @param fcsParamsMap are an HashMap<String,FCSParams> keyed by the phyid and file name of the files to convert.
	 * @param queue is the blocking queue filled with the checked-out files.
	 * @param theNowId is a String representing the jobId, should be unique.
	 * @param streamResults tells whether file contents are streamed instead of being read into memory.
	 */
	FSFLocalFileSource(FSFConnectionInformation someConnectionInformation, final String tenant,
			final HashMap<String, FCSParams> fcsParamsMap,final BlockingQueue<PathSize> queue,final String theNowId,final boolean streamResults) 
	{
		// The superclass constructor starts the consumer thread.
		super(someConnectionInformation,tenant,fcsParamsMap,theNowId,queue,streamResults);
	}

	@Override
	public void fileStart(String path, long sizeInKOs) {

	}

	@Override
	public ConverterAnswer handleException(IOException exc, String path) throws IOException {
		ConverterAnswer out = null;
		// In stream mode the file stays open inside the answer and its length comes from
		// File.length(). Otherwise the whole file is read into memory. The original exception is
		// kept in the answer.
		if(streamResults) {
			File f = new File(path);
			out = new ConverterAnswer(new StreamedContentStream(new FileInputStream(path), Format.UNCONVERTED, f.length()),exc);
		} else {
			out = new ConverterAnswer(new ByteArrayContentStream(Files.readAllBytes(Paths.get(path)), Format.UNCONVERTED),exc);
		}
		return out;
	}

	@Override
	public HashMap<String,String> flushConvertedFiles()
	{
		// Sends everything pending, whatever its size.
		return this.flushConvertedFiles(false);
	}

	/**
	 * Sends the pending documents to the consobox servers.
	 * @param onlyIfOverThreshold when true, the documents are sent only if their size passed MAX_BYTES_READ_IN_MEMORY.
	 * @return always null.
	 */
	protected HashMap<String,String> flushConvertedFiles(boolean onlyIfOverThreshold)
	{
		HashMap<String,String> toReturn = null;
		// With the threshold, sends only when more than 250 MiB (262,144,000 bytes) is held. Each
		// consobox URL gets the same list. A failing URL is logged and the others are still tried.
		if(this._docs.size() > 0 && (!onlyIfOverThreshold || this.totalBytesReadInMemory > MAX_BYTES_READ_IN_MEMORY))
		{
			for (String singleConsoboxURL : this.connectionKeys.consoboxURLs) {
				try {
					IndexingFilesXL.sendFileContentToIndex(this._docs, singleConsoboxURL);
				}
				catch (Exception e) {
					FSFLocalFileSource.LOGGER.error("Error while sending documents ["+"consolidationServerURL='"+singleConsoboxURL+"']" ,e);
				}
			}
			// The counter and list are reset even when every send failed, so those documents are
			// dropped.
			this.totalBytesReadInMemory = 0;
			this._docs = new ArrayList<Document>();
		}
		return toReturn;
	}

	@Override
	protected NoLocalConverterAnswer handleNoLocalConverter(final File checkedOutFile, final PathSize path, final String correlationId)
			throws IOException {
		NoLocalConverterAnswer out = null;
		try {
			if(streamResults) {
				// Only FileNotFoundException becomes an error answer. Other IOExceptions propagate
				// to the consumer.
				out = new NoLocalConverterAnswer(new StreamedContentStream(new FileInputStream(path.path), Format.UNCONVERTED, checkedOutFile.length()),correlationId);
			} else {
				out = new NoLocalConverterAnswer(new ByteArrayContentStream(Files.readAllBytes(Paths.get(path.path)), Format.UNCONVERTED), correlationId);
			}
		} catch (FileNotFoundException fne) {
			LOGGER.error("Error while reading unconverted file contents for file: {}",path.path,fne);
			out = new NoLocalConverterAnswer(fne,correlationId);
		}
		return out;
	}

	@Override
	protected void handleConversionResult(ConverterAnswer result, boolean converted, boolean converterAvailable, String phyid, AbsConverterToConsobox abstractConverter, String correlationId){
		Document singleDoc = null;
		// Checked only when assertions are enabled with -ea.
		assert abstractConverter.getNumberOfStreams() == result.streams.size();
		for (Stream sipData : result.streams) {
			// Success document if converted. Otherwise, with a fallback converter, an error
			// document while the converter is still available, else an unconverted document.
			if(converted)
			{
				singleDoc = abstractConverter.getSuccessDocument(phyid, tenant, sipData);
			}
			else if (abstractConverter instanceof AbsConverterToConsoboxWithFallback)
			{
				if(converterAvailable)
					singleDoc = ((AbsConverterToConsoboxWithFallback) abstractConverter).getErrorDocument(phyid, tenant, sipData);
				else
					singleDoc = ((AbsConverterToConsoboxWithFallback) abstractConverter).getUnconvertedDocument(phyid, tenant, sipData);
			}
			if (singleDoc != null) {
				_docs.add(singleDoc);
				// Counts stream length in bytes and checks the threshold after every added
				// document, so a flush can happen in the middle of a file.
				totalBytesReadInMemory += sipData.getStreamLength();
				flushConvertedFiles(true);
			}
		}

	}

	@Override
	protected void handleFileError(String phyid, String path) {

	}

	@Override
	protected void handleCleanup(String path, long localSizeinKOs, String phyid) {

	}

	@Override
	protected List<InStream> handleFileAvailable(PathSize path, String phyid, FCSParams params) throws FileNotFoundException {
		// One stream per file. The size is the queued sizeinko, which is 0 unless
		// getCurrentFileSizeInKO is overridden.
		return Arrays.asList(new InStream(new FileInputStream(path.path),path.sizeinko,phyid));
	}

}
