/*
 * Creates a new SimpleDataLoader for each request, passing it the load-duration warning threshold
 * and the date formatter fixed when the factory is built.
 */
package com.calnera.search.index.impl;

import com.calnera.jdl.bosSelectableMapSt;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class SimpleDataLoaderFactory implements DataLoader.Factory {
    private final int loadDurationWarningInS;
    private final DateTimeFormatter matrixDateFormatter;

    public SimpleDataLoaderFactory(int loadDurationWarningInS, DateTimeFormatter pMatrixDateFormatter) {
        this.loadDurationWarningInS = loadDurationWarningInS;
        // A null formatter fails here, when the factory is constructed, rather than each time a
        // loader is created.
        this.matrixDateFormatter = Objects.requireNonNull(pMatrixDateFormatter, "matrixDateFormatter");
    }

    @Override
    public DataLoader makeDataLoader(final Context context, final boolean loadBusinessObject, final Set<String> fTypes, final boolean allowPartial)
            throws MatrixException {
        // All requested types go into a single bosSelectableMapSt whose select array holds one
        // empty string, so every type shares the same select list.
        return new SimpleDataLoader(context,
                loadBusinessObject,
                Arrays.asList(new bosSelectableMapSt[] { new bosSelectableMapSt(new String[] { "" }, fTypes.toArray(new String[fTypes.size()])) }),
                allowPartial,
                this.loadDurationWarningInS, matrixDateFormatter);
    }

}
