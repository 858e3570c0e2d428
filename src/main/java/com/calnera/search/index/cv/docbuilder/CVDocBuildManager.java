/*
 * Declares a class with no fields or methods, so it adds no behaviour.
 */
package com.calnera.search.index.cv.docbuilder;

public class CVDocBuildManager {

}
