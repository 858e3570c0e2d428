/* Stand-in for the FCS file server (com.calnera.fcs.fcs): local checkin of files into a file store. */
package com.calnera.fcs.fcs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.calnera.client.fcs.InputStreamSource_3;
import com.calnera.fcs.common.FcsException;

import standin.StandinDir;

public final class FcsService {

    private FcsService() {
    }

    /**
     * Stores every file of {@code source} in {@code $STANDIN_DIR/fcs/<store>/} under its file name.
     *
     * @param ticket {@code <store>}, or {@code <store>:<folder>} to store the files in a sub-folder
     * @return the receipt {@code <store>:<path>[,<path>...]}, a checkout ticket for the stored files
     * @throws FcsException if the ticket is invalid or a file cannot be stored
     */
    public static String localCheckin(String ticket, InputStreamSource_3 source) throws FcsException {
        if (ticket == null || ticket.trim().isEmpty()) {
            throw new FcsException("FCS stand-in: empty checkin ticket");
        }
        int colon = ticket.indexOf(':');
        String store = (colon < 0 ? ticket : ticket.substring(0, colon)).trim();
        String folder = colon < 0 ? "" : ticket.substring(colon + 1).trim();
        Path storeDir = StandinDir.get("fcs/" + store).toPath().toAbsolutePath().normalize();
        List<String> stored = new ArrayList<>();
        source.reset();
        while (source.hasNext()) {
            String relative = folder.isEmpty() ? source.getFileName() : folder + "/" + source.getFileName();
            Path target = storeDir.resolve(relative).normalize();
            if (store.isEmpty() || !target.startsWith(storeDir)) {
                throw new FcsException("FCS stand-in: invalid checkin ticket '" + ticket + "' for file '" + relative + "'");
            }
            try (InputStream in = source.getInputStream()) {
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new FcsException("FCS stand-in: cannot store '" + relative + "' in file store '" + store + "'", e);
            }
            stored.add(relative);
            source.next();
        }
        return store + ":" + String.join(",", stored);
    }
}
