/*
 * Assembles thumbnail inputs for multi-part structures. Each downloaded rep file is recorded by
 * physical id, and every root that uses it has its pending count in tafre.assemblyCounts lowered.
 * A root whose count reaches zero gets an XML listing each occurrence's matrix and local path,
 * which is zipped in memory and handed back as a piped input stream fed by a separate thread. The
 * methods share tafre.repWhereUsedMap (rep to the roots still waiting on it), tafre.assemblies
 * (root to its occurrences) and the fields below. handleCleanup relies on maybeImpactedReps as
 * left by the last computeImpact call, so it must run after the file-available handling for the
 * same rep.
 */
package com.calnera.search.index.file;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.FileActionUtils;
import com.lanvebex.derived_object.logger.FCSSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.ThumbnailAssemblyForRemoteExec;
import com.calnera.search.index.file.converter.AbsConverterToConsobox;
import com.calnera.search.index.file.converter.ConverterAnswer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * examples
 * <?xml version="1.0" encoding="utf-8"?>
		<STRUCTURE>
		   <OCCURRENCE>
		     <MATRIX>1 1 1 </MATRIX>
		     <FILEPATH>/path/file1.cgr</FILEPATH>
		   </OCCURRENCE>
		   <OCCURRENCE>
		    <MATRIX>1 0 0 0 1 0 0 0 1 0 0 10</MATRIX>
		     <FILEPATH>/path/file2.cgr</FILEPATH>
		   </OCCURRENCE>
		   <OCCURRENCE>
		     <MATRIX>1 1 -1 </MATRIX>
		     <FILEPATH>/path/file3.cgr</FILEPATH>
		   </OCCURRENCE>
		</STRUCTURE>
 */
final public class FSFLocalFileSourceForThumbnailsAssembly extends FSFLocalFileSourceForThumbnails{
	private static final long serialVersionUID = 1L;

	/** Logger for this class */
	static final Logger logger = LoggerFactory.getLogger( FSFLocalFileSourceForThumbnailsAssembly.class );


	/**
	 * Tag constants for the generated XML; the MATRIX and FILEPATH opening tags carry no newline
	 * so their values sit on the same line, while each closing tag ends its line.
	 */
	private static class XMLHelper {
		public final static String TAG_OPENCLOSE_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
		public final static String TAG_OPEN_STRUCTURE = "<STRUCTURE>\n"; 
		public final static String TAG_CLOSE_STRUCTURE = "</STRUCTURE>\n";

		public final static String TAG_OPEN_OCCURRENCE = "<OCCURRENCE>\n";
		public final static String TAG_CLOSE_OCCURRENCE = "</OCCURRENCE>\n";

		public final static String TAG_OPEN_FILEPATH = "<FILEPATH>";
		public final static String TAG_CLOSE_FILEPATH = "</FILEPATH>\n";
		public final static String TAG_OPEN_MATRIX = "<MATRIX>";
		public final static String TAG_CLOSE_MATRIX = "</MATRIX>\n";
	}

	public static final String THB_ASSEMBLY_FCS_PARAMS_FLAG = "THB_FCS_PARAMS_FLAG";

	ThumbnailAssemblyForRemoteExec tafre;
	/**
	 * Maps physical id to the local path and size of every rep downloaded so far; the XML builder
	 * and handleCleanup read paths from here.
	 */
	private Map<String, FSFAbstractLocalFileSource.PathSize> currentDownloadedReps = new HashMap<>();
	/**
	 * Roots completed by the latest computeImpact call; cleared at the start of each call.
	 */
	private List<String> justCompletedAssemblies = new ArrayList<>();
	/**
	 * Every rep used by a root in justCompletedAssemblies, rebuilt by each computeImpact call and
	 * read by handleCleanup to decide which files can be released.
	 */
	private HashSet<String> maybeImpactedReps = new HashSet<> ();
	
	@Override
	public String getNewKey(String id) {
		// Ignores id and returns the first key of tafre.assemblies; an empty map makes next()
		// throw NoSuchElementException.
		return tafre.assemblies.keySet().iterator().next();
			
	}

