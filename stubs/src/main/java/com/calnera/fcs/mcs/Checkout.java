/* Stand-in for the FCS file server (com.calnera.fcs.mcs): checkout tickets for the files of business objects. */
package com.calnera.fcs.mcs;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

/**
 * Makes the ticket that {@link com.calnera.fcs.common.JobTicketXLife#localCheckout} reads: the files are
 * {@code <object id>/<file name>} in the file store named by the location, {@code $STANDIN_DIR/fcs/<location>/}.
 */
public final class Checkout {

    private Checkout() {
    }

    /** The ticket {@code <location>:<oid>/<file>[,<oid>/<file>...]} for the files of the options. */
    public static TicketWrapper doIt(Context context, CheckoutOptions options) throws MatrixException {
        String store = options.locationOverride == null ? "" : options.locationOverride.trim();
        if (store.isEmpty() || store.contains(":") || store.contains(",")) {
            throw new MatrixException("FCS stand-in: checkout needs a location (file store name), got '"
                    + options.locationOverride + "'");
        }
        List<String> files = new ArrayList<>();
        if (options.list != null) {
            for (BusinessObjectProxy proxy : options.list) {
                files.add(proxy.getOID() + "/" + proxy.getFileName());
            }
        }
        return new TicketWrapper(store + ":" + String.join(",", files));
    }

    /**
     * The same with the options given one by one.
     *
     * @param reserved not used by the stand-in
     * @param list     the {@link BusinessObjectProxy} files to check out
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static TicketWrapper doIt(Context context, boolean zipOutput, String outFileName, String reserved,
            String locationOverride, ArrayList list, boolean lightweight, boolean sameLocation, boolean bFromServer)
            throws MatrixException {
        CheckoutOptions options = new CheckoutOptions((List<BusinessObjectProxy>) list);
        options.zipOutput = zipOutput;
        options.outFileName = outFileName;
        options.locationOverride = locationOverride;
        options.lightweight = lightweight;
        options.sameLocation = sameLocation;
        options.bFromServer = bFromServer;
        return doIt(context, options);
    }
}
