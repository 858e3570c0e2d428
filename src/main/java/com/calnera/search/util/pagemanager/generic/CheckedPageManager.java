/*
 * Checks each value against its Property's regular expression before writing it to the page
 * through CorePageManager, and reads values back keyed by Property. Writes pass through setProp,
 * then isModValid, then the core setProp, which stores the value under the current tenant. Reads
 * use the core lookup, which tries the tenant value first and then the global one. createProp
 * writes the default only when that lookup gives an empty string, so stored values are kept.
 */
package com.calnera.search.util.pagemanager.generic;

import com.calnera.search.util.pagemanager.generic.core.CorePageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class CheckedPageManager extends CorePageManager {

	public CheckedPageManager(Context context, String pageName) {
		super(context, pageName);
	}

	public void createNewProps(Property[] properties) {
		for (Property property : properties) {
			createProp(property);
		}
	}

	public void createProp(Property property) {
		String prop = getProp(property);
		if (prop.equals("")) {
			setProp(property, property.getDefaultValue());
		}
	}

	public void setProps(Map<Property, String> props) {
		props.forEach((p, v) -> {
			setProp(p, v);
		});
	}

	public void setProp(Property property, String value) {
		isModValid(property, value);
		super.setProp(property.getName(), value);
	}

	private void isModValid(Property property, String valueToSet) {
		// String.matches needs the whole value to fit the pattern, so with "[0-9]+" both "12a" and
		// an empty value are rejected.
		if (!valueToSet.matches(property.getRegexToMatch())) {
			throw new IllegalArgumentException("The value " + valueToSet + " is invalid for property " + property.getName() + "\n"
					+ property.getDescription());
		}
	}

	public Map<Property, String> getProps(Set<Property> props) {
		Map<Property, String> result = new HashMap<>();
		for (Property property : props) {
			result.put(property, getProp(property));
		}
		return result;
	}

	public String getProp(Property property) {
		return super.getProp(property.getName());
	}

}
