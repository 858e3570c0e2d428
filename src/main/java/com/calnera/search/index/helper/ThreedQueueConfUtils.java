/*
 * Connects to a Matrix database with credentials from a loaded environment, and stores or reads a
 * tasklist URL as a property of the SDSO page through MQL commands. The nested command-line entry
 * point reads that URL (mode 0) or creates/overwrites it (mode 1), and rep-message dispatch looks
 * the URL up to build the sender it posts to.
 */
package com.calnera.search.index.helper;

import com.lanvebex.bbdenv.BBD;
import com.lanvebex.bbdenv.BBDEnvUtils;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.MessageWrapper;

import java.io.BufferedReader;
import java.io.IOException;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreedQueueConfUtils {
	final static Logger logger = LoggerFactory.getLogger(ThreedQueueConfUtils.class);

	public static Context connect(BBD.Env env) throws MatrixException, BBDEnvUtils.BBDEnvException {
		Context context = new Context("");
		context.setUser(env.getStrProp(BBD.Env.Props.USER));
		context.setPassword(env.getClearPwd());

		// Credentials are set before connecting so the session uses them; the caller owns the
		// returned context and must close it, as main does with try-with-resources.
		context.connect();
		return context;
	}

	public static boolean weAreUsingTaskList(Context context) throws MatrixException {
		// The context is not consulted; the result is the constant true, so dispatch always takes
		// the tasklist branch.
		return true;
	}



	public static class ForTasklist {
		/**
		 * The dump output prints only the selected property value, so the first output line is the
		 * URL.
		 */
		private final static String tasklist_url_statement = "print page SDSO select property[tasklist.url].value dump |";
		private final static String add_page = "add page SDSO";
		private final static String set_url = "mod page SDSO add property tasklist.url value @@value@@";
		private static String taskListURL = null;

		public static String getTaskListURL(Context context) throws MatrixException, IOException {
			// The shared taskListURL field is read under the class lock.
			synchronized (ForTasklist.class) {
				if (taskListURL != null) {
					return taskListURL;
				}
				else {

					BufferedReader in = new BufferedReader(MQLCommand.runCommandStream(context, tasklist_url_statement));

					// Returns the first output line, or null if the command printed nothing; a
					// missing page surfaces as MatrixException, which mode 0 reports as no URL
					// set.
					return in.readLine();
				}
			}
		}

		public static void setTaskListURL(Context context, String value) throws MatrixException {
			try {
				MQLCommand.runCommandStream(context, add_page);
			}
			catch (MatrixException ex) {
				logger.debug("page already exists");
			}
			MQLCommand.runCommandStream(context, set_url.replace("@@value@@", value));
		}


		public static void main(String[] args) throws BBDEnvUtils.BBDEnvException, MatrixException, IOException {
			// Mode 0 needs two arguments and mode 1 three; any other count prints usage.
			if (args.length != 2 && args.length != 3) {
				System.out.println("This program writes or reads the tasklist URL in the database.");
				System.out.println("Usage: java -cp $classpath com.calnera.search.index.helper.ThreedQueueConfUtils.ForTasklist mode bbdenvpath additional_args.");
				System.out.println("Mode 0 : read the URL.");
				System.out.println("Mode 1 (additional_args = urlvalue) : create or overwrite the existing URL with the provided one. The url passed must be the full url (including the servlet context), not just hostname + port.");
				return;
			}

			// A non-numeric mode throws NumberFormatException from Short.parseShort.
			short mode = Short.parseShort(args[0]);

			switch (mode) {
				case 0:
					if (args.length != 2) {
						System.out.println("Mode 0 : bbdenvpath expected.");
						return;
					}
					try (Context context = ThreedQueueConfUtils.connect(BBD.load(args[1]))) {
						System.out.println("-------- CURRENT TASKLIST URL --------");
						try {
							System.out.println(getTaskListURL(context));
						}
						catch (MatrixException ex) {
							logger.debug("page doesn't exist");
							System.out.println("No tasklist URL set at the moment.");
						}
					}
					System.exit(0);
					return;
				case 1:
					if (args.length != 3) {
						System.out.println("Mode 1 : bbdenvpath and urlvalue expected.");
						return;
					}
					try (Context context = ThreedQueueConfUtils.connect(BBD.load(args[1]))) {
						setTaskListURL(context, args[2]);
						System.out.println("-------- NEW TASKLIST URL --------");
						System.out.println(getTaskListURL(context));
					}
					System.exit(0);
					return;
				// Unknown modes exit silently without connecting.
				default:
					return;
			}
		}
	}

	public static void dispatchRepMessageBetweenTasklistAndMessagingQueue(MessageWrapper.ForReps message, Context context, Logger logger) throws MatrixException, IOException, ISender.SenderException {

		if (weAreUsingTaskList(context)) {
			logger.info("About to send message with id {} to the tasklist servlet.", message.id);
			// The URL is fetched on every dispatch.
			ISender.Factory.buildRepsTaskListSender(ForTasklist.getTaskListURL(context)).sendMessageToRepQueue(message);
		}
	}

}
