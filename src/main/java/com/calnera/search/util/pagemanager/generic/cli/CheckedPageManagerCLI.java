/*
 * Wraps a CheckedPageManager in a command-line tool. The constructor builds the options, parses
 * the arguments and then connects a context, in that order, because connecting reads parsed option
 * values. Options come from the visible CheckedPageManagerCLIArg constants plus one value-taking
 * option per Property. run writes any property values given as options, can create the page and
 * fill in defaults, prints values and history, and then ends the JVM with status 0.
 */
package com.calnera.search.util.pagemanager.generic.cli;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.calnera.search.util.pagemanager.generic.CheckedPageManager;
import com.calnera.search.util.pagemanager.generic.Property;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CheckedPageManagerCLI {

	private CheckedPageManager checkedPageManager;
	private Options options;
	private CommandLine cmd;
	/**
	 * Properties this tool may set, view or fill with defaults; each one also becomes a
	 * command-line option named after the property.
	 */
	private Property[] propertiesToWorkWith;

	public CheckedPageManagerCLI(CheckedPageManager checkedPageManager, Property[] propertiesToWorkWith,String[] args) {
		this.checkedPageManager = checkedPageManager;
		this.propertiesToWorkWith = propertiesToWorkWith;
		this.options = getOptions();
		this.cmd = parseArgs(args);
		this.setContext();
	}

	private Options getOptions() {
		Options options = new Options();
		for (final var arg : CheckedPageManagerCLIArg.values()) {
			// Constants hidden in the current cloud or on-premise mode are not added, so their
			// required setting has no effect there.
			if (arg.shouldBeVisible) {
				final var opt = new Option(arg.shortcut, arg.name, arg.expectValue, arg.description);
				opt.setRequired(arg.isRequire);
				options.addOption(opt);
			}
		}
		for (final var crawlConf : propertiesToWorkWith) {
			// Property options always take a value and are never required.
			final var opt = new Option(crawlConf.getShortcut(), crawlConf.getName(), true, crawlConf.getDescription());
			opt.setRequired(false);
			options.addOption(opt);
		}
		return options;
	}

	private CommandLine parseArgs(String[] args) {
		CommandLine cmd = null;
		final var cmdparser = new DefaultParser();
		final var formatter = new HelpFormatter();
		try {
			// A parse error, such as a missing required option, prints the message and the usage
			// and exits with status 1, so the constructor never goes on with a null cmd.
			cmd = cmdparser.parse(options, args);
		} catch (final ParseException e) {
			System.out.println(e.getMessage());
			formatter.printHelp("CrawlerPageManager.sh", options);
			System.exit(1);
		}
		return cmd;
	}

	private void setContext() {
		// The same flag decides whether USER and PASSWORD or TENANT is visible in
		// CheckedPageManagerCLIArg, so each branch reads only options that were offered.
		if (ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled) {
			this.setContextOnTheCloud();
		} else {
			this.setContextOnpremise();

		}
	}

	private void setContextOnTheCloud() {
		Context ctx = null;
		try {
			ctx = new Context("");
			final var tenant = cmd.getOptionValue(CheckedPageManagerCLIArg.TENANT.name);
			// Without a tenant the user is "User Agent"; with tenant t1 it becomes "User
			// Agent@@t1".
			final var clientTaskName = (tenant == null) ? "User Agent" : "User Agent@@" + tenant;
			ctx.setUser(clientTaskName);
			ctx.setPassword("secret123");
			ctx.connect();
		} catch (final MatrixException e) {
			throw new RuntimeException(e);
		}
		// Replaces the context given to the manager's constructor, so every later page operation
		// uses this connection.
		this.checkedPageManager.setContext(ctx);
	}

	private void setContextOnpremise() {
		Context ctx = null;
		try {
			ctx = new Context("localhost");
			// USER and PASSWORD are required options in on-premise mode, so parsing has already
			// made sure both are present.
			ctx.setUser(cmd.getOptionValue(CheckedPageManagerCLIArg.USER.name));
			ctx.setRole("");
			ctx.setPassword(cmd.getOptionValue(CheckedPageManagerCLIArg.PASSWORD.name));
			ctx.connect();
		} catch (final MatrixException e) {
			throw new RuntimeException(e);
		}
		this.checkedPageManager.setContext(ctx);
	}

	private Map<Property, String> getPropsToModifify(CommandLine cmd) {
		final Map<Property, String> props = new HashMap<>();
		for (var property : this.propertiesToWorkWith) {
			final String propAsValue = cmd.getOptionValue(property.getName());
			// Only properties given on the command line are collected, so the others keep their
			// stored values.
			if (propAsValue != null) {
				props.put(property, propAsValue);
			}
		}
		return props;
	}

	public void run() {
		Map<Property, String> props = getPropsToModifify(cmd);
		// Given values are written first, so default filling in createdefault or update mode later
		// finds them non-empty and keeps them.
		this.checkedPageManager.setProps(props);
		if (cmd.hasOption(CheckedPageManagerCLIArg.CREATE_DEFAULT.name)) {
			this.checkedPageManager.createPage();
			this.checkedPageManager.createNewProps(this.propertiesToWorkWith);
		}
		if (cmd.hasOption(CheckedPageManagerCLIArg.UPDATE.name)) {
			// Writes defaults only for properties whose lookup is still empty, which covers
			// properties added after the page was created.
			this.checkedPageManager.createNewProps(this.propertiesToWorkWith);
		}
		if (cmd.hasOption(CheckedPageManagerCLIArg.VIEW.name)) {
			Set<Property> propertieskey = new HashSet<>();
			for (Property property : this.propertiesToWorkWith) {
				propertieskey.add(property);
			}
			Map<Property, String> allProps = this.checkedPageManager.getProps(propertieskey);
			// HashMap iteration order follows hashing, not the order of propertiesToWorkWith.
			allProps.forEach((p, v) -> {
				System.out.println(p.getName() + " : " + v);
			});
		}
		if (cmd.hasOption(CheckedPageManagerCLIArg.HISTORY.name)) {
			final var hists = this.checkedPageManager.getHistory();
			hists.forEach(System.out::println);
		}
		// Exits even when no mode option was given, which ends the process right after the
		// property writes.
		System.exit(0);
	}
}
