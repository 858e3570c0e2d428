/* Stand-in for the FCS file server (com.calnera.fcs.common): local checkout of the files a ticket names. */
package com.calnera.fcs.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.calnera.client.fcs.LocalFileSource;

import standin.StandinDir;

public final class JobTicketXLife {

    private JobTicketXLife() {
    }

    /**
     * Copies the files of a ticket from the file store {@code $STANDIN_DIR/fcs/<store>/} into {@code dir},
     * keeping their relative paths, and tells {@code source} about each one.
     *
     * @param ticket {@code <store>} for every file of the store, or {@code <store>:<path>[,<path>...]} for
     *               the named files (paths relative to the store folder, '/' separated)
     * @throws FcsException if the ticket or the store is invalid, or the target folder cannot be written
     */
    public static void localCheckout(String ticket, LocalFileSource source, String dir) throws FcsException {
        if (ticket == null || ticket.trim().isEmpty()) {
            throw new FcsException("FCS stand-in: empty checkout ticket");
        }
        int colon = ticket.indexOf(':');
        String store = (colon < 0 ? ticket : ticket.substring(0, colon)).trim();
        Path storeDir = StandinDir.get("fcs/" + store).toPath().toAbsolutePath().normalize();
        if (store.isEmpty() || store.contains("..") || !Files.isDirectory(storeDir)) {
            throw new FcsException("FCS stand-in: no file store '" + store + "' in " + storeDir.getParent());
        }
        List<String> files = new ArrayList<>();
        if (colon < 0) {
            try (Stream<Path> walk = Files.walk(storeDir)) {
                files.addAll(walk.filter(Files::isRegularFile).sorted()
                        .map(p -> storeDir.relativize(p).toString().replace(File.separatorChar, '/'))
                        .collect(Collectors.toList()));
            } catch (IOException e) {
                throw new FcsException("FCS stand-in: cannot list file store '" + store + "'", e);
            }
        } else {
            for (String file : ticket.substring(colon + 1).split(",")) {
                if (!file.trim().isEmpty()) {
                    files.add(file.trim());
                }
            }
        }
        Path targetDir = new File(dir).toPath().toAbsolutePath().normalize();
        for (String file : files) {
            Path from = storeDir.resolve(file).normalize();
            Path to = targetDir.resolve(file).normalize();
            String toPath = to.toString().replace(File.separatorChar, '/');
            try {
                if (!from.startsWith(storeDir) || !to.startsWith(targetDir)) {
                    throw new IOException("file path leaves its folder: " + file);
                }
                long size = Files.size(from);
                source.fileStart(toPath, size);
                Files.createDirectories(to.getParent());
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                HashMap<String, String> fileError = new HashMap<>();
                fileError.put("path", toPath);
                fileError.put("file", file);
                fileError.put("error", e.toString());
                source.fileError(fileError, e);
                continue;
            }
            source.fileAvailable(toPath, file);
        }
    }
}
