/*
 * Receives pages or errors, merges the results of finished pages, reports its worker count, and is
 * told when all pages are done.
 */
package com.calnera.search.index.impl;

import matrix.util.MatrixException;

public interface Consumer {

    public void post(Page p);

    public void post(MatrixException ex);

    public void close() throws MatrixException;

    public void mergeResults(Page r) throws MatrixException;

    public void done();

    public int getNBWorkers();

    public void setBuffer(PageBufferManager buf);
}
