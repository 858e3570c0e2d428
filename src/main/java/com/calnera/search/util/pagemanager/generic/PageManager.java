/*
 * Makes CorePageManager's protected name-based property access public, with no validation; the
 * overrides only widen visibility and delegate to the core lookup and write.
 */
package com.calnera.search.util.pagemanager.generic;

import com.calnera.search.util.pagemanager.generic.core.CorePageManager;

import java.util.Map;

import matrix.db.Context;

public class PageManager extends CorePageManager {


	public PageManager(Context context, String pageName) {
		super(context, pageName);
	}

	public void setProps(Map<String, String> mods) {
		super.setProperties(mods);
	}
	@Override
	public void setProp(String name, String value) {
		super.setProp(name, value);
	}

	public Map<String, String> getProps(String[] names) {
		return super.getProperties(names);
	}

	@Override
	public String getProp(String name) {
		return super.getProp(name);
	}


}
