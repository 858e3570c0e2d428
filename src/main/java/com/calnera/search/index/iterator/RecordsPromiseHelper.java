package com.calnera.search.index.iterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper for the list of records promised
 */
public final class RecordsPromiseHelper {

    /**
     * Creates the list of records promise from a list of promised records
     *
     * @param idCounter
     * @param promisedRecords the list of promised records
     * @param chunkSize the number of parts between which the promised records are to be split
     * @return a not null list of records promises
     */
    public static final List<IRecordsPromise> createRecordsPromiseList(AtomicInteger idCounter, List<LatticeObject> promisedRecords,
            int chunkSize) {
        Objects.requireNonNull(promisedRecords, "promisedRecords");
        List<IRecordsPromise> result = new ArrayList<>();
        int totalRecords = promisedRecords.size();
        // calculate the number of records per chunk
        int part = totalRecords / chunkSize;
        int extra = totalRecords % chunkSize;

        int currentBatchEnd = 0;
        for (int i = 0, currentBatchBegin = 0; i < chunkSize; i++, currentBatchBegin = currentBatchEnd) {
            currentBatchEnd += part;
            if (extra > 0) {
                currentBatchEnd++;
                extra--;
            }
            // sublist(int startIndex, int endIndex)
            // Inclusive index for the beginning
            // Exclusive index for the end
            List<LatticeObject> subList = promisedRecords.subList(currentBatchBegin, currentBatchEnd);
            // With fewer records than chunkSize, the trailing sublists are empty. They are skipped
            // because RecordsPromise rejects an empty list, so 2 records with chunkSize 3 give
            // only 2 promises.
            if (!subList.isEmpty()) {
                // Ids come from the shared counter, so promises built with the same counter get
                // distinct, increasing ids. Each sublist is a view over promisedRecords.
                result.add(new RecordsPromise(idCounter.incrementAndGet(), subList));
            }
        }
        return result;
    }

    /**
     * Default private constructor.
     */
    private RecordsPromiseHelper() {
        super();
    }
}
