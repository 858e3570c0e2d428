/*
 * Reads the zip returned by the remote XCV converter and turns its entries into a ConverterAnswer.
 * handleZipInputStream walks the entries and sorts each one by its base file name. It hands the
 * bytes either to onReport, which records per-action statuses from report.xml, or to the
 * subclass's onXCVOut, which decides which streams to add. After the walk, the number of streams
 * added is compared with the subclass's getNumberOfStreams, so the two hooks must agree on what
 * counts as a stream.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.FileActionUtils;
import com.lanvebex.derived_object.logger.FCSSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.calnera.search.index.parser.xcvreport.XCVErrorReportParser;
import com.calnera.search.index.parser.xcvreport.autogen.Report;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.LoggerFactory;

public abstract class XCVAbstractConverter extends AbsConverterToConsobox {
	public enum XCV_OUT_FORMAT {
		THB, OCTREE, NAVREP, METADATA
	}

	public static final byte[] EMPTY_BA = new byte[] { 1 };
	protected final FCSParams.GlobalConfigForFCSSide globalConf;

	public XCVAbstractConverter(String fullPath, boolean isAssembly, FCSParams.GlobalConfigForFCSSide globalConf) {
		super(LoggerFactory.getLogger(XCVAbstractConverter.class), fullPath, isAssembly);
		this.globalConf = globalConf;
	}

	/**
	 * generate answer wrapper based on a report.xml parsing
	 */
	public void onReport(byte[] xcvResponse, ConverterAnswer answer) {
		// The bytes are decoded with the platform default charset, and a null parse result leaves
		// the answer untouched.
		String reportStr = new String(xcvResponse);
		Report xcvReport = XCVErrorReportParser.instance.parse(reportStr);
		if (xcvReport == null) {
			return;
		}
		for (Report.Repsum repsum : xcvReport.getRepsum()) {
			try {
				// valueOf throws IllegalArgumentException for an oper with no matching RepSum
				// name, and the status below does the same for an unknown ThumbnailRepStatus; the
				// catch logs either case and skips only that entry, so the rest of the report
				// still counts.
				XCVErrorReportParser.RepSum action = XCVErrorReportParser.RepSum.valueOf(repsum.getOper());
				// Report entries whose RepSum has no convert action are read but produce no
				// status.
				if (action.correspondingConvertAction != null) {
					answer.actionStatus.put(action.correspondingConvertAction,
							AnswerMessageWrapper.ThumbnailRepStatus.valueOf(repsum.getStatus()));
				}
			} catch (IllegalArgumentException e) {
				FCSSide.log.logger.warn("Unknown oper or status received from xcv: " + e.getMessage(), e);
			}
		}
	}

	public abstract void onXCVOut(XCV_OUT_FORMAT format, byte[] content, ConverterAnswer answer, String phyid);

	public ConverterAnswer handleZipInputStream(HTTPRemoteConverter.ContentStream xcvZip, String physicalId)
			throws IOException {
		ZipInputStream zis = null;
		ConverterAnswer answer = new ConverterAnswer();
		try {
			zis = new ZipInputStream(xcvZip.getStream());
			// Entries are read in archive order, and directories and nested zips are skipped; the
			// checks below are separate ifs, so each name is tested against every rule.
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
				logger.debug("Zip entry " + entry.getName());
				if (entry.isDirectory()) {
					logger.debug("Directory inside zip not supported, ignoring.");
					continue;
				}
				if (entry.getName().endsWith(".zip")) {
					logger.debug("Zip inside zip not supported, ignoring nested zip file.");
					continue;
				}
				// Backslashes become slashes so both separators work; for example
				// out\sub/snap1.png becomes out/sub/snap1.png, and its base name is snap1.png.
				String[] split = entry.getName().replace('\\', '/').split("\\/");
				String fileName = split[split.length - 1]; // gets base name

				if (fileName.contains("metadata.xml")) {
					logger.debug("Found useless file metadata.xml that we do not care about.");
					onXCVOut(XCV_OUT_FORMAT.METADATA, FileActionUtils.getBufferFromZipInputStream(zis, entry), answer,
							physicalId);
				}

				if (fileName.contains("report.xml")) {
					logger.debug("Found error report, will try to parse it.");
					byte[] reportBa = FileActionUtils.getBufferFromZipInputStream(zis, entry);
					onReport(reportBa, answer);
				}

				if (fileName.startsWith("snap") && fileName.endsWith(".png")) {
					logger.debug("Found png file starting with 'snap', this must be our thumbnail !");
					byte[] bytes = FileActionUtils.getBufferFromZipInputStream(zis, entry);
					onXCVOut(XCV_OUT_FORMAT.THB, bytes, answer, physicalId);
				}

				if (fileName.endsWith(".octree")) {
					logger.debug("Found file ending with '.octree', this must be our octree !");
					byte[] bytes = FileActionUtils.getBufferFromZipInputStream(zis, entry);
					onXCVOut(XCV_OUT_FORMAT.OCTREE, bytes, answer, physicalId);
				}
				// The suffix check has no dot, so both navrep_0.cgr and navrepcgr match.
				if (fileName.startsWith("navrep") && fileName.endsWith("cgr")) {
					byte[] bytes = FileActionUtils.getBufferFromZipInputStream(zis, entry);
					onXCVOut(XCV_OUT_FORMAT.NAVREP, bytes, answer, physicalId);
					logger.debug("Found cgr file starting with 'navrep', this must be our navrep !");
				}
			}
			// A mismatch does not throw: the message is stored on the answer, which is still
			// returned with whatever streams were found.
			int nbStreamsInWrapper = answer.streams.size();
			final int expectedNbStreams = getNumberOfStreams();
			if (nbStreamsInWrapper != expectedNbStreams) {
				answer.setMissingStreamException(
						"Expected number of streams : " + expectedNbStreams + ", found : " + nbStreamsInWrapper + ".");
			}
		} finally {
			// Both the zip wrapper and the underlying stream are closed, and any exception from
			// closing is swallowed so it cannot replace an exception from the try block.
			try {
				if (zis != null) {
					zis.close();
				}
				xcvZip.getStream().close();
			} catch (Exception ee) {
			}
		}

		return answer;
	}
}
