package com.calnera.search.index.impl;

import static com.calnera.search.Log.BLOGGER;
import static com.calnera.search.Log.OLOGGER;
import static com.calnera.search.Log.getTenantMarker;
import static com.calnera.search.index.config.Config.https;

import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.util.StringArrayUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

@SuppressWarnings({ "unchecked", "rawtypes" })
public final class IndexingUtils {

	public static final String CONST_MX_TRACE_FILE_PATH = "MX_TRACE_FILE_PATH";

	public static final String CONST_MX_TRACE_FILE_NAME = "MX_TRACE_FILE_NAME";

	public static final String CONST_MX_JAVA_DEBUG = "MX_JAVA_DEBUG";

	public static final String CONST_MX_JAVA_DEBUG_PORT = "MX_JAVA_DEBUG_PORT";

	public static final String CONST_MX_ARCH = "MX_ARCH";

	public static final String CONST_LINUX_A64 = "linux_a64";

	public static final String CONST_WIN_B64 = "win_b64";

	public static final String double_quote = "\"";

	public static final String double_quote_replacement = "_dq_";

	public static final String temp_double_quote_replacement = "_tmp_";

	public static final String STEMMING = "stemming";

	public static final String PHONETIC = "phonetic";

	public static final String APPROXIMATE = "approximate";

	public static final String SYNONYMS = "synonyms";

	public static final SimpleDateFormat indexer_ts_format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	public static final TimeZone timeZone_utc = TimeZone.getTimeZone("UTC");

	public static final SimpleDateFormat dateFormat_iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

	public static final SimpleDateFormat dateFormat_cv = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");

	/**
	 * format used by MatrixOne Normal time
	 */
	private static SimpleDateFormat mxNormalDateFormat = null;

	private static final SimpleDateFormat DATE_FORMAT_INDEXER = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	private static final SimpleDateFormat DATE_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

	private static final SimpleDateFormat DATE_FORMAT_CV = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");

	private static final SimpleDateFormat DATE_FORMAT_CVQUERY = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

	private IndexingUtils() {

	}

	/**
	 * Get current date and time in MX normal format
	 * @throws MatrixException
	 */
	public static String now(Context context) throws MatrixException {
		return initMxNormalDateFormat(context).format(new Date());
	}

	/**
	 * Convert Date from M1 Normal Format to GMT
	 */

	public static String mxNormalToGMT(Context ctx, String mxNormalFormatDate) {
		if (mxNormalFormatDate == null || mxNormalFormatDate.isEmpty()) {
			return "";
		}
		String formattedDate = "";
		try {
			Date date = initMxNormalDateFormat(ctx).parse(mxNormalFormatDate);
			DateFormat df = null;
			synchronized (DATE_FORMAT_INDEXER) {
				df = (DateFormat) DATE_FORMAT_INDEXER.clone();
			}
			if (df != null) {
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				formattedDate = df.format(date);
			}
		} catch (Exception e) {
			OLOGGER.error(getTenantMarker(ctx), "Unable to parse the date '{}' to GMT format", mxNormalFormatDate, e);
		}
		return formattedDate;
	}

	/**
	 * Convert Date from GMT indexer format to M1 Normal Format
	 * @throws MatrixException
	 */
	public static String gmtToLocal(Context context, String gmtFormatDate) throws Exception {
		String lFormattedDate = "";
		if (gmtFormatDate == null || gmtFormatDate.isEmpty()) {
			return lFormattedDate;
		}
		Date date = null;
		DateFormat df = null;
		synchronized (DATE_FORMAT_INDEXER) {
			df = (DateFormat) DATE_FORMAT_INDEXER.clone();
		}
		if (df != null) {
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			date = df.parse(gmtFormatDate);
			lFormattedDate = initMxNormalDateFormat(context).format(date);
		}
		return lFormattedDate;
	}

	public static String mxNormalToISO8601GMT(Context context, String mxNormalFormatDate) throws MatrixException {
		String iso8601Date = "";
		if (mxNormalFormatDate == null || mxNormalFormatDate.isEmpty()) {
			return iso8601Date;
		}
		SimpleDateFormat liDateFormat = initMxNormalDateFormat(context);
		iso8601Date = mxNormalToISO8601GMT(liDateFormat, mxNormalFormatDate);
		return iso8601Date;
	}

	/**
	 * Convert Date from M1 Normal Format to ISO8601 Format GMT+HH:mm:ss
	 */
	public static String mxNormalToISO8601GMT(SimpleDateFormat mxNormalDateFormat, String mxNormalFormatDate) {
		String iso8601Date = "";
		if (mxNormalFormatDate == null || mxNormalFormatDate.isEmpty()) {
			return iso8601Date;
		}
		iso8601Date = toGMT(mxNormalDateFormat, DATE_FORMAT_ISO8601, mxNormalFormatDate);
		return iso8601Date;
	}

	/**
	 * Convert Date from local CloudView format to GMT CloudView format
	 */
	public static String localToGMT(Context context, String localDate) {
		String iso8601Date = "";
		if (localDate == null || localDate.isEmpty()) {
			return iso8601Date;
		}
		iso8601Date = toGMT(DATE_FORMAT_CV, DATE_FORMAT_CV, localDate);
		return iso8601Date;
	}

	/**
	 * Convert Date from ISO8601 Format GMT to M1 Normal Format
	 * @throws MatrixException
	 */
	public static String ISO8601GMTToMxNormal(Context context, String iso8601Date) throws Exception {
		String mxNormalFormatDate = "";
		if (iso8601Date == null || iso8601Date.isEmpty()) {
			return mxNormalFormatDate;
		}
		iso8601Date = toGMT(DATE_FORMAT_ISO8601, DATE_FORMAT_INDEXER, iso8601Date);
		mxNormalFormatDate = gmtToLocal(context, iso8601Date);
		return mxNormalFormatDate;
	}

	/**
	 * Convert Date from M1 Normal Format to CloudView Query GMT Format
	 * yyyy/MM/dd HH:mm:ss
	 * @throws MatrixException
	 */
	public static String mxNormalFormatToCVQueryDate(Context ctx, String mxNormalFormatDate) throws MatrixException {
		SimpleDateFormat mxNormalDateFormat = initMxNormalDateFormat(ctx);
		String cvqueryDate = toGMT(mxNormalDateFormat, DATE_FORMAT_CVQUERY, mxNormalFormatDate);
		return cvqueryDate;
	}

	/**
	 * Convert Date from M1 Normal Format / Local timezone to GMT. If Input
	 * date is GMT, Resulting date defaults to Same as Input.
	 */
	public static String toGMT(SimpleDateFormat inputFormat,
			SimpleDateFormat outputFormat,
			String dateValue) {
		if (dateValue == null || dateValue.isEmpty()) {
			return "";
		}
		String formattedDate = "";
		DateFormat df = null;
		DateFormat parser = null;
		try {
			synchronized (outputFormat) {
				df = (DateFormat) outputFormat.clone();
			}
			synchronized (inputFormat) {
				parser = (DateFormat) inputFormat.clone();
			}
			df.setTimeZone(TIMEZONE_UTC);
			Date date = parser.parse(dateValue);
			formattedDate = df.format(date);
		} catch (Exception e) {
			OLOGGER.error(getTenantMarker(),
					"Unable to parse the date:{} to GMT format",
					dateValue,
					e);
		}
		return formattedDate;
	}

	/**
	 * Convert a local date parsed with the given formatter to the CloudView
	 * GMT format
	 */
	public static String toCloudViewGMTFormat(DateTimeFormatter formatter,
			String dateValue) {
		if (dateValue == null || dateValue.isEmpty()) {
			return "";
		}
		String lFormattedDate = "";
		try {

			ZonedDateTime updatedDate = ZonedDateTime
					.of(LocalDateTime.from(formatter.parse(dateValue)),
							ZoneId.systemDefault())
					.withZoneSameInstant(ZoneId.of(ZoneOffset.UTC.getId()));
			lFormattedDate = RuleProcessorUtil.DATE_TIME_FORMATTER_CV
					.format(updatedDate);

		} catch (Exception e) {
			OLOGGER.error(getTenantMarker(),
					"Unable to parse the date '{}' to GMT format",
					dateValue,
					e);
			return null;
		}
		return lFormattedDate;
	}

