/*
 * Declares a final class with no members, so it holds no state.
 */
package com.calnera.search.index.impl;

public final class SelectablesMatcher {

}