	public FSFLocalFileSourceForThumbnailsAssembly(FSFConnectionInformation keys, String tenantid, ThumbnailAssemblyForRemoteExec tafre, HashMap<String, FCSParams> fcsParamsMap, String id, FileActionUtils.CheckoutContext context,
			BlockingQueue<FSFAbstractLocalFileSource.PathSize> downloadedFiles) {
		super(keys, tenantid, fcsParamsMap, id, context, downloadedFiles);
		this.tafre= tafre;
	}

	@Override
	protected void handleConversionResult(ConverterAnswer ca, boolean mainConverterFailed, boolean atomicJob,  String phyid, AbsConverterToConsobox conso, String path) {
		super.handleConversionResult(ca, mainConverterFailed, atomicJob, phyid, conso, phyid);
	}

	@Override
	protected void handleFileError(String filePath, String msg) {

		for (String rootid: new ArrayList<>(tafre.repWhereUsedMap.get(filePath))) {
			// A count below zero marks a root already reported as failed, so each root is reported
			// once. Because computeImpact only completes a root when its count is exactly zero,
			// setting -1 keeps later downloads from ever completing it (-1 becomes -2, and so on).
			if (tafre.assemblyCounts.get(rootid) < 0) {
				continue;
			}
			FCSSide.log.logger.error("[FCS STUFF] For messageid {}, assembly of root {} is KO because of the checkout failure on one of his reps ({}).", id, rootid, filePath);

			conversionResults.put(
					rootid, 
					AnswerMessageWrapper.ThumbnailRepStatus.E_KO_CHECKOUT_FAIL,
					FCSParams.getConvertActionsForCorrelationid(rootid, fcsParamsMap));
			tafre.assemblyCounts.put(rootid, -1);
		}
	}


	@Override
	protected void handleCleanup(String filePath, long sizeInKo, String phyid) {

		for (String maybeImpacted: maybeImpactedReps) {
			// computeImpact has already removed completed roots from these sets, so an empty set
			// means no pending root still needs the rep, and its file is cleaned up under its own
			// path, size and physical id.
			if (tafre.repWhereUsedMap.get(maybeImpacted).isEmpty()) {

				super.handleCleanup(
						currentDownloadedReps.get(maybeImpacted).path, 
						currentDownloadedReps.get(maybeImpacted).sizeinko,
						maybeImpacted);
			}
		}
	}

	@Override
	protected List<ConverterAnswer.InStream> handleFileAvailable(FSFAbstractLocalFileSource.PathSize filePath, String phyid,  FCSParams fcsParams ) throws IOException {


		FCSSide.log.logger.debug("[FCS STUFF] File available at path {} for messageid {}", filePath.path, id);

		// Must be stored before computeImpact, since a root completed by this very rep reads this
		// path when its XML is built.
		currentDownloadedReps.put(phyid, filePath);

		List<String> toProcess = computeImpact(phyid);

		if (!toProcess.isEmpty()) {
			final List<ConverterAnswer.InStream> streams = new ArrayList<>();
			for (String rootid: justCompletedAssemblies) {

				FCSSide.log.logger.debug("[FCS STUFF] For message {}, starting processing of assembly of root {}", id, rootid);
				streams.add(getXMLInputStreamForAssembly(rootid));
			}
			return streams;
		} else {
			return Collections.emptyList();
		}

	}

	@Override
	protected ConverterAnswer.NoLocalConverterAnswer handleNoLocalConverter(File file, FSFAbstractLocalFileSource.PathSize path,  String phyid) {
		FCSSide.log.logger.debug("[FCS STUFF] File available at path {} for messageid {}", path.path, id);

		// Same bookkeeping as handleFileAvailable, but no XML is built; the completed roots travel
		// inside the answer instead.
		currentDownloadedReps.put(phyid, path);

		return new ConverterAnswer.NoLocalConverterAnswer(
				new ConverterAnswer.MissingConverterException("No local converter active."),
				computeImpact(phyid));
	}

	/**
	 * The returned list is the justCompletedAssemblies field itself, so its contents are replaced
	 * by the next call.
	 */
	private List<String> computeImpact(String phyid) {
		justCompletedAssemblies.clear();

		// Example: a root with three reps starts at 3 and drops to 2, then 1, then 0 on the third
		// download; only then does it enter justCompletedAssemblies.
		for (String rootid: tafre.repWhereUsedMap.get(phyid)) {
			tafre.assemblyCounts.put(rootid, tafre.assemblyCounts.get(rootid)-1);
			if (tafre.assemblyCounts.get(rootid)==0) {
				justCompletedAssemblies.add(rootid);
			} 
		}

		maybeImpactedReps.clear();

		for (String rootid: justCompletedAssemblies) {
			for (IHasConvertActions.CompleteOcc occ: tafre.assemblies.get(rootid)) {
				maybeImpactedReps.add(occ.physicalid);
			}
		}

		// detach the completed assemblies from the reps they use
		for (String maybeImpacted: maybeImpactedReps) {
			tafre.repWhereUsedMap.get(maybeImpacted).removeAll(justCompletedAssemblies);
		}

		return justCompletedAssemblies;
	}