	/**
	 * Get current date and time from the server session
	 * @throws MatrixException
	 */
	public static String nowAsIndexerTS(Context ctx) throws MatrixException {
		String datetimestring = null;
		try {
			datetimestring = ctx.getInterface()
					.getCurrentTime(ctx.getSession());
		} catch (Exception ex) {
			OLOGGER.error(getTenantMarker(ctx),
					"Error while getting current time using M1 date format!!!",
					ex);
			throw new MatrixException(ex);
		}
		return datetimestring;
	}

	/**
	 * Allow us to convert a Indexer specific time stamp (MM/dd/yyyy HH:mm:ss)
	 * to a M1 specific format.
	 */
	public static String convertIndexTStoQueryDate(Context ctx,
			String pDateTime) throws MatrixException {
		String convertedDate = null;
		if (pDateTime == null) {
			return convertedDate;
		}
		if ("".equals(pDateTime)) {
			return pDateTime;
		}
		try {
			synchronized (DATE_FORMAT_INDEXER) {
				Date indexTs = DATE_FORMAT_INDEXER.parse(pDateTime);
				Calendar cal = Calendar.getInstance();
				cal.setTime(indexTs);
				int YYYY = cal.get(Calendar.YEAR);
				// NOTE that by Java specs, January is the ZERO month
				int MM = cal.get(Calendar.MONTH) + 1;
				int DD = cal.get(Calendar.DATE);
				int HH = cal.get(Calendar.HOUR_OF_DAY);
				int MI = cal.get(Calendar.MINUTE);
				int SS = cal.get(Calendar.SECOND);
				convertedDate = ctx.getInterface()
						.convertTime(ctx.getSession(),
								YYYY,
								MM,
								DD,
								HH,
								MI,
								SS);
			}
		} catch (ParseException e) {
			OLOGGER.error(getTenantMarker(ctx),
					"Error while getting current time using M1 date format!!!",
					e);
			throw new MatrixException(e);
		} catch (Exception ex) {
			OLOGGER.error(getTenantMarker(ctx),
					"Error while getting current time using M1 date format!!!",
					ex);
			throw new MatrixException(ex);
		}
		return convertedDate;
	}

	/**
	 * Convert a "Unix epoch second" to a Stats date string
	 *
	 * @param epochSecondString
	 *        the number of seconds since 1970 January 1 "00:00:00"
	 * @return string containing a date formatted for Stats
	 */
	public static String convertLongtoStatsDate(Context ctx,
			String epochSecondString) throws MatrixException {

		String formattedDate = null;

		Date dt = null;
		if (epochSecondString == null) {
			return epochSecondString;
		}
		if ("".equals(epochSecondString)) {
			return epochSecondString;
		}
		try {
			dt = longAsDate(ctx, epochSecondString);
			synchronized (DATE_FORMAT_INDEXER) {
				DateFormat df = (DateFormat) DATE_FORMAT_INDEXER.clone();
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				formattedDate = df.format(dt);
			}
		} catch (Exception ex) {
			OLOGGER.error(getTenantMarker(ctx),
					"Error while getting formatted gmt time!!!",
					ex);
			throw new MatrixException(ex);
		}
		return formattedDate;
	}

	/**
	 * convert a Unix timestamp in epochSecond format to
	 * "yyyy/MM/dd-HH:mm:ss" format date string
	 *
	 * @throws MatrixException
	 */
	public static String convertLongToCVFormatGMTDate(long epochSeconds)
			throws MatrixException {

		String formattedDate = "";
		DateFormat df = null;
		try {
			Date dt = new Date(epochSeconds * 1000);
			synchronized (DATE_FORMAT_CV) {
				df = (DateFormat) DATE_FORMAT_CV.clone();
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				formattedDate = df.format(dt);
			}
		} catch (Exception ex) {
			OLOGGER.error(getTenantMarker(),
					"Error while converting epochSeconds(long) CV formatted gmt time!!! Timestamp:{}",
					epochSeconds,
					ex);
			throw new MatrixException(ex);
		}
		return formattedDate;
	}

	public static String convertLongToCVFormatGMTDate(String epochSeconds)
			throws MatrixException {

		String formattedDate = "";

		if (epochSeconds == null || epochSeconds.isEmpty()) {
			return formattedDate;
		}
		try {
			formattedDate = convertLongToCVFormatGMTDate(Long
					.parseLong(epochSeconds));
		} catch (Exception ex) {
			OLOGGER.error(getTenantMarker(),
					"Error while converting epochSeconds(String) CV formatted gmt time!!! Timestamp:{}",
					epochSeconds,
					ex);
			throw new MatrixException(ex);
		}
		return formattedDate;
	}

	public static String mxNormalToEpoch(DateTimeFormatter formatter,
			String mxNormalDateTime) throws MatrixException {

		String epoch = "";

		if (mxNormalDateTime == null || mxNormalDateTime.isEmpty()) {
			return epoch;
		}

		try {
			epoch = Long
					.toString(Date
							.from(LocalDateTime.parse(mxNormalDateTime, formatter)
									.atZone(ZoneId.systemDefault()).toInstant())
							.getTime() / 1000);
		} catch (Exception ex) {
			OLOGGER.error(getTenantMarker(),
					"Error while parsing mx normal formatted gmt date to epochSeconds(String)!!! Date:{}",
					mxNormalDateTime,
					ex);
			throw new MatrixException(ex);
		}
		return epoch;
	}

	private static Date longAsDate(Context ctx, String unixEpochSeconds)
			throws MatrixException {
		Date convertedDate = null;
		try {
			long epochSeconds = Long.parseLong(unixEpochSeconds);
			long time = epochSeconds * 1000; // Convert to msecs
			convertedDate = new Date(time);
		} catch (NumberFormatException nfe) {
			SimpleDateFormat dateFormat = initMxNormalDateFormat(ctx);
			dateFormat.setLenient(false);
			try {
				convertedDate = dateFormat.parse(unixEpochSeconds);
			} catch (ParseException pe) {
				OLOGGER.error(getTenantMarker(ctx),
						"Error while converting string to date!!!",
						nfe);
				throw new MatrixException(
						"Error while trying to use MX_NORMAL_DATETIME_FORMATTER to parse "
								+ unixEpochSeconds
								+ " assuming it is a time after 2038-1-19");
			}
		}
		return convertedDate;
	}

	/**
	 * Given two date Strings in indexer format,
	 * return the earliest one
	 */

	public static String earliestDate(Context ctx,
			String yyyyMMddHHmmssSSZIII1,
			String yyyyMMddHHmmssSSZIII2) throws MatrixException {
		synchronized (DATE_FORMAT_INDEXER) {
			try {
				if (yyyyMMddHHmmssSSZIII1 == null
						|| yyyyMMddHHmmssSSZIII2 == null) {
					return yyyyMMddHHmmssSSZIII2;
				}
				if (yyyyMMddHHmmssSSZIII1.equals("")
						|| yyyyMMddHHmmssSSZIII2.equals("")) {
					return yyyyMMddHHmmssSSZIII2;
				}
				Date date1 = DATE_FORMAT_INDEXER.parse(yyyyMMddHHmmssSSZIII1);
				Date date2 = DATE_FORMAT_INDEXER.parse(yyyyMMddHHmmssSSZIII2);
				if (date1.before(date2)) {
					return yyyyMMddHHmmssSSZIII1;
				} else {
					return yyyyMMddHHmmssSSZIII2;
				}
			} catch (ParseException pe) {
				final String lstrTrace = DATE_FORMAT_INDEXER.toPattern();
				OLOGGER.error(getTenantMarker(ctx),
						"Error while comparing dates!!! Usage: {}",
						lstrTrace,
						pe);
				throw new MatrixException(pe);
			} catch (Exception ex) {
				OLOGGER.error(getTenantMarker(ctx),
						"Error while comparing dates!!!",
						ex);
				throw new MatrixException(ex);
			}
		}
	}

