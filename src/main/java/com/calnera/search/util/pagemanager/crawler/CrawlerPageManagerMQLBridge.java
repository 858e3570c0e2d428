package com.calnera.search.util.pagemanager.crawler;

import com.calnera.search.util.pagemanager.generic.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * MQL bridge for the PageManager of "Crawler page".
 * @see CrawlerPageManager - PageManager
 */
public class CrawlerPageManagerMQLBridge {

	/**
	 * Return properties associated to the Crawler page.
	 * 
	 * @param context Context used for communicating with 3DS.
	 * @param params String array which contains all properties to get.
	 * 				 The value must match the name of a property, "all" or "history".
	 * @return List of the values of the properties.
	 */
	public static List<String> print(Context context, String[] params) {
		// We can have doubles entries if we call print properties in combined
		// mode. So, we are using a set to avoid this problem.
		Set<Property> propertiesToGet = new HashSet<>();

		// Created before the loop because "history" reads from it right away.
		CrawlerPageManager objPageManager = new CrawlerPageManager(context);

		//Used to store values to print during treatment
		List<String> valuesToPrint = new ArrayList<>();

		for (String value: params) {
			// History lines are added as they are met, so they always come before the property
			// lines added after the loop.
			switch(value) {
				case "history":
					valuesToPrint.addAll(objPageManager.getHistory());
					break;
				case "all":
					// Duplicates from "all" plus single names fall away in the set.
					for (CrawlerProperty prop:CrawlerProperty.values()) {
						propertiesToGet.add(prop);
					}
					break;
				default:
					// Keys are full property names only; a shortcut counts as unknown here.
					Map<String, CrawlerProperty> shortNamesToProps = CrawlerProperty.getNamesToPropsMap();
					if (shortNamesToProps.containsKey(value)) {
						propertiesToGet.add(shortNamesToProps.get(value));
					} else {
						// One unknown name aborts the whole call, and history already collected is
						// not returned.
						throw new IllegalArgumentException("The param " + value + " does not exist");
					}
			}
		}

		// Each line reads "name : value", in the order getProps yields them.
		objPageManager.getProps(propertiesToGet).forEach((prop, propValue) -> {
			valuesToPrint.add(prop.getName() + " : " + propValue);
		});

		return valuesToPrint;
	}
	
	/**
	 * Set the Crawler page.
	 * @param context Context used for communicating with 3DS.
	 * @param params String array which contains pairs of property name and value to set.
	 * 				 Each name must match the name of a property.
	 */
	public static void set(Context context, String[] params) {
		// An odd count such as {"od", "6", "op"} is rejected before anything is written.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Each params must have a value");
		}
		Map<Property, String> nameAndVal = new HashMap<>();
		Map<String, CrawlerProperty> shortNamesToProps = CrawlerProperty.getNamesToPropsMap();
		
		// Reads (name, value) pairs; a name given twice keeps its last value.
		for (int i=0; i<params.length-1; i+=2) {
			if (shortNamesToProps.containsKey(params[i])) {
				nameAndVal.put(shortNamesToProps.get(params[i]), params[i+1]);
			} else {
				// Thrown before setProps, so an unknown name means nothing is written.
				throw new IllegalArgumentException("The param " + params[i] + " does not exist");
			}
		}
		
		CrawlerPageManager objPageManager = new CrawlerPageManager(context);
		objPageManager.setProps(nameAndVal);
	}
}
