/*
 * Declares a public class with no fields, methods or declared constructors.
 */
package com.calnera.search.index.file.converter;

public class FileConverterPapiAggregator {

}
