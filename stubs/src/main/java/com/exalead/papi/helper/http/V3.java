/* Stand-in for the CloudView push API (com.exalead.papi.helper.http): the HTTP push API client, version 3.
 * The engine is the folder $STANDIN_DIR/cloudview/<host>/ (all ports of a host are one engine):
 *   documents/<sha1 of URI>.properties  one pushed document (uri, stamp, metas, directives, parts),
 *   documents/<sha1 of URI>.<n>.part    the content of its part n,
 *   checkpoints/<connector>.properties  the connector's checkpoints,
 *   serial                              the serial of the last change. */
package com.exalead.papi.helper.http;

import com.exalead.papi.helper.CheckpointInfo;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.EnumerationMode;
import com.exalead.papi.helper.Meta;
import com.exalead.papi.helper.Part;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.exalead.papi.helper.PushAPISessionExistsException;
import com.exalead.papi.helper.PushAPISessionNotFoundException;
import com.exalead.papi.helper.SyncedEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import standin.StandinDir;

public final class V3 {

    private V3() {
    }

    public static class HttpPushAPI extends PushAPI {

        /** Serialises changes of this JVM; a file lock serialises them between processes. */
        private static final Object JVM_LOCK = new Object();

        private final String host;
        private final String port;
        private final String connector;
        private String sessionId;

        /**
         * Unlike the HTTP client, which sends its calls to the engine at host and port, this stub
         * opens no connection and only uses host to pick a folder; option, login and password are
         * ignored and port appears only in error messages.
         */
        public HttpPushAPI(String host, String port, String connector, String option, String login,
                String password) {
            this.host = host;
            this.port = port;
            this.connector = connector;
        }

        public String getSessionId() {
            return sessionId;
        }

        private File engineDir() {
            return new File(StandinDir.get("cloudview"), host);
        }

        private File documentsDir() {
            return new File(engineDir(), "documents");
        }

        private File checkpointsFile() {
            return new File(new File(engineDir(), "checkpoints"), connector + ".properties");
        }

        @Override
        public void ping() throws PushAPIException {
            File dir = documentsDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new PushAPIException("CloudView stand-in at " + host + ":" + port + " cannot create " + dir);
            }
        }

        @Override
        public synchronized void startPushSession() throws PushAPIException {
            if (sessionId != null) {
                throw new PushAPISessionExistsException("push session " + sessionId + " is already open on connector "
                        + connector);
            }
            sessionId = UUID.randomUUID().toString();
        }

        @Override
        public synchronized void stopPushSession(boolean clearProcessInfo) throws PushAPIException {
            if (sessionId == null) {
                throw new PushAPISessionNotFoundException("no push session is open on connector " + connector);
            }
            sessionId = null;
        }

        @Override
        public void addDocument(Document document) throws PushAPIException {
            addDocumentList(new Document[] { document });
        }

        @Override
        public void addDocumentList(Document[] documents) throws PushAPIException {
            locked(() -> {
                for (Document document : documents) {
                    writeDocument(document.getUri(), toProperties(document), readParts(document));
                }
                nextSerial();
                return null;
            });
        }

        @Override
        public void updateDocument(Document document, String[] metas) throws PushAPIException {
            updateDocumentList(new Document[] { document }, new String[][] { metas });
        }

        @Override
        public void updateDocumentList(Document[] documents, String[][] metasList) throws PushAPIException {
            locked(() -> {
                for (int i = 0; i < documents.length; i++) {
                    Document update = documents[i];
                    String[] names = metasList == null ? null : metasList[i];
                    Properties stored = readDocument(update.getUri());
                    if (stored == null) {
                        throw new PushAPIException("cannot update " + update.getUri() + ": document not found");
                    }
                    List<String[]> metas = new ArrayList<>();
                    for (String[] meta : metasOf(stored)) {
                        if (names != null && !contains(names, meta[0])) {
                            metas.add(meta);
                        }
                    }
                    for (Meta meta : update.getMetaContainer()) {
                        if (names == null || contains(names, meta.getName())) {
                            metas.add(new String[] { meta.getName(), meta.getValue() });
                        }
                    }
                    setMetas(stored, metas);
                    if (update.getStamp() != null) {
                        stored.setProperty("stamp", update.getStamp());
                    }
                    store(stored, documentFile(update.getUri()));
                }
                nextSerial();
                return null;
            });
        }

