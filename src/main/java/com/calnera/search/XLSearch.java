/*
 * Runs tenant searches on a search server and turns the answers into result records, attribute
 * facets, taxonomy trees, tag lists and RSS items. The search, facet, tag, taxonomy and RSS
 * methods first check the index schema, reloading the config on mismatch. They then call the
 * private execute, which builds the query text, adds security and tenant parameters and sends it
 * through the SearchClient. Answers with hits are cached in static maps shared by all instances,
 * pruned by trim and guarded by the _pending monitor, which also holds back threads sending a
 * query already in flight.
 */
package com.calnera.search;

import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.pipe.buffered.BufferedPushAPI;
import com.exalead.searchapi.client.CloudViewV6R2012XHitsQueryBuilder;
import com.exalead.searchapi.client.CloudViewV6R2012XRelevanceQueryBuilder;
import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.exalead.searchapi.xmlv10.client.SpellCheckSuggestion;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.exception.MatrixSearchException;
import com.calnera.search.index.DynamicPropertyManager;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.IndexerImplXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.indexing.AvailableService;
import com.calnera.search.rss.Fields;
import com.calnera.search.rss.META;
import com.calnera.search.rss.MetaList;
import com.calnera.search.rss.Rss;
import com.calnera.search.rss.RssRequest;
import com.calnera.search.rss.TAG;
import com.calnera.search.rss.TGuid;
import com.calnera.search.rss.TRssChannel;
import com.calnera.search.rss.TRssItem;
import com.calnera.search.rss.TagList;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.SelectList;

/**
 * Implements the search contract for one tenant over a SearchClient. Paging state and the validate
 * flag are per instance; every constructor sets the page size to 50. The answer cache further down
 * is static and shared by all instances, keyed by the full query string, which includes the tenant
 * filter.
 */
public class XLSearch extends Search implements AdvSearch {

	/**
	 * Host and port are only kept for getServer and getPort; the client in _api is built
	 * separately by CVClientsCreator.
	 */
	private String _server = null;

	private int _port = 0;

	/**
	 * Full date-time format that buildQuery hands to IndexingUtils.convertDate for non-parametric
	 * date fields other than type 3.
	 */
	@SuppressWarnings("unused")
	private DateFormat _df = null;

	/**
	 * Day-only format that buildQuery uses for type 3 non-parametric dates and for all parametric
	 * dates.
	 */
	@SuppressWarnings("unused")
	private DateFormat _dfshort = null;
	
	/**
	 * Context date format that convertDate receives alongside the target format when refinement
	 * values are converted.
	 */
	private DateFormat _mx_normal_format = null;

	// current page number
	@SuppressWarnings("unused")
	private int _currentPage = 0;

	/**
	 * Every request goes through this client. The first constructor builds it with
	 * makeHASearchClient, the other two with makeNonHASearchClient for the connection at the given
	 * offset.
	 */
	private SearchClient _api = null;

	/**
	 * Locale language from the constructor; only the expression-based execute sends it, while the
	 * other paths read the session language instead.
	 */
	private String _lang = "en";

	/**
	 * Set only by validate(). When true, the main execute skips cache lookups, uses the plain
	 * query template and the "validate" search logic, and the filter omits the availability
	 * clause. checkForMatrixAccess also skips the database check, and unknown fields and types are
	 * still queried by their raw names.
	 */
	private boolean _isValidate = false;

	/**
	 * When true, execute and fetchRevokes log each request and each cache hit.
	 */
	private boolean _debug = false;

	/**
	 * parseFacets keeps category groups under this root and strips it to get the field key, e.g.
	 * "Top/classproperties/weight" gives "weight".
	 */
	private static final String CLASS_ROOT = "Top/classproperties/";

	/**
	 * loadTaxonomies reads only groups whose root starts with this prefix, and cuts it, plus the
	 * taxonomy name, from each category path.
	 */
	private static final String TAX_ROOT = "Top/classproperties/taxonomies";

	/**
	 * When a facet field's selectable equals this value, parseFacets keeps only the two values
	 * below, compared ignoring case.
	 */
	private static final String V_USAGE = "attribute[VPLMatt/PLMEntity/V_usage]";

	private static final String V_USAGE_3DPart = "3DPart";

	private static final String V_USAGE_3DShape = "3DShape";

	public static final String double_quote = "\"";
	public static final String double_quote_replacement = "_dq_";
	/**
	 * Read from the context in each constructor; used for log markers, for the schema check and
	 * for building the client.
	 */
	public String tenant;
	public static final int int_double_quote = 34;

	/**
	 * Wraps a raw answer with a counts flag, the total match count and the hit list. Instances are
	 * stored in the shared cache, so one instance can be handed to several callers.
	 */
	public final class XLSearchAnswer {
		public final SearchAnswer _answer;
		public final boolean _counts;
		public long _totalhits;
		public final List<Hit> _hits;

		XLSearchAnswer(SearchAnswer answer_, boolean count_, long totalhits_, List<Hit> hits_) {
			_answer = answer_;
			_counts = count_;
			_totalhits = totalhits_;
			_hits = hits_;
		}
	}

	/**
	 * The tenant must be read before the client is built, since CVClientsCreator.newInstance takes
	 * it.
	 */
	public XLSearch(Context context) throws Exception {
		Config config = getConfig(context);
		_server = config.getAcihost();
		_port = config.getAciport();
		_lang = context.getLocale().getLanguage();
		_df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		_dfshort = new SimpleDateFormat("yyyy/MM/dd");
		_mx_normal_format = IndexingUtils.initMxNormalDateFormat(context);
		setPageSize(50);
		tenant = Config.getTenant(context);
		_api = CVClientsCreator.newInstance(tenant).makeHASearchClient(context);
	}

	/**
	 * offset chooses which configured connection the client uses; host and port still come from
	 * the config.
	 */
	public XLSearch(Context context, int offset) throws Exception {
		Config config = getConfig(context);
		_server = config.getAcihost();
		_port = config.getAciport();
		_lang = context.getLocale().getLanguage();
		_df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		_dfshort = new SimpleDateFormat("yyyy/MM/dd");
		_mx_normal_format = IndexingUtils.initMxNormalDateFormat(context);
		setPageSize(50);
		tenant = Config.getTenant(context);
		_api = CVClientsCreator.newInstance(tenant).makeNonHASearchClient(context, offset);
	}

	/**
	 * Host, port and client all come from connections.get(offset), so offset must be a valid index
	 * into the list.
	 */
	public XLSearch(Context context, List<Connection> connections, int offset) throws Exception {
		_server = connections.get(offset).getHost();
		_port = connections.get(offset).getSearchPort();
		_lang = context.getLocale().getLanguage();
		_df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		_dfshort = new SimpleDateFormat("yyyy/MM/dd");
		_mx_normal_format = IndexingUtils.initMxNormalDateFormat(context);
		setPageSize(50);
		tenant = Config.getTenant(context);
		_api = CVClientsCreator.newInstance(tenant).makeNonHASearchClient(context, connections, offset);
	}

	/**
	 * @return String
	 */
	public String getServer() {
		return _server;
	}

	/**
	 * @return int
	 */
	public int getPort() {
		return _port;
	}

	/**
	 * @return String
	 */
	public String getDatabase() {
		return "";
	}

	/**
	 * One-way switch: nothing in this class resets _isValidate once it is set.
	 */
	public void validate() {
		_isValidate = true;
	}

	/**
	 * @param context
	 * @param searchRefinements
	 * @param pageNumber
	 * @throws Exception
	 */
	public SearchResult search(Context context, SearchRefinement[] searchRefinements, int pageNumber) throws Exception {
		return search(context, searchRefinements, pageNumber, false);
	}

	/**
	 * @param context
	 * @param searchRefinements
	 * @param page
	 * @param includeSummary
	 * @throws Exception
	 */
	public SearchResult search(Context context, SearchRefinement[] searchRefinements, int page, boolean includeSummary) throws Exception {
		// Defaults useLogic to true.
		return search(context, searchRefinements, page, includeSummary, true);
	}

	/**
	 * Calls the suggest service of every connection in getAllConsoUrlConnectionMapping. Each pass
	 * replaces the array, so the result holds the last connection's suggestions, and null when
	 * there are no connections.
	 */
	public String[] getSuggests(Context context, String sugService, String text) throws Exception {
		String[] suggests = null;
		Config config = getConfig(context);
		Iterator<?> it = config.getCrawlerConfig().getAllConsoUrlConnectionMapping().entrySet().iterator();
		while (it.hasNext()) {
			// Example URL: base URL + "/suggest/service/" + service + "?q=" + URL-encoded text +
			// "&output=json".
			String sugUrl = ((Connection) ((Map.Entry<?, ?>) it.next()).getValue()).getBaseUrl() + "/suggest/service/" + sugService + "?q=" + URLEncoder.encode(text, "UTF-8") + "&output=json";
			String result = IndexingUtils.httpGet(sugUrl);
			String suggStr = "";
			// A null response leaves suggStr empty, which gives zero tokens and an empty array.
			if (null != result) {
				suggStr = result.replace("\n", "");
			}
			if (suggStr != null) {
				// The brackets of the JSON array are stripped and the body is split on commas, so
				// a suggestion that holds a comma becomes two tokens.
				if (suggStr.startsWith("[")) {
					suggStr = suggStr.substring(1);
				}
				if (suggStr.endsWith("]")) {
					suggStr = suggStr.substring(0, suggStr.length() - 1);
				}
				StringTokenizer st = new StringTokenizer(suggStr, ",");
				suggests = new String[st.countTokens()];
				int i = 0;

				while (st.hasMoreElements()) {
					String token = st.nextToken();
					if (token.startsWith("\"") || token.startsWith("/")) {
						token = token.substring(1);
					}
					if (token.endsWith("\"")) {
						token = token.substring(0, token.length() - 1);
					}
					// Drops every word before the last space unless that space is the last
					// character. Example: "foo bar baz" becomes "bar baz", then "baz"; "foo "
					// stays and is trimmed to "foo".
					int fts_idx = token.indexOf(" ");
					while ((fts_idx != -1) && (token.length() - 1 > fts_idx)) {
						token = token.substring(token.indexOf(" ") + 1);
						fts_idx = token.indexOf(" ");
					}
					suggests[i++] = IndexingUtils.unEscapeSlash(token.trim());
				}
			}
		}
		return suggests;
	}

	/**
	 * @param context
	 * @param searchRefinements
	 * @param page
	 * @param includeSummary
	 * @param useLogic
	 * @throws Exception
	 */
	public SearchResult search(Context context, SearchRefinement[] searchRefinements, int page, boolean includeSummary, boolean useLogic) throws Exception {
		// Pages past the end surface as NoMoreRecordsException from searchInternal, which is
		// swallowed here, so the caller gets null rather than an empty result.
		Log.BLOGGER.info(Log.getTenantMarker(tenant), "XLSearch -> search(Context context, SearchRefinement[] refinements, int page, boolean includeSummary, boolean predict)");
		if (!checkIndexSchema(context, getConfig(context), false)) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Index definition mismatch. Reloading config and continuing the search!");
			Config.reload(context);
		}
		SearchResult result = null;
		try {
			result = searchInternal(context, searchRefinements, page, includeSummary, useLogic);
		} catch (NoMoreRecordsException nmre) {
		}

