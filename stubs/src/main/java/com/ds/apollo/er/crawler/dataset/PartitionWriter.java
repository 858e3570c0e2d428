/* Stand-in for the crawl data-set library (com.ds.apollo.er.crawler.dataset): collects values and writes one partition. */
package com.ds.apollo.er.crawler.dataset;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Collects the values of one new partition in memory; {@link #close()} writes the partition file (under a new
 * partition id) and then tells the registered listeners. Nothing is written when no value was added.
 *
 * @param <T> value type: a record id, or a {@link CrawlError}
 */
public class PartitionWriter<T> implements Closeable {

    private final CrawlDataSet dataSet;
    private final CrawlDataSet.PartitionType partitionType;
    private final Function<T, List<String>> encoder;
    private final SortedMap<String, SortedSet<T>> data = new TreeMap<>();
    private final List<IPartitionWriterEventListener> listeners = new CopyOnWriteArrayList<>();
    private int nbDataValues;
    private boolean closed;

    PartitionWriter(CrawlDataSet dataSet, CrawlDataSet.PartitionType partitionType, Function<T, List<String>> encoder) {
        this.dataSet = dataSet;
        this.partitionType = partitionType;
        this.encoder = encoder;
    }

    public String getDataSetId() {
        return dataSet.getId();
    }

    public CrawlDataSet.PartitionType getPartitionType() {
        return partitionType;
    }

    public void registerEventListener(IPartitionWriterEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterEventListener(IPartitionWriterEventListener listener) {
        listeners.remove(listener);
    }

    /** Adds a value under a key (the object type); a value already present under that key is kept once. */
    public synchronized void write(String key, T value) throws IOException {
        if (closed) {
            throw new IOException("Partition writer of data set " + dataSet.getId() + " is closed");
        }
        if (data.computeIfAbsent(key, k -> new TreeSet<>()).add(value)) {
            nbDataValues++;
        }
    }

    @Override
    public void close() throws IOException {
        String partitionId;
        Path file;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (nbDataValues == 0) {
                return;
            }
            SortedMap<String, Long> perKey = new TreeMap<>();
            for (Map.Entry<String, SortedSet<T>> e : data.entrySet()) {
                perKey.put(e.getKey(), (long) e.getValue().size());
            }
            partitionId = UUID.randomUUID().toString();
            Files.createDirectories(dataSet.getDataSetPath());
            file = dataSet.getPartitionPath(partitionId);
            PartitionHeader header = new PartitionHeader(partitionId, partitionType, System.currentTimeMillis(),
                    nbDataValues, perKey);
            PartitionFile.write(file, header, data, encoder);
            data.clear();
        }
        long size = Files.size(file);
        for (IPartitionWriterEventListener listener : listeners) {
            listener.onNewPartitionWritten(dataSet.getId(), partitionId, partitionType.getId(), file, nbDataValues, size);
        }
    }
}
