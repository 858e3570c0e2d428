/* Stand-in for the crawl data-set library (com.ds.apollo.er.crawler.dataset): a data set of partitions kept as files. */
package com.ds.apollo.er.crawler.dataset;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * A data set is the folder {@code <rootPath>/<id>}; each partition is the file {@code <partitionId>.partition}
 * in it (format: {@link PartitionFile}). Partition ids are unique within the data set whatever their type.
 */
public class CrawlDataSet {

    /** Kind of partition: records to crawl, records crawled, records that failed. */
    public enum PartitionType {
        INIT("init"),
        SUCCESS("success"),
        ERROR("error");

        private final String id;

        PartitionType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        static PartitionType fromId(String id) {
            for (PartitionType type : values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown partition type: " + id);
        }
    }

    /** What every partition header tells: its number of values. */
    public interface DataValueHeader {
        int getNbDataValues();
    }

    /** Content of an INIT partition: record ids per object type. */
    public static class InitCrawlDataValue extends Partition<String> {
        InitCrawlDataValue(String id, String dataSetId, SortedMap<String, SortedSet<String>> data) {
            super(id, dataSetId, PartitionType.INIT, data);
        }
    }

    /** Content of an ERROR partition: failed records per object type. */
    public static class ErrorCrawlDataValue extends Partition<CrawlError> {
        ErrorCrawlDataValue(String id, String dataSetId, SortedMap<String, SortedSet<CrawlError>> data) {
            super(id, dataSetId, PartitionType.ERROR, data);
        }
    }

    private final Path rootPath;
    private final String id;

    public CrawlDataSet(Path rootPath, String id) {
        this.rootPath = Objects.requireNonNull(rootPath, "rootPath");
        this.id = Objects.requireNonNull(id, "id");
    }

    public String getId() {
        return id;
    }

    public Path getRootPath() {
        return rootPath;
    }

    public PartitionWriter<String> openInitPartitionWriter() throws IOException {
        return new PartitionWriter<>(this, PartitionType.INIT, Collections::singletonList);
    }

    public PartitionWriter<String> openSuccessPartitionWriter() throws IOException {
        return new PartitionWriter<>(this, PartitionType.SUCCESS, Collections::singletonList);
    }

    public PartitionWriter<CrawlError> openErrorPartitionWriter() throws IOException {
        return new PartitionWriter<>(this, PartitionType.ERROR,
                e -> Arrays.asList(e.getRecordId(), e.getErrorStackTrace()));
    }

    /** Ids of the partitions of the given types, oldest first. */
    public Set<String> readPartitionIds(Set<PartitionType> types) throws NoSuchDataSetException, IOException {
        return readPartitionIds(types, null);
    }

    /** Ids of the partitions of the given types, in the order of the comparator (oldest first among equals). */
    public Set<String> readPartitionIds(Set<PartitionType> types, Comparator<? super PartitionHeader> comparator)
            throws NoSuchDataSetException, IOException {
        Path dir = getDataSetPath();
        if (!Files.isDirectory(dir)) {
            throw new NoSuchDataSetException("Data set '" + id + "' does not exist under " + rootPath);
        }
        List<PartitionHeader> headers = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*" + PartitionFile.SUFFIX)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                String partitionId = name.substring(0, name.length() - PartitionFile.SUFFIX.length());
                PartitionHeader header;
                try {
                    header = PartitionFile.readHeader(file, partitionId);
                } catch (NoSuchFileException e) {
                    continue; // deleted meanwhile
                }
                if (types.contains(header.getType())) {
                    headers.add(header);
                }
            }
        }
        headers.sort(Comparator.comparingLong(PartitionHeader::getCreationTime).thenComparing(PartitionHeader::getId));
        if (comparator != null) {
            headers.sort(comparator);
        }
        Set<String> ids = new LinkedHashSet<>();
        for (PartitionHeader header : headers) {
            ids.add(header.getId());
        }
        return ids;
    }

    public PartitionHeader readPartitionHeader(String partitionId) throws IOException {
        return PartitionFile.readHeader(getPartitionPath(partitionId), partitionId);
    }

    public InitCrawlDataValue readInitPartition(String partitionId) throws IOException {
        Path file = checkType(partitionId, PartitionType.INIT);
        return new InitCrawlDataValue(partitionId, id, PartitionFile.readData(file, 1, f -> f.get(0)));
    }

    public Partition<String> readSuccessPartition(String partitionId) throws IOException {
        Path file = checkType(partitionId, PartitionType.SUCCESS);
        return new Partition<>(partitionId, id, PartitionType.SUCCESS, PartitionFile.readData(file, 1, f -> f.get(0)));
    }

    public ErrorCrawlDataValue readErrorPartition(String partitionId) throws IOException {
        Path file = checkType(partitionId, PartitionType.ERROR);
        return new ErrorCrawlDataValue(partitionId, id,
                PartitionFile.readData(file, 2, f -> new CrawlError(f.get(0), f.get(1))));
    }

    public void deletePartition(String partitionId) throws IOException {
        Files.delete(getPartitionPath(partitionId));
    }

    Path getDataSetPath() {
        return rootPath.resolve(id);
    }

    Path getPartitionPath(String partitionId) {
        if (partitionId.isEmpty() || partitionId.contains("/") || partitionId.contains("\\")
                || partitionId.startsWith(".")) {
            throw new IllegalArgumentException("Invalid partition id: '" + partitionId + "'");
        }
        return getDataSetPath().resolve(partitionId + PartitionFile.SUFFIX);
    }

    private Path checkType(String partitionId, PartitionType expected) throws IOException {
        Path file = getPartitionPath(partitionId);
        PartitionType actual = PartitionFile.readHeader(file, partitionId).getType();
        if (actual != expected) {
            throw new IOException("Partition '" + partitionId + "' of data set '" + id + "' is of type "
                    + actual.getId() + ", not " + expected.getId());
        }
        return file;
    }

    @Override
    public String toString() {
        return "CrawlDataSet[id=" + id + ", rootPath=" + rootPath + "]";
    }
}
