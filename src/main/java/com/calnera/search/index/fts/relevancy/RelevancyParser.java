/*
 * Checks a list of relevancy definitions read from configuration. It rejects a null list, any
 * entry whose sixw is null or empty, and any sixw seen twice. It stops at the first problem, so
 * ["a","b","a"] fails on the third entry.
 */
package com.calnera.search.index.fts.relevancy;

import com.calnera.search.index.config.parser.bean.RelevancyDefinition;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

/**
 * RelevancyParser is validating the Relevancy objects coming from the Config db
 *
 */
public class RelevancyParser {

	public static void validate(List<RelevancyDefinition> ranks) throws MatrixException {
		if (ranks == null) {
			throw new MatrixException("null List<RelevancyDefinition>");
		}

		// contains is a linear scan, so checking n definitions takes up to n squared comparisons.
		List<String> sixwList = new ArrayList<>(ranks.size());

		for (RelevancyDefinition rd : ranks) {
			String sixw = rd.getSixw();
			if (sixw == null || sixw.isEmpty()) {
				throw new MatrixException("relevancy wihtout sixw");
			}
			if (sixwList.contains(sixw)) {
				throw new MatrixException("double relevancy definition for " + sixw);
			} else {
				sixwList.add(sixw);
			}
		}
	}

}