        @Override
        public void deleteDocumentList(String[] uris) throws PushAPIException {
            locked(() -> {
                for (String uri : uris) {
                    deleteDocumentFiles(hash(uri));
                }
                nextSerial();
                return null;
            });
        }

        @Override
        public void deleteDocumentList(int[] dids, int[] slices) throws PushAPIException {
            // Deleting by internal document id and slice always throws here, whereas the real
            // client asks the engine to delete those documents; the stub keeps no internal ids,
            // only SHA-1 keys of URIs.
            throw new UnsupportedOperationException(
                    "CloudView push API stand-in: deleting by internal document id is not stood in");
        }

        /**
         * removeProcessInfo is ignored here, as it is in deleteDocumentsWithPrefix, and so is
         * clearProcessInfo in stopPushSession, because the stub stores no process info to remove.
         */
        @Override
        public void deleteDocumentRootPath(String rootPath, boolean recursive, boolean removeProcessInfo)
                throws PushAPIException {
            EnumerationMode mode = recursive ? null : EnumerationMode.NOT_RECURSIVE_DOCUMENTS;
            locked(() -> {
                for (Map.Entry<String, Properties> doc : allDocuments().entrySet()) {
                    if (isUnder(doc.getValue().getProperty("uri"), rootPath, mode)) {
                        deleteDocumentFiles(doc.getKey());
                    }
                }
                nextSerial();
                return null;
            });
        }

        @Override
        public void deleteDocumentsWithPrefix(String prefix, boolean removeProcessInfo) throws PushAPIException {
            locked(() -> {
                for (Map.Entry<String, Properties> doc : allDocuments().entrySet()) {
                    if (doc.getValue().getProperty("uri", "").startsWith(prefix)) {
                        deleteDocumentFiles(doc.getKey());
                    }
                }
                nextSerial();
                return null;
            });
        }

        /** Pushed documents are searchable at once in the stand-in: any serial handed out is searchable. */
        @Override
        public boolean areDocumentsSearchable(BigInteger serial, boolean waitForAllReplicas, boolean ignoreDetached)
                throws PushAPIException {
            // waitForAllReplicas and ignoreDetached are ignored since the stub has one copy of
            // each document; a null serial gives true, and a serial above the one in the serial
            // file gives false.
            return serial == null || serial.compareTo(synchronize()) <= 0;
        }

