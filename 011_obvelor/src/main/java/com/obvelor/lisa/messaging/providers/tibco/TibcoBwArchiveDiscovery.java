/*
 * Discovers assets in an .ear file: every entry is unpacked into a TibcoRepo under a path with a
 * leading slash, and the repo then extracts activity assets into the context. Entries ending in
 * .par or .sar are unpacked in turn as nested zips read straight from the same stream, so their
 * files join the repo beside the outer ones.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.providers.AssetDiscovery;
import com.obvelor.lisa.messaging.providers.tibco.repo.TibcoRepo;
import com.obvelor.lisa.test.LisaException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class TibcoBwArchiveDiscovery implements AssetDiscovery {
    private static final Logger logger = Logger.getLogger(TibcoBwArchiveDiscovery.class);

    @NonNls
    @Override
    public Set<String> getFileSuffixes() {
        return Collections.singleton("ear");
    }

    @Override
    public boolean runDiscovery(AssetContext context, File file) throws LisaException, IOException {
        if (file.isDirectory()) {
            throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoBwArchiveDiscovery.str.0", new String[]{file.getPath()}), null);
        }
        FileInputStream fileIn = new FileInputStream(file);
        TibcoRepo repo = new TibcoRepo();
        // Only a ZipException is rewrapped as a LisaException; other IOExceptions propagate, and
        // the file is closed in every case before extraction starts.
        try {
            addZipToRepo(repo, fileIn);
        } catch (ZipException e) {
            throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoBwArchiveDiscovery.str.1", new String[]{e.getMessage()}), e);
        } finally {
            fileIn.close();
        }
        return repo.extractActivityAssets(context);
    }

    @NonNls
    private void addZipToRepo(TibcoRepo repo, InputStream in) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        while (true) {
            ZipEntry entry = zin.getNextEntry();
            if (entry != null) {
                // For example, entry "TIBCO.xml" becomes "/TIBCO.xml"; names inside a nested
                // archive get no prefix from the archive that holds them.
                String path = '/' + entry.getName();
                if (!path.endsWith(".par") && !path.endsWith(".sar")) {
                    // The entry is buffered in memory so addFile gets a stream holding only this
                    // entry's bytes.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    copy(zin, baos);
                    ByteArrayInputStream bain = new ByteArrayInputStream(baos.toByteArray());
                    if (!repo.addFile(path, bain) && logger.isDebugEnabled()) {
                        logger.debug("Ignoring file " + path);
                    }
                } else {
                    // nested archives are read directly from the current entry
                    addZipToRepo(repo, zin);
                }
            } else {
                // A null entry ends this stream; for a nested archive that is the end of the outer
                // entry, and the outer loop resumes with the next outer entry.
                return;
            }
        }
    }

    /**
     * Stops when read returns 0 or -1 and closes neither stream, so zin stays open for the next
     * entry.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = in.read(buffer);
            if (read > 0) {
                out.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }
}
