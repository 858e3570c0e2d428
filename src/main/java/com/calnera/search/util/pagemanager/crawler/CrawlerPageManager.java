package com.calnera.search.util.pagemanager.crawler;

import com.calnera.search.util.pagemanager.generic.CheckedPageManager;

import matrix.db.Context;

/**
 * PageManager component for Crawler properties.
 * @see CrawlerPageManagerCLI - To get a command-line interface
 * @see CheckedPageManager - To override or emulate this one
 */
public class CrawlerPageManager extends CheckedPageManager {

	/**
	 * Name of the page managed by this object.
	 */
	public static String PAGE_NAME = "crawlerProperties";

	/**
	 * Constructor.
	 * @param context Context used to communicate with 3DS
	 */
	public CrawlerPageManager(Context context) {
		// PAGE_NAME is read at construction, so every manager built here works on the same page.
		super(context, PAGE_NAME);
	}
}
