/*
 * Declares one operation: turning a context and an XML configuration string into a Config.
 */
package com.calnera.search.index.config.parser;

import com.calnera.search.index.config.Config;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IConfigParser {
	Config parse(Context context, String xmlConfigString, boolean failOnIncorrectJAXBValues) throws MatrixException;
}
