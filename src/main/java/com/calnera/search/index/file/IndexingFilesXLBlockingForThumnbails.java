/*
 * Runs thumbnail conversion for one remote request and turns its per-file answers into a flat
 * string map and back. remoteExec reads the positional arguments and builds connection information
 * from them. It then unpacks the argument chunks with JPO and picks a regular or an assembly file
 * source from the argument count. It checks the files out into that source and waits for the
 * source's consumer to finish before taking the converted-file answers, and it closes the checkout
 * context whatever the outcome. The two static converters let the answer travel as HashMap<String,
 * String>, with RECEIPT_KEY and ID_KEY as reserved entries.
 */
package com.calnera.search.index.file;

import com.lanvebex.derived_object.FileActionUtils;
import com.lanvebex.derived_object.logger.FCSSide;
import com.lanvebex.derived_object.logger.Log;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.ThumbnailAssemblyForRemoteExec;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobTicketXLife;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import matrix.db.Context;
import matrix.db.JPO;

/**
 * Indexing file thumbnail
 */
public class IndexingFilesXLBlockingForThumnbails extends IndexingFilesXLAbstractRemoteClass
{
    /**
     * Reserved keys in the flat answer map; convertStrToRemoteExecAnswer treats them as metadata,
     * so a file path equal to either key is never read back as a file.
     */
    public static final String RECEIPT_KEY = "RECEIPT_KEY";
    public static final String ID_KEY = "ID_KEY";
    
    /**
     * Each file's action-to-status map becomes one value "ACTION:STATUS" joined by commas, in map
     * iteration order; for example actions A and B with statuses S1 and S2 give "A:S1,B:S2". The
     * receipt key is stored as given, and the message id comes from the answer.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> convertRemoteExecAnswerToStr(AnswerMessageWrapper answerMessage, String remoteThumbnailsUpdateKey){
        HashMap<String, String> res = new HashMap<>();
        res.put(RECEIPT_KEY,remoteThumbnailsUpdateKey);
        res.put(ID_KEY, answerMessage.messageid);
        for (String fileAndPath : (Set<String>) answerMessage.answers.keySet()){
            StringBuilder sb = new StringBuilder();
            for (AnswerMessageWrapper.ConvertActions convertActions : ((Map<AnswerMessageWrapper.ConvertActions, AnswerMessageWrapper.ThumbnailRepStatus>) answerMessage.answers.get(fileAndPath)).keySet()){
                sb.append(convertActions.toString() + ":" + ((Map<AnswerMessageWrapper.ConvertActions, AnswerMessageWrapper.ThumbnailRepStatus>) answerMessage.answers.get(fileAndPath)).get(convertActions).toString());
                sb.append(',');
            }
            //chomp last char
            if (sb.length()>0){
                // Cuts the trailing comma; a file with an empty action map leaves sb empty and
                // gets no entry at all.
                res.put(fileAndPath,  sb.substring(0, sb.length() - 1));
            }
        }
        return res;
    }
    
    /**
     * Inverse of convertRemoteExecAnswerToStr: the message id comes from ID_KEY, and each other
     * value is split at commas and then at the first colon, so "A:S1,B:S2" rebuilds {A=S1, B=S2}.
     */
    @SuppressWarnings("unchecked")
    public static AnswerMessageWrapper convertStrToRemoteExecAnswer(HashMap<String, String> answerMessageStr){
        
        AnswerMessageWrapper res = new AnswerMessageWrapper(answerMessageStr.get(ID_KEY), new HashMap<>());
        for (String fileAndPath : answerMessageStr.keySet()){
            // The receipt key is skipped and not carried into the rebuilt wrapper.
            if (fileAndPath.equals(RECEIPT_KEY) || fileAndPath.equals(ID_KEY)){
                continue;
            }
            HashMap<AnswerMessageWrapper.ConvertActions, AnswerMessageWrapper.ThumbnailRepStatus> singleFileAnswer = new HashMap<AnswerMessageWrapper.ConvertActions, AnswerMessageWrapper.ThumbnailRepStatus>();
            // A part with no colon makes indexOf return -1, so substring throws
            // StringIndexOutOfBoundsException; an unknown name makes valueOf throw
            // IllegalArgumentException.
            for (String singleConvertAction : answerMessageStr.get(fileAndPath).split(",")){
                int index = singleConvertAction.indexOf(":");
                singleFileAnswer.put(AnswerMessageWrapper.ConvertActions.valueOf(singleConvertAction.substring(0, index)), AnswerMessageWrapper.ThumbnailRepStatus.valueOf(singleConvertAction.substring(index+1)));
            }
            res.answers.put(fileAndPath, singleFileAnswer);
        }
        return res;
    }
    
    /**
     * Only args reach the superclass.
     */
    public IndexingFilesXLBlockingForThumnbails(final Context context, final String[] args) {
        super(args);
    }
    
