/*
 * Discovers and shares one local convert server for the whole class. The first constructor call
 * derives a management URL from the index host and the index port plus 11. It asks that URL for
 * convert addresses and keeps the first one that answers a HEAD probe as an HTTPRemoteConverter.
 * All state is static and guarded by the class lock, and the static methods read it, re-probe it
 * or clear it.
 */
package com.calnera.search.index.file;

import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.mercury.mami.convert.v10.ConvertAddresses;

import exa.bee.StringValue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around local converser, centralized access.
 */
public class StaticConvertAccessor {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StaticConvertAccessor.class) ;
	private static final String HTTP_PROTOCOL = "http";
	private static final String CONVERT_PROTOCOL = "http";
	/**
	 * Shared by every instance; a non-null _http means discovery succeeded, and
	 * _httpLocalConvertUrl holds the probed URL.
	 */
	private static HTTPRemoteConverter _http = null ;
	private static String _httpLocalConvertUrl = null;


	/**
	 * Local Convert Port = Index Port + 11.
	 * The first convert address that answers the ping is used.
	 */
	public StaticConvertAccessor(String cfgIndexPort, String cfgIndexHost) {
		synchronized (StaticConvertAccessor.class) {
			// Discovery runs only while _http is null, so after a failed discovery or after
			// noLocalConverter, the next construction tries again.
			if (_http == null) {

				boolean isConvertAvailable = false;
				// Create a URL with the same machine that index is running on.
				// Http port
				String host = cfgIndexHost;
				if (host.endsWith(":") == false) {
					host += ":";
				}

				if (host.startsWith(HTTP_PROTOCOL) == false) {
					host = HTTP_PROTOCOL + "://" + host;
				}

				// Outside the try, so a non-numeric port throws NumberFormatException out of the
				// constructor.
				int port = Integer.parseInt(cfgIndexPort) + 11;
				String httpLocalConvertHost = null;
				try {
					ConvertAddresses addrs = MAMIClientFactory.build(host + Integer.toString(port)).getMAMIManagers().getConvertManager().getConvertAddresses();

					if (addrs != null) {
						@SuppressWarnings("unchecked")
						List<StringValue> vals = addrs.getStringValue();
						if (vals != null) {
							for (StringValue v : vals) {
								// Null or empty addresses are skipped, a failed probe is logged
								// and the next address is tried, and the first address to pass is
								// used.
								if (v != null && v.value != null && v.value.isEmpty() == false) {
									try {
										pingConvertServer(CONVERT_PROTOCOL + "://" + v.value);
										isConvertAvailable = true;
										httpLocalConvertHost = v.value;
										break;
									} catch (Exception e) {
										LOGGER.error("Local Convert Exception during initialization: '" + v.value + "'", e);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					LOGGER.error("Local Convert Exception during initialization. ", e);
				}

				if (isConvertAvailable) {
					_http = new HTTPRemoteConverter(httpLocalConvertHost);
					_httpLocalConvertUrl = CONVERT_PROTOCOL + "://" + httpLocalConvertHost;
					LOGGER.info("Convert process is running on {}", _httpLocalConvertUrl) ;
				} else {
					LOGGER.warn("WARNING: Local convert process not found.  File convert performed on index server.") ;
				}

			} else {
				LOGGER.debug("Convert access was already initialized.") ;
			}
		}
	}

	/**
	 * A probe passes only on HTTP 200 with a Server header containing "ngconvert", with connect
	 * and read timeouts of 10 seconds each; any other result throws.
	 */
	private static void pingConvertServer(String httpLocalConvertUrl) throws Exception {
		URL url = new URL(httpLocalConvertUrl);
		HttpURLConnection huc = (HttpURLConnection)  url.openConnection ();
		huc.setDoOutput(true);
		huc.setRequestMethod("HEAD");
		huc.setConnectTimeout(10000);
		huc.setReadTimeout(10000);

		if (huc.getResponseCode() == 200) {
			String serverHeader = huc.getHeaderField("Server");
			if (serverHeader != null && serverHeader.indexOf("ngconvert") != -1) {
				return;
			}
		}
		throw new Exception("not a convert port");
	}

	/**
	 * When the probe fails, only the URL is cleared and _http stays set, so hasLocalConverter can
	 * still return true; a later call then probes a null URL, which throws, so this method returns
	 * false.
	 */
	public static boolean hasActiveLocalConverter() {
		synchronized (StaticConvertAccessor.class) {
			if (_http != null) {
				try {
					pingConvertServer(_httpLocalConvertUrl);
					return true;
				} catch (Exception e) {
					LOGGER.info("Local convert process at " + _httpLocalConvertUrl + " is down. Convert will happen on the main server.");
				}
			}

			//local converter not active
			_httpLocalConvertUrl = null;
			return false;

		}
	}

	public static HTTPRemoteConverter getConverter() {
		synchronized (StaticConvertAccessor.class) {
			return _http;
		}
	}

	/**
	 * Clearing _http makes the next constructor call run discovery again.
	 */
	public static void noLocalConverter() {
		synchronized (StaticConvertAccessor.class) {
			_http = null;
		}
	}

	public static boolean hasLocalConverter() {
		synchronized (StaticConvertAccessor.class) {
			return (_http != null) ;
		}
	}

}
