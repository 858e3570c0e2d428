/* Stand-in for the FCS file server (com.calnera.fcs.mcs): what a checkout takes and how. */
package com.calnera.fcs.mcs;

import java.util.List;

import matrix.db.BusinessObjectProxy;

/**
 * Options of {@link Checkout#doIt(matrix.db.Context, CheckoutOptions)}. The stand-in uses {@link #list} and
 * {@link #locationOverride}; the other options are kept as given.
 */
public class CheckoutOptions {

    /** The files to check out. */
    public List<BusinessObjectProxy> list;
    /** The location (file store) to check out from. */
    public String locationOverride;
    public boolean zipOutput;
    public String outFileName;
    public boolean lightweight;
    public boolean sameLocation;
    public boolean bFromServer;

    public CheckoutOptions(List<BusinessObjectProxy> list) {
        this.list = list;
    }
}