		return result;
	}

	/**
	 * Unlike search, an exhausted page yields an empty SearchResult stamped with page_ instead of
	 * null.
	 */
	public SearchResult searchEx(Context context_, SearchRefinement[] searchRefinements_, boolean includeSummary_, int page_) throws Exception {
		if (!checkIndexSchema(context_, getConfig(context_), false)) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Index definition mismatch. Reloading config and continuing the search!");
			Config.reload(context_);
		}

		SearchResult result = null;

		try {
			result = searchExInternal(context_, searchRefinements_, includeSummary_, page_);
		} catch (NoMoreRecordsException nmre) {
			// no more records to return
			result = new SearchResult(0, new SearchRecord[0], page_);
		}

		return result;
	}

	/**
	 * Single-fetch search like searchInternal, but the records also carry tags, metas and binary
	 * metas (findAttributes true), and spell suggestions keep any surrounding parentheses. Page
	 * numbers are zero-based.
	 */
	public SearchResult searchWithFullHits(Context context_, SearchRefinement[] searchRefinements_, boolean includeSummary_, int page_) throws Exception {
		if (Log.BLOGGER.isDebugEnabled()) {
			for (SearchRefinement sr : searchRefinements_) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Refinement: {}", sr);
			}
		}

		long s = System.currentTimeMillis();
		Config config = Config.getInstance(context_);

		SearchResult result = null;
		List<SearchRecord> records = null;
		// Stored so that later facet, tag and taxonomy calls query the same result window.
		_currentPage = page_;

		if (!checkIndexSchema(context_, config, false)) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Index definition mismatch. Reloading config and continuing the search!");
			config = Config.reload(context_);
		}

		// Example: page 2 with a page size of 50 starts at hit 100.
		int start_record = _currentPage * getPageSize();
		XLSearchAnswer xlanswer = execute(context_, config, searchRefinements_, start_record, true);
		List<Hit> hits = xlanswer._answer.getHits();

		// An empty page 0 still returns a result with no records, so spell suggestions can be
		// attached; an empty later page throws.
		if (hits.isEmpty()) {
			if (page_ > 0) {
				throw new NoMoreRecordsException("no more records");
			}
		} else {
			records = checkForMatrixAccess(context_, searchRefinements_, hits, true);
		}

		// The server's match count before access filtering, so it can exceed the number of
		// records; the cast to int truncates counts above Integer.MAX_VALUE.
		long total = xlanswer._totalhits;

		result = new SearchResult((int) total, records != null ? records.toArray(new SearchRecord[records.size()]) : new SearchRecord[0]);

		if (records == null || records.isEmpty()) {
			// Suggestion text is cut from just after "_fts:" up to the next space, so the term
			// must be followed by a space. Example: "x _fts:colr y" gives "colr".
			List<SpellCheckSuggestion> suggis = xlanswer._answer.getSpellCheckSuggestions();
			if (suggis != null && !suggis.isEmpty()) {
				ArrayList<Suggestion> list = new ArrayList<Suggestion>();
				String suggi, suggi2;
				for (SpellCheckSuggestion s2 : suggis) {
					suggi = s2.getSuggestedText();
					if ((suggi.length() > 0) && (suggi.indexOf("_fts:") != -1)) {
						suggi2 = suggi.substring(suggi.indexOf("_fts:"));
						suggi = suggi2.substring("_fts:".length(), suggi2.indexOf(" "));
						list.add(new Suggestion(IndexingUtils.unEscapeSlash(suggi.trim())));
					}
				}
				result.setSuggestions(list.toArray(new Suggestion[0]));

			}
		}

		if (Log.BLOGGER.isDebugEnabled()) {
			s = System.currentTimeMillis() - s;
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexStats :::: searchWithFullHits: {}; {}; {}; {}", ((searchRefinements_ != null) ? searchRefinements_.length : 0), ((hits != null) ? hits.size() : 0), ((records != null) ? records.size() : 0), s);
		}

		return result;
	}

	/**
	 * Fills one page despite hits lost to the access check by fetching further batches, at most
	 * fillPages of them. page_ works as a one-based hit position: values below 1 start at hit 0,
	 * and the returned index tells how far the scan got.
	 */
	private SearchResult searchExInternal(Context context_, SearchRefinement[] searchRefinements_, boolean includeSummary_, int page_) throws Exception {

		if (Log.BLOGGER.isDebugEnabled()) {
			for (SearchRefinement sr : searchRefinements_) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Refinement: {}", sr);
			}
		}

		long s = System.currentTimeMillis();
		Config config = Config.getInstance(context_);

		SearchResult searchResult = new SearchResult();
		List<SearchRecord> returnRecords = new ArrayList<SearchRecord>();
		XLSearchAnswer xlanswer = null;

		// The loop body only runs when fillPages is positive; xlanswer is read after the loop, so
		// fillPages must be at least 1.
		int fillPagesCnt = config.getCrawlerConfig().getFillPages();
		int fillPagesIterator = 0;
		// Example: page_ 1 starts at hit 0, page_ 51 at hit 50.
		int recordIndex = ((page_ < 1) ? 1 : page_) - 1;
		int pageSize = getPageSize();
		int start = recordIndex;
		int hitsSize, recordIterator = 0;
		boolean recordsOverLimit = false;
		while (recordIterator < pageSize && fillPagesIterator < fillPagesCnt && !recordsOverLimit) {

			// do next search
			xlanswer = execute(context_, config, searchRefinements_, start, true);
			List<Hit> hits = xlanswer._answer.getHits();

			hitsSize = hits.size();
			// A short batch means the server has no further hits, so this is the last fetch.
			if (hitsSize < pageSize) {
				// no more records to read, stop the loop
				recordsOverLimit = true;
			}

			if (hitsSize > 0) {

				int leftoverSizeToBeRemovedinCaseOfPageSizeMismatch = 0;

				// checkforMatrixAccess
				List<SearchRecord> checkedRecords = checkForMatrixAccess(context_, searchRefinements_, hits);

				// number of checked records
				int checkedRecordsSize = checkedRecords.size();

				recordIterator += checkedRecordsSize;

				// Example with a page size of 50: batch one keeps 40 of 50 hits; batch two keeps
				// 20, which pushes recordIterator to 60, so the excess is 10 and only the first 10
				// checked records of batch two are added.
				if (recordIterator > pageSize) {
					// page size has exceeded the limit, we should remove
					// first_el + (recordIterator - pageSize)
					leftoverSizeToBeRemovedinCaseOfPageSizeMismatch = recordIterator - pageSize;
				}

				for (int i = 0; i < checkedRecordsSize - leftoverSizeToBeRemovedinCaseOfPageSizeMismatch; i++) {
					returnRecords.add(checkedRecords.get(i));
				}

				if (leftoverSizeToBeRemovedinCaseOfPageSizeMismatch == 0) {
					// A fully used batch advances the resume index by the whole batch, including
					// hits that the access check removed.
					recordIndex += hitsSize;
				} else if (leftoverSizeToBeRemovedinCaseOfPageSizeMismatch > 0) {
					// limit size exceeded, continue after the last returned record
					int index = getRecordIndexById(hits, checkedRecords.get(checkedRecordsSize - leftoverSizeToBeRemovedinCaseOfPageSizeMismatch - 1).getPhysId());
					// Otherwise the index resumes just after the last record actually returned; in
					// the example, if that record sat at position 17 of batch two, recordIndex
					// grows by 18.
					recordIndex += index + 1;
				}

				fillPagesIterator++;
				start += hitsSize;
				continue;
			} else {
				// An empty batch with page_ 1 or below ends the loop through recordsOverLimit and
				// gives an empty result.
				if (page_ > 1) {
					throw new NoMoreRecordsException("no more records");
				}
			}
		}

		// The total comes from the last fetched batch.
		long total = xlanswer._totalhits;

		// The third argument is recordIndex, the hit position reached, not a page number.
		searchResult = new SearchResult((int) total, returnRecords != null ? returnRecords.toArray(new SearchRecord[returnRecords.size()]) : new SearchRecord[0], recordIndex);

		if (returnRecords == null || returnRecords.isEmpty()) {
			List<SpellCheckSuggestion> suggis = xlanswer._answer.getSpellCheckSuggestions();
			if (suggis != null && !suggis.isEmpty()) {
				ArrayList<Suggestion> list = new ArrayList<Suggestion>();
				String suggi, suggi2;
				for (SpellCheckSuggestion s2 : suggis) {
					suggi = s2.getSuggestedText();
					if ((suggi.length() > 0) && (suggi.indexOf("_fts:") != -1)) {
						suggi2 = suggi.substring(suggi.indexOf("_fts:"));
						suggi = suggi2.substring("_fts:".length(), suggi2.indexOf(" "));
						list.add(new Suggestion(IndexingUtils.unEscapeSlash(suggi.trim())));
					}
				}
				searchResult.setSuggestions(list.toArray(new Suggestion[0]));

			}
		}

		if (Log.BLOGGER.isDebugEnabled()) {
			s = System.currentTimeMillis() - s;
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexStats :::: searchExInternal: {}; {}; {}", ((searchRefinements_ != null) ? searchRefinements_.length : 0), total, s);
		}

		return searchResult;
	}

	/**
	 * One fetch at page_ times the page size, followed by the access check without attributes; an
	 * empty page other than page 0 throws NoMoreRecordsException.
	 */
	private SearchResult searchInternal(Context context_, SearchRefinement[] searchRefinements_, int page_, boolean includeSummary_, boolean useLogic_) throws Exception {

		if (Log.BLOGGER.isDebugEnabled()) {
			for (SearchRefinement sr : searchRefinements_) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Refinement: {}", sr);
			}
		}

		long s = System.currentTimeMillis();
		Config config = Config.getInstance(context_);

		SearchResult result = null;
		List<SearchRecord> records = null;
		_currentPage = page_;

		// execute search
		int start_record = _currentPage * getPageSize();
		XLSearchAnswer xlanswer = execute(context_, config, searchRefinements_, start_record, true);

		if (xlanswer._hits.isEmpty()) {
			if (page_ > 0) {
				throw new NoMoreRecordsException("no more records");
			}
		} else {
			records = checkForMatrixAccess(context_, searchRefinements_, xlanswer._hits);
		}

		long total = xlanswer._totalhits;

		result = new SearchResult((int) total, records != null ? records.toArray(new SearchRecord[records.size()]) : new SearchRecord[0]);

		if (records == null || records.isEmpty()) {
			List<SpellCheckSuggestion> suggis = xlanswer._answer.getSpellCheckSuggestions();
			if (suggis != null && !suggis.isEmpty()) {
				ArrayList<Suggestion> list = new ArrayList<Suggestion>();
				String suggi, suggi2;
				for (SpellCheckSuggestion s2 : suggis) {
					suggi = s2.getSuggestedText();
					if ((suggi.length() > 0) && (suggi.indexOf("_fts:") != -1)) {
						suggi2 = suggi.substring(suggi.indexOf("_fts:"));
						suggi = suggi2.substring("_fts:".length(), suggi2.indexOf(" "));
						// Parentheses around the term are removed as well: "_fts:(colr) x" gives
						// "colr".
						if (suggi.startsWith("(") && suggi.endsWith(")")) {
							suggi = suggi.substring(1, suggi.length() - 1);
						}
						list.add(new Suggestion(IndexingUtils.unEscapeSlash(suggi.trim())));
					}
				}
				result.setSuggestions(list.toArray(new Suggestion[0]));

			}
		}

		if (Log.BLOGGER.isDebugEnabled()) {
			s = System.currentTimeMillis() - s;
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexStats :::: searchInternal: {}; {}; {}; {}", ((searchRefinements_ != null) ? searchRefinements_.length : 0), total, ((records != null) ? records.size() : 0), s);
		}

		return result;
	}

	/**
	 * Linear scan on the mxphid meta; an absent id returns 0, the same as a match at the first
	 * position.
	 */
	private int getRecordIndexById(List<Hit> list, String physId) {
		int result = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getMeta("mxphid").getValue().toString().equals(physId)) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * @param context
	 * @param searchRefinements
	 * @throws Exception
	 */
	public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] searchRefinements) throws Exception {
		// The overload chain fills in withCounts true, no field names, no types, facetLimit -1 and
		// facetOffset 0.
		return getAttributeDimensions(context, searchRefinements, true);
	}

	/**
	 * @param context
	 * @param searchRefinements
	 * @param withCounts
	 * @throws Exception
	 */
	public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] searchRefinements, boolean withCounts) throws Exception {
		return getAttributeDimensions(context, searchRefinements, null, withCounts);
	}

	/**
	 * @param context
	 * @param searchRefinements
	 * @param fieldNames
	 * @param withCounts
	 * @throws Exception
	 */
	public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] searchRefinements, String[] fieldNames, boolean withCounts) throws Exception {
		return getAttributeDimensions(context, searchRefinements, fieldNames, null, withCounts);
	}

	/**
	 * @param context
	 * @param searchRefinements
	 * @param fieldNames
	 * @param types
	 * @param withCounts
	 * @throws Exception
	 */
	public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] searchRefinements, String[] fieldNames, String[] types, boolean withCounts) throws Exception {
		return getAttributeDimensions(context, searchRefinements, fieldNames, types, withCounts, -1);
	}

	public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] searchRefinements, String[] fieldNames, String[] types, boolean withCounts, int facetLimit) throws Exception {
		return getAttributeDimensions(context, searchRefinements, fieldNames, types, withCounts, facetLimit, 0);
	}

	/**
	 * @param context
	 * @param searchRefinements
	 * @throws Exception
	 */
	public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] searchRefinements, String[] fieldNames, String[] types, boolean withCounts, int facetLimit, int facetOffset)
			throws Exception {
		// Each requested type and field known to the config runs the same query again, with only
		// the parsing narrowed to that dimension through fromAttr. Only when none was recognized
		// does one unnarrowed run collect every class-property facet. The repeated runs share
		// refinements and offset, so answers with hits come from the cache.
		ArrayList<AttributeDimension> attrDims = new ArrayList<AttributeDimension>();
		boolean isError = false;

		Config config = Config.getInstance(context);

		if (!checkIndexSchema(context, config, false)) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Index definition mismatch. Reloading config and continuing the search!");
			config = Config.reload(context);
		}

		// if types we need to retrive the data
		if (types != null && types.length > 0) {
			for (String type : types) {
				Field itemField = config.indexedBOField(type);
				// In validate mode an unknown type is still parsed under its raw name.
				if (itemField != null || _isValidate) {
					String dimension = itemField != null ? itemField.indexedAs() : type;
					ArrayList<AttributeDimension> adims = getAttributeDimensionsInternal(context, searchRefinements, dimension, withCounts);

					if (adims != null && adims.size() > 0) {
						if (adims != null && adims.size() > 0) {
							attrDims.addAll(adims);
						}
					}
					// Marks that a dimension was requested, which suppresses the unnarrowed
					// fallback even when the narrowed runs found nothing.
					isError = true;
				}
			}
		}

		if (fieldNames != null && fieldNames.length > 0) {

			for (String fn : fieldNames) {
				Field itemField = config.indexedBOField(fn);
				if (itemField != null) {

					ArrayList<AttributeDimension> adims = getAttributeDimensionsInternal(context, searchRefinements, itemField.indexedAs(), withCounts);
					if (adims != null && adims.size() > 0) {
						if (adims != null && adims.size() > 0) {
							attrDims.addAll(adims);
						}
					}

					isError = true;
				}
			}
		}

		// The fallback result replaces the list rather than adding to it.
		if (!isError) {
			attrDims = getAttributeDimensionsInternal(context, searchRefinements, null, withCounts);
		}

		AttributeDimension[] toR = attrDims.toArray(new AttributeDimension[0]);

		return toR;
	}

	/**
	 * @param context
	 * @param searchRefinements
	 * @param fromAttr
	 * @param withCounts
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList<AttributeDimension> getAttributeDimensionsInternal(Context context, SearchRefinement[] searchRefinements, String fromAttr, boolean withCounts) throws Exception {

		if (Log.BLOGGER.isDebugEnabled()) {
			for (SearchRefinement sr : searchRefinements) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Refinement: {}", sr);
			}
		}

		long s = System.currentTimeMillis();

		// Uses _currentPage from the last search on this instance, so facets describe the same
		// window; an answer with no category groups yields an empty list, never null.
		XLSearchAnswer xlanswer = execute(context, getConfig(context), searchRefinements, _currentPage * getPageSize(), true);

		Collection<CategoryGroup> catGrps = xlanswer._answer.getCategoryGroups();

		if (catGrps != null && !catGrps.isEmpty()) {
			ArrayList<AttributeDimension> attrs = parseFacets(context, fromAttr, xlanswer._counts, catGrps);

			if (Log.BLOGGER.isDebugEnabled()) {
				s = System.currentTimeMillis() - s;
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexStats :::: getAttributeDimensionsInternal: {}; {}; {}", ((searchRefinements != null) ? searchRefinements.length : 0), xlanswer._totalhits, s);
			}

			return attrs;
		} else {
			return new ArrayList<AttributeDimension>();
		}
	}

	/**
	 * @param context_
	 * @param searchRefinements_
	 * @param flattenTags_
	 * @throws Exception
	 */
	public TagDimension[] getTagDimensions(Context context_, SearchRefinement[] searchRefinements_, boolean flattenTags_) throws Exception {
		if (!checkIndexSchema(context_, getConfig(context_), false)) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Index definition mismatch. Reloading config and continuing the search!");
			Config.reload(context_);
		}
		// Tags come from the category groups of the whole answer, not of single hits, and
		// TagDimension.fromTagList converts them using flattenTags_.
		return TagDimension.fromTagList(getTagDimensionsInternal(context_, searchRefinements_), flattenTags_).toArray(new TagDimension[0]);
	}

	/**
	 * @param context_
	 * @param searchRefinements_
	 * @throws Exception
	 */
	private TagList getTagDimensionsInternal(Context context_, SearchRefinement[] searchRefinements_) throws Exception {

		if (Log.BLOGGER.isDebugEnabled()) {
			for (SearchRefinement sr : searchRefinements_) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Refinement: {}", sr);
			}
		}

		long s = System.currentTimeMillis();

		TagList tl = null;

		Config c = getConfig(context_);

		// Same result window as the last search, through _currentPage.
		XLSearchAnswer xlanswer = execute(context_, c, searchRefinements_, _currentPage * getPageSize(), true);

		// Tags use the session language, not the constructor's _lang.
		String language = context_.getSession().getLanguage();

		tl = new TagList();
		getTagsFromAnswer(c, tl, xlanswer._answer, language);

		if (Log.BLOGGER.isDebugEnabled()) {
			s = System.currentTimeMillis() - s;
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexStats :::: getTagDimensionsInternal: {}; {}; {}", ((searchRefinements_ != null) ? searchRefinements_.length : 0), xlanswer._totalhits, s);
		}

		return tl;
	}

	/**
	 *
	 * @param context
	 * @param fromAttr
	 * @param withCounts
	 * @param catGrps2
	 * @return
	 * @throws Exception
	 */
	private ArrayList<AttributeDimension> parseFacets(Context context, String fromAttr, boolean withCounts, Collection catGrps2) throws Exception {
		// Turns category groups into attribute dimensions. With fromAttr null, every group under
		// CLASS_ROOT is a candidate; otherwise only a group whose root, minus that prefix, equals
		// fromAttr ignoring case.
		Config config = getConfig(context);
		ArrayList<AttributeDimension> attrDims = new ArrayList<AttributeDimension>();
		String label = "";
		Iterator i = catGrps2.iterator();
		while (i.hasNext()) {
			CategoryGroup catGrp2 = (CategoryGroup) i.next();
			String root = catGrp2.getRoot();
			if (fromAttr != null || root.startsWith(CLASS_ROOT)) {
				if (fromAttr == null) {
					root = root.substring(CLASS_ROOT.length());
				} else {
					if (fromAttr.equalsIgnoreCase(root.substring(CLASS_ROOT.length()))) {
						root = root.substring(CLASS_ROOT.length());
					} else {
						continue;
					}
				}
				String name = "";
				try {
					// config.field maps the facet key to a field name; when it throws, the group
					// is not a known field, for example a taxonomy, and is skipped.
					name = config.field(root);
				} catch (Exception e) {
					// ignore; could be a Taxonomy
					continue;
				}

				Field f = config.indexedBOField(name);
				// In validate mode a taxonomy field can stand in for an unknown business-object
				// field.
				if (f == null && _isValidate) {
					f = config.indexedTaxonomyField(true, name);
				}
				// Only parametric or taxonomy fields yield dimensions.
				if (f == null || (!f.isParametric() && !f.isTaxonomy())) {
					continue;
				}

				// all of the above checks needed for types (V_usage)
				String V_usage = f.getSelectable();
				boolean isV_usage = false;
				if (V_USAGE.equals(V_usage)) {
					isV_usage = true;
				}

				int dataType;
				// Maps the field's type code to the dimension's data type: 2 gives 0, 6 or 7 give
				// 2, 4 gives 1, anything else gives 3.
				if (f.getType() == 2) {
					dataType = 0;
				} else if (f.getType() == 6 || f.getType() == 7) {
					dataType = 2;
				} else if (f.getType() == 4) {
					dataType = 1;
				} else {
					dataType = 3;
				}

				// read out facet value counts
				ArrayList<RecordCount> datas = new ArrayList<RecordCount>();
				Iterator j = catGrp2.getCategories().iterator();
				while (j.hasNext()) {
					Category cat = (Category) j.next();
					cat.getCategories();
					label = cat.getTitle();
					if (isV_usage) {
						// we need to display the root because there is a
						// hierarchy very particular
						if (!(V_USAGE_3DPart.equalsIgnoreCase(label) || V_USAGE_3DShape.equalsIgnoreCase(label))) {
							continue;
						}
					}

					// Each category must carry a numeric "count" info; an absent or non-numeric
					// one makes parseInt throw and aborts the whole call.
					int countValue = Integer.parseInt((String) cat.getInfos().get("count"));
					datas.add(new RecordCount(IndexingUtils.unEscapeSlash(label), countValue));
				}
				// Dimensions whose values were all filtered out are dropped; names are
				// upper-cased.
				if (!datas.isEmpty()) {
					attrDims.add(new AttributeDimension(name.toUpperCase(), dataType, V_usage, datas.toArray(new RecordCount[datas.size()]), f.getAttributes()));
				}

			}
		}

		return attrDims;
	}

	/**
	 * @param context_
	 * @param searchRefinements_
	 * @throws Exception
	 */
	public Taxonomy[] getTaxonomies(Context context_, SearchRefinement[] searchRefinements_) throws Exception {
		return getTaxonomies(context_, searchRefinements_, true);
	}

	/**
	 * @param context_
	 * @param searchRefinements_
	 * @param recursive
	 * @throws Exception
	 */
	public Taxonomy[] getTaxonomies(Context context_, SearchRefinement[] searchRefinements_, boolean recursive) throws Exception {
		// Reloads the config on schema mismatch, then always asks for counts.
		if (!checkIndexSchema(context_, getConfig(context_), false)) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Index definition mismatch. Reloading config and continuing the search!");
			Config.reload(context_);
		}
		return getTaxonomies(context_, searchRefinements_, true, recursive);
	}

	/**
	 * @param context_
	 * @param searchRefinements_
	 * @param withCounts_
	 * @param recursive_
	 * @throws Exception
	 */
	protected Taxonomy[] getTaxonomies(Context context_, SearchRefinement[] searchRefinements_, boolean withCounts_, boolean recursive_) throws Exception {
		if (Log.BLOGGER.isDebugEnabled()) {
			for (SearchRefinement sr : searchRefinements_) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Refinement: {}", sr);
			}
		}

		long s = System.currentTimeMillis();

		Config c = getConfig(context_);

		// Same result window as the last search, through _currentPage.
		XLSearchAnswer xlanswer = execute(context_, c, searchRefinements_, _currentPage * getPageSize(), true);

		Map<String, Map<String, TaxonomyInfo>> taxs = loadTaxonomies(context_, xlanswer, xlanswer._counts);

		// Only taxonomies declared in the data model and present in the answer become roots, in
		// the config's order.
		com.calnera.search.index.config.Taxonomy[] info = c.getDataModelConfig().taxonomies();

		List<Taxonomy> toR = new ArrayList<Taxonomy>();
		for (int i = 0; i < info.length; i++) {
			// Groups entries by parent name. Entries without a parent are filed under the
			// taxonomy's own name, so processChildren(t, t, ...) finds them first. Example:
			// taxonomy "Color" with Red (no parent) and DarkRed (parent Red) gives {Color: [Red],
			// Red: [DarkRed]}.
			Map<String, ArrayList<TaxonomyInfo>> lookup = new HashMap<String, ArrayList<TaxonomyInfo>>();
			String fname = info[i].getName();
			Map<String, TaxonomyInfo> tinfo = taxs.get(fname);
			if (tinfo != null) {
				Iterator<TaxonomyInfo> ti = tinfo.values().iterator();
				while (ti.hasNext()) {
					TaxonomyInfo ti2 = ti.next();
					String parent = ti2.getParent();
					if ("".equals(parent) || parent == null) {
						parent = fname;
					}
					ArrayList<TaxonomyInfo> group = lookup.get(parent);
					if (group == null) {
						group = new ArrayList<TaxonomyInfo>();
						lookup.put(parent, group);
					}
					group.add(ti2);
				}
				// lookup should be initialized now
				Taxonomy t = new Taxonomy(fname, fname, null);
				// add to main dimension list
				toR.add(t);
				processChildren(t, t, lookup, recursive_);
			}
		}

		s = System.currentTimeMillis() - s;
		if (Log.OLOGGER.isDebugEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "IndexStats :::: getTaxonomies: {}; {}; {}", ((searchRefinements_ != null) ? searchRefinements_.length : 0), xlanswer._totalhits, s);
		}

		return toR.toArray(new Taxonomy[0]);
	}

	/**
	 * Attaches the children filed under the parent's name. lookup is keyed by name only, so two
	 * nodes with the same name share one child list; without recursion only the first level is
	 * attached.
	 */
	private void processChildren(Taxonomy rootDimension, Taxonomy parentDimension, Map<String, ArrayList<TaxonomyInfo>> lookup, boolean recursive) {

		ArrayList<TaxonomyInfo> children = lookup.get(parentDimension.getName());
		if (children != null) {
			// The array is set on the parent before it is filled, and is filled in place through
			// the shared reference.
			TaxonomyDimension[] sub = new TaxonomyDimension[children.size()];
			// set dimensions (no counts)
			parentDimension.setDimensions(sub);
			// set counts and subdimensions
			int cnt = 0;
			Iterator<TaxonomyInfo> ti3 = children.iterator();
			while (ti3.hasNext()) {
				Taxonomy t2 = null;
				TaxonomyInfo ti4 = ti3.next();
				t2 = new Taxonomy(ti4.getName(), ti4.getLabel(), rootDimension);
				sub[cnt] = new TaxonomyDimension(t2);
				((TaxonomyDimension) sub[cnt]).setCount((int) ti4.getCount());
				cnt++;
				if (recursive) {
					processChildren(rootDimension, t2, lookup, recursive);
				}
			}
		}

	}

	/**
	 * One taxonomy node: name is the unescaped title, label the category path relative to the
	 * taxonomy, and parent the parent's name, empty for top-level nodes.
	 */
	class TaxonomyInfo {

		String label, name, parent;
		long count;

		TaxonomyInfo(String name_, String parent_, String label_, long count_) {
			label = label_;
			count = count_;
			name = name_;
			parent = parent_;
		}

		String getLabel() {
			return label;
		}

		long getCount() {
			return count;
		}

		String getName() {
			return name;

		}

		String getParent() {
			return parent;
		}
	}

	/**
	 * Maps each taxonomy field name to its nodes keyed by name. Each top-level category under
	 * TAX_ROOT is one taxonomy whose title taxonomyFieldName resolves; unresolved titles are
	 * skipped, and a repeated name replaces the earlier map. Its children are loaded with an empty
	 * parent.
	 */
	@SuppressWarnings("rawtypes")
	private Map<String, Map<String, TaxonomyInfo>> loadTaxonomies(Context context_, XLSearchAnswer xlanswer_, boolean bCounts) throws Exception {
		Map<String, Map<String, TaxonomyInfo>> toR = new HashMap<String, Map<String, TaxonomyInfo>>();
		Map<String, TaxonomyInfo> tfields = null;
		Config c = getConfig(context_);
		Iterator<?> i = xlanswer_._answer.getCategoryGroups().iterator();
		while (i.hasNext()) {
			CategoryGroup catGrp2 = (CategoryGroup) i.next();
			String root = catGrp2.getRoot();
			if (!root.startsWith(TAX_ROOT)) {
				continue;
			} else {
				Iterator j = catGrp2.getCategories().iterator();
				while (j.hasNext()) {
					Category cat = (Category) j.next();
					String label = cat.getTitle();
					String name = "";
					try {
						name = c.taxonomyFieldName(label);
					} catch (Exception ex) {
						// ignore
						continue;
					}
					tfields = new HashMap<String, TaxonomyInfo>();
					toR.put(name, tfields);
					Iterator<?> cats = cat.getCategories().iterator();
					while (cats.hasNext()) {
						Category cat2 = (Category) cats.next();
						loadTaxonomies(context_, cat2, tfields, name, "", bCounts);
					}
				}
			}
		}
		return toR;
	}

	/**
	 * Records this category and recurses, handing its own name down as the children's parent;
	 * tmap_ is keyed by name, so a later node with the same name overwrites an earlier one.
	 */
	private void loadTaxonomies(Context context_, Category cat, Map<String, TaxonomyInfo> tmap_, String taxonomyName_, String parentLabel_, boolean bCounts) {
		// Cuts a prefix as long as TAX_ROOT + "/" + taxonomyName_ + "/". Example: taxonomy "Color"
		// and path "Top/classproperties/taxonomies/Color/Red/DarkRed" give "Red/DarkRed".
		String label_ = cat.getPath().substring((TAX_ROOT + "/" + taxonomyName_ + "/").length());
		String name = IndexingUtils.unEscapeSlash(cat.getTitle());

		// As in parseFacets, each category needs a numeric "count" info.
		int countValue = Integer.parseInt((String) cat.getInfos().get("count"));

		TaxonomyInfo info = new TaxonomyInfo(name, parentLabel_, label_, countValue);
		tmap_.put(info.getName(), info);

		Iterator<?> cats = cat.getCategories().iterator();
		while (cats.hasNext()) {
			Category cat2 = (Category) cats.next();
			loadTaxonomies(context_, cat2, tmap_, taxonomyName_, name, bCounts);
		}
	}

	/**
	 * @param context_
	 * @param searchRefinements_
	 * @param taxonomy_
	 * @throws Exception
	 */
	public TaxonomyDimension[] getTaxonomyDimensions(Context context_, SearchRefinement[] searchRefinements_, String taxonomy_) throws Exception {
		// TODO implement this method
		throw new Exception("NOT IMPLEMENTED");
	}

	public boolean getStatus(Context context_) {
		boolean toRet = HASearchClient.getCloudViewStatus(context_);
		// When the status check fails the config is flushed; a failed flush is only logged, and
		// the false status is still returned.
		if (!toRet) {
			try {
				// In case of error flush the config
				Log.BLOGGER.info(Log.getTenantMarker(tenant), "CloudView server not available: {}", context_.getTenant(), new Exception());
				Config.flush(context_);
			} catch (Exception mx) {
				Log.BLOGGER.info(Log.getTenantMarker(tenant), "error flushing Config {}", context_.getTenant(), mx);
			}
		}
		return toRet;
	}

	/**
	 * Decides whether the query targets relationships: a top-level ObjectTypeRefinement whose
	 * escaped value equals RELATIONSHIP, ignoring case, switches isBO off. Nested refinements are
	 * not inspected here.
	 */
	protected String buildQuery(Context context_, SearchRefinement[] searchRefinements_, String logicalOperator_) throws Exception {
		boolean isBO = true;
		for (SearchRefinement sr_ : searchRefinements_) {
			if (sr_ instanceof ObjectTypeRefinement) {
				String value = IndexingUtils.escapeSlash(((ObjectTypeRefinement) sr_).getValue());
				if (LatticeType.RELATIONSHIP.toString().equalsIgnoreCase(value)) {
					isBO = false;
					break;
				}
			}
		}
		return buildQuery(context_, searchRefinements_, logicalOperator_, isBO);
	}

	/**
	 * Builds a query string based on input arguments.
	 *
	 * @param context_
	 *            matrix context
	 * @param searchRefinements_
	 *            array of search refinements
	 * @param logicalOperator_
	 *            logical operator
	 * @return String - full query string
	 */
	protected String buildQuery(Context context_, SearchRefinement[] searchRefinements_, String logicalOperator_, boolean isBO) throws Exception {
		// Each recognized refinement adds one clause; cntr counts clauses so that logicalOperator_
		// goes only between them, e.g. "A AND B". Refinements that produce no text, and types not
		// handled below, add nothing.
		Config config = getConfig(context_);
		StringBuffer query_ = new StringBuffer();
		// field:(A1 OR B2 OR C3) AND field:(D4 OR E5)...
		int cntr = 0;

		if (searchRefinements_ != null) {
			boolean hasObjType = false;
			for (int i = 0; i < searchRefinements_.length; i++) {
				// text
				if (searchRefinements_[i] instanceof TextRefinement) {
					// Free text goes through TextConverter against the "text" field; an empty
					// conversion adds nothing.
					String buildQryText_ = TextConverter.formQueryString(config, ((TextRefinement) searchRefinements_[i]).getValue().trim(), "text");
					if (null != buildQryText_ && !buildQryText_.isEmpty()) {
						if (cntr++ > 0) {
							query_.append(" ").append(logicalOperator_).append(" ");
						}
						query_.append(buildQryText_);
					}
				} // reference
				else if (searchRefinements_[i] instanceof ReferenceRefinement) {
					ReferenceRefinement rr = (ReferenceRefinement) searchRefinements_[i];
					// The value is a comma list of ids, and a leading 'B' is stripped from each.
					// Example: "B123,456" yields ids 123 and 456, each a quoted mxid term, joined
					// with OR and parenthesized.
					StringTokenizer tok = new StringTokenizer(rr.getValue(), ",");
					StringBuffer phys = new StringBuffer();
					int phys_cntr = 0;
					while (tok.hasMoreTokens()) {
						String tmp = tok.nextToken();
						if (tmp.length() > 0) {
							if (phys_cntr++ > 0) {
								phys.append(",");
							}
							phys.append(((tmp.charAt(0) == 'B') ? tmp.substring(1) : tmp));
						}
					}
					if (phys_cntr > 0) {
						StringBuffer refr_qry = buildFieldReference(context_, "mxid", "", phys.toString(), "OR", false, true, false);
						if (refr_qry.length() > 0) {
							if (cntr++ > 0) {
								query_.append(" ").append(logicalOperator_).append(" ");
							}
							// included or excluded references
							if (rr.isIncluded()) {
								query_.append(refr_qry.toString());
							} else {
								query_.append("NOT (").append(refr_qry.toString()).append(")");
							}
						}
					}
				} // BO/REL attributes
				else if (searchRefinements_[i] instanceof com.calnera.search.AttributeRefinement) {
					com.calnera.search.AttributeRefinement ar = (com.calnera.search.AttributeRefinement) searchRefinements_[i];
					boolean isNum, isDate;
					isNum = false;
					isDate = false;
					// if getAttribute returns null, field is from a data model
					// file
					Field f = isBO ? config.indexedBOField(ar.getName()) : config.indexedRelField(ar.getName());
					if ((f != null) || _isValidate) {
						String fname = ar.getName();
						String val = ar.getValue();
						if (f != null) {
							// Type codes in this list mark the value as numeric, those in the next
							// list as dates; the two flags decide quoting and which operators are
							// allowed.
							if (f.getType() == 1002 || f.getType() == 2 || f.getType() == 1 || f.getType() == 13 || f.getType() == 16 || f.getType() == 15) {
								isNum = true;
							}
							if (f.getType() == 1004 || f.getType() == 4 || f.getType() == 3 || f.getType() == 14 || f.getType() == 24) {
								isDate = true;
								// Non-parametric type 3 dates are converted with the day format
								// and other non-parametric dates with the full format. Parametric
								// dates use the day format but keep the raw value when the
								// conversion gives 1970/01/01.
								if (!f.isParametric()) {
									if (f.getType() == 3) {
										val = IndexingUtils.convertDate(context_, _dfshort, _mx_normal_format, val, f, false);
									} else {
										val = IndexingUtils.convertDate(context_, _df, _mx_normal_format, val, f, true);
									}
								} else {
									String temp = IndexingUtils.convertDate(context_, _dfshort, _mx_normal_format, val, f, false);
									if (!"1970/01/01".equals(temp)) {
										val = temp;
									}
								}
							} else if (f.isParametric()) {
								// Parametric non-date values have their slashes escaped, like the
								// facet values that parseFacets unescapes.
								val = IndexingUtils.escapeSlash(val);
							}
							// set the field name
							fname = f.indexedAs();
						}
						// Operator 0 is equality, 1 inequality, 2 appends " > " and 3 appends " <
						// "; any other value adds nothing.
						switch (ar.getOperator()) {
						case 0: {
							// Numeric and date values are always quoted; other values are quoted
							// too, unless they contain special characters, which are then escaped
							// instead.
							StringBuffer equalTo = buildFieldReference(context_, fname, "", val, "OR", false, true, (isNum | isDate) == false);
							if (equalTo.length() > 0) {
								if (cntr++ > 0) {
									query_.append(" ").append(logicalOperator_).append(" ");
								}
								query_.append(equalTo.toString());
							}
							break;
						}
						case 1: {
							StringBuffer notEqualTo = buildFieldReference(context_, fname, "", val, "OR", false, true, (isNum | isDate) == false);
							if (notEqualTo.length() > 0) {
								if (cntr++ > 0) {
									query_.append(" ").append(logicalOperator_).append(" ");
								}
								// For non-parametric numeric or date fields inequality is written
								// as "field != value"; otherwise it is NOT ( equality clause ).
								if (f != null && !f.isParametric() && (isNum | isDate)) {
									query_.append(fname).append(" != ").append(val).append(" ");
								} else {
									query_.append("NOT (").append(notEqualTo.toString()).append(")");
								}
							}
							break;
						}
						case 2: {

							// Range comparisons only work on non-parametric numeric or date
							// fields, and any other field throws. The value is quoted only when it
							// holds special characters or whitespace, so a plain number stays
							// bare.
							if (f != null && !f.isParametric() && (isNum | isDate)) {
								String val2 = convertSpecialFieldTextCharacters(val, false, false);
								if (cntr++ > 0) {
									query_.append(" ").append(logicalOperator_).append(" ");
								}
								query_.append(fname).append(" > ").append(val2).append(" ");
							} else {
								throw new Exception("OPERATOR_LESS_THAN not supported");
							}
							break;
						}
						case 3: {

							if (f != null && !f.isParametric() && (isNum | isDate)) {
								String val2 = convertSpecialFieldTextCharacters(val, false, false);
								if (cntr++ > 0) {
									query_.append(" ").append(logicalOperator_).append(" ");
								}
								query_.append(fname).append(" < ").append(val2).append(" ");
							} else {
								throw new Exception("OPERATOR_LESS_THAN not supported");
							}

							break;
						}

						}
					}
				} // VPM taxonomy refinement
				else if (searchRefinements_[i] instanceof com.calnera.search.TaxonomyRefinement) {
					com.calnera.search.TaxonomyRefinement tr = (com.calnera.search.TaxonomyRefinement) searchRefinements_[i];
					// Matches the flattenedtaxonomies field with the taxonomy's index name plus
					// "/" as prefix. Example: a taxonomy indexed as "color" and value "Red" give
					// the token color/Red before quoting or escaping. Unknown taxonomies are
					// ignored.
					Field f = config.indexedTaxonomyField(true, tr.getName());
					if (f != null) {
						String val = IndexingUtils.escapeSlash(tr.getValue());
						StringBuffer taxF = buildFieldReference(context_, "flattenedtaxonomies", f.indexedAs() + "/", val, "OR", true, true, true);
						if (taxF.length() > 0) {
							if (!tr.isIncluded()) {
								taxF.insert(0, "NOT (");
								taxF.append(")");
							}
							if (cntr++ > 0) {
								query_.append(" ").append(logicalOperator_).append(" ");
							}
							query_.append(taxF.toString());
						}
					}
				} // object type refinement
				else if (searchRefinements_[i] instanceof com.calnera.search.ObjectTypeRefinement) {
					// Besides adding an mxobjecttype clause, this sets isBO for the refinements
					// after it in the same array and suppresses the trailing object type clause.
					hasObjType = true;
					String fname = "mxobjecttype";
					String val = IndexingUtils.escapeSlash(((ObjectTypeRefinement) searchRefinements_[i]).getValue());
					// if relationship
					if (LatticeType.RELATIONSHIP.toString().equalsIgnoreCase(val)) {
						isBO = false;
					} else {
						isBO = true;
					}
					StringBuffer equalTo = buildFieldReference(context_, fname, "", val, "OR", false, true, false);
					if (equalTo.length() > 0) {
						if (cntr++ > 0) {
							query_.append(" ").append(logicalOperator_).append(" ");
						}
						query_.append(equalTo.toString());
					}
				} // system tag refinement
				else if (searchRefinements_[i] instanceof com.calnera.search.TagRefinement) {
					com.calnera.search.TagRefinement tr = (com.calnera.search.TagRefinement) searchRefinements_[i];
					String sixw = tr.getSixw();
					String type = tr.getDataType();
					String val = tr.getValue();
					String fname = tr.getFieldName();
					// Without wildcards the value is matched on the ds6w field behind a tag path
					// made of sixw, explicit or implicit, and the datatype. Example: sixw
					// "what/material", datatype "xsd:string", no field name and value "steel" give
					// "what/material/explicit/xsd:string/steel" before quoting.
					if (val.indexOf("*") == -1 && val.indexOf("?") == -1) {

						String tagSpec = "";
						// A null, empty or "explicit" field name selects the explicit path
						// segment; any other name gives implicit.
						boolean bExplicit = (fname == null || "".equals(fname) || "explicit".equals(fname));
						if (sixw != null) {
							if (sixw.length() > 0) {
								tagSpec += sixw;
								if (type != null) {
									if (type.length() > 0) {
										tagSpec += "/" + (bExplicit ? "explicit" : "implicit");
										tagSpec += "/" + type;
										if (val.length() > 0) {
											tagSpec += "/";
										} else {
											val = "";
										}
									}
								}
							}
						}

						// Date values keep their slashes; all others have them escaped.
						if (!"xsd:date".equalsIgnoreCase(type)) {
							val = IndexingUtils.escapeSlash(val);
						}
						StringBuffer taxF = buildFieldReference(context_, "ds6w", tagSpec, val, "OR", true, false, false);
						if (taxF.length() > 0) {
							if (!tr.isIncluded()) {
								taxF.insert(0, "NOT (");
								taxF.append(")");
							}
							if (cntr++ > 0) {
								query_.append(" ").append(logicalOperator_).append(" ");
							}
							query_.append(taxF.toString());
						}

					} else {

						// With wildcards, the last segment of sixw names the field directly,
						// escaped and lower-cased. Example: sixw "what/material" searches the
						// field "material". sixw must be non-null on this path.
						String field_name = sixw.substring(sixw.lastIndexOf("/") + 1);

						StringBuffer taxF = buildFieldReference(context_, IndexingUtils.escapeFieldName(field_name).toLowerCase(), "", val, "OR", true, true, true);
						if (taxF.length() > 0) {
							if (!tr.isIncluded()) {
								taxF.insert(0, "NOT (");
								taxF.append(")");
							}
							if (cntr++ > 0) {
								query_.append(" ").append(logicalOperator_).append(" ");
							}
							query_.append(taxF.toString());
						}
					}

				} // let's return just objects/relationships with indexed attribute
				else if (searchRefinements_[i] instanceof FieldValueRefinement) {
					FieldValueRefinement fvr = (FieldValueRefinement) searchRefinements_[i];

					// The value names a field: the clause matches objects whose listoffields holds
					// its index name or, when _hasValue is false, objects whose list does not.
					// Unknown fields are ignored.
					Field field = config.indexedBOField(fvr.getValue());
					if (field != null) {
						boolean has = fvr._hasValue;
						StringBuffer hasFld = buildFieldReference(context_, "listoffields", "", field.indexedAs(), "OR", false, true, false);
						if (!has) {
							hasFld.insert(0, " NOT ");
						}
						if (cntr++ > 0) {
							query_.append(" ").append(logicalOperator_).append(" ");
						}
						query_.append(hasFld.toString());
					}

				} // complex refinement (this is nested complex filters)
				else if (searchRefinements_[i] instanceof ComplexRefinement) {
					ComplexRefinement _ref = (ComplexRefinement) searchRefinements_[i];
					if (_ref.getRefinements().length > 0) {
						String logOp = (_ref.getLogicalOperator() == ComplexRefinement.LOGICAL_OPERATOR_AND) ? "AND" : "OR";
						// The nested call builds its own clause, including its own mxobjecttype
						// clause when it has no object type refinement, and the result is
						// parenthesized.
						String q = buildQuery(context_, _ref.getRefinements(), logOp, isBO);
						if (q.length() > 0) {
							if (cntr++ > 0) {
								query_.append(" ").append(logicalOperator_).append(" ");
							}
							query_.append("(" + q + ")");
						}
					}
				}

			}

			// check obj type query
			if (!hasObjType) {
				StringBuffer objType_ = buildFieldReference(context_, IndexingUtils.escapeFieldName("mxobjecttype"), "",
						((isBO) ? LatticeType.BUSINESSOBJECT.toString() : LatticeType.RELATIONSHIP.toString()), "OR", false, true, false);
				if (objType_.length() > 0) {
					if (cntr++ > 0) {
						if (query_.length() > 0) {
							query_.insert(0, "(");
							query_.append(")");
						}
						query_.append(" AND ");
					}
					query_.append(objType_.toString());
				}

			}

		}
		// A null refinement array gives an empty string.
		return query_.toString();
	}

	/**
	 * Each PhysIDRefinement with a value becomes #uid(mxphid, "a" "b"), with commas in the value
	 * turned into separate quoted ids, and excluded ones are wrapped in #not( ... ). Two or more
	 * clauses are wrapped in #and( ... ) with space separators. Example: included "a,b" gives
	 * #uid(mxphid, "a" "b") plus a trailing space.
	 */
	protected String buildPhysIDQuery(Context context_, SearchRefinement[] searchRefinements_) throws Exception {
		int cntr = 0;
		StringBuffer query_ = new StringBuffer();

		if (searchRefinements_ != null) {
			for (SearchRefinement sr_ : searchRefinements_) {
				if (sr_ instanceof PhysIDRefinement) {
					StringBuffer tmp_ = new StringBuffer();
					PhysIDRefinement physRefinement = (PhysIDRefinement) sr_;
					String values = physRefinement.getValue();
					if ((values != null) && (!values.isEmpty())) {
						tmp_.append("#uid(mxphid, \"").append(values.replaceAll("\\,", "\" \"")).append("\")");

						if (!physRefinement.isIncluded()) {
							tmp_.insert(0, "#not(");
							tmp_.append(")");
						}

						query_.append(tmp_);
						query_.append(" ");
						cntr++;
					}
				}
			}
			if (cntr > 1) {
				query_.insert(0, "#and(");
				query_.append(")");
			}
		}
		return query_.toString();
	}

	/**
	 * Helper method building field references for query string.
	 *
	 * @param context_
	 * @param field_
	 * @param thePrefix_
	 * @param values_
	 * @param join_
	 * @param notClause_
	 * @param exactMatch_
	 * @param doubleQuote_
	 * @throws Exception
	 */
	public static StringBuffer buildFieldReference(Context context_, String field_, String thePrefix_, String values_, String join_, String notClause_, boolean exactMatch_, boolean doubleQuote_) throws Exception {
		// field:(a OR b OR c)
		StringBuffer thePhrase_ = new StringBuffer();
		int cntr = 0;

		// A backslash-escaped comma survives the split through a __comma__ placeholder and comes
		// back as a plain comma. Example: "a\,b,c" gives the tokens "a,b" and "c". StringTokenizer
		// skips empty tokens.
		StringTokenizer tok = new StringTokenizer(values_.replaceAll("\\\\,", "__comma__"), ",");
		while (tok.hasMoreTokens()) {
			String token = thePrefix_ + tok.nextToken().replaceAll("__comma__", ",");
			// A non-empty notClause_ is appended to each token after "|"; tokens are not
			// parenthesized, unlike in the boolean overload.
			if (!notClause_.isEmpty()) {
				token += "|" + notClause_;
			}
			token = convertSpecialFieldTextCharacters(token, doubleQuote_, false);
			if (token != null && token.length() > 0) {
				if (cntr++ > 0) {
					thePhrase_.append(" ").append(join_).append(" ");
				}
				thePhrase_.append(field_).append(":").append((token));
			}
		}
		// Outer parentheses are added only around two or more terms, e.g. (f:a OR f:b).
		if (cntr > 1) {
			thePhrase_.insert(0, "(").append(")");
		}
		return thePhrase_;
	}

	/**
	 * Helper method building field references for query string.
	 *
	 * @param context_
	 * @param field_
	 * @param thePrefix_
	 * @param values_
	 * @param join_
	 * @param notClause_
	 * @param doubleQuote_
	 * @param isUsingTokenizer
	 * @throws Exception
	 */
	public static StringBuffer buildFieldReference(Context context_, String field_, String thePrefix_, String values_, String join_, boolean notClause_, boolean doubleQuote_, boolean isUsingTokenizer)
			throws Exception {
		// field:(a OR b OR c)

		StringBuffer thePhrase_ = new StringBuffer();
		int cntr = 0;

		// Same comma handling as in the overload above.
		StringTokenizer tok = new StringTokenizer(values_.replaceAll("\\\\,", "__comma__"), ",");
		while (tok.hasMoreTokens()) {
			String token = convertSpecialFieldTextCharacters(thePrefix_ + tok.nextToken().replaceAll("__comma__", ","), doubleQuote_, isUsingTokenizer);
			// A quoted wildcard token such as "*abc*" that contains multi-byte characters loses
			// its quotes, so it reaches the engine as *abc*.
			if (token.startsWith("\"*") && token.endsWith("*\"") && TextConverter.hasMultipleBytes(token)) {
				token = token.replaceAll("\"", "").trim();
			}
			if (token != null && token.length() > 0) {
				if (cntr++ > 0) {
					thePhrase_.append(" ").append(join_).append(" ");
				}
				// Each token is parenthesized as field:(token), and two or more terms are also
				// wrapped as a whole.
				thePhrase_.append(field_).append(":").append("(" + token + ")");
			}
		}
		if (cntr > 1) {
			thePhrase_.insert(0, "(").append(")");
		}
		return thePhrase_;
	}

	/**
	 * @param value_
	 */
	protected static String escapeCommas(String value_) {
		// Prefixes every comma with %5C.
		return (value_.replaceAll(",", "%5C,"));
	}

	/**
	 * @param context_
	 * @param searchRefinements_
	 * @param hits
	 * @throws Exception
	 */
	protected ArrayList<SearchRecord> checkForMatrixAccess(Context context_, SearchRefinement[] searchRefinements_, List<Hit> hits) throws Exception {
		// Plain access check without tags or metas.
		return checkForMatrixAccess(context_, searchRefinements_, hits, false);
	}

	/**
	 * @param context_
	 * @param searchRefinements_
	 * @param hits
	 * @param findAttributes_
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected ArrayList<SearchRecord> checkForMatrixAccess(Context context_, SearchRefinement[] searchRefinements_, List<Hit> hits, boolean findAttributes_) throws Exception {
		// Finds the search text used for summaries. Scanning stops at the first top-level
		// TextRefinement; before that, each ComplexRefinement holding a TextRefinement overwrites
		// searchText with its first one.
		ArrayList<SearchRecord> srltoR = new ArrayList<SearchRecord>();
		// search text
		String searchText = "";
		for (SearchRefinement sr_ : searchRefinements_) {
			if (null != sr_ && sr_ instanceof ComplexRefinement) {
				for (SearchRefinement ref : ((ComplexRefinement) sr_).getRefinements()) {
					if (null != ref && ref instanceof TextRefinement) {
						searchText = ref.getValue();
						break;
					}
				}
			} else if (null != sr_ && sr_ instanceof TextRefinement) {
				searchText = sr_.getValue();
				break;
			}

		}

		// A null context or an empty hit list returns an empty list.
		if (context_ != null && hits != null && !hits.isEmpty()) {
			Config config = Config.getInstance(context_);
			String _lang = context_.getSession().getLanguage();
			// Validate mode builds records straight from the hit metas, with no database check and
			// no summaries.
			if (_isValidate) {
				for (Hit hit : hits) {
					String id = hit.getMeta("mxid").getValue().toString();
					String physicalid = hit.getMeta("mxphid").getValue().toString();
					String source = (String) hit.getInfos().get("source");
					srltoR.add(new SearchRecord(id, physicalid, 100, source, LatticeType.valueOf(hit.getMeta("mxobjecttype").getValue().toString())));
				}
			} else {
				// Read access is only enforced when both the config and the refinements require
				// it; the same pair of checks gates the extra selectables and the filters further
				// down.
				boolean checkRead = requiresReadAccess(searchRefinements_);
				List<SearchRecord> records = new ArrayList<SearchRecord>();
				List<String> boids = new ArrayList<String>();
				List<String> relids = new ArrayList<String>();
				for (Hit hit : hits) {
					Map<String, String> map = new HashMap<String, String>();
					Collection<Meta> metas = hit.getMetas();
					Iterator<Meta> it = metas.iterator();
					boolean shouldAddText = false;
					Meta meta;
					while (it.hasNext()) {
						meta = it.next();
						if (null != meta) {
							String s = "";
							// Metas whose names start with ds6w or text are never summarized
							// themselves. Instead a summary of the cleaned "text" meta is stored
							// once under "text", and only when the hit also has an mxfileinfo
							// meta. Other metas are summarized against the search text and kept
							// when the summary is longer than one character; an empty search text
							// keeps nothing.
							if (meta.getName().startsWith("ds6w") || meta.getName().startsWith("text")) {

								if (null != hit.getMeta("text") && null != hit.getMeta("mxfileinfo") && !shouldAddText) {
									s = getSummary(getAttachement(hit.getMeta("text").getStringValue()), searchText.trim());
									if (null != s && s.length() > 1) {
										map.put("text", s);
										shouldAddText = true;
									}
								}
								continue; // ds6w and text metas only contribute the attachment summary
							} else {
								s = getSummary(meta.getStringValue(), searchText.trim());
							}
							if (null != s && s.length() > 1) {
								map.put(meta.getName(), s);
							}
						}
					}
					String physicalid = hit.getMeta("mxphid").getValue().toString();
					LatticeType lt = LatticeType.valueOf(hit.getMeta("mxobjecttype").getValue().toString());
					SearchRecord record = new com.calnera.search.SearchRecord(hit.getMeta("mxid").getValue().toString(), physicalid, 100, map, lt);
					records.add(record);
					// With attributes requested, tags come from the hit's ds6w category group,
					// binary metas go to the blob map, and all others go to the meta map as string
					// lists.
					if (findAttributes_) {
						CategoryGroup cg = hit.getCategoryGroup("ds6w");
						TagList tagl = new TagList();
						if (cg != null) {
							List<Category> cats = cg.getCategories();
							processTags("", config, tagl, cats, "", _lang);
						}
						record.setTagDimension(TagDimension.fromTagList(tagl, false));

						Collection<Meta> llist = hit.getMetas();
						Map rs = new HashMap();
						Map<String, byte[]> bs = new HashMap<String, byte[]>();
						Iterator<Meta> m = llist.iterator();

						while (m.hasNext()) {
							Meta meta2 = m.next();
							if (meta2.getType() == Meta.MetaType.BINARY) {
								bs.put(meta2.getName(), meta2.getValue().getBytesValue());
							} else {
								rs.put(meta2.getName(), meta2.getStringValues());
							}
						}
						if (bs.size() > 0) {
							record.setBlobMap(bs);
						}

						if (llist.size() > 0) {
							record.setMetas(rs);
						}

					}

					// add to temp list
					if (lt.equals(LatticeType.BUSINESSOBJECT)) {
						boids.add(physicalid);
					} else {
						relids.add(physicalid);
					}
				}

				// check BO access for the whole
				String[] BOjs = boids.toArray(new String[boids.size()]);
				String[] RELs = relids.toArray(new String[relids.size()]);
				BusinessObjectWithSelectList bosl = null;

				// One bulk select per kind: business objects fetch exists and physicalid, plus
				// current when read access is checked; relationships fetch physicalid, plus
				// isfrozen.
				if (BOjs.length > 0) {
					SelectList toSelect = new SelectList();
					toSelect.addElement("exists");
					toSelect.addElement("physicalid");
					if (config.isCheckReadAccess() && checkRead) {
						toSelect.addElement("current");
					}
					bosl = BusinessObject.getSelectBusinessObjectData(context_, BOjs, toSelect, true);
				}

				RelationshipWithSelectList rws = null;
				if (RELs.length > 0) {
					SelectList toSelect = new SelectList();
					toSelect.addElement("physicalid");
					if (config.isCheckReadAccess() && checkRead) {
						toSelect.addElement("isfrozen");
					}
					rws = Relationship.getSelectRelationshipData(context_, RELs, toSelect, true);
				}

				// Records are matched to the selected rows by physicalid in hit order, so the
				// output keeps the server's ranking. bosl is assigned whenever a business-object
				// record exists.
				Iterator<SearchRecord> iterator = records.iterator();
				while (iterator.hasNext()) {
					SearchRecord srl = null;
					srl = iterator.next();
					boolean found = false;
					if (srl.getLatticeType().equals(LatticeType.BUSINESSOBJECT)) {
						// iterate through Business Objects
						BusinessObjectWithSelectItr _itr = new BusinessObjectWithSelectItr(bosl);
						while (_itr.next()) {
							if (_itr.obj().getSelectData("physicalid").equals(srl.getPhysId())) {
								found = true;
								// chck if bo still exists
								if ("true".equalsIgnoreCase(_itr.obj().getSelectData("exists"))) {
									// Objects are kept when exists is "true" and, under read
									// checking, current is not "#DENIED!".
									if (config.isCheckReadAccess() && checkRead) {
										if (!_itr.obj().getSelectData("current").equals("#DENIED!")) {
											srltoR.add(srl);
										} else {
											Log.BLOGGER.info(Log.getTenantMarker(tenant), "User has no access to business object id {}", srl.getPhysId());
										}
									} else {
										srltoR.add(srl);
									}
								}
								break;
							}
						}
					} else {
						// iterate through relationships
						RelationshipWithSelectItr _itr = new RelationshipWithSelectItr(rws);
						while (_itr.next()) {
							if (((RelationshipWithSelect) _itr.obj()).getSelectData("physicalid").equals(srl.getPhysId())) {
								found = true;
								// Under read checking a relationship is kept only when isfrozen is
								// "false"; otherwise every found relationship is kept.
								if (config.isCheckReadAccess() && checkRead) {
									// check if rel is frozen
									if ("false".equalsIgnoreCase(((RelationshipWithSelect) _itr.obj()).getSelectData("isfrozen"))) {
										srltoR.add(srl);
									} else {
										// we do not have access
										Log.BLOGGER.info(Log.getTenantMarker(tenant), "User has no access to connection object id {}", srl.getPhysId());
									}
								} else {
									srltoR.add(srl);
								}
								break;
							}
						}
					}
					// Ids absent from the select results are dropped with a warning.
					if (!found) {
						Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Object id {} was not found in Matrix!", srl.getPhysId());
					}
				}
			}
		}
		return srltoR;
	}

	/**
	 * Replaces every character above 0xDFD4 with a space and trims the result.
	 */
	private String clean(String text) {
		String toRet = "";
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 0xDFD4) {
				toRet = toRet + " ";
			} else {
				toRet = toRet + text.charAt(i) + "";
			}
		}
		return toRet.trim();
	}

	private String getAttachement(String text) {
		return clean(text);
	}

	/**
	 * Builds a snippet around the first place where valueToBold matches. matcher grows word by
	 * word, so the test is whether the text up to word i contains the term; the matched words plus
	 * the next two are then joined behind a leading " ... ". Example: "the red car is fast today"
	 * and "car" give " ...  car is fast ".
	 */
	private String summary(String text, String valueToBold) {

		if (null == text || null == valueToBold) {
			return "";
		}

		String ttext = "";
		ttext = text;
		String summary = "";
		String[] words = ttext.split(" ");

		// used to match
		String matcher;
		int i = 0;
		matcher = "";
		// Number of words in the search term; the snippet takes that many words, ending at the
		// match.
		int nbremotcle = valueToBold.split(" ").length;
		for (String word : words) {
			word = word.trim();
			if (valueToBold.isEmpty()) {
				continue; // skip
			}
			// treate /
			if ((!isMatched(valueToBold, word)) && (word.indexOf("/") >= 0)) {
				word = word.replaceAll("/", " ");
			}
			matcher = matcher + word + " ";
			if (isMatched(valueToBold, matcher)) {
				// A single wildcard term copies the whole accumulated text instead.
				if ((nbremotcle == 1) && (valueToBold.contains("*"))) {
					summary = summary + matcher;
				} else {
					for (int p = nbremotcle - 1; p >= 0; p--) {
						summary = summary + " " + words[i - p];
					}
				}
				// Two words before the match are added only when i - nbremotcle exceeds 2, e.g.
				// for a one-word term at word index 4 or later.
				if (i - nbremotcle > 2) {
					summary = " ... " + words[i - nbremotcle - 1] + " " + words[i - nbremotcle] + summary;
				} else {
					summary = " ... " + summary;
				}
				if (i < words.length - 2) {
					summary = summary + " " + words[i + 1] + " " + words[i + 2];
				} else {
					if (i < words.length - 1) {
						summary += " " + words[i + 1];
					}

				}
				// When the literal term occurs in the text, the rest after its first occurrence is
				// summarized recursively and appended; each call works on a shorter string.
				if (ttext.toLowerCase().indexOf(valueToBold.toLowerCase()) >= 0) {
					summary = summary
							+ " "
							+ summary(ttext.substring(ttext.toLowerCase().indexOf(valueToBold.toLowerCase()) + valueToBold.length()).trim(), valueToBold);
				}
				break;
			}
			i++;
		}
		// treate string length
		if (summary.length() > 150) {
			summary = summary.substring(0, 149);
		}
		return summary;
	}

	/**
	 * Separators that getSummary splits on; only the first occurrence of one is used.
	 */
	static String conj = " AND ";
	static String disj = " OR ";
	/**
	 * MAXSIZE sizes the piece array in isMatched and the cache limit in trim; LIFETIME is the
	 * cache age limit in milliseconds.
	 */
	private final static int MAXSIZE = 10;
	private final static int LIFETIME = 30000;

	private String getSummary(String result, String valueToBold) {
		String conjsummary = "", disjsummary = "";
		String summary = "";
		String vlToBold = "";
		String rt = "";

		// Null or empty inputs give an empty summary.
		if (valueToBold == null || valueToBold.isEmpty()) {
			return "";
		} else if (result == null || result.isEmpty()) {
			return "";
		}
		// A stand-alone asterisk is removed: "* " first, else " * ", else " *". Example: "car *"
		// becomes "car".
		if (valueToBold.contains("* ")) {
			valueToBold = valueToBold.replace("* ", "");
		} else {
			if (valueToBold.contains(" * ")) {
				valueToBold = valueToBold.replace(" * ", "");
			} else if (valueToBold.contains(" *")) {
				valueToBold = valueToBold.replace(" *", "");
			}
		}
		// support AND
		if (valueToBold.indexOf(conj) >= 0) {
			vlToBold = valueToBold.substring(0, valueToBold.indexOf(conj)).trim();
			rt = valueToBold.substring(valueToBold.indexOf(conj) + conj.length()).trim();

			conjsummary = summary(result, vlToBold);
			disjsummary = summary(result, rt);
		} else if (valueToBold.indexOf(disj) >= 0) { // support OR
			vlToBold = valueToBold.substring(0, valueToBold.indexOf(disj)).trim();
			rt = valueToBold.substring(valueToBold.indexOf(disj) + disj.length()).trim();
			conjsummary = summary(result, vlToBold);
			disjsummary = summary(result, rt);
		}
		if (conjsummary.isEmpty() && disjsummary.isEmpty()) {// fall back to the whole search text
			summary = summary(result, valueToBold);
		} else {
			summary = conjsummary + " " + disjsummary;
		}
		return summary;
	}

	/**
	 * Case-insensitive test that the term occurs in _matcher. Leading and trailing asterisks are
	 * dropped; inner ones split the term, and every piece must occur somewhere, in any order.
	 * Example: "st*el" matches "the steel beam" because both "st" and "el" occur.
	 */
	private boolean isMatched(String _flow, String _matcher) {
		boolean toR = false;
		_flow = treateWildCard(_flow).toLowerCase().trim();
		_matcher = _matcher.toLowerCase().trim();
		if (_flow.isEmpty()) {
			return false;
		}
		if (null == _flow || null == _matcher) {
			return toR;
		}
		String[] result = new String[MAXSIZE];
		int j = 0;
		if (_flow.contains("*")) {
			while (_flow.contains("*")) { // returns true if "" == ""
				result[j] = _flow.substring(0, _flow.indexOf("*"));
				result[j + 1] = _flow.substring(_flow.indexOf("*") + 1);
				toR = _matcher.contains(result[0]);
				for (String word : result) {
					if (null == word) {
						break;
					} else {
						toR = toR && _matcher.contains(word);
					}

				}
				if (toR) {
					break;
				} else {
					_flow = result[j + 1]; // give next param
					j++;
				}
			}
		} else {
			toR = _matcher.contains(_flow);
		}
		return toR;
	}

	/**
	 * Strips leading and trailing asterisks until only inner ones remain. Examples: "*car*" gives
	 * "car" and "**a*b*" gives "a*b"; a string of length one is returned unchanged.
	 */
	private String treateWildCard(String flow_) {
		String summary = flow_;
		if (summary.length() > 1) {
			while (summary.indexOf("*") >= 0) {
				if (summary.lastIndexOf("*") == summary.length() - 1) {
					summary = summary.substring(0, summary.length() - 1);
				}
				if (summary.indexOf("*") == 0) {
					summary = summary.substring(1, summary.length());
				}
				// stop once only inner wildcards are left
				if (summary.indexOf("*") > 0 && summary.indexOf("*") != summary.length() - 1) {
					break;
				}
			}
		}
		return summary;
	}

	/**
	 * Method processes field texts according to type.
	 *
	 * @param text_
	 *            object name
	 * @param quote_
	 *            quote flag
	 * @param isUsingTokenizer
	 *            escape special characters instead of quoting
	 */
	protected static String convertSpecialFieldTextCharacters(String text_, boolean quote_, boolean isUsingTokenizer) {
		// Null passes through. With isUsingTokenizer and special characters the text is escaped;
		// otherwise it is quoted when quote_ is set or it contains special characters, a space or
		// a tab.
		if (text_ != null) {
			if (isUsingTokenizer && TextConverter.isThereSpecChar(text_)) {
				return TextConverter.escapeString(text_);
			} else {
				if (quote_ || TextConverter.isThereSpecChar(text_) || text_.indexOf(' ') >= 0 || text_.indexOf('\t') >= 0) {
					text_ = TextConverter.quoteString(text_);
				}
			}
		}
		return (text_);
	}

	/**
	 * Applies at most one sort. A second SortRefinement throws only after a first one was applied,
	 * and unknown or unsortable fields are skipped. Without a sort the results are ordered by
	 * text_relevance, descending.
	 */
	protected boolean setSortField(Context context_, SearchQuery query_, Config config, SearchRefinement[] searchRefinements_) throws Exception {
		boolean hasSort = false;
		@SuppressWarnings("deprecation")
		CloudViewV6R2012XRelevanceQueryBuilder qb = new CloudViewV6R2012XRelevanceQueryBuilder(query_);
		if (null != searchRefinements_) {
			for (SearchRefinement sr : searchRefinements_) {
				if (sr instanceof com.calnera.search.SortRefinement) {
					if (hasSort) {
						throw new Exception("Only one sort refinement allowed");
					}
					SortRefinement sortr = (com.calnera.search.SortRefinement) sr;
					Field f = config.indexedBOField(sortr.getName());
					if (f != null && f.isSortable()) {
						String s0name = "sort1";
						// Parametric fields with attributes sort on their escaped, lower-cased
						// "sixw" attribute; others sort on a field named "sort1" computed by
						// #extract over the field's query name and index name.
						if (f.isParametric() && f.getAttributes() != null && !f.getAttributes().isEmpty()) {
							qb.addSortBy(IndexingUtils.escapeFieldName((String) f.getAttributes().get("sixw")).toLowerCase(), sortr.isAscending());
						} else {
							qb.addSortBy(s0name, "#extract(" + DynamicPropertyManager.getELLQLFieldQueryName(context_, f.getName()) + ",\"" + f.indexedAs() + "\")", sortr.isAscending());
						}
						hasSort = true;
					}
				}
			}
		}
		if (!hasSort) {
			qb.addSortBy("text_relevance", false);
		}
		return (hasSort);
	}

	/**
	 * True when any SortRefinement names an indexed business-object field, whether or not that
	 * field is sortable.
	 */
	protected boolean hasSortField(Config config, SearchRefinement[] searchRefinements_) throws Exception {
		boolean hasSort = false;
		if (null != searchRefinements_) {
			for (SearchRefinement sr : searchRefinements_) {
				if (sr instanceof com.calnera.search.SortRefinement) {
					SortRefinement sortr = (com.calnera.search.SortRefinement) sr;
					Field f = config.indexedBOField(sortr.getName());
					if (f != null) {
						hasSort = true;
					}
				}
			}
		}
		return (hasSort);
	}

	// lock and allocate resources
	private static HashSet<String> _pending = new HashSet<String>();
	/**
	 * Cached answers keyed by the full query string; every put here is paired with a stamp.
	 */
	private static Map<String, XLSearchAnswer> _responses = new HashMap<String, XLSearchAnswer>();
	/**
	 * Maps stamp to query key, ordered by time so that trim removes the oldest first; all three
	 * maps are guarded by the _pending monitor.
	 */
	private static Map<Long, String> _stamps = new TreeMap<Long, String>();

	/**
	 * Builds and sends one page query, sharing answers through the static cache. The key is the
	 * serialized SearchQuery, so identical requests from any instance wait for each other and
	 * reuse one answer for up to LIFETIME. Server errors flush the config and surface as
	 * MatrixSearchException.
	 */
	private XLSearchAnswer execute(Context context_, Config config, SearchRefinement[] searchRefinements_, int startResult_, boolean withCounts_) throws Exception {
		// build query and security clause
		String qry = buildQuery(context_, searchRefinements_, "AND");
		if (qry == null || qry.isEmpty()) {
			qry = "#all";
		}

		String physid = buildPhysIDQuery(context_, searchRefinements_);

		boolean checkRead = requiresReadAccess(searchRefinements_);

		// Read-access evaluation is on when the static config flag or the environment variable is
		// set.
		boolean evalReadAccess = Config.getEvalReadAccess() || Environment.getValueBoolean(context_, "MX_ENABLE_SECURITY_INDEX_READ", false);
		String accessQuery = null;
		String readQuery = null;
		String revokeQuery = null;

		try {
			// A failure here is logged and swallowed, so the query goes out without the access
			// parameters that would have come from it.
			readQuery = IndexedSecurityHelper.buildSecurityQuery(context_, config, _isValidate, true, true);
			if (null != readQuery && !readQuery.isEmpty()) {
				// The show-access clause is the read clause with the field mxreadentry renamed to
				// mxentry.
				accessQuery = readQuery.replaceAll("mxreadentry", "mxentry");
			}
			// Revoked objects are only fetched with indexed security, includeRevokeAccess and an
			// access clause present.
			if (config.getCrawlerConfig().useIndexedSecurity && config.getCrawlerConfig().includeRevokeAccess && accessQuery != null) {
				// fetch the objects whose access is revoked
				revokeQuery = fetchRevokes(context_, config, accessQuery, _isValidate);
			}
		} catch (Exception ex) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while fetching access!", ex);
		}
		if (_debug && Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "QUERY: {}", qry);
		}

		// prepare query
		SearchQuery query = new SearchQuery();

		// Picks the query template. Under indexed security outside validate mode: with read
		// evaluation and no refinement needing read access, an OR of two joins on mxov, the second
		// matching the text on identifier or type with show access only and synthesis disabled;
		// with such a refinement, one join requiring read and show access; without read
		// evaluation, show access only. Otherwise a plain AND with the access list.
		if (config.isUseIndexedSecurity() && !_isValidate) {
			if (evalReadAccess) {
				if (!checkRead) {
					query.setParameter("qt",
							"#or(" +
							"#innerjoin{joinPolicy=SPARSESET_JOIN}(mxov, " +
							"#and(#query(_default_) #query(qIPFilter) #query(qPhysIDs) #query(qFilter) #not(#query(qRevokeAccess)))," + " #and(#query(qReadAccess) #query(qShowAccess) #query(qTenant))) " +
							"#innerjoin{joinPolicy=SPARSESET_JOIN}(mxov, " +
							"#and(#query(qShowQuery) #query(qIPFilter) #query(qPhysIDs) #query(qFilter) #not(#query(qRevokeAccess)))," + " #and(#query(qShowAccess) #query(qTenant)))" + ")");

					String text_refinement = getTextRefinement(searchRefinements_);

					query.setParameter("q.qShowQuery", TextConverter.formQueryString(config, text_refinement, "IDENTIFIER".toLowerCase()) + " OR "
							+ TextConverter.formQueryString(config, text_refinement, "TYPE".toLowerCase()));
					query.addParameter("synthesis", "disabled");
				} else {
					query.setParameter("qt",
							"#innerjoin{joinPolicy=SPARSESET_JOIN}(mxov, " +
							"#and(#query(_default_) #query(qIPFilter) #query(qPhysIDs) #query(qFilter) #not(#query(qRevokeAccess)))," + " #and(#query(qReadAccess) #query(qShowAccess) #query(qTenant)))");
				}
			} else {
				query.setParameter("qt",
						"#innerjoin{joinPolicy=SPARSESET_JOIN}(mxov, " +
						"#and(#query(_default_) #query(qIPFilter) #query(qPhysIDs) #query(qFilter) #not(#query(qRevokeAccess)))," + " #and(#query(qShowAccess) #query(qTenant)))");
			}
		} else {
			query.setParameter("qt", "#and(#query(_default_) #query(qAccessList) #query(qPhysIDs) #query(qFilter))");
		}

		// The physical-id parameter is only set when PhysIDRefinements with values exist.
		if (!physid.isEmpty()) {
			query.setParameter("eq.qPhysIDs", physid);
		}
		// Always restricts to the tenant and, outside validate mode, to the FTS availability
		// query.
		query.setParameter("q.qFilter", getFilterUQLQuery(context_));

		// Entries with mxpass:no are excluded from both access clauses; revoked objects become an
		// mxov OR list that the templates negate.
		if (config.isUseIndexedSecurity()) {
			if (accessQuery != null) {
				query.setParameter("q.qShowAccess", "(" + accessQuery + " AND NOT mxpass:no)");
			}
			if (readQuery != null) {
				query.setParameter("q.qReadAccess", "(" + readQuery + " AND NOT mxpass:no)");
			}
			if (revokeQuery != null) {
				revokeQuery = buildFieldReference(context_, "mxov", "", revokeQuery, "OR", false, true, false).toString();
				query.setParameter("q.qRevokeAccess", "(" + revokeQuery + ")");
			}
		} else {
			if (accessQuery != null) {
				query.setParameter("q.qAccessList", accessQuery);
			}
		}

		query.setParameter("q", qry);
		query.setResultsSetLength(getPageSize());
		query.setResultsSetStart(startResult_);
		query.setParameter("debug", "-ellql");
		query.setSearchLogic(_isValidate ? "validate" : "sxisl");
		setSortField(context_, query, getConfig(context_), searchRefinements_);

		// Requests the text index field as a hit meta, which checkForMatrixAccess summarizes.
		new CloudViewV6R2012XHitsQueryBuilder(query).addMetaFromIndexField("text", "text", true, true);

		// acquire lock
		String hashkey = query.toString();
		synchronized (_pending) {
			trim();
			// Threads sending the same key wait here until the running one finishes; the finally
			// below notifies them, and they then usually find its answer in the cache.
			while (_pending.contains(hashkey)) {
				_pending.wait();
			}
			if (_debug && Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Request: {}", hashkey);
			}
			// Validate mode never reads the cache, though its answers with hits are still stored.
			if (!_isValidate) {
				XLSearchAnswer answer = _responses.get(hashkey);
				if (answer != null) {
					// results are cached
					if (_debug) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "CACHED");
					}
					return answer;
				}
			}
			// Marked as running while still holding the lock; the outer finally removes the mark
			// on every exit.
			_pending.add(hashkey);
		}

		XLSearchAnswer answer;
		try {
			SearchAnswer sr = _api.getResults(query);
			List<Hit> hits = sr.getHits();

			// nmatches must be a numeric string; otherwise the parse throws and the caller gets
			// the server-unavailable error.
			long totalhits = Long.parseLong((String) sr.getInfos().get("nmatches"));
			// update response cache
			answer = new XLSearchAnswer(sr, true, totalhits, hits);
			synchronized (_pending) {
				trim();
				Long now = getStamp();
				// Answers with no hits are not cached, so empty searches always reach the server.
				if (totalhits > 0) {
					_stamps.put(now, hashkey);
					_responses.put(hashkey, answer);
				}
			}

			// After the OR query a second query, with the read-access join and synthesis enabled,
			// supplies the raw answer and its facets, while _hits and the total stay those of the
			// first query; the combined answer is stored under the first key.
			if (!checkRead && evalReadAccess && config.isUseIndexedSecurity() && !_isValidate) {
				query.setParameter("qt",
						"#innerjoin{joinPolicy=SPARSESET_JOIN}(mxov, " + "#and(#query(_default_) #query(qIPFilter) #query(qPhysIDs) #query(qFilter) #not(#query(qRevokeAccess)))," + " #and(#query(qReadAccess) #query(qShowAccess) #query(qTenant)))");
				query.removeParameter("q.qShowQuery");
				query.setParameter("synthesis", "enabled");

				// acquire lock
				String synthesisKey = query.toString();
				synchronized (_pending) {
					trim();
					while (_pending.contains(synthesisKey)) {
						_pending.wait();
					}
					if (_debug && Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Request: {}", synthesisKey);
					}
					if (!_isValidate) {
						XLSearchAnswer cached = _responses.get(synthesisKey);
						if (cached != null) {
							// results are cached
							if (_debug) {
								Log.BLOGGER.debug(Log.getTenantMarker(tenant), "CACHED");
							}
							return cached;
						}
					}
					_pending.add(synthesisKey);
				}
				try {
					sr = _api.getResults(query);
					// synthesis
					answer = new XLSearchAnswer(sr, true, totalhits, hits);
					synchronized (_pending) {
						trim();
						Long now = getStamp();
						if (totalhits > 0) {
							_stamps.put(now, hashkey);
							_responses.put(hashkey, answer);
						}
					}
				} catch (SearchClientException sx) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception in Search: {}", query.getQuery(), sx);
					Config.flush(context_);
					// Errors are mapped by message text: "timeout" gives the timeout error,
					// "pars", "Invalid" or "prefix" the syntax error, anything else server
					// unavailable.
					if (sx.getMessage().indexOf("timeout") != -1) {
						throw new MatrixSearchException(MatrixSearchException.MSGSEARCHTIMEOUT);
					} else if (sx.getMessage().indexOf("pars") != -1 || sx.getMessage().indexOf("Invalid") != -1 || sx.getMessage().indexOf("prefix") != -1) {
						throw new MatrixSearchException(MatrixSearchException.MSGSYNTAXERROR);
					} else {
						throw new MatrixSearchException(MatrixSearchException.MSGSERVERUNAVAILABLE);
					}
				} catch (Throwable rx) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception in Search: {}", query.getQuery(), rx);
					throw new MatrixSearchException(MatrixSearchException.MSGSERVERUNAVAILABLE);

				} finally {
					// Releases the second key whatever happened.
					synchronized (_pending) {
						_pending.remove(synthesisKey);
						_pending.notifyAll();
					}
				}

			}

		} catch (SearchClientException sx) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception in Search: {}", query.getQuery(), sx);
			// In case of error flush the config
			Config.flush(context_);
			if (sx.getMessage().indexOf("timeout") != -1) {
				throw new MatrixSearchException(MatrixSearchException.MSGSEARCHTIMEOUT);
			} else if (sx.getMessage().indexOf("pars") != -1 || sx.getMessage().indexOf("Invalid") != -1 || sx.getMessage().indexOf("prefix") != -1) {
				throw new MatrixSearchException(MatrixSearchException.MSGSYNTAXERROR);
			} else {
				throw new MatrixSearchException(MatrixSearchException.MSGSERVERUNAVAILABLE);
			}
		} catch (Throwable rx) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception in Search: {}", query.getQuery(), rx);
			throw new MatrixSearchException(MatrixSearchException.MSGSERVERUNAVAILABLE);
		} finally {
			// release lock
			synchronized (_pending) {
				// Releases the first key and wakes waiting threads on every exit after it was
				// marked.
				_pending.remove(hashkey);
				_pending.notifyAll();
			}
		}
		return answer;
	}

	private String getTenantUQLQuery(Context context_) throws Exception {
		// Tenant clause in the form tenant:"name", used in the filter and in the revoke query.
		String tenant = Config.getTenant(context_);
		return "tenant:\"" + tenant + "\"";
	}

	private String getFilterUQLQuery(Context context_) throws Exception {
		StringBuffer filterQry = new StringBuffer();
		String filterTenant = getTenantUQLQuery(context_);
		if (filterTenant != null && !filterTenant.isEmpty()) {
			filterQry.append(filterTenant);
			// Validate mode uses the tenant clause alone; otherwise an empty availability query
			// throws.
			if (!_isValidate) {
				// add output for available FTS field
				String available = AvailableService.getUQLQueryForService(AvailableService.Service.FTS);
				if (available == null || available.isEmpty()) {
					throw new Exception("Available query is " + ((available == null) ? "null" : "empty"));
				} else {
					filterQry.append(" AND ").append(available);
				}
			}
		} else {
			throw new Exception("Tenant query is " + ((filterTenant == null) ? "null" : "empty"));
		}
		return filterQry.toString();
	}

	// returns unique stamp
	private Long getStamp() {
		// Returns the first free millisecond at or after now, e.g. 1001 when 1000 is taken;
		// callers hold the _pending lock.
		long tm = System.currentTimeMillis();
		Long lTm = Long.valueOf(tm);
		while (_stamps.containsKey(lTm)) {
			lTm = Long.valueOf(++tm);
		}
		return lTm;
	}

	/**
	 * Returns a comma list of the distinct mxov values of documents matching the access query with
	 * mxpass:no, or null in validate mode. It looks at up to 10000 hits, and its answer is cached
	 * even when there are no hits.
	 */
	private String fetchRevokes(Context context_, Config config, String accessQuery, boolean isValidate) throws Exception {
		if (isValidate) {
			return null; // nothing to do
		}
		StringBuffer revokeQuery = new StringBuffer();
		// construct the revoke query
		String _query = "(" + accessQuery + " AND mxpass:no)";
		// search for it
		SearchQuery query = new SearchQuery();
		query.setResultsSetLength(10000);
		query.setResultsSetStart(0);
		query.setParameter("qt", "#and(#query(qRevokeAccessQuery) #query(qTenant))");
		query.setParameter("q.qRevokeAccessQuery", _query);
		query.setParameter("q.qTenant", getTenantUQLQuery(context_));
		@SuppressWarnings("deprecation")
		CloudViewV6R2012XRelevanceQueryBuilder qb = new CloudViewV6R2012XRelevanceQueryBuilder(query);
		qb.addSortBy("text_relevance", false);
		query.setParameter("debug", "-ellql");
		// The cache key is the serialized query.
		_query = query.toString();

		XLSearchAnswer answer = null;

		try {
			synchronized (_pending) {
				trim();
				while (_pending.contains(_query)) {
					_pending.wait();
				}
				if (_debug) {
					Log.BLOGGER.info(Log.getTenantMarker(tenant), "Request: {}", _query);
				}
				answer = _responses.get(_query);
				if (answer != null) {
					// results are cached
					if (_debug) {
						Log.BLOGGER.info(Log.getTenantMarker(tenant), "CACHED");
					}
				} else {
					_pending.add(_query);
					SearchAnswer sr = _api.getResults(query);
					long totalhits = Long.parseLong((String) sr.getInfos().get("nmatches"));
					// update response cache
					answer = new XLSearchAnswer(sr, false, totalhits, sr.getHits());
					Long now = getStamp();
					_stamps.put(now, _query);
					_responses.put(_query, answer);
				}

				// process access query
				if (answer != null) {
					// we have to add THE MXOV of every hit
					HashSet<String> list = new HashSet<String>();
					// Duplicates collapse in the HashSet, so the order is unspecified: hits with
					// a, b, a give "a,b" or "b,a".
					for (Hit hit : answer._answer.getHits()) {
						list.add(hit.getMeta("mxov").getValue().toString());
					}
					for (String mxov : list) {
						if (0 < revokeQuery.length()) {
							revokeQuery.append(",");
						}
						revokeQuery.append(mxov);
					}
				}

				_pending.remove(_query);
				_pending.notifyAll();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// release pending query
			synchronized (_pending) {
				_pending.remove(_query);
				_pending.notifyAll();
			}
		}
		return revokeQuery.toString();
	}

	// keep access map of maxsize size
	private void trim() {
		// Removes entries from the oldest: the first tooMuch regardless of age, then any older
		// than LIFETIME, stopping at the first entry that is neither. Example: 14 stamps give
		// tooMuch 3, so the three oldest go, plus any others older than 30 seconds, leaving at
		// most MAXSIZE + 1. Callers hold the _pending lock.
		int tooMuch = _stamps.size() - MAXSIZE - 1;
		long time = System.currentTimeMillis() - LIFETIME;
		ArrayList<Map.Entry<Long, String>> remove = new ArrayList<Map.Entry<Long, String>>();
		int ind = 0;
		Iterator<Map.Entry<Long, String>> ix = _stamps.entrySet().iterator();
		while (ix.hasNext()) {
			Map.Entry<Long, String> next = ix.next();
			Long stamp = next.getKey();
			if ((ind < tooMuch) || (stamp < time)) {
				remove.add(next);
				ind++;
			} else {
				break;
			}
		}
		Iterator<Map.Entry<Long, String>> hx = remove.iterator();
		while (hx.hasNext()) {
			Map.Entry<Long, String> next = hx.next();
			_responses.remove(next.getValue());
			_stamps.remove(next.getKey());
		}

	}

	/** reset cache of access information. */
	public void resetCache(Context context_) {
		// Clears the cache and the running marks and wakes all waiters; a thread still running
		// later removes its own key, which is then already absent.
		synchronized (_pending) {
			_pending.clear();
			_responses.clear();
			_stamps.clear();
			_pending.notifyAll();
		}
	}

	public String getLanguage(Context context_) throws Exception {
		// not implemented
		return "";
	}

	public void setLanguage(Locale language) {
		// NOP - cannot set language
	}

	/**
	 * Sends a raw expression with the validate search logic and fixed parameters, with no caching.
	 * The returned answer's _totalhits holds the page size, not a server count, and _hits is null,
	 * so callers read hits from _answer.
	 */
	public XLSearchAnswer execute(Context context_, Config config, String expression_, boolean withCounts_) throws Exception {
		if (_debug && Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "QUERY: {}", expression_);
		}
		SearchQuery query = new SearchQuery();

		query.setLanguage(_lang);
		query.setQuery(expression_);
		query.setResultsSetLength(getPageSize());
		query.setResultsSetStart(0);
		// check if query will produce an exception!!!
		query.setSearchLogic("validate");
		query.addParameter("synthesis", "disabled");
		query.addParameter("rt", "disabled");
		query.addParameter("use_logic_hit_metas", Boolean.valueOf(withCounts_).toString());
		query.addParameter("use_logic_facets", Boolean.valueOf(withCounts_).toString());
		query.addParameter("streaming", "true");
		query.addParameter("timeout", "0");
		query.addParameter("remove_facet", "flattenedtaxonomies");// remove taxonimies
		query.addParameter("remove_facet", "Source");// remove source
		query.addParameter("add_hit_meta", "mxphid");
		query.addParameter("debug", "-ellql");
		query.addParameter("relevance", "false");

		XLSearchAnswer answer = null;

		try {
			SearchAnswer results = _api.getResults(query);
			answer = new XLSearchAnswer(results, false, getPageSize(), null);
		} catch (Exception x) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception in Search: {}", query.getQuery(), x);
			throw x;
		}
		return answer;
	}

	/**
	 * Deletes every document that the tenant query returns, up to 1000000 hits, by URL through a
	 * buffered push API, which is closed at the end.
	 */
	public void deleteByQuery(Context context, PushAPI str) throws Exception {
		BufferedPushAPI api = new BufferedPushAPI(str);

		String tenant = Config.getTenant(context);
		SearchQuery query = new SearchQuery("tenant:\"" + tenant + "\"");
		query.addParameter("streaming", "true");
		query.addParameter("debug", "-ellql");
		query.setResultsSetLength(1000000);
		@SuppressWarnings("deprecation")
		CloudViewV6R2012XRelevanceQueryBuilder qb = new CloudViewV6R2012XRelevanceQueryBuilder(query);
		qb.addSortBy("text_relevance", false);
		SearchAnswer results = _api.getResults(query);
		Iterator<Hit> it = results.getHitsIterator();
		while (it.hasNext()) {
			Hit hit = it.next();
			api.deleteDocument(hit.getUrl());
		}
		api.close();
	}

	/**
	 * Builds one RSS channel for a zero-based page of the raw answer. The channel holds the
	 * request and the answer-level tags; each hit becomes an item with its physical id as guid,
	 * its own tags, and the metas named in f_, matched ignoring case, where "*" keeps all and a
	 * null f_ keeps none.
	 */
	public Rss searchRss(Context context_, SearchRefinement[] refinements_, RssRequest request_, Fields f_) throws Exception {

		if (Log.BLOGGER.isDebugEnabled()) {
			for (SearchRefinement sr : refinements_) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Refinement: {}", sr);
			}
		}

		long s = System.currentTimeMillis();
		int g_pageSize = getPageSize();
		Config config = Config.getInstance(context_);

		if (!checkIndexSchema(context_, config, false)) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Index definition mismatch. Reloading config and continuing the search!");
			config = Config.reload(context_);
		}

		XLSearchAnswer answer = execute(context_, config, refinements_, request_.getPage() * g_pageSize, true);
		SearchAnswer sr = answer._answer;
		List<com.exalead.searchapi.xmlv10.client.Hit> hits = null;

		String _lang = context_.getSession().getLanguage();
		TRssChannel rsschannel = new TRssChannel();
		rsschannel.getAny().add(request_);

		Rss rss = new Rss();
		rss.setVersion(rss.getVersion());

		rss.getChannel().add(rsschannel);
		// With no matches the channel carries only the request.
		if (answer._totalhits == 0) {
			return rss;
		}

		TagList tagdl = null;
		// retrive tags available on rss

		tagdl = new TagList();

		getTagsFromAnswer(config, tagdl, answer._answer, _lang);
		rsschannel.getAny().add(tagdl);

		TRssItem item;
		hits = sr.getHits();
		for (com.exalead.searchapi.xmlv10.client.Hit hit : hits) {
			item = new TRssItem();
			rsschannel.getItem().add(item);
			TGuid guid = new TGuid();
			String physicalId = hit.getMeta("mxphid").getStringValue();
			guid.setValue(physicalId);
			item.setGuid(guid);
			TagList tagl = new TagList();
			MetaList data = new MetaList();
			getTagsFromHit(config, tagl, hit, _lang);
			Collection<Meta> metas = hit.getMetas();
			for (Meta m : metas) {
				String mname = m.getName();
				boolean keep = false;

				if (f_ != null) {
					List<String> ls = f_.getNames();

					for (String s2 : ls) {
						if (s2.equalsIgnoreCase(mname) || s2.equalsIgnoreCase("*")) {
							keep = true;
							break;
						}
					}

				}

				if (keep == false) {
					continue;
				}
				// add explicitly attributes as requested by user
				com.calnera.search.rss.META rmeta = new com.calnera.search.rss.META();

				rmeta.setField(mname);
				// Every meta is exported as xsd:string with its string value.
				rmeta.setDatatype("xsd:string");
				rmeta.setValue(m.getStringValue());
				data.getData().add(rmeta);
			}
			item.getAny().add(tagl);
			item.getAny().add(data);
		}

		if (Log.BLOGGER.isDebugEnabled()) {
			s = System.currentTimeMillis() - s;
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexStats :::: searchRss: {}; {}; {}; {}", ((refinements_ != null) ? refinements_.length : 0), ((hits != null) ? hits.size() : 0), ((f_ != null) ? f_.getNames() : null), s);
		}
		return rss;
	}

	private void getTagsFromHit(Config config, TagList tagl, Hit hit, String lang) throws Exception {

		Collection<CategoryGroup> catgrpl = hit.getCategoryGroups();
		getTagsFromCategoryGroups(config, tagl, catgrpl, lang);
	}

	private void getTagsFromAnswer(Config config, TagList tagl, SearchAnswer answer, String lang) throws Exception {

		Collection<CategoryGroup> catgrpl = answer.getCategoryGroups();

		getTagsFromCategoryGroups(config, tagl, catgrpl, lang);
	}

	/**
	 * With the new category layout, every group whose name starts with ds6w is read, its path
	 * taken from the root after "Top/classproperties/ds6w/"; otherwise only the first group named
	 * exactly ds6w is read, through processTags.
	 */
	private void getTagsFromCategoryGroups(Config config, TagList tagl, Collection<CategoryGroup> catgrpl, String _lang) throws Exception {
		if (catgrpl == null) {
			return;
		}

		for (CategoryGroup cg : catgrpl) {
			if (Config.getNewCategory()) {
				if (cg.getName().startsWith("ds6w")) {
					processTagsInternal("", config, tagl, cg.getCategories(), cg.getRoot().substring("Top/classproperties/ds6w/".length()), _lang);
				}
			} else {
				if ("ds6w".equals(cg.getName())) {
					processTags("", config, tagl, cg.getCategories(), "", _lang);
					break;
				}
			}
		}
	}

	/**
	 * Walks the category tree building a slash path; a title starting with "xsd:" or "ds:" hands
	 * its children to processTagsInternal along with the path so far.
	 */
	static void processTags(String titleName, Config config, TagList tagl, List<Category> cats, String categoryPath, String _lang) throws Exception {
		if (cats != null) {
			String cattitle, categoryPathNext;
			for (Category child : cats) {
				cattitle = child.getTitle();
				categoryPathNext = categoryPath + "/" + cattitle;
				if (cattitle.startsWith("xsd:") || cattitle.startsWith("ds:")) { // default "xsd:" child categories are properoes
					processTagsInternal(titleName, config, tagl, child.getCategories(), categoryPathNext, _lang);
				} else {
					processTags(titleName, config, tagl, child.getCategories(), categoryPathNext, _lang);
				}
			}
		}
	}

	/**
	 * Descends to leaf categories and turns each leaf path into a tag. The path needs at least
	 * five segments and an explicit or implicit marker at segment 2 or later: segments from 1 up
	 * to the marker form the sixw, the next one the datatype, and the rest, unescaped and
	 * rejoined, the value. Example: "/what/material/explicit/xsd:string/steel" gives sixw
	 * "what/material", datatype "xsd:string" and value "steel".
	 */
	static void processTagsInternal(String titleName, Config config, TagList tagl, List<Category> cats, String categoryPath, String _lang) throws Exception {

		for (Category cat : cats) {
			// property name
			String pname = categoryPath + "/" + cat.getTitle();
			List<Category> cats1 = cat.getCategories();
			int iSize = cats1.size();
			if (iSize > 0) {
				processTagsInternal(titleName, config, tagl, cats1, pname, _lang);
			} else {
				// property field with value
				String[] props = pname.split("/");
				if (props != null && props.length >= 5) {
					int j = 0;
					for (int i = 0; i < props.length; i++) {
						if (props[i].startsWith("explicit") || props[i].startsWith("implicit")) {
							j = i;
							break;
						}
					}
					if (j > 1) {
						TAG _tag = new TAG();

						StringBuffer sb6w = new StringBuffer();
						StringBuffer sb6waltname = new StringBuffer();
						for (int i = 1; i < j; i++) {
							if (sb6w.length() > 0) {
								sb6w.append("/");
							}
							sb6w.append(props[i]);
						}
						String stagind = props[j];
						String dType = props[j + 1];
						StringBuffer val = new StringBuffer();
						for (int i = j + 2; i < props.length; i++) {
							if (val.length() > 0) {
								val.append("/");
							}
							val.append(IndexingUtils.unEscapeSlash(props[i]));
						}

						String v = val.toString();
						// Blank values produce no tag.
						if(!v.trim().isEmpty()) {
							// Only the exact marker "explicit" yields an editable tag; any other
							// marker, including longer ones that start with "explicit" or
							// "implicit", is stored as the implicit tag's field. Display names
							// stay empty.
							if ("explicit".equals(stagind)) {
								_tag.setEditable(true);
								_tag.setDeletable(true);
								_tag.setNestable(true);

								_tag.setSixw(sb6w.toString());
								_tag.setSixwDisplay(sb6waltname.toString());
								_tag.setDatatype(dType);
								_tag.setValue(v);
							} else {
								// this is implicit tag
								_tag.setDatatype(dType);

								_tag.setSixw(sb6w.toString());
								_tag.setSixwDisplay(sb6waltname.toString());

								String sname = "";
								_tag.setField(stagind);
								_tag.setFieldDisplay(sname);
								_tag.setValue(v);
							}

							// add count info if there is embedded
							String cnt = (String) cat.getInfos().get("count");
							// An absent, empty or "0" count is stored as 1.
							if (cnt == null || "".equals(cnt) || "0".equals(cnt)) {
								_tag.setCount(Integer.valueOf(1));
							} else {
								_tag.setCount(Integer.valueOf(cnt));
							}
							tagl.getData().add(_tag);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps type codes to XML Schema type names; unlisted codes, such as 6, give xsd:string.
	 */
	public static String getDataType(int value) {
		switch (value) {
		// numeric values
		case 2:
		case 1002:
			return "xsd:integer";
		// date
		case 4:
		case 1004:
			return "xsd:date";
		// boolean value
		case 7:
		case 1007:
			return "xsd:boolean";
		default:
			return "xsd:string";

		} // end switch

	}

	private boolean checkIndexSchema(Context context_, Config config, boolean forIndex) throws MatrixException {
		// Ignores the config argument and checks against Config.getInstance, with a new
		// IndexerImplXL on each call.
		return (new IndexerImplXL(tenant)).checkIndexSchema(context_, Config.getInstance(context_), forIndex);
	}

	/**
	 * True when any refinement with a non-empty value is an attribute refinement other than name,
	 * REVISION, IDENTIFIER, TYPE or BOVAULT; a reference, tag, physical-id or field-value
	 * refinement; or a complex refinement whose members qualify. Text, object type, taxonomy and
	 * sort refinements never qualify, and a complex refinement is only inspected when its own
	 * value is non-empty.
	 */
	private static boolean requiresReadAccess(SearchRefinement[] refinements) {
		boolean bRet = false;
		for (SearchRefinement ref : refinements) {
			if (ref.getValue() != null && !ref.getValue().isEmpty()) {
				if (ref instanceof com.calnera.search.AttributeRefinement) {
					com.calnera.search.AttributeRefinement ar = (com.calnera.search.AttributeRefinement) ref;
					if (!(ar.getName().equals("name") || ar.getName().equals("REVISION") || ar.getName().equals("IDENTIFIER") || ar.getName().equals("TYPE") || ar.getName().equals("BOVAULT"))) {
						return true;
					}
				} else if ((ref instanceof ReferenceRefinement) || (ref instanceof TagRefinement) || (ref instanceof PhysIDRefinement) || (ref instanceof FieldValueRefinement)) {
					return true;
				} // VPM taxonomy refinement
				else if (ref instanceof com.calnera.search.TaxonomyRefinement) {
					if (((com.calnera.search.TaxonomyRefinement) ref).getName().equalsIgnoreCase("TYPES")) {
					}
				} else if (ref instanceof com.calnera.search.ComplexRefinement) {
					if (requiresReadAccess(((com.calnera.search.ComplexRefinement) ref).getRefinements())) {
						return true;
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * The first top-level TextRefinement with a non-null value, trimmed; "" when there is none.
	 */
	private static String getTextRefinement(SearchRefinement[] refinements) {
		for (SearchRefinement ref : refinements) {
			if (ref instanceof TextRefinement && null != ref.getValue()) {
				return ref.getValue().trim();
			}
		}
		return "";
	}

}
