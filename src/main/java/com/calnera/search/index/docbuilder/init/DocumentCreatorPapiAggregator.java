/*
 * Empty class with no fields or methods of its own.
 */
package com.calnera.search.index.docbuilder.init;

public class DocumentCreatorPapiAggregator {
}
