package com.calnera.search.util.pagemanager.crawler;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.calnera.search.util.pagemanager.generic.Property;

import java.util.HashMap;
import java.util.Map;

/**
 * List of properties related to Crawler e.g. whether octrees are activated or not.
 * Or octree precision value.
 */
public enum CrawlerProperty implements Property {

	//-------------
	// NAME -- SHORTCUT -- DESCRIPTION -- REGEX TO MATCH -- DEFAULT VALUE (FOR ON PREMISE) -- REGEX (FOR ON THE CLOUD) -- DEFAULT VALUE (FOR ON THE CLOUD)
	//-------------
	OCTREES_ACTIVATION							("octreesactivation", "oa", "are octrees activated (value: true or flase)", "true|false", "true"),

	/**
	 * The five-argument form uses the same regex and default on premise and on the cloud.
	 */
	OCTREES_DEPTH								("octreedepth", "od", "octree depth (value: integer between 1 and 10)", "[1-9]|10", "6"),

	/**
	 * Only this property differs by environment: the cloud regex also accepts "auto" and defaults
	 * to it, while on premise the default is "10".
	 */
	OCTREES_PRECISION							("octreeprecision", "op", "octree precision (value: float between 0 and 10000)", "^[0-9]([0-9]{0,3})([^\\d][0-9]{0,10})?$|^10000$", "10", "^[0-9]([0-9]{0,3})([^\\d][0-9]{0,10})?$|^10000$|^auto$", "auto"),
	;

	/**
	 * Name
	 */
	public final String name;

	/**
	 * Shortcut
	 */
	public final String shortcut;

	/**
	 * Description
	 */
	public final String description;

	/**
	 * Regex for enum value from page when execution is on premise
	 */
	private final String onPremiseRegexToMatch;

	/**
	 * Default value of the enum from page when execution is on premise. Only used if missing.
	 */
	private final String onPremiseDefaultValue;

	/**
	 * Regex for enum value from page when execution is on the cloud
	 */
	private final String onTheCloudRegexToMatch;

	/**
	 * Default value of the enum from page when execution is on the cloud. Only used if missing.
	 */
	private final String onTheCloudDefaultValue;

	/**
	 * Constructor.
	 * @param name Name
	 * @param shortcut Shortcut
	 * @param description Description
	 * @param onPremiseRegexToMatch Regex for enum value from page when execution is on premise
	 * @param onPremiseDefaultValue Default value of the enum from page when execution is on premise
	 * @param onTheCloudRegexToMatch Regex for enum value from page when execution is on the cloud
	 * @param onTheCloudDefaultValue Default value of the enum from page when execution is on the cloud
	 */
	private CrawlerProperty(String name, String shortcut, String description, String onPremiseRegexToMatch, String onPremiseDefaultValue, String onTheCloudRegexToMatch, String onTheCloudDefaultValue) {
		this.name = name;
		this.shortcut = shortcut;
		this.description = description;
		this.onPremiseRegexToMatch = onPremiseRegexToMatch;
		this.onPremiseDefaultValue = onPremiseDefaultValue;
		this.onTheCloudRegexToMatch = onTheCloudRegexToMatch;
		this.onTheCloudDefaultValue = onTheCloudDefaultValue;
	}

	/**
	 * Constructor.
	 * @param name Name
	 * @param shortcut Shortcut
	 * @param description Description
	 * @param regexToMatch Regex for enum value from page
	 * @param defaultValue Default value of the enum from page
	 */
	private CrawlerProperty(String name, String shortcut, String description, String regexToMatch, String defaultValue) {
		// Copies one regex and one default into both the on-premise and on-the-cloud fields.
		this.name = name;
		this.shortcut = shortcut;
		this.description = description;
		this.onPremiseRegexToMatch = regexToMatch;
		this.onPremiseDefaultValue = defaultValue;
		this.onTheCloudRegexToMatch = regexToMatch;
		this.onTheCloudDefaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getRegexToMatch() {
		final String regexToMatch;
		// The flag is read on each call, not at enum creation, so its value at call time picks the
		// regex.
		if (ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled) {
			regexToMatch = this.onTheCloudRegexToMatch;
		} else {
			regexToMatch = this.onPremiseRegexToMatch;
		}
		return regexToMatch;
	}

	@Override
	public String getDefaultValue() {
		final String defaultValue;
		// Uses the same flag as getRegexToMatch, so the default and the regex always come from the
		// same environment.
		if (ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled) {
			defaultValue = this.onTheCloudDefaultValue;
		} else {
			defaultValue = this.onPremiseDefaultValue;
		}
		return defaultValue;
	}

	@Override
	public String getShortcut() {
		return this.shortcut;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	/**
	 * Return a map of name -> enum entry for this enum
	 * @return map of this enum entries (name -> enum entry)
	 */
	public static Map<String, CrawlerProperty> getNamesToPropsMap() {
		// Built fresh on each call and keyed by getName(), not by shortcut; two constants with the
		// same name would leave only the later one.
		Map<String, CrawlerProperty> valuesMap = new HashMap<>();
		for (CrawlerProperty value: CrawlerProperty.values()) {
			valuesMap.put(value.getName(), value);
		}
		return valuesMap;
	}
}