	/**
	 * Given two date Strings in GMT indexer format,
	 * return the latest one
	 */
	public static String latestGMTDate(Context ctx,
			String								mxDateTime1,
			String mxDateTime2) throws MatrixException {

		if (mxDateTime1 == null || mxDateTime1.isEmpty()
				|| mxDateTime2 == null || mxDateTime2.isEmpty()) {
			return (mxDateTime1 == null
					|| mxDateTime1.isEmpty()) ? mxDateTime2 : mxDateTime1;
		}

		synchronized (DATE_FORMAT_INDEXER) {
			String latest;
			try {
				Date date1 = DATE_FORMAT_INDEXER.parse(mxDateTime1);
				Date date2 = DATE_FORMAT_INDEXER.parse(mxDateTime2);
				latest = (date1.after(date2)) ? mxDateTime1 : mxDateTime2;
			} catch (ParseException pe) {
				OLOGGER.error(getTenantMarker(ctx),
						"Error while comparing dates!!! Usage: {}",
						DATE_FORMAT_INDEXER.toPattern(),
						pe);
				throw new MatrixException(pe);
			} catch (Exception ex) {
				OLOGGER.error(getTenantMarker(ctx),
						"Error while comparing dates!!!",
						ex);
				throw new MatrixException(ex);
			}
			return latest;
		}
	}

	/**
	 * Given two dates in readable format
	 * return The most recent date
	 */
	public static String latestDate(String pDate1,
			String pDate2) throws MatrixException {

		if (pDate1 == null || pDate1.length() == 0) {
			return pDate2;
		}
		if (pDate2 == null || pDate2.length() == 0) {
			return pDate1;
		}
		try {
			long date1 = Long.parseLong(pDate1);
			long date2 = Long.parseLong(pDate2);
			return (date2 > date1) ? pDate2 : pDate1;
		} catch (NumberFormatException nfe) {
			return pDate1;
		}
	}

