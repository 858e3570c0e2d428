/*
 * Declares an empty, deprecated class that has no fields, methods or behavior.
 */
package com.calnera.search.index;


@Deprecated
public class ConfigParser {
}