	private ConverterAnswer.InStream getXMLInputStreamForAssembly(final String rootphyid) throws IOException {

		// xml generation
		StringBuilder buf = new StringBuilder();

		buf.append(XMLHelper.TAG_OPENCLOSE_XML);
		buf.append(XMLHelper.TAG_OPEN_STRUCTURE);

		for (IHasConvertActions.CompleteOcc currOcc: tafre.assemblies.get(rootphyid)) {
			buf.append(XMLHelper.TAG_OPEN_OCCURRENCE);
			buf.append(XMLHelper.TAG_OPEN_MATRIX);
			buf.append(currOcc.matrix);
			buf.append(XMLHelper.TAG_CLOSE_MATRIX);
			buf.append(XMLHelper.TAG_OPEN_FILEPATH);
			buf.append(currentDownloadedReps.get(currOcc.physicalid).path);
			buf.append(XMLHelper.TAG_CLOSE_FILEPATH);
			buf.append(XMLHelper.TAG_CLOSE_OCCURRENCE);
		}
		
		buf.append(XMLHelper.TAG_CLOSE_STRUCTURE);

		byte[] rawXmlContent = buf.toString().getBytes(StandardCharsets.UTF_8);

		// When the dump variable is enabled, a copy of the raw XML is written as <root>.xml in
		// that directory; a write failure only logs a warning and generation continues.
		if (ENV_VARIABLES.DIR_FOR_DUMPING_GENERATED_XMLS.isEnabled) {
			File dumpingdir = new File(ENV_VARIABLES.DIR_FOR_DUMPING_GENERATED_XMLS.value);
			dumpingdir.mkdirs();
			try (FileOutputStream fos = new FileOutputStream(dumpingdir+"/"+rootphyid+".xml")) {
				fos.write(rawXmlContent);
			} catch (IOException e) {
				FCSSide.log.logger.warn("Error while dumping xml !"); 
			}
		}

		// xml zipping and input stream creation
		long buffersizeinkb;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The XML is stored as a single assembly.xml entry; closing the ZipOutputStream through
		// try-with-resources writes the zip trailer before baos is measured.
		try(ZipOutputStream zos = new ZipOutputStream(baos)){
			zos.putNextEntry(new ZipEntry("assembly.xml"));		
			zos.write(rawXmlContent);
			zos.closeEntry();
		} catch (IOException e) {
			FCSSide.log.logger.error("For messageid {}, assembly root {}, failed to close ZipOutputStream : ", id, rootphyid, e);
		}
		// The size handed on is the zipped byte count from baos.size(), not the raw XML length.
		buffersizeinkb=baos.size();

		// Closing a ByteArrayOutputStream has no effect, so its bytes stay available to the
		// producer thread.
		baos.close();
		
		
		// Creating an inputstream from a zip bytearrayoutputstream requires
		// 1. new thread producer
		// 2. pipedoutputstream/pipedinputstream
		
		PipedOutputStream pos = new PipedOutputStream();
		PipedInputStream pis = new PipedInputStream(pos);
		
		// A pipe's buffer is small and writes block until the reader drains it, so copying on this
		// thread would stall before the stream is even returned; the separate thread lets the
		// consumer read while bytes are written.
		Thread producerthread = new Thread( new Runnable(){

			@Override
			public void run() {
				try {
					baos.writeTo(pos);
					// Closing the pipe lets the reader see end of stream after the last byte.
					pos.close();
				} catch (IOException e) {
					FCSSide.log.logger.error("For messageid {}, assembly root {}, failed to transfer ZipOutputStream to InputStream : ", 
							id, rootphyid, e);
				}
			}			
		});
		producerthread.start();

		return new ConverterAnswer.InStream(pis, buffersizeinkb, rootphyid);
	}




}