        @Override
        public long countSyncedEntries(String root, EnumerationMode mode) throws PushAPIException {
            long count = 0;
            for (Properties doc : allDocuments().values()) {
                if (isUnder(doc.getProperty("uri"), root, mode)) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public Iterable<SyncedEntry> enumerateSyncedEntries(String root, EnumerationMode mode)
                throws PushAPIException {
            List<SyncedEntry> entries = new ArrayList<>();
            for (Properties doc : allDocuments().values()) {
                if (isUnder(doc.getProperty("uri"), root, mode)) {
                    entries.add(new SyncedEntry(doc.getProperty("uri"), doc.getProperty("stamp")));
                }
            }
            return entries;
        }

        @Override
        public void clearAllCheckpoints() throws PushAPIException {
            locked(() -> {
                store(new Properties(), checkpointsFile());
                nextSerial();
                return null;
            });
        }

        @Override
        public Iterable<CheckpointInfo> enumerateCheckpointInfo(boolean removeProcessInfo) throws PushAPIException {
            List<CheckpointInfo> infos = new ArrayList<>();
            Properties checkpoints = loadOrNull(checkpointsFile());
            if (checkpoints != null) {
                for (String name : new TreeSet<>(checkpoints.stringPropertyNames())) {
                    infos.add(new CheckpointInfo(name, checkpoints.getProperty(name)));
                }
            }
            return infos;
        }

        @Override
        public String getCheckpoint(String name) throws PushAPIException {
            Properties checkpoints = loadOrNull(checkpointsFile());
            String value = checkpoints == null ? null : checkpoints.getProperty(name);
            int cut = name.indexOf('_');
            if (value == null && connector.startsWith("consolidation-") && cut > 0) {
                // the consolidation forwards the checkpoints of the connectors pushing to it as <connector>_<name>
                checkpoints = loadOrNull(new File(checkpointsFile().getParentFile(), name.substring(0, cut) + ".properties"));
                value = checkpoints == null ? null : checkpoints.getProperty(name.substring(cut + 1));
            }
            return value;
        }

        @Override
        public CheckpointInfo getCheckpoint(String name, boolean sync) throws PushAPIException {
            // The sync flag is ignored: the checkpoint is read straight from the checkpoints file,
            // because every stub write has already been stored when its call returns.
            String value = getCheckpoint(name);
            return value == null ? null : new CheckpointInfo(name, value);
        }

        @Override
        public BigInteger setCheckpoint(String value, String name) throws PushAPIException {
            return setCheckpoint(value, name, false);
        }

        @Override
        public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
            return locked(() -> {
                Properties checkpoints = loadOrNull(checkpointsFile());
                if (checkpoints == null) {
                    checkpoints = new Properties();
                }
                checkpoints.setProperty(name, value == null ? "" : value);
                store(checkpoints, checkpointsFile());
                return nextSerial();
            });
        }

        /** Writes are synchronous in the stand-in: nothing is pending. */
        @Override
        public void sync() throws PushAPIException {
            ping();
        }

        @Override
        public BigInteger synchronize() throws PushAPIException {
            try {
                File serial = new File(engineDir(), "serial");
                return serial.isFile()
                        ? new BigInteger(new String(Files.readAllBytes(serial.toPath()), StandardCharsets.UTF_8).trim())
                        : BigInteger.ZERO;
            } catch (IOException | NumberFormatException e) {
                throw new PushAPIException(e);
            }
        }

        /** The stand-in indexes at push time: there is no separate indexing job to start. */
        @Override
        public void triggerIndexingJob() throws PushAPIException {
            ping();
        }

        @Override
        public void triggerIndexingJobWhenIdle() throws PushAPIException {
            // Only checks the engine folder, as triggerIndexingJob does; nothing waits for the
            // engine to be idle, because nothing is ever pending here.
            ping();
        }

        // ---- engine state ----

        private interface Change<T> {
            T run() throws IOException, PushAPIException;
        }

        private <T> T locked(Change<T> change) throws PushAPIException {
            ping();
            synchronized (JVM_LOCK) {
                try (FileChannel channel = FileChannel.open(new File(engineDir(), ".lock").toPath(),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                        FileLock lock = channel.lock()) {
                    return change.run();
                } catch (IOException e) {
                    throw new PushAPIException(e);
                }
            }
        }

        private BigInteger nextSerial() throws IOException, PushAPIException {
            BigInteger next = synchronize().add(BigInteger.ONE);
            write(new File(engineDir(), "serial"), next.toString().getBytes(StandardCharsets.UTF_8));
            return next;
        }

        private Properties toProperties(Document document) {
            Properties props = new Properties();
            props.setProperty("uri", document.getUri());
            if (document.getStamp() != null) {
                props.setProperty("stamp", document.getStamp());
            }
            props.setProperty("connector", connector);
            List<String[]> metas = new ArrayList<>();
            for (Meta meta : document.getMetaContainer()) {
                metas.add(new String[] { meta.getName(), meta.getValue() });
            }
            setMetas(props, metas);
            int n = 0;
            for (Map.Entry<String, List<String>> directive : document.getDirectiveContainer()) {
                for (String value : directive.getValue()) {
                    props.setProperty("directive." + n + ".key", directive.getKey());
                    props.setProperty("directive." + n + ".value", value == null ? "" : value);
                    n++;
                }
            }
            List<Part> parts = document.getPartContainer().getList();
            for (int i = 0; i < parts.size(); i++) {
                Part part = parts.get(i);
                props.setProperty("part." + i + ".name", part.getName());
                if (part.getFileName() != null) {
                    props.setProperty("part." + i + ".filename", part.getFileName());
                }
                if (part.getCertifiedMime() != null) {
                    props.setProperty("part." + i + ".mime", part.getCertifiedMime());
                }
                int d = 0;
                for (Map.Entry<String, List<String>> directive : part.getDirectives().entrySet()) {
                    for (String value : directive.getValue()) {
                        props.setProperty("part." + i + ".directive." + d + ".key", directive.getKey());
                        props.setProperty("part." + i + ".directive." + d + ".value", value == null ? "" : value);
                        d++;
                    }
                }
            }
            return props;
        }

        private static List<byte[]> readParts(Document document) throws IOException {
            List<byte[]> contents = new ArrayList<>();
            for (Part part : document.getPartContainer().getList()) {
                if (part.getContentStreamSafe() == null) {
                    contents.add(new byte[0]);
                    continue;
                }
                try (InputStream in = part.getContentStreamSafe().getStream()) {
                    contents.add(in == null ? new byte[0] : in.readAllBytes());
                }
            }
            return contents;
        }

        private static List<String[]> metasOf(Properties props) {
            List<String[]> metas = new ArrayList<>();
            for (int i = 0; props.getProperty("meta." + i + ".name") != null; i++) {
                metas.add(new String[] { props.getProperty("meta." + i + ".name"),
                        props.getProperty("meta." + i + ".value") });
            }
            return metas;
        }

        private static void setMetas(Properties props, List<String[]> metas) {
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("meta.")) {
                    props.remove(key);
                }
            }
            for (int i = 0; i < metas.size(); i++) {
                props.setProperty("meta." + i + ".name", metas.get(i)[0]);
                props.setProperty("meta." + i + ".value", metas.get(i)[1] == null ? "" : metas.get(i)[1]);
            }
        }