	/**
	 * Given two dates in readable format
	 * return the difference in seconds
	 *
	 * @throws MatrixException
	 */
	public static long diffReadableDates(Context ctx, String pDate1,
			String pDate2) throws MatrixException {

		if (pDate1 == null || pDate1.length() == 0) {
			return 0;
		}

		if (pDate2 == null || pDate2.length() == 0) {
			return 0;
		}

		try {
			SimpleDateFormat mxNormalDateFormat = initMxNormalDateFormat(ctx);
			synchronized (mxNormalDateFormat) {
				Date date1 = mxNormalDateFormat.parse(pDate1);
				Date date2 = mxNormalDateFormat.parse(pDate2);
				long date1msecs = date1.getTime();
				long date2msecs = date2.getTime();

				if (date2msecs < date1msecs) {
					return 0;
				}
				// return secs diff
				return (date2msecs - date1msecs) / 1000;
			}
		} catch (ParseException pe) {
			return 0;
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Given a date in M1 normal format, subtract the given amount of the
	 * given calendar field from it
	 *
	 * @throws MatrixException
	 */
	public static String diffTimeFromTime(Context ctx, String mxNormalDateTime,
			int dateFieldConstant,
			int valueOfDateToBeSubtracted) throws MatrixException {
		String mxDateMinusOffset = "";
		if (mxNormalDateTime == null || "".equals(mxNormalDateTime)) {
			return mxDateMinusOffset;
		}
		try {
			SimpleDateFormat mxNormalDateFormat = initMxNormalDateFormat(ctx);
			Date date = mxNormalDateFormat.parse(mxNormalDateTime);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(dateFieldConstant,
					Integer.parseInt("-" + valueOfDateToBeSubtracted));
			mxDateMinusOffset = mxNormalDateFormat.format(calendar.getTime());
		} catch (ParseException pe) {
			OLOGGER.error(getTenantMarker(ctx),
					"Error while parsing current time using M1 date format!!!",
					pe);
			throw new MatrixException(pe);
		}

		return mxDateMinusOffset;
	}

	/**
	 * Given time stamp in M1 normal format, convert to Unix time stamp.
	 *
	 * @throws MatrixException
	 */
	public static long getUnixTimeStampFromLocalTime(Context ctx,
			String localTimeStamp) throws MatrixException {

		long unixTimeStamp = -1;
		Date dt = null;
		if (localTimeStamp == null || "".equals(localTimeStamp.trim())) {
			return unixTimeStamp;
		}

		SimpleDateFormat mxNormalDateFormat = initMxNormalDateFormat(ctx);

		try {
			dt = mxNormalDateFormat.parse(localTimeStamp);
			unixTimeStamp = dt.getTime() / 1000;

		} catch (ParseException pe) {
			OLOGGER.error(getTenantMarker(ctx),
					"Error while parsing local time stamp using M1 date format!!!",
					pe);
			throw new MatrixException(pe);
		}

		return unixTimeStamp;
	}

	/**
	 * Given a time in MilliSeconds as a String, return the DateTime in
	 * Mx Normal Format
	 *
	 * @throws MatrixException
	 */

	public static String getMxNormalDateFromTSInMillis(Context ctx,
			String tsInMillis) throws MatrixException {
		String formattedDate = "";
		if (tsInMillis == null || tsInMillis.isEmpty()) {
			return formattedDate;
		}
		Date date = new Date(Long.parseLong(tsInMillis));
		SimpleDateFormat df = initMxNormalDateFormat(ctx);
		DateFormat formatter = null;
		synchronized (df) {
			formatter = (DateFormat) df.clone();
		}
		if (formatter != null) {
			formattedDate = formatter.format(date);
		}
		return formattedDate;
	}

	/**
	 * Convert a period of time to seconds
	 *
	 * @param unit
	 *        an integer constant representing the unit of measurement
	 * @param whatTime
	 *        an integer representing the period of time to convert to seconds
	 * @return the number of seconds in the specified time period
	 */
	public static long getTimeInSeconds(int unit, int whatTime) {
		long rtnSeconds = -1;
		if (Calendar.HOUR_OF_DAY == unit) {
			rtnSeconds = 60 * 60 * whatTime; // hours
		} else if (Calendar.MINUTE == unit) {
			rtnSeconds = 60 * whatTime; // minutes
		} else if (Calendar.SECOND == unit) {
			rtnSeconds = whatTime; // seconds
		}
		return rtnSeconds;
	}

	public static final String convertDate(DateTimeFormatter df,
			DateTimeFormatter formatter,
			String date,
			String field,
			boolean keepHMS) {
		String formattedDate = date;
		try {
			formattedDate = df.format(LocalDateTime.ofInstant(
					new Date(Long.parseLong(date) * 1000).toInstant(),
					ZoneId.systemDefault()));
		} catch (Exception ex) {
			try {
				formattedDate = df.format(LocalDateTime
						.parse(date, formatter)
						.atZone(ZoneId.systemDefault()));
			} catch (Exception e) {
				try {
					formatter.parse(date);
				} catch (Exception event) {
					// invalid date
					OLOGGER.error(getTenantMarker(),
							"Invalid date '{}' [fieldName='{}']",
							date,
							field);
					formattedDate = keepHMS ? "1970/01/01-00:00:00"
							: "1970/01/01";
				}
			}
		}
		return formattedDate;
	}

	/**
	 * return the list of vaults to be indexed.
	 *
	 * @param pconf <em>Config</em> an indexing configuration
	 * @return result an array of vaults names
	 */
	public static String[] computeIndexedVaults(Context ctx, Config pconf) throws MatrixException {
		return computeIndexedVaults(ctx, pconf.getDataModelConfig());
	}

	public static String[] computeIndexedVaults(Context ctx,
			DataModelConfig pdmcf) throws MatrixException {
		IndexedVault[] lIndexedVaults = pdmcf.indexedVaults();
		StringBuffer lIE = new StringBuffer();
		StringBuffer lEE = new StringBuffer();
		for (IndexedVault lIndexedVault : lIndexedVaults) {
			if (lIE.length() > 0) {
				lIE.append(",");
			}
			if (lEE.length() > 0) {
				lEE.append(",");
			}
			lIE.append(lIndexedVault.getIndexedVaultsPattern());
			lEE.append(lIndexedVault.getExcludedVaultsPattern());
		}
		return StringArrayUtils
				.complement(matchVaults(ctx, lIE.toString()), matchVaults(ctx,
						lEE.toString()));
	}

	/**
	 * return the list of vaults matching a pattern.
	 *
	 * @param ctx
	 *        <em>Context</em> a matrix user session
	 * @param pattern
	 *        <em>String</em> a matrix pattern of vault names
	 * @return result an array of vaults names
	 */
	public static String[] matchVaults(Context ctx, String pattern) throws MatrixException {
		List lVaults = CrawlerCache.getVault(ctx, pattern);
		return (String[]) lVaults.toArray(new String[] {});
	}

	public static Reader runCommandStream(Context ctx, String mql) throws MatrixException {
		return MQLCommand.runCommandStream(ctx, mql);
	}

	/**
	 * Run a Matrix script. This method runs silently meaning that it does not
	 * display any output to the user's terminal.
	 *
	 * @param ctx
	 *        the Matrix <em>context</em>
	 * @param logErrors
	 *        indicate if we should print the error
	 * @param script
	 *        the Matrix script to run
	 * @param args
	 *        the script arguments if it is parameterized
	 * @return the output generating by the script if one or an empty string
	 *         otherwise
	 * @throws MatrixException
	 *         thrown when several unexpected behaviors occurred
	 */
	public static String runCommand(Context ctx, boolean logErrors, String script, String... args) throws MatrixException {
		MQLCommand cmd = new MQLCommand();
		try {
			if (BLOGGER.isTraceEnabled()) {
				BLOGGER.trace(getTenantMarker(ctx), "Run MQL command '{}'", script);
			}
			if (!cmd.executeCommand(ctx, script, args) && cmd.getError().length() > 0) {
				throw new MatrixException(cmd.getError());
			}
		} catch (MatrixException e) {
			if (logErrors) {
				OLOGGER.error(getTenantMarker(ctx),
						"MQL command <<{}  args: {}>>\n",
						script,
						args,
						e);
			}
			throw new MatrixException(e);
		}

		return cmd.getResult().trim();
	}

	public static String runCommand(Context ctx, String script, String... args) throws MatrixException {
		return runCommand(ctx, true, script, args);
	}

	public static final String escapeFieldName(String name) {
		return RuleProcessorUtil.escapeFieldName(name);
	}

	public static final String unescapeFieldName(String name) throws MatrixException {
		return RuleProcessorUtil.unEscapeFieldName(name);
	}

	public static final void checkPresenceOfProgram(Context ctx,
			String _codeBlock) throws MatrixException {

		if (_codeBlock != null && _codeBlock.startsWith("program[")) {
			String programName = _codeBlock.replace("program[", "").trim().split(" ")[0];

			boolean programExists = true;
			try {
				programExists = CrawlerCache
						.checkPresenceOfProgram(ctx, programName);
			} catch (MatrixException e) {
				// Not a blocker: log a warning and continue
				BLOGGER.warn(getTenantMarker(ctx),
						"Couldn't fetch programs from DB to validate existance");
			}

			if (!programExists) {
				throw new MatrixException("Program <<" + programName
						+ ">> not found in the database.");
			}
		}

		if (_codeBlock != null && _codeBlock.startsWith("execute[")) {
			String programName = _codeBlock.replace("execute[", "").trim().split(" ")[0];

			boolean programExists = true;
			try {
				programExists = CrawlerCache
						.checkPresenceOfProgram(ctx, programName);
			} catch (MatrixException e) {
				// Not a blocker: log a warning and continue
				BLOGGER.warn(getTenantMarker(ctx),
						"Couldn't fetch programs from DB to validate existance");
			}

			if (!programExists) {
				throw new MatrixException("Program <<" + programName
						+ ">> not found in the database.");
			}
		}
	}

	static boolean isFileModified(Context ctx, String checkpoint,
			String modifiedAttribute,
			BusinessObject object) throws MatrixException {
		boolean hasBeenModified = true;
		if (checkpoint != null && checkpoint.length() > 0) {
			String query = modifiedAttribute + " >= \"" + checkpoint + "\"";
			String result = runCommand(ctx,
					"eval expression '$1' on bus '$2'",
					query,
					object.getObjectId());
			hasBeenModified = Boolean.valueOf(result).booleanValue();
		}
		return hasBeenModified;
	}

	/**
	 * Split a string like that return by a matrix query using the DataUnit
	 * Separator.
	 *
	 * @param list
	 *        <em>String</em> the list to be split
	 * @return a StringList containing the different elements of the list
	 */
	public static StringList getDataList(String list) {
		StringList result = new StringList();
		int lstart = 0;
		int lend = 0;
		while ((lend = list.indexOf("\007",
				lstart)) >= 0) { // we have DataSeperator
			String value = list.substring(lstart, lend);
			result.addElement(value);
			lstart = lend + 1;
		}

		String value = lstart > 0 ? list.substring(lstart) : list;
		result.addElement(value);
		return result;
	}

	/**
	 * This function reads a date attribute of a business object and returns
	 * it as a GMT date string in indexer format.
	 *
	 * @param ctx
	 *        the user's Matrix <em>context</em>
	 * @param matrixID
	 *        the id of the business object
	 * @param attr
	 *        the select of a Matrix date attribute to be read.
	 * @return a String containing the formatted date, or an empty string when
	 *         no id is given
	 * @throws MatrixException
	 *         thrown when several unexpected behaviors occurred
	 */
	public static String getDateAttr(Context ctx, String matrixID,
			String attr) throws MatrixException {
		try {
			if (matrixID == null || "".equals(matrixID)) {
				return "";
			}
			String sdate = convertLongtoStatsDate(ctx,
					Integer.valueOf(ctx
							.getInterface()
							.getSelectBusinessObjectData(ctx.getSession(),
									new String[] { matrixID },
									new String[] { attr },
									true).objects.list[0].array[0].timeValue)
							.toString());
			return sdate;
		} catch (Exception e) {
			throw new MatrixException(e.toString());
		}
	}

	/**
	 * Check if a vault name matches a given pattern.
	 *
	 * @param ctx
	 *        a matrix user session
	 * @param vault
	 *        vault name
	 * @param pattern
	 *        matrix pattern (can be null)
	 * @return true if vault matches pattern, false otherwise.
	 */
	final static boolean matchVault(Context ctx, String vault, String pattern) throws MatrixException {
		if (pattern == null)
			return false;
		List vaults = CrawlerCache.getVault(ctx, pattern);
		for (int i = 0; i < vaults.size(); i++)
			if (((String) vaults.get(i)).equals(vault))
				return true;
		return false;
	}

	/**
	 * replace any occurence of <em>pAs</em> by <em>pBy</em> in <em>pWhat</em>
	 *
	 * @param pWhat
	 *        original string
	 * @param pAs
	 * @param pBy
	 * @return resulting string
	 */
	public static String replaceAll(String pWhat, String pAs, String pBy) {
		return RuleProcessorUtil.replaceAll(pWhat, pAs, pBy);
	}

	public static String httpGet(String pHost) {
		return httpGet(pHost, 5000);
	}

	public static String httpGet(String pHost, int timeoutinmillis) {

		String protocol = https ? "https" : "http";
		String lFullUrl = protocol + "://" + pHost;
		HttpURLConnection connection = null;
		InputStream is = null;
		StringBuilder response = new StringBuilder();
		String result = null;
		BufferedInputStream in = null;

		try {
			URL url = new URL(lFullUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.setConnectTimeout(timeoutinmillis);
			connection.setReadTimeout(timeoutinmillis);
			connection.connect();
			is = connection.getInputStream();
			in = new BufferedInputStream(is);

			int byteRead = 0;
			// Read the BufferedInputStream
			byte buffer[] = new byte[1024];

			while ((byteRead = in.read(buffer)) != -1) {
				response.append(new String(buffer, 0, byteRead));
			}
			return response.toString();

		} catch (MalformedURLException e) {
			OLOGGER.error(getTenantMarker(), "MalformedURLException!", e);
		} catch (ProtocolException e) {
			OLOGGER.error(getTenantMarker(), "ProtocolException!", e);
		} catch (IOException e) {
			OLOGGER.error(getTenantMarker(),
					"Unable to connect to  {}",
					lFullUrl,
					e);
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			in = null;
			is = null;
		}
		return result;
	}

	public static String httpPost(String pHost, String pContentType,
			String pCharset,
			byte[] pPayload) {
		return httpPost(pHost, 5000, pContentType, pCharset, pPayload);
	}

	public static String httpPost(String pHost, int timeoutInMillis,
			String pContentType,
			String pCharset,
			byte[] pPayload) {
		String protocol = https ? "https" : "http";
		String lFullUrl = protocol + "://" + pHost;
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		StringBuilder response = new StringBuilder();
		String result = null;
		BufferedInputStream in = null;
		try {

			URL url = new URL(lFullUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", pContentType);
			urlConnection.setRequestProperty("charset", pCharset);
			urlConnection.setRequestProperty("Content-Length",
					String.valueOf(pPayload.length));
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(timeoutInMillis);
			urlConnection.setReadTimeout(timeoutInMillis);
			urlConnection.connect();
			// Write the POST data to the OutputSream
			urlConnection.getOutputStream().write(pPayload);
			urlConnection.getOutputStream().flush();
			urlConnection.getOutputStream().close();
			is = urlConnection.getInputStream();
			in = new BufferedInputStream(is);

			int byteRead = 0;

			// Read the BufferedInputStream
			byte buffer[] = new byte[1024];
			while ((byteRead = in.read(buffer)) != -1) {
				response.append(new String(buffer, 0, byteRead));
			}
			return response.toString();
		} catch (MalformedURLException e) {
			OLOGGER.error(getTenantMarker(), "MalformedURLException!", e);
		} catch (ProtocolException e) {
			OLOGGER.error(getTenantMarker(), "ProtocolException!", e);
		} catch (IOException e) {
			OLOGGER.error(getTenantMarker(),
					"Unable to connect to  {}",
					lFullUrl);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
			in = null;
			is = null;
		}
		return result;
	}

	public static String escapeSlash(String pStr) {
		return RuleProcessorUtil.escapeSlash(pStr);
	}

	public static String unEscapeSlash(String pStr) {
		return RuleProcessorUtil.unEscapeSlash(pStr);
	}

	public static String getHash(String pStr) {
		MessageDigest lDigest = null;
		try {
			lDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			BLOGGER.warn(getTenantMarker(),
					"WARNING: unable to compute hash of field {}",
					pStr,
					e);
			return pStr;
		}
		byte[] md5bytes = pStr.getBytes();
		lDigest.update(md5bytes, 0, md5bytes.length);
		BigInteger md5 = new BigInteger(1, lDigest.digest());
		// digest has to be a positive integer

		return String.format("%1$032X", md5).toLowerCase();
	}

	/**
	 * return tenant prefix for checkpoints
	 *
	 * @param _ctx
	 *        <em>Context</em> a user matrix session
	 * @return prefix
	 */
	public static String computeCheckpointPrefix(Context _ctx) {
		String prefix;
		try {
			if (_ctx.isTenant()) {
				prefix = _ctx.getTenant() + "__";
			} else {
				prefix = "";
			}
		} catch (MatrixException e) {
			OLOGGER.error(getTenantMarker(_ctx),
					"problem computing checkpoint prefix!",
					e);
			prefix = "";
		}
		return prefix;
	}

	public static String convertDate(Context ctx, DateFormat df,
			DateFormat formatter,
			String date,
			Field field,
			boolean keepHMS) {
		String formattedDate = date;

		try {
			formattedDate = df
					.format(new Date(Long.parseLong(date) * 1000).getTime());
		} catch (Exception ex) {
			try {
				formattedDate = df.format(formatter.parse(date));
			} catch (Exception e) {
				try {
					df.parse(date);
				} catch (Exception event) {
					// invalid date
					OLOGGER.error(getTenantMarker(ctx),
							"invalid date {} in {}",
							formattedDate,
							field
									.getName());
					formattedDate = keepHMS ? "1970/01/01-00:00:00"
							: "1970/01/01";
				}
			}
		}
		return formattedDate;
	}

	public static String convertDate(Context ctx, DateFormat df,
			DateFormat formatter,
			String date,
			com.calnera.search.index.Config.Field field,
			boolean keepHMS) {
		String formattedDate = date;

		try {
			formattedDate = df
					.format(new Date(Long.parseLong(date) * 1000).getTime());
		} catch (Exception ex) {
			try {
				formattedDate = df.format(formatter.parse(date));
			} catch (Exception e) {
				try {
					df.parse(date);
				} catch (Exception event) {
					// invalid date
					OLOGGER.error(getTenantMarker(ctx),
							"invalid date {} in {}",
							formattedDate,
							field.name);
					formattedDate = keepHMS ? "1970/01/01-00:00:00"
							: "1970/01/01";
				}
			}
		}
		return formattedDate;
	}

	/**
	 * Get the vault associated to an indexing configuration. The vault has to
	 * be matched by the indexed vaults pattern and not by the excluded
	 * vaults pattern.
	 *
	 * @param ctx
	 *        , the matrix <em>Context</em> of the operation
	 * @param pdmcf
	 *        , the <em>DataModelConfig</em> the data model configuration
	 * @param pVault
	 *        , the vault to lookup for.
	 * @return the matching <em>IndexedVault</em>, or null if none matches.
	 */
	public static final IndexedVault findVault(Context ctx,
			DataModelConfig pdmcf,
			String pVault) throws MatrixException {
		IndexedVault[] lIndexedVaults = pdmcf.indexedVaults();

		int i = 0;
		for (i = 0; i < lIndexedVaults.length; i++) {
			if (matchVault(ctx,
					pVault,
					lIndexedVaults[i].getIndexedVaultsPattern())
					&& !matchVault(ctx,
							pVault,
							lIndexedVaults[i].getExcludedVaultsPattern())) {
				break;
			}
		}
		IndexedVault lIndexedVault = null;
		if (i != lIndexedVaults.length) {
			lIndexedVault = lIndexedVaults[i];
		}
		return lIndexedVault;
	}

	/**
	 * check if an administrative entity is known as part of a given vault
	 *
	 * @param ctx
	 *        context
	 * @param adminType
	 *        Entity kind
	 * @param adminName
	 *        Entity name (Role, person, group, ...)
	 * @param vault
	 *        Vault pattern
	 */
	public final static boolean matchAdmin(Context ctx, String adminType,
			String adminName,
			String vault) throws MatrixException {
		if (vault == null)
			return false;
		if ("vault".equals(adminType))
			matchVault(ctx, adminName, vault);
		String vaults = runCommand(ctx,
				"list " + adminType + " '$1' select $2 dump",
				vault,
				"name");
		String[] lvaults = vaults.split("\n");
		for (int i = 0; i < lvaults.length; i++)
			if (lvaults[i].equals(adminName))
				return true;
		return false;
	}

	public static boolean selectExcluded(
			Context pContext,
			String  pCurrentTypeName,
			String  pExcludeMode,
			String  pExcludeAction,
			IndexedVault pDmcfIndexedVault) throws MatrixException {
		/*
		 * Get type lineage
		 */
		String linageTypeName = TypeLineage.getLineage(pContext,
				pCurrentTypeName);
		if (linageTypeName != null) {
			String[] lTypeNames = linageTypeName
					.split("\u0007");
			/*
			 * Go backward
			 */
			for (int loop = lTypeNames.length - 1; loop >= 0; loop--) {
				BOIndexedType lBOIndexedType = pDmcfIndexedVault
						.indexedBusinessObjectType(lTypeNames[loop].trim());
				if (lBOIndexedType != null) {
					String lComparator = "," + pExcludeAction + ",";
					if (pExcludeMode.equalsIgnoreCase("policy")) {
						return lBOIndexedType.getExcludePolicies() != null
								&& !lBOIndexedType.getExcludePolicies()
										.isEmpty()
								&& ("," + lBOIndexedType.getExcludePolicies()
										+ ",").indexOf(lComparator) >= 0;
					} else {
						if (pExcludeMode.equalsIgnoreCase("current")) {
							return lBOIndexedType.getExcludeStates() != null
									&& !lBOIndexedType.getExcludeStates()
											.isEmpty()
									&& ("," + lBOIndexedType.getExcludeStates()
											+ ",").indexOf(lComparator) >= 0;
						}
					}
				}
			}
		}
		return false; // not excluded
	}

	public static String getPolicyExcluded(
			Context pContext,
			String  pCurrentTypeName,
			IndexedVault pDmcfIndexedVault) throws MatrixException {
		/*
		 * Get type lineage
		 */
		String linageTypeName = TypeLineage.getFullLineage(pContext,
				pCurrentTypeName);
		if (linageTypeName != null) {

			String[] lTypeNames = linageTypeName
					.split("\u0007");
			/*
			 * Go backward
			 */
			for (int loop = lTypeNames.length - 1; loop >= 0; loop--) {
				BOIndexedType lBOIndexedType = pDmcfIndexedVault
						.indexedBusinessObjectType(lTypeNames[loop].trim());
				if (lBOIndexedType != null) {
					if (lBOIndexedType.getExcludePolicies() != null
							&& lBOIndexedType.getExcludePolicies()
							.length() > 0) {
						return lBOIndexedType.getExcludePolicies();
					} else {
						return "";
					}
				}
			}
		}
		return "";
	}

	public static String getStateExcluded(
			Context pContext,
			String pCurrentTypeName,
			IndexedVault pDmcfIndexedVault) throws MatrixException {
		/*
		 * Get type lineage
		 */
		String linageTypeName = TypeLineage.getFullLineage(pContext,
				pCurrentTypeName);
		if (linageTypeName != null) {

			String[] lTypeNames = linageTypeName
					.split("\u0007");
			/*
			 * Go backward
			 */
			for (int loop = lTypeNames.length - 1; loop >= 0; loop--) {
				BOIndexedType lBOIndexedType = pDmcfIndexedVault
						.indexedBusinessObjectType(lTypeNames[loop].trim());
				if (lBOIndexedType != null) {
					if (lBOIndexedType.getExcludeStates() != null
							&& lBOIndexedType.getExcludeStates()
							.length() > 0) {
						return lBOIndexedType.getExcludeStates();
					} else {
						return "";
					}
				}
			}
		}
		return "";
	}

	/**
	 * This method returns the full type lineage as a list.
	 *
	 * @throws MatrixException
	 */
	public static List<String> getTypeLineage(Context pContext,
			String pCurrentTypeName)
			throws MatrixException {

		List<String> lTypeList = new ArrayList();
		/*
		 * Get type lineage
		 */
		String linageTypeName = TypeLineage.getFullLineage(pContext,
				pCurrentTypeName);
		if (linageTypeName != null) {
			lTypeList = Arrays.asList(linageTypeName
					.split("\u0007"));
		}
		return lTypeList;
	}

	public final static void resizeConnectionPool(Context ctx,
			int pExpectedSize) throws MatrixException {
		String pool = null;
		try {
			pool = runCommand(ctx,
					"print system inivariable $1",
					"MX_CONNECTION_POOL_SIZE");
			int pos = pool.lastIndexOf('=');
			if (pos < 0)
				return;
			int curr = Integer.parseInt(pool.substring(pos + 2));
			if (curr <= pExpectedSize) {
				runCommand(ctx,
						"set system inivariable set $1 $2",
						"MX_CONNECTION_POOL_SIZE",
						Integer.toString(pExpectedSize + 2));
			}
		} catch (MatrixException e) {
			OLOGGER.error(getTenantMarker(ctx),
					"ThreadedIterator: Unable to reset MX_CONNECTION_POOL_SIZE!",
					e);
		}
	}

	public static boolean isUsingGlobalConfig(Context ctx)
			throws MatrixException {

		boolean returning = false;

		String globalVar = null;
		try {
			globalVar = runCommand(ctx,
					"print system " + "searchindexdefault" + " select tenant");
			String tenant = globalVar
					.substring(globalVar.lastIndexOf("=") + 1);
			if (tenant == null || tenant.trim().isEmpty()) {
				returning = true;
			}

		} catch (MatrixException e) {
			OLOGGER.error(getTenantMarker(ctx),
					"Unable to read the tenant from searchindex",
					e);
		}

		return returning;

	}

	public static IndexedVault getIndexedVaultDetails(Context pContext,
			DataModelConfig pdmcf,
			String pVaultName) throws MatrixException {

		IndexedVault pIndexedVault = findVault(pContext, pdmcf, pVaultName);
		if (pIndexedVault == null) {
			IndexedVault[] lIndexedVaults = pdmcf.indexedVaults();
			if (lIndexedVaults != null && lIndexedVaults.length > 0) {
				pIndexedVault = pdmcf.indexedVaults()[0];
			}
		}
		return pIndexedVault;
	}

	/**
	 * Build type hierarchy
	 *
	 * @param pContext
	 * Matrix Context
	 * @param pType
	 * Lattice Type
	 * @param pExcludeHiddenTypes
	 * Flag to exclude hidden types
	 * @return hierarchy mapping each type to its lineage, from the top parent
	 * down to the type itself, joined with the BEL separator
	 *
	 * @throws MatrixException,
	 * UnsupportedOperationException
	 */
	public static Map<String, String> buildTypeHierarchy(Context pContext,
			LatticeType pType,
			boolean			pExcludeHiddenTypes) throws MatrixException {
		Map<String, String> hierarchy = new HashMap<>();
		Map<String, String> immediateParents = new HashMap<>();
		List<String> hiddenTypes = new ArrayList<>();

		String mqlCommand;
		switch (pType) {
			case BUSINESSOBJECT:
				mqlCommand = "type";
				hierarchy.put("__MIBAccess__", "__MIBAccess__");
				break;
			case RELATIONSHIP:
				mqlCommand = "relationship";
				break;
			default:
				throw new UnsupportedOperationException(pType.name());
		}
		try (Context iterationContext = pContext
				.getFrameContext(IndexingUtils.class.getSimpleName());) {
			iterationContext.start(false, true, false);
			try {
				BufferedReader dumpOutput = new BufferedReader(new StringReader(runCommand(
						iterationContext,
						"list " + mqlCommand + " $1 select $2 $3 $4 dump $5",
						"*",
						"name",
						"hidden",
						"derived",
						"|")));
				try {
					String currentInput;
					String lstrRow;
					while (null != (lstrRow = dumpOutput.readLine())) {
						boolean lIsDerived = false;
						StringTokenizer lst = new StringTokenizer(lstrRow, "|");
						if (lst.countTokens() > 2) {
							lIsDerived = true;
						}
						currentInput = lst.nextToken().trim();
						boolean ishidden = lst.nextToken().trim()
								.equalsIgnoreCase("true");
						if (pExcludeHiddenTypes && ishidden) {
							hiddenTypes.add(currentInput);
						}
						immediateParents.put(currentInput,
								lIsDerived ? lst.nextToken().trim() : null);
					}
				} catch (IOException e) {
					OLOGGER.error(getTenantMarker(pContext),
							"Error while building " + pType
									+ " type hierarchy: " + e.getMessage(),
							e);
					throw new MatrixException(e);
				}
			} finally {
				iterationContext.commitWithCheck();
			}
		}

		for (Iterator key = immediateParents.keySet().iterator(); key.hasNext();) {
			String mybizname = null;
			mybizname = (String) key.next();
			if (hiddenTypes.contains(mybizname)) {
				continue;
			}
			String value = mybizname;
			String parentType = immediateParents.get(mybizname);
			while (parentType != null) {
				value = hiddenTypes.contains(parentType) ? value
						: parentType + "\u0007"
								+ value;
				parentType = immediateParents.get(parentType);
			}
			hierarchy.put(mybizname, value);
		}
		return Collections.unmodifiableMap(hierarchy);
	}

	public static File createDir(Context ctx, String sxiOrImx, String tmpDirName)
			throws MatrixException, IOException {

		String traceFilePath = Environment
				.getValue(ctx, CONST_MX_TRACE_FILE_PATH);
		File file = new File(traceFilePath + File.separator + sxiOrImx
				+ File.separator + tmpDirName + File.separator
				+ Config.getTenant(ctx));

		if (!file.exists()) {
			boolean success = file.mkdirs();
			if (!success) {
				OLOGGER.error(getTenantMarker(ctx),
						"Failed to create directory: {}",
						file.getCanonicalPath());
				return null;
			}
		}
		return file;
	}

	public static File createFile(Context ctx, String sxiOrImx, String tmpDirName, String fileName)
			throws MatrixException, IOException {

		String traceFilePath = Environment
				.getValue(ctx, CONST_MX_TRACE_FILE_PATH);
		File file = new File(traceFilePath + File.separator + sxiOrImx
				+ File.separator + tmpDirName + File.separator
				+ Config.getTenant(ctx));

		if (!file.exists()) {
			boolean success = file.mkdirs();
			if (!success) {
				OLOGGER.error(getTenantMarker(ctx),
						"Failed to create directory: {}",
						file.getCanonicalPath());
				return null;
			}
		}

		String absolutePath = file.getAbsolutePath() + File.separator + fileName;
		file = new File(absolutePath);

		boolean success = file.createNewFile();
		if (!success) {
			OLOGGER.error(getTenantMarker(ctx),
					"Failed to create file: {}",
					file.getCanonicalPath());
		}
		return file;
	}

	public static ZipOutputStream createZipOutputStream(File zipFile) {
		try {
			if (zipFile == null) {
				return null;
			}
			FileOutputStream out = new FileOutputStream(zipFile, false);
			return new ZipOutputStream(out, StandardCharsets.UTF_8);
		} catch (FileNotFoundException ex) {
			OLOGGER.error(getTenantMarker(),
					"Unable to create temporary file: {}",
					zipFile.getName(),
					ex);
			return null;
		}
	}

	public static String createSXIZip(Context ctx, String sxiOrImx,
			String sidebarID,
			Map<String, String> fileNameAndPathMap) {
		File sxiZipFile = null;
		String absoluteFilePath = "";
		try {
			sxiZipFile = createFile(ctx,
					"sxi",
					sxiOrImx,
					sidebarID + ".zip");

			try (ZipOutputStream zipOutputStream = createZipOutputStream(sxiZipFile);) {
				if (zipOutputStream != null) {
					for (String fileName : fileNameAndPathMap
							.keySet()) {
						zipOutputStream.putNextEntry(new ZipEntry(
								fileName));
						Path filePath = Paths.get(fileNameAndPathMap
								.get(fileName));
						try (FileInputStream fis = new FileInputStream(
								filePath.toFile());) {
							byte[] bytes = new byte[1024];
							int length;
							while ((length = fis.read(bytes)) != -1) {
								zipOutputStream.write(bytes,
										0,
										length);
							}
						}
						zipOutputStream.closeEntry();
					}
				}
			} catch (IOException ex) {
				OLOGGER.error(getTenantMarker(ctx),
						"Error during create searchindex zip file: {}",
						sxiZipFile.getCanonicalPath(), ex);
			}

			finally {
				for (String fileName : fileNameAndPathMap
						.keySet()) {
					try {
						Files.deleteIfExists(Paths
								.get(fileNameAndPathMap
										.get(fileName)));
					} catch (IOException ioe) {
						OLOGGER.error(getTenantMarker(ctx),
								"Error during validate searchindex while cleaning up validate files!",
								ioe);
					}
				}
			}
		} catch (MatrixException | IOException e) {
			OLOGGER.error(getTenantMarker(ctx),
					"Error during validate searchindex while building the validate zip file!",
					e);
		} finally {
			if (sxiZipFile != null) {
				try {
					absoluteFilePath = sxiZipFile.getCanonicalPath();
				} catch (IOException ex) {
					OLOGGER.error(getTenantMarker(ctx),
							"Error during validate searchindex while getting canonical path for validate zip file!",
							ex);
				}
			}
		}
		return absoluteFilePath;
	}

	/**
	 * Cleanup dataSet partitions under dataSetRootPath.
	 *
	 * @throws Exception
	 */
	public static void cleanUpDataSets(Context ctx, CrawlerConfig config,
			boolean isFull,
			boolean isUpdateIndex,
			boolean isResumeIndex,
			List<String>															vaults,
			EnumSet<LatticeType> latticeTypes)
			throws Exception {

		boolean cleanupSuccessful = true;

		String MXTenantValue = Config.getTenant(ctx);

		// get dataSetRootPath from CrawlerConfig
		String dataSetRootPath = config.getDataSetRootPath();

		Path theDatasetRootPath = Paths.get(dataSetRootPath);

		StringBuilder filterPrefixBuilder = new StringBuilder(
				IndexingContext.IndexType.getIndexType(isFull, isUpdateIndex, isResumeIndex)
						.toString() + "_" + MXTenantValue + "_");

		if (BLOGGER.isDebugEnabled()) {
			BLOGGER.debug(getTenantMarker(ctx),
					"Cleaning up datasets with prefix: {} and vaults:'{}' under root path: {} for latticeTypes:{}",
					filterPrefixBuilder,
					vaults,
					dataSetRootPath,
					latticeTypes.stream().map(LatticeType::toString)
							.collect(Collectors.toList()));
		}

		if (Files.exists(theDatasetRootPath, LinkOption.NOFOLLOW_LINKS)) {

			Set<Path> foldersToDelete = new HashSet<>();

			if (vaults != null) {
				try {
					vaults.stream().forEach(v -> {
						StringBuilder filterPrefix = new StringBuilder(
								filterPrefixBuilder);
						boolean mibactive = false;
						try {
							mibactive = Config.getInstance(ctx)
									.isMIBActive(ctx);
						} catch (MatrixException me) {
							OLOGGER.error(getTenantMarker(ctx),
									"Unable to load the CONFIG object to check if mib is active. Setting mibactive to false and continuing!",
									me);
						}
						try {
							if (mibactive && "MIB_ALL_VAULTS".equals(v)) {
								filterPrefix.replace(0,
										filterPrefixBuilder.length(),
										IndexingContext.IndexType
												.getIndexType(true,
														isUpdateIndex,
														isResumeIndex)
												.toString()
												+ "_"
												+ MXTenantValue
												+ "_");
							}

						} catch (Exception e) {
							OLOGGER.error(getTenantMarker(ctx),
									"Exception while building filterPrefix for vault: {}; tenant:{}",
									v,
									MXTenantValue,
									e);
							throw new RuntimeException(
									"Exception while building filterPrefix for vault: "
											+ v + "; tenant: "
											+ MXTenantValue);
						}

						for (LatticeType type : latticeTypes) {

							try (Stream<Path> datasetsForfilters = Files
									.list(theDatasetRootPath)) {
								List<Path> foldersForLatticeType = datasetsForfilters
										.filter(e -> Files.isDirectory(e))
										.filter(e -> e.getFileName().toString()
												.equals(filterPrefix + v
														+ "_" + type))
										.collect(Collectors.toList());
								foldersToDelete.addAll(foldersForLatticeType);
							} catch (IOException e) {
								OLOGGER.error(getTenantMarker(ctx),
										"IOException while listing dataSet directories during dataset cleanup of tenant:{}",
										MXTenantValue,
										e);
								throw new RuntimeException(
										"IOException while listing dataSet directories during dataset cleanup of tenant: "
												+ MXTenantValue);
							}
						}
					});
				} catch (Exception e) {
					OLOGGER.error(getTenantMarker(ctx),
							"Exception while listing dataSet directories during dataset cleanup of tenant:{}",
							MXTenantValue,
							e);
					cleanupSuccessful = false;
				}
			}

			if (BLOGGER.isDebugEnabled()) {
				BLOGGER.debug(getTenantMarker(ctx),
						"List of datasets that will be deleted for tenant:{} is [{}]",
						MXTenantValue,
						foldersToDelete);
			}

			for (Path p : foldersToDelete) {
				try (Stream<Path> datasetPartitionPathsWalk = Files.walk(p)) {
					List<Path> datasetPartitionPaths = datasetPartitionPathsWalk
							.sorted(
									Comparator.reverseOrder())
							.collect(Collectors
									.toList());

					if (datasetPartitionPaths.isEmpty()) {
						if (BLOGGER.isDebugEnabled()) {
							BLOGGER.debug(getTenantMarker(ctx),
									"Dataset root path: {} is empty.",
									dataSetRootPath);
						}
					}
					for (Path dsp : datasetPartitionPaths) {
						try {
							boolean deleteSuccess = Files.deleteIfExists(dsp);
							if (BLOGGER.isDebugEnabled()) {
								BLOGGER.debug(getTenantMarker(ctx),
										"Deleting {}; success: {}",
										dsp.toString(),
										deleteSuccess);
							}
						} catch (Exception e) {
							OLOGGER.error(getTenantMarker(ctx),
									"Unable to delete: {}",
									dsp.toString(),
									e);
							cleanupSuccessful = false;
						}
					}
				} catch (IOException e1) {
					OLOGGER.error(getTenantMarker(ctx),
							"Unable to delete datesets",
							e1);
				}
			}
		}

		if (!cleanupSuccessful) {
			OLOGGER.error(getTenantMarker(ctx),
					"Cleanup of at least one partition failed in dataset root-path: '{}' with isFull: {}; isUpdateIndex: {}; isResumeIndex: {}; tenant:{}",
					dataSetRootPath,
					isFull,
					isUpdateIndex,
					isResumeIndex,
					MXTenantValue);
			throw new MatrixException(
					"Cleanup of at least one partition failed in dataset root-path: '"
							+ dataSetRootPath + "' with isFull: " + isFull
							+ "; isUpdateIndex: " + isUpdateIndex
							+ "; isResumeIndex: " + isResumeIndex
							+ "; tenant: " + MXTenantValue);
		}

		// Make sure the root path still exists
		if (!Files.exists(theDatasetRootPath, LinkOption.NOFOLLOW_LINKS)) {
			BLOGGER.warn(getTenantMarker(ctx),
					"Dataset directory under root path: {} does not exist or its existence cannot be determined.",
					dataSetRootPath);
			Files.createDirectory(theDatasetRootPath);
			OLOGGER.info(getTenantMarker(ctx),
					"Dataset directory created under root path: {}",
					dataSetRootPath);
		}
	}

	public static void cleanUpDataSetCheckPoints(Context ctx,
			CrawlerConfig config, PushAPI pushApi, boolean isFull,
			boolean isUpdateIndex,
			boolean isResumeIndex,
			List<String>															vaults,
			EnumSet<LatticeType> latticeTypes) throws MatrixException {

		if (isResumeIndex || isUpdateIndex) {
			return;
		}

		try {
			String MXTenantValue = Config.getTenant(ctx);
			for (String vault : vaults) {
				for (LatticeType lc : latticeTypes) {
					String datasetsCheckPointKey = IndexingUtils
							.computeCheckpointPrefix(ctx)
							+ "DATASETS_"
							+ IndexingContext.IndexType.getIndexType(isFull,
									isUpdateIndex,
									isResumeIndex)
							+ "_"
							+ MXTenantValue
							+ "_"
							+ vault
							+ "_"
							+ lc.name();

					if (BLOGGER.isDebugEnabled()) {
						BLOGGER.debug(getTenantMarker(ctx),
								"Cleaning up dataset checkpoint: {}",
								datasetsCheckPointKey);
					}
					String checkPoint = "";
					pushApi.setCheckpoint(checkPoint,
							datasetsCheckPointKey,
							false);
				}
			}
		} catch (MatrixException e) {
			OLOGGER.error(getTenantMarker(ctx),
					"Unable to initialize PAPI for dataset checkpoints cleanup!"
							+ " This may impact status information!",
					e);
		} catch (PushAPIException e) {
			OLOGGER.error(getTenantMarker(ctx),
					"Unable to retrieve/set dataset checkpoints from CV during dataset checkpoints cleanup!"
							+ " This may impact status information!",
					e);
		}
	}

	public static String getCurrentIndexingTime() {
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	/**
	 * Load the value for a System Property and returns its value
	 *
	 * @param ctx
	 *        Matrix Context
	 * @param variableName
	 *        inivar name
	 * @return the value, or an empty string if it cannot be read
	 */
	public static final String getValueForSystemProperty(Context ctx,
			String variableName) {
		String retValue = "";
		try {
			if (variableName == null || variableName.trim().isEmpty()) {
				throw new MatrixException("System Property: '" + variableName
						+ "' is null or empty");
			}
			String retStr = runCommand(ctx,
					"print system inivar $1",
					variableName);

			if (retStr != null && retStr.lastIndexOf('=') != -1) {
				retValue = retStr.substring(retStr.lastIndexOf('=') + 1)
						.trim();
			}
		} catch (MatrixException me) {
			OLOGGER.error(getTenantMarker(ctx),
					"Unable to load value for system property: '{}'",
					variableName,
					me);
		}
		return retValue;
	}

	public static SimpleDateFormat initMxNormalDateFormat(Context ctx) throws MatrixException {
		SimpleDateFormat df = null;
		synchronized (IndexingUtils.class) {
			if (mxNormalDateFormat == null) {
				try {
					mxNormalDateFormat = DateFormatUtil
							.initDateFormat(ctx, Locale.ENGLISH);
				} catch (MatrixException e) {
					OLOGGER.error(getTenantMarker(ctx),
							"Unable to load MX_NORMAL_DATETIME_FORMAT from context",
							e);
					throw new MatrixException(e);
				}
			}
			df = (SimpleDateFormat) mxNormalDateFormat.clone();
		}
		return df;
	}

	/***
	 * This function checks if given Event exist in EventMonitor
	 *
	 * @throws MatrixException
	 */
	public static Boolean eventMonitorEventExist(Context pContext,
			String															pMonitorName, String pEventName)
			throws MatrixException {

		return getEventMonitorDetails(pContext, pMonitorName)
				.contains(pEventName);
	}

	/***
	 * This function provides detail of EventMonitor in string
	 *
	 * @return String representation of EventMonitor
	 * @throws MatrixException
	 */
	public static String getEventMonitorDetails(Context pContext,
			String pMonitorName)
			throws MatrixException {
		return IndexingUtils.runCommand(pContext,
				"list eventmonitor $1 select $2 $3",
				pMonitorName,
				"event",
				"filter");
	}

	/***
	 * This function checks if given EventMonitor exists
	 *
	 * @throws MatrixException
	 */
	public static Boolean eventMonitorExist(Context pContext,
			String pMonitorName) throws MatrixException {
		return getEventMonitorDetails(pContext, pMonitorName)
				.contains(pMonitorName);
	}
}
