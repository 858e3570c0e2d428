/*
 * Describes one page property with its validation regex, default value, option shortcut and help
 * text.
 */
package com.calnera.search.util.pagemanager.generic;

public interface Property {

	public String getName();
	public String getRegexToMatch();
	public String getDefaultValue();
	public String getShortcut();
	public String getDescription();

}