        private static boolean contains(String[] names, String name) {
            for (String n : names) {
                if (n.equals(name)) {
                    return true;
                }
            }
            return false;
        }

        /** Root "" (or null) holds every document; otherwise URIs below "root/" (direct children only if not recursive). */
        private static boolean isUnder(String uri, String root, EnumerationMode mode) {
            if (uri == null) {
                return false;
            }
            if (root == null || root.isEmpty()) {
                return true;
            }
            String base = root.endsWith("/") ? root : root + "/";
            if (uri.equals(root)) {
                return true;
            }
            if (!uri.startsWith(base)) {
                return false;
            }
            return mode != EnumerationMode.NOT_RECURSIVE_DOCUMENTS || uri.indexOf('/', base.length()) < 0;
        }

        private File documentFile(String uri) {
            return new File(documentsDir(), hash(uri) + ".properties");
        }

        private void writeDocument(String uri, Properties props, List<byte[]> parts) throws IOException {
            String key = hash(uri);
            deleteDocumentFiles(key);
            for (int i = 0; i < parts.size(); i++) {
                write(new File(documentsDir(), key + "." + i + ".part"), parts.get(i));
            }
            store(props, new File(documentsDir(), key + ".properties"));
        }

        private void deleteDocumentFiles(String key) throws IOException {
            File[] files = documentsDir().listFiles((dir, name) -> name.startsWith(key + "."));
            if (files != null) {
                for (File file : files) {
                    Files.deleteIfExists(file.toPath());
                }
            }
        }

        private Properties readDocument(String uri) throws PushAPIException {
            return loadOrNull(documentFile(uri));
        }

        /** All stored documents, by file key. */
        private Map<String, Properties> allDocuments() throws PushAPIException {
            Map<String, Properties> docs = new TreeMap<>();
            File[] files = documentsDir().listFiles((dir, name) -> name.endsWith(".properties"));
            if (files != null) {
                for (File file : files) {
                    Properties props = loadOrNull(file);
                    if (props != null) {
                        String name = file.getName();
                        docs.put(name.substring(0, name.length() - ".properties".length()), props);
                    }
                }
            }
            return docs;
        }

        private static Properties loadOrNull(File file) throws PushAPIException {
            if (!file.isFile()) {
                return null;
            }
            Properties props = new Properties();
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                props.load(in);
            } catch (IOException e) {
                throw new PushAPIException(e);
            }
            return props;
        }

        private static void store(Properties props, File file) throws IOException {
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            file.getParentFile().mkdirs();
            try (Writer out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
                props.store(out, null);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }

        private static void write(File file, byte[] data) throws IOException {
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            file.getParentFile().mkdirs();
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }

        private static String hash(String uri) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
