package com.calnera.search.util.pagemanager.crawler;

import com.calnera.search.util.pagemanager.generic.cli.CheckedPageManagerCLI;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Command line Interface for the PageManager of "Crawler page".
 * @see CrawlerPageManager - PageManager
 * @see CheckedPageManagerCLI - To override or emulate this one
 */
public class CrawlerPageManagerCLI {

	/**
	 * Executes the command line interface.
	 * @param args Command line arguments
	 * @throws MatrixException If an issue occurred during the interaction with 3DS.
	 */
	public static void main(String[] args) throws MatrixException {
		// Always connects with a "localhost" context and hands the CLI every CrawlerProperty, with
		// the arguments passed through unchanged.
		new CheckedPageManagerCLI(
			new CrawlerPageManager(new Context("localhost")),
			CrawlerProperty.values(),
			args
		).run();
	}
}
