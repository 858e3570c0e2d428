/* Stand-in for the CloudView management API (MAMI): the engine's configuration store. Each config bean
 * is kept as an XML file under $STANDIN_DIR/cloudview/<host>/ (all ports of one host are one engine);
 * applying the configuration records a new version number and a copy of the files of that version. */
package com.exalead.cloudview.mami.client;

import standin.StandinDir;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

public final class ConfigStore {
    private static final String VERSION_FILE = "version";
    private static final String VERSIONS_DIR = "versions";
    private static final String EVENTS_FILE = "events.log";
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private final File dir;

    /** The store of the engine that serves the given management URL. */
    public ConfigStore(String url) {
        this.dir = hostDir(hostOf(url));
    }

    /** The folder of the engine running on the given host. */
    public static File hostDir(String host) {
        return new File(StandinDir.get("cloudview"), host.toLowerCase(Locale.ROOT));
    }

    static String hostOf(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new ManagerException("CloudView management stand-in: no URL given");
        }
        String u = url.trim();
        String host = URI.create(u.contains("://") ? u : "http://" + u).getHost();
        if (host == null || host.isEmpty()) {
            throw new ManagerException("CloudView management stand-in: no host in URL " + url);
        }
        return host;
    }

    public File getDir() {
        return dir;
    }

    /** The stored bean of this type, or a new empty one when none was stored yet. */
    public <T> T load(Class<T> type) {
        File file = file(type);
        synchronized (ConfigStore.class) {
            if (!file.isFile()) {
                return newInstance(type);
            }
            try {
                return context(type).createUnmarshaller().unmarshal(new StreamSource(file), type).getValue();
            } catch (JAXBException e) {
                throw new ManagerException("CloudView management stand-in: cannot read " + file, e);
            }
        }
    }

    /** Stores the bean as the current one of its type; null removes the stored one. */
    public <T> void save(Class<T> type, T bean) {
        File file = file(type);
        synchronized (ConfigStore.class) {
            try {
                if (bean == null) {
                    Files.deleteIfExists(file.toPath());
                    return;
                }
                Files.createDirectories(dir.toPath());
                Marshaller marshaller = context(type).createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                File tmp = new File(dir, file.getName() + ".tmp");
                marshaller.marshal(new JAXBElement<>(new QName(type.getSimpleName()), type, bean), tmp);
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (JAXBException | IOException e) {
                throw new ManagerException("CloudView management stand-in: cannot write " + file, e);
            }
        }
    }

    /** The last applied configuration version, 0 when none was applied. */
    public int getVersion() {
        File file = new File(dir, VERSION_FILE);
        synchronized (ConfigStore.class) {
            if (!file.isFile()) {
                return 0;
            }
            try {
                return Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            } catch (IOException | NumberFormatException e) {
                throw new ManagerException("CloudView management stand-in: cannot read " + file, e);
            }
        }
    }

    /** Records a new configuration version with a copy of the current config files; returns its number. */
    public int applyVersion() {
        synchronized (ConfigStore.class) {
            int version = getVersion() + 1;
            try {
                File copy = new File(new File(dir, VERSIONS_DIR), Integer.toString(version));
                Files.createDirectories(copy.toPath());
                File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
                if (files != null) {
                    for (File f : files) {
                        Files.copy(f.toPath(), new File(copy, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                Files.write(new File(dir, VERSION_FILE).toPath(), Integer.toString(version).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ManagerException("CloudView management stand-in: cannot record version in " + dir, e);
            }
            return version;
        }
    }

    /** Deletes the recorded copies of the versions older than the given one. */
    public void deleteVersionsBefore(int version) {
        synchronized (ConfigStore.class) {
            File[] copies = new File(dir, VERSIONS_DIR).listFiles(File::isDirectory);
            if (copies == null) {
                return;
            }
            for (File copy : copies) {
                if (copy.getName().matches("\\d+") && Integer.parseInt(copy.getName()) < version) {
                    File[] files = copy.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                        }
                    }
                    copy.delete();
                }
            }
        }
    }

    /** Appends an engine action (build of a suggest, of a dictionary) to the engine's event log. */
    public void record(String event) {
        synchronized (ConfigStore.class) {
            try {
                Files.createDirectories(dir.toPath());
                Files.write(new File(dir, EVENTS_FILE).toPath(),
                        (System.currentTimeMillis() + " " + event + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new ManagerException("CloudView management stand-in: cannot write " + EVENTS_FILE + " in " + dir, e);
            }
        }
    }

    private File file(Class<?> type) {
        return new File(dir, type.getSimpleName() + ".xml");
    }

    private static JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ManagerException("CloudView management stand-in: cannot create " + type.getName(), e);
        }
    }
}
