/*
 * Lists the fixed command-line options with their long name, short name, whether a value follows,
 * help text and whether they are required. Constants tagged with OnlyOn are visible only in the
 * matching mode: ON_THE_CLOUD ones when ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD is enabled, and
 * ON_PREMISE ones when it is not. Untagged constants are always visible. Visibility is set once,
 * when the enum is initialised.
 */
package com.calnera.search.util.pagemanager.generic.cli;

import com.lanvebex.derived_object.ENV_VARIABLES;

public enum CheckedPageManagerCLIArg {

	USER("user", "user", true, "user", true, OnlyOn.ON_PREMISE), //
	PASSWORD("password", "pass", true, "user", true, OnlyOn.ON_PREMISE), //
	TENANT("tenant", "tenant", true, "tenant", false, OnlyOn.ON_THE_CLOUD), //
	VIEW("view", "view", false, "view", false), //
	CREATE_DEFAULT("createdefault", "cd", false, "create page with default attribute", false), //
	UPDATE("update", "update", false, "update the page with new properties created", false), //
	HISTORY("history", "hist", false, "get history", false);

	private enum OnlyOn {
		ON_THE_CLOUD, ON_PREMISE
	}

	final String name;
	final String shortcut;
	final boolean expectValue;
	final String description;
	final boolean isRequire;
	final boolean shouldBeVisible;

	private CheckedPageManagerCLIArg(final String name, final String shortcut, final boolean expectValue, final String description,
			final boolean isRequire) {
		this.name = name;
		this.shortcut = shortcut;
		this.expectValue = expectValue;
		this.description = description;
		this.isRequire = isRequire;
		this.shouldBeVisible = true;
	}

	/**
	 * With the flag enabled, TENANT is visible and USER and PASSWORD are hidden; with it disabled,
	 * the reverse holds.
	 */
	private CheckedPageManagerCLIArg(final String name, final String shortcut, boolean expectValue, final String description, final boolean isRequire,
			final OnlyOn onlyon) {
		this.name = name;
		this.shortcut = shortcut;
		this.expectValue = expectValue;
		this.description = description;
		this.isRequire = isRequire;
		if (onlyon.equals(OnlyOn.ON_THE_CLOUD) && !ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled) {
			this.shouldBeVisible = false;
		} else if (onlyon.equals(OnlyOn.ON_PREMISE) && ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled) {
			this.shouldBeVisible = false;
		} else {
			this.shouldBeVisible = true;
		}
	}
}
