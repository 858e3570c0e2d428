/*
 * Gathers the outputs of thumbnail conversions for each representation, then, when flushed, checks
 * them into FCS, pushes documents to every configured consobox and returns per-correlation
 * statuses as strings. The overridden hooks record outcomes into shared state: a map of upload
 * streams keyed by derived file name, a list of consobox documents, and `conversionResults`.
 * `flushConvertedFiles` drains both collections and reports everything gathered so far. The object
 * also serves as its own upload source: `hasNext` moves a cursor (`currentfilename`), and
 * `getInputStream`, `getFileSize` and `getFormat` read the entry under that cursor. `fileStart`
 * reserves tmpfs space under a lock shared by all instances.
 */
package com.calnera.search.index.file;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.FileActionUtils;
import com.lanvebex.derived_object.logger.FCSSide;
import com.lanvebex.derived_object.logger.Log;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.exalead.papi.helper.Document;
import com.calnera.client.fcs.InputStreamSource_3;
import com.calnera.client.fcs.LocalFileSource;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.fcs.FcsService;
import com.calnera.search.index.file.converter.AbsConverterToConsobox;
import com.calnera.search.index.file.converter.ConverterAnswer;
import com.calnera.search.index.file.converter.XCVConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSFLocalFileSourceForThumbnails
        extends FSFAbstractLocalFileSource
        implements LocalFileSource, InputStreamSource_3
{
  private static final long serialVersionUID = 1L;
  static final Logger logger = LoggerFactory.getLogger(FSFLocalFileSourceForThumbnails.class);

  private final FileActionUtils.CheckoutContext checkoutCtx;
  /**
   * `receipt` stays null until a checkin succeeds and keeps its last value when a later flush has
   * nothing to upload. Map keys combine the derived object id and the format, so a second put with
   * the same key replaces the earlier stream.
   */
  private String receipt; private HashMap<String, ConverterAnswer.Stream> convertedThbBinariesToUpload = new HashMap();
  /**
   * Flushing sends the whole list to each consobox URL and then clears it.
   */
  private List<Document> convertedThbBinariesToPushToConsobox = new ArrayList();
  /**
   * Holds the message id and, for each correlation id, a status per convert action; flushing never
   * clears it, so statuses carry over from one flush to the next.
   */
  protected final AnswerMessageWrapper conversionResults;
  /**
   * Null until the first `hasNext` or `reset`; it walks the keys of
   * `convertedThbBinariesToUpload`.
   */
  private Iterator<String> convertedThbBinariesToUploadIt = null;

  private String currentfilename;

  /**
   * Set only by `fileStart` when the checkout uses tmpfs; it is 0 before that.
   */
  private long currentfilesizeinbytes;

  public FSFLocalFileSourceForThumbnails(FSFConnectionInformation connectionKeys, String userName, HashMap<String, FCSParams> fcsParamsMap, String messageId, FileActionUtils.CheckoutContext aCheckoutCtx, BlockingQueue<FSFAbstractLocalFileSource.PathSize> aQueue) {
    // The last argument is true when fewer than two consobox URLs are set, e.g. true for zero or
    // one URL and false for two.
    super(connectionKeys, userName, fcsParamsMap, messageId, aQueue, connectionKeys.consoboxURLs.size() < 2);
    this.conversionResults = new AnswerMessageWrapper(messageId, new HashMap<String, Map<AnswerMessageWrapper.ConvertActions, AnswerMessageWrapper.ThumbnailRepStatus>>());
    this.checkoutCtx = aCheckoutCtx;
  }

  @Override
  public HashMap<String, String> flushConvertedFiles() {
    FCSSide.log.perfo(Log.PerfoSteps.CHECKIN, this.id);
    // With nothing queued, no checkin runs and `receipt` keeps its earlier value.
    if (!this.convertedThbBinariesToUpload.isEmpty()) {
      try {
        this.receipt = FcsService.localCheckin(this.connectionKeys.checkinTicket, this);
      } catch (FcsException ex) {
        FCSSide.log.logger.error("For message {}, fcs doesn't want to checkin : ", this.id, ex);
        // A failed checkin marks every result as FCS KO, but the consobox push below still runs.
        this.conversionResults.putAllFCSKO();
      }
    }
    FCSSide.log.perfo(Log.PerfoSteps.CHECKIN, this.id);

    FCSSide.log.perfo(Log.PerfoSteps.PUSH_TO_CONSOBOX, this.id);

    if (!this.convertedThbBinariesToPushToConsobox.isEmpty() && this.connectionKeys.hasConsoboxes())
    {
      // Every URL gets the full document list. A failure on one URL marks all results consobox KO,
      // and the loop still goes on to the remaining URLs.
      for (String consoboxURL : this.connectionKeys.consoboxURLs) {
        try {
          IndexingFilesXL.sendFileContentToIndex(this.convertedThbBinariesToPushToConsobox, consoboxURL);
        } catch (Exception e) {
          FCSSide.log.logger.error("For message {}, error while sending documents to connectionKey {} : ", new Object[] { this.id, consoboxURL, e });
          this.conversionResults.putAllConsoboxKO();
        }
      }
    }
    FCSSide.log.perfo(Log.PerfoSteps.PUSH_TO_CONSOBOX, this.id);

    FCSSide.log.perfo(Log.PerfoSteps.CLEARBINARIESANDLOG, this.id);
    // Clearing both collections lets the next batch start empty; statuses remain in
    // `conversionResults`.
    this.convertedThbBinariesToPushToConsobox.clear();
    this.convertedThbBinariesToUpload.clear();
    FCSSide.log.log(this.conversionResults);
    HashMap<String, String> resultsInString = IndexingFilesXLBlockingForThumnbails.convertRemoteExecAnswerToStr(this.conversionResults, this.receipt);
    FCSSide.log.perfo(Log.PerfoSteps.CLEARBINARIESANDLOG, this.id);
    return resultsInString;
  }

  public String getReceipt() {
    return this.receipt;
  }

  /**
   * Valid only after `hasNext` has returned true; before that `currentfilename` is null and the
   * map lookup yields no stream.
   */
  public InputStream getInputStream() throws IOException {
    return ((ConverterAnswer.Stream)this.convertedThbBinariesToUpload.get(this.currentfilename)).getStream();
  }

  public String getFileName() {
    return this.currentfilename;
  }

  /**
   * `hasNext` advances the cursor itself, and `next` does nothing. With keys a and b, the first
   * call sets a, the second sets b, and the third returns false and leaves b current. So each
   * extra call skips an entry.
   */
  public boolean hasNext() {
    if (this.convertedThbBinariesToUploadIt == null) {
      reset();
    }
    boolean hasNext = this.convertedThbBinariesToUploadIt.hasNext();

    if (hasNext) {
      this.currentfilename = this.convertedThbBinariesToUploadIt.next();
    }
    return hasNext;
  }

  public String getFormat() {
    return FileActionUtils.extractFormatFromFileName(this.currentfilename);
  }

  public long getFileSize() {
    return ((ConverterAnswer.Stream)this.convertedThbBinariesToUpload.get(this.currentfilename)).getStreamLength();
  }

  public void next() {}

  /**
   * Starts a fresh iteration over the keys the map holds now.
   */
  public void reset() {
    this.convertedThbBinariesToUploadIt = this.convertedThbBinariesToUpload.keySet().iterator();
  }

  // CGR and ASM inputs get a ".cgr" extension; the original path is kept if the rename fails
  @Override
  protected FSFAbstractLocalFileSource.PathSize correctPath(FSFAbstractLocalFileSource.PathSize dl, FCSParams currentCGRParam) {
    if (currentCGRParam.conversionType == FCSParams.ConversionInputFormat.CGR || currentCGRParam.conversionType == FCSParams.ConversionInputFormat.ASM) {

      // For example, "/co/x" becomes "/co/x.cgr", keeping the size and correlation id.
      String cgrFileName = dl.path + ".cgr";
      FSFAbstractLocalFileSource.PathSize newDl = new FSFAbstractLocalFileSource.PathSize(cgrFileName, dl.sizeinko, dl.correlationId);
      return (new File(dl.path)).renameTo(new File(cgrFileName)) ? newDl : dl;
    }
    return dl;
  }

  @Override
  protected void handleConversionResult(ConverterAnswer answer, boolean conversionOk, boolean converterFound, String repName, AbsConverterToConsobox converterToConsobox, String correlationId) {
    log(answer, this.conversionResults.messageid, repName);
    // Every status write in this method covers these actions of the correlation id.
    Iterable<AnswerMessageWrapper.ConvertActions> actions = FCSParams.getConvertActionsForCorrelationid(correlationId, this.fcsParamsMap);
    try {
      if (!converterFound) {
        this.conversionResults.put(correlationId, AnswerMessageWrapper.ThumbnailRepStatus.E_KO_NO_CONVERTER, actions);
      } else {

        // Dumping only happens when the environment variable is enabled and the conversion failed
        // or the answer carries an exception.
        if (ENV_VARIABLES.DIR_FOR_CGR_DUMPING_ON_FAILURE.isEnabled && (!conversionOk || answer.hasException())) {
          Path cgrPath = (new File(converterToConsobox.getCorrectedFullPath())).toPath();
          File temp = new File(ENV_VARIABLES.DIR_FOR_CGR_DUMPING_ON_FAILURE.value); temp.mkdirs();
          File mm = new File(temp.getAbsolutePath() + "/mallemissing"); mm.mkdir();
          File mc = new File(temp.getAbsolutePath() + "/mallecrash"); mc.mkdir();

          Path cgrPathMissing = (new File(mm.getAbsolutePath() + "/" + repName + ".cgr")).toPath();
          Path cgrPathCrash = (new File(mc.getAbsolutePath() + "/" + repName + ".cgr")).toPath();
          try {
            // A failed conversion, or any exception other than a missing stream, goes to
            // "mallecrash". Only a successful conversion with a missing stream goes to
            // "mallemissing". The copy is named after `repName` and overwrites an earlier dump.
            if (!conversionOk || !(answer.getException() instanceof ConverterAnswer.MissingStreamException)) {
              Files.copy(cgrPath, cgrPathCrash, new java.nio.file.CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
            } else {
              Files.copy(cgrPath, cgrPathMissing, new java.nio.file.CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
            }
          }
          catch (IOException e) {
            // A failed dump is only logged; result handling goes on.
            FCSSide.log.logger.error("IOE while dumping KO CGRs : ", e);
          }
        }
        if (conversionOk) {
          Map<AnswerMessageWrapper.ConvertActions, AnswerMessageWrapper.ThumbnailRepStatus> resultsPerAction = new HashMap<>();

          for (AnswerMessageWrapper.ConvertActions action : actions) {
            // Used when the converter reported no status for this action.
            AnswerMessageWrapper.ThumbnailRepStatus tmpRealConversionStatus = AnswerMessageWrapper.ThumbnailRepStatus.E_XCV_NO_STATUS;
            if (answer.actionStatus.containsKey(action)) {
              tmpRealConversionStatus = (AnswerMessageWrapper.ThumbnailRepStatus)answer.actionStatus.get(action);
            }
            // An action can target both FCS and the consobox. Both branches write the same key
            // into `resultsPerAction`, so the consobox outcome replaces the FCS one.
            if (action.isSaveToFCS()) {
              try {
                String formatBasedFileName = FileActionUtils.computeUploadDerivedObjFileName(
                    FileActionUtils.getPLMDerivedObjIdFromMap(this.fcsParamsMap, repName), action.format
                    );

                // `getStream` runs after the name is built; if it throws, nothing is queued for
                // upload.
                this.convertedThbBinariesToUpload.put(formatBasedFileName, answer.getStream(action.format));
                handleOKStreamRetrieval(action, repName, tmpRealConversionStatus, resultsPerAction);
              } catch (ConverterAnswer.MissingStreamException mse) {
                handleMissingStreamException(action, repName, tmpRealConversionStatus, resultsPerAction);
              } catch (FileActionUtils.CorrelationException e) {
                FCSSide.log.logger.error("Unable to get PLMDerivedObj id for rep {} : ", repName, e);
                // A missing derived object id fails only this action; the other actions keep
                // going.
                resultsPerAction.put(action, AnswerMessageWrapper.ThumbnailRepStatus.E_KO_ISSUE_IN_OUR_STACK);
              }
            }

            if (action.isSaveToConsoBox()) {
              try {
                Document doc = converterToConsobox.getSuccessDocument(repName, this.tenant, answer.getStream(action.format));
                this.convertedThbBinariesToPushToConsobox.add(doc);
                handleOKStreamRetrieval(action, repName, tmpRealConversionStatus, resultsPerAction);
              } catch (ConverterAnswer.MissingStreamException mse) {
                handleMissingStreamException(action, repName, tmpRealConversionStatus, resultsPerAction);
              }
            }
          }
          // Replaces any earlier entry for this correlation id.
          this.conversionResults.answers.put(correlationId, resultsPerAction);
        } else {
          FCSSide.log.logger.error("Failed conversion for phyid {}, tenant {}, message {}.", new Object[] { repName, this.tenant, this.conversionResults.messageid });
          this.conversionResults.put(correlationId, AnswerMessageWrapper.ThumbnailRepStatus.E_KO_CONVERSION_FAIL, actions);
        }
      }
    } catch (Exception e) {
      // Any other exception marks all actions of the correlation id as an internal issue.
      this.conversionResults.put(correlationId, AnswerMessageWrapper.ThumbnailRepStatus.E_KO_ISSUE_IN_OUR_STACK, actions);
    }
  }

  private void handleOKStreamRetrieval(AnswerMessageWrapper.ConvertActions action, String repName, AnswerMessageWrapper.ThumbnailRepStatus tmpRealConversionStatus, Map<AnswerMessageWrapper.ConvertActions, AnswerMessageWrapper.ThumbnailRepStatus> resultsPerAction) {
    // A stream that is present counts as `XCV_OK` even when the converter reported a bad status;
    // that case is only logged as a warning.
    resultsPerAction.put(action, AnswerMessageWrapper.ThumbnailRepStatus.XCV_OK);

    if (!tmpRealConversionStatus.isOK()) {
      FCSSide.log.logger.warn("Stream {} of rep {}, messageid {} is there but converter status is not OK but {}.", new Object[] { action.format, repName, this.conversionResults.messageid, tmpRealConversionStatus });
    }
  }

  private void handleMissingStreamException(AnswerMessageWrapper.ConvertActions action, String repName, AnswerMessageWrapper.ThumbnailRepStatus tmpRealConversionStatus, Map<AnswerMessageWrapper.ConvertActions, AnswerMessageWrapper.ThumbnailRepStatus> resultsPerAction) {
    FCSSide.log.logger.error("Skipping stream {} of rep {}, messageid {}.", new Object[] { action.format, repName, this.conversionResults.messageid });
    // If the converter status is not OK, it is kept as the result. If it was OK but the stream is
    // missing, the result becomes `E_KO_CONVERSION_FAIL`.
    if (!tmpRealConversionStatus.isOK()) {
      resultsPerAction.put(action, tmpRealConversionStatus);
    } else {
      resultsPerAction.put(action, AnswerMessageWrapper.ThumbnailRepStatus.E_KO_CONVERSION_FAIL);
      FCSSide.log.logger.warn("Stream {} of rep {}, messageid {} cannot be retrieved even though converter status was OK.", new Object[] { action.format, repName, this.conversionResults.messageid });
    }
  }

  @Override
  protected void handleFileError(String repName, String correlationId) {
    FCSSide.log.logger.error("Failed to download from FCS for phyid {}, message {}.", repName, this.conversionResults.messageid);
    Iterable<AnswerMessageWrapper.ConvertActions> actions = FCSParams.getConvertActionsForCorrelationid(correlationId, this.fcsParamsMap);
    // A download failure marks every action of the correlation id as a checkout failure.
    this.conversionResults.put(correlationId, AnswerMessageWrapper.ThumbnailRepStatus.E_KO_CHECKOUT_FAIL, actions);
  }

  @Override
  protected List<ConverterAnswer.InStream> handleFileAvailable(FSFAbstractLocalFileSource.PathSize dl, String repName, FCSParams currentCGRParam) throws IOException {
    // Any input other than CGR, ASM included, is read from the downloaded path through a
    // `FileInputStream` that this method does not close. CGR gets an in-memory stream over
    // `XCVConverter.EMPTY_BA`, sized by that array's length.
    if (currentCGRParam.conversionType != FCSParams.ConversionInputFormat.CGR) {
      return Arrays.asList(new ConverterAnswer.InStream[] { new ConverterAnswer.InStream(new FileInputStream(dl.path), dl.sizeinko, repName) });
    }
    return Arrays.asList(new ConverterAnswer.InStream[] { new ConverterAnswer.InStream(new ByteArrayInputStream(XCVConverter.EMPTY_BA), XCVConverter.EMPTY_BA.length, repName) });
  }

  /**
   * Returns the current upload file name, the same value as `getFileName`.
   */
  public String getCorelationID() {
    return this.currentfilename;
  }

  @Override
  protected ConverterAnswer handleException(IOException e, String repName) throws FileNotFoundException {
    try {
      Thread.sleep(1000L);
    } catch (InterruptedException ed) {}

    return new ConverterAnswer(e);
  }

  /**
   * Logs the exception at error level. The stream formats are logged at debug level, each followed
   * by " - ", e.g. "png - jpg - ".
   */
  public void log(ConverterAnswer answer, String messageId, String fileName) {
    if (answer.hasException()) {
      FCSSide.log.logger.error("For rep {}, message id {}, received exception : {}", new Object[] { fileName, messageId, answer.getException().toString() });
    }
    StringBuilder builder = new StringBuilder();
    for (ConverterAnswer.Stream out : answer.streams) {
      builder.append(out.getFormat());
      builder.append(" - ");
    }
    FCSSide.log.logger.debug("For rep {}, message id {}, received following streams from converter : {} .", new Object[] { fileName, messageId, builder.toString() });
  }

  @Override
  public void fileError(HashMap<String, String> fileNamesAndIDs, Exception e) {
    // On tmpfs, releases the size recorded by the last `fileStart` before the base class handles
    // the error.
    if (this.checkoutCtx.isTmpfs()) {
      FCSSide.tmpfs.emptyTmpfsIfExists(this.currentfilesizeinbytes);
    }
    super.fileError(fileNamesAndIDs, e);
  }

  @Override
  protected void handleCleanup(String path, long sizeInBytes, String correlationId) {
    // Deletes the downloaded file and its folders under the checkout directory. On tmpfs it also
    // releases `sizeInBytes`, the value passed in rather than the stored one.
    FileActionUtils.deleteFileAndFolderStructure(path, this.checkoutCtx.getCheckoutDir(), false);
    if (this.checkoutCtx.isTmpfs()) {
      FCSSide.tmpfs.emptyTmpfsIfExists(sizeInBytes);
    }
  }

  @Override
  protected long getCurrentFileSizeInKO() {
    // Returns the byte count stored by `fileStart`, or 0 if none was ever stored.
    return this.currentfilesizeinbytes;
  }

  @Override
  public void fileStart(String fileName, long currentfilesizeinbytes) {
    // Without tmpfs the size is not recorded, so the field keeps its previous value.
    if (!this.checkoutCtx.isTmpfs()) {
      return;
    }

    this.currentfilesizeinbytes = currentfilesizeinbytes;
    int tries = 0;

    // Wait for enough tmpfs space; after 300 tries the tmpfs is emptied by force
    synchronized (FSFLocalFileSourceForThumbnails.class) {

      // Each failed check sleeps once through `sleepAndRefresh` and increments `tries`. The forced
      // cleanup starts when `tries` reaches 301.
      while (!FCSSide.tmpfs.canDownloadAndPreAllocateSpace(this.currentfilesizeinbytes)) {
        FCSSide.tmpfs.sleepAndRefresh();
        tries++;
        if (tries > 300) {
          FCSSide.log.logger.error("TMPFS is not emptying, this is very bad. Cleaning manually - this might result in conversion failures.");
          // Empties the tmpfs safe location, which can remove files that other conversions are
          // still using.
          FileActionUtils.emptyDir(FCSSide.tmpfs.safelocation, false);
          FCSSide.tmpfs.sleepAndRefresh();

          if (!FCSSide.tmpfs.canDownloadAndPreAllocateSpace(this.currentfilesizeinbytes))
          {
            FCSSide.log.logger.error("TMPFS is not emptying even after manual clean, this is extremely bad... tomcat restart might be needed.");
          }
          // Returns even when the space is still short, so the download then goes ahead without a
          // reservation.
          return;
        }
      }
      return;
    }
  }
}
