/*
 * Declares an empty public class that has no fields or methods.
 */
package com.calnera.search.install.cloudview;

public class AggregatorDeployer {
}
