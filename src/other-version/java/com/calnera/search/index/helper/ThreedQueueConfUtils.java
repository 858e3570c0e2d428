/*
 * Connects to the database from a BBD environment and routes representation messages to a tasklist
 * servlet or to a messaging queue, depending on whether the context is a tenant. Messaging
 * settings are read with MQL print commands on the eServiceSystemInformation.tcl program. They are
 * cached per kind, reps or assemblies, in static fields guarded by a lock on ForMessaging. The
 * tasklist URL is a property of page SDSO; ForTasklist reads and writes it, and its main method
 * gives a command-line read or write.
 */
package com.calnera.search.index.helper;

import com.lanvebex.bbdenv.BBD;
import com.lanvebex.bbdenv.BBDEnvUtils;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.MessagingConf;
import com.lanvebex.derived_object.messaging.exception.MessagingException;

import java.io.BufferedReader;
import java.io.IOException;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreedQueueConfUtils {
	
	static final Logger logger = LoggerFactory.getLogger(ThreedQueueConfUtils.class);
    
    /**
     * User and clear password come from the environment; the caller owns the connected Context and
     * must close it.
     */
    static public Context connect(BBD.Env env) throws MatrixException, BBDEnvUtils.BBDEnvException {
        Context result = new Context("");
        result.setUser(env.getStrProp(BBD.Env.Props.USER));
        result.setPassword(env.getClearPwd());
        result.connect();
        return result;
    }
    
    /**
     * Non-tenant contexts use the tasklist, and tenant contexts use messaging.
     */
    static public boolean weAreUsingTaskList(Context mcs) throws MatrixException {
    	return ! mcs.isTenant();
    }
    
    static public void dispatchRepMessageBetweenTasklistAndMessagingQueue(MessageWrapper.ForReps repMessage, Context mcs, Logger logger) throws MatrixException, IOException, ISender.SenderException, MessagingException {
    	if(weAreUsingTaskList(mcs)) {
    		logger.info("About to send message with id {} to the tasklist servlet.", repMessage.id);
    		ISender.Factory.buildRepsTaskListSender(ForTasklist.getTaskListURL(mcs)).sendMessageToRepQueue(repMessage);
    	}
    	else {
    		logger.info("About to send message with id {} to the messaging queue.", repMessage.id);
    		// The messaging branch uses a cached sender built from the reps messaging conf, so the
    		// conf is read at most once per successful fill.
    		ISender.Factory.cachedRepsMessagingSender(ForMessaging.getMessagingConfForReps(mcs)).sendMessageToRepQueue(repMessage);
    	}
    }
    
    public static class ForMessaging {
    	private static final String url = "MessagingURL";
    	private static final String version = "MessagingFactory";
    	private static final String user = "MessagingService";
    	private static final String credential = "MessagingSecretKey";
    	private static final String podid = "PODID";
    	/**
    	 * The [] placeholder is replaced by a property name, as in property[MessagingURL].value,
    	 * giving one print command per setting.
    	 */
    	private static final String messagingconf_statement =
    			  "print program eServiceSystemInformation.tcl select property[].value dump |";
    	public static final String thbQueueName = "3DSpace.1.THBqueue";
    	public static final String thbQueueNameDEV = "Notification_All.THBQueue.testDestination.private";
    	
    	/**
    	 * Null means not yet read; once filled, the value is returned for the rest of the process.
    	 */
    	private static MessagingConf.ForReps msgConfForReps = null;
    	private static MessagingConf.ForAssemblies msgConfForAssemblies = null;
    	
    	private static MessagingConf getMessagingConf(Context mcs, boolean forAssemblies) throws MatrixException, IOException {
    		// The lock makes check-then-fill atomic, so concurrent first calls run the MQL reads
    		// once per kind.
    		synchronized (ForMessaging.class) {
    			
    			// The two caches are separate: a reps conf never answers an assemblies request,
    			// and the reverse holds too.
    			if(msgConfForReps != null && !forAssemblies) {
    				return msgConfForReps;
    			}
    			
    			if(msgConfForAssemblies != null && forAssemblies) {
    				return msgConfForAssemblies;
    			}
    			
    			// Only the first output line is kept; readLine gives null when the command prints
    			// nothing.
    			String msgUrl = new BufferedReader(MQLCommand.runCommandStream(mcs,
    					messagingconf_statement.replace("[]", "[" + url + "]"))).readLine();
    			
    			String msgVersion = new BufferedReader(MQLCommand.runCommandStream(mcs,
    					messagingconf_statement.replace("[]", "[" + version + "]"))).readLine();
    			
    			
    			String msgUser = new BufferedReader(MQLCommand.runCommandStream(mcs,
    					messagingconf_statement.replace("[]", "[" + user + "]"))).readLine();
    			
    			String msgPwd = new BufferedReader(MQLCommand.runCommandStream(mcs,
    					messagingconf_statement.replace("[]", "[" + credential + "]"))).readLine();
    			
    			String msgPodId = new BufferedReader(MQLCommand.runCommandStream(mcs,
    					messagingconf_statement.replace("[]", "[" + podid + "]"))).readLine();
    			

    			// The secret key is masked in the log and the pod id is not logged.
    			logger.debug("Messaging conf : \nurl = {} \nfactory = {} \nuser = {} \ncredential = {}", 
    					msgUrl,msgVersion,msgUser,"****");
    			
    			if(forAssemblies) {
    				msgConfForAssemblies = new MessagingConf.ForAssemblies(msgUrl, msgVersion, msgUser, msgPwd, msgPodId);
    				return msgConfForAssemblies;
    			}
    			else {
    				msgConfForReps = new MessagingConf.ForReps(msgUrl, msgVersion, msgUser, msgPwd, msgPodId);
    				return msgConfForReps;
    			}
    			
    		}
			

    	}
    	
    	/**
    	 * The cast holds because the false branch only stores and returns a ForReps.
    	 */
    	public static MessagingConf.ForReps getMessagingConfForReps(Context mcs) throws MatrixException, IOException {
    		return (MessagingConf.ForReps) getMessagingConf(mcs, false);
    	}
    	
    	public static MessagingConf.ForAssemblies getMessagingConfForAssemblies(Context mcs) throws MatrixException, IOException {
    		return (MessagingConf.ForAssemblies) getMessagingConf(mcs, true);
    	}
    	
    	
    }
    
    // Reads and writes the tasklist servlet URL stored on the SDSO page.
    public static class ForTasklist {
    	private static final String tasklist_url_statement = "print page SDSO select property[tasklist.url].value dump |";
    	private static final String add_page = "add page SDSO";
    	private static final String set_url = "mod page SDSO add property tasklist.url value @@value@@";
    	private static String taskListURL = null;
    	
    	
    	/**
    	 * Returns the static field when it is not null; otherwise it reads the first output line
    	 * of one MQL print on page SDSO.
    	 */
    	public static String getTaskListURL(Context mcs) throws MatrixException, IOException {
    		synchronized(ForTasklist.class) {
    			if(taskListURL != null) {// assuming that the URL won't change over time, which is more like true.
    				return taskListURL;
    			}
    			else {
    				
    				String result = new BufferedReader(MQLCommand.runCommandStream(mcs,
    						tasklist_url_statement)).readLine();
    				
    				return result;
    			}
    		}
    	}
    	
    	public static void setTaskListURL(Context mcs, String url) throws MatrixException {
    		
    		try {
    			MQLCommand.runCommandStream(mcs,add_page);
    		}
    		catch(MatrixException e) {
    			logger.debug("page already exists");
    		}
    		
    		MQLCommand.runCommandStream(mcs,set_url.replace("@@value@@", url));
    		
    	}
    	
    	public static void main(String[] args) throws BBDEnvUtils.BBDEnvException, MatrixException, IOException {
    		
			if(args.length != 2 && args.length != 3) {
    			System.out.println("This program writes or reads the tasklist URL in the database.");
    			System.out.println("Usage: java -cp $classpath com.calnera.search.index.helper.ThreedQueueConfUtils.ForTasklist mode bbdenvpath additional_args.");
    			System.out.println("Mode 0 : read the URL.");
    			System.out.println("Mode 1 (additional_args = urlvalue) : create or overwrite the existing URL with the provided one."
    					+ " The url passed must be the full url (including the servlet context), not just hostname + port.");
    			return;
    		}
    		
    		// A non-numeric mode throws NumberFormatException, and modes other than 0 and 1 fall
    		// through the switch without doing anything.
    		short mode = Short.parseShort(args[0]);
    		
    		switch(mode) {	
    		case 0:
    			if(args.length != 2) {
    				System.out.println("Mode 0 : bbdenvpath expected.");
    				return;
    			}
    			// The Context is closed by try-with-resources before System.exit runs.
    			try(Context mcs = connect(BBD.load(args[1]));){
    				System.out.println("-------- CURRENT TASKLIST URL --------");
    				try {
    					System.out.println(getTaskListURL(mcs));
    				}
    				catch(MatrixException e) {
    					logger.debug("page doesn't exist");
        				System.out.println("No tasklist URL set at the moment.");
    				}
    				
    			}
    			System.exit(0);
    			break;
    		case 1:
    			if(args.length != 3) {
    				System.out.println("Mode 1 : bbdenvpath and urlvalue expected.");
    				return;
    			}
    			
    			try(Context mcs = connect(BBD.load(args[1]));){
    				// Writes the URL and then reads it back through getTaskListURL in the same
    				// connection, so the printout shows what the database now holds.
    				setTaskListURL(mcs, args[2]);
    				System.out.println("-------- NEW TASKLIST URL --------");
    				System.out.println(getTaskListURL(mcs));
    			}
    			System.exit(0);
    			break;
    		}
    		
    		
    	}
    }
        
}
