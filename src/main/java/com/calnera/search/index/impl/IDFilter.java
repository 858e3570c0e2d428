/*
 * Tests whether an ID is allowed, given its childOf and relatedTo values.
 */
package com.calnera.search.index.impl;

interface IDFilter {

    public boolean allowed(String id, String childOf, String relatedTo);

}