    /**
     * Called from JPO
     * this must be called using JPO.invoke() and return HashMap<String, String> 
     * containing for each file converted, the answer
     */
    @SuppressWarnings("rawtypes")
    public Object remoteExec(final Context context, final String[] argsExtern) {
        //args are: 
        //* logdir
        //* cv url in session #1
        //* cv ticket in session #1
        //* machineid
        //* remote id to return results
        //* chunk of args string
        //* chunk of args string
        
        final String servlet;
        final String ticket;
        final String machineId;
        final String messageId ;
        String argsSt1;
        String argsSt2;
        final HashMap<String,String> convertedFiles;
        
        // Runs before the try, so logging goes to the given log dir before any parsing; an empty
        // argsExtern throws out of the method instead of returning null.
        FCSSide.initLogging(argsExtern[0]);

        try{
            servlet = argsExtern[1];
            ticket = argsExtern[2];

            FSFConnectionInformation fSFConnectionInformation = new FSFConnectionInformation(servlet, ticket, connectionKeys);
            
            machineId = argsExtern[3];
            messageId = argsExtern[4];
            // Opens a pair of perfo calls with the same step and messageId; the matching call is
            // the first line of the inner try, and the CHECKOUT and WAITCONSUMER steps below are
            // bracketed the same way.
            FCSSide.log.perfo(Log.PerfoSteps.REMOTEEXECINIT, messageId);

            // Re-create all args required to run the regular process from the cut version sent by the master
            argsSt1 = argsExtern[5];
            argsSt2 = argsExtern[6];
            // The master sends the packed arguments as two string chunks; element 0 of the
            // unpacked result is the string map passed to the file source.
            Object unpackedArgs[] = JPO.unpackArgs(new String[]{argsSt1, argsSt2});
            
            @SuppressWarnings("unchecked")
            HashMap<String, String> args = (HashMap<String, String>) unpackedArgs[0];
            // The same queue goes to either file source.
            LinkedBlockingQueue answersQueue = new  LinkedBlockingQueue<>();

            FSFLocalFileSourceForThumbnails s;
            FileActionUtils.CheckoutContext checkoutContext;
            // Exactly seven arguments select the regular path; any other count is read as
            // assemblies from indexes 7 and 8, so eight arguments raise an index error that the
            // outer catch turns into null.
            if (argsExtern.length == 7){
                // regular
                FCSSide.log.logger.debug("[STEPS] regular thumbnails");
                checkoutContext = IndexingFilesActionXLUtils.getCheckoutContextForReps();
                s = new FSFLocalFileSourceForThumbnails(fSFConnectionInformation, machineId, args, messageId, checkoutContext, answersQueue);
            } else {
                // assemblies
                FCSSide.log.logger.debug("[STEPS] assemblies");
                argsSt1 = argsExtern[7];
                argsSt2 = argsExtern[8];
                Object unpackedAssembliesArgs[] = JPO.unpackArgs(new String[]{argsSt1, argsSt2});
                
                ThumbnailAssemblyForRemoteExec thumbnailAssemblyForRemoteExec = (ThumbnailAssemblyForRemoteExec) unpackedAssembliesArgs[0];
                // The checkout context for assemblies is sized from the total size, the message id
                // and the number of assemblies.
                checkoutContext = IndexingFilesActionXLUtils.getCheckoutContextForAssemblies(thumbnailAssemblyForRemoteExec.totalSize, messageId, thumbnailAssemblyForRemoteExec.assemblies.size());
                s = new FSFLocalFileSourceForThumbnailsAssembly(fSFConnectionInformation, machineId, thumbnailAssemblyForRemoteExec, args, messageId, checkoutContext, answersQueue);
            }
            try {
                FCSSide.log.perfo(Log.PerfoSteps.REMOTEEXECINIT, messageId);
                FCSSide.log.perfo(Log.PerfoSteps.CHECKOUT, messageId);
                // The checkout writes into the context's directory through s, which feeds the
                // conversion consumer.
                JobTicketXLife.localCheckout(ticket, s, checkoutContext.getCheckoutDir());
                FCSSide.log.perfo(Log.PerfoSteps.CHECKOUT, messageId);

                FCSSide.log.perfo(Log.PerfoSteps.WAITCONSUMER, messageId);
                // Must finish before flushConvertedFiles, or answers still being produced would be
                // missing from the result.
                s.waitForConsumerTermination();
                FCSSide.log.perfo(Log.PerfoSteps.WAITCONSUMER, messageId);
                convertedFiles = s.flushConvertedFiles();
            }catch (FcsException e) {
                FCSSide.log.logger.error("[STEPS] RemoteExec failed for messageid {} probably due to checkout or checkin failure", messageId, e);
                // Null tells the JPO caller that the checkout or checkin failed; the finally block
                // still closes the context.
                return null;
            }finally{
                try {
                    // Runs on success and on FcsException; a close failure is only logged, so it
                    // does not replace the returned map.
                    checkoutContext.close();
                } catch (FcsException e) {
                    FCSSide.log.logger.error("[EXCEPTION] Failed to close FCSContext : " ,  e);
                }
            }
            return convertedFiles;

        }catch (Exception e) {
            // Any other exception, including a failed cast or a non-FcsException thrown during
            // checkout, ends here, and the method returns null.
            FCSSide.log.logger.error("[EXCEPTION] remoteExec failed, probably due to args parsing", e);
        }
        return null;
    }
    
}
