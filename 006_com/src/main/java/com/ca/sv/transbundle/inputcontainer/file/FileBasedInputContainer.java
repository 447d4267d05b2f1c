/*
 * Keeps submitted content as files in a directory of its own and indexes each object by the id of
 * the info that the strategy container produces for it. Byte content is written under the given
 * name inside that directory, while URL content is only recorded. Both go through store, which
 * asks the strategies for info, falls back to a default one and puts the object in a synchronized
 * map. Every change to the map or to an info raises contentVersion, which accessors compare
 * against to detect that their snapshot is stale.
 */
package com.ca.sv.transbundle.inputcontainer.file;

import com.ca.sv.transbundle.IDGenerator;
import com.ca.sv.transbundle.TransBundleException;
import com.ca.sv.transbundle.inputcontainer.ContentObjectAssociation;
import com.ca.sv.transbundle.inputcontainer.InputContainer;
import com.ca.sv.transbundle.inputcontainer.InputContainerAccessor;
import com.ca.sv.transbundle.strategy.DefaultTransSourceInfo;
import com.ca.sv.transbundle.strategy.StrategyContainer;
import com.ca.sv.transbundle.strategy.TransSourceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.opensaml.artifact.InvalidArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file based input container, this is the default implementation and writes all content files to the local filesystem.
 * The user must destroy this container after the Output Container has processed.
 */
public class FileBasedInputContainer implements InputContainer {
    private final File storageDirectory;
    private final StrategyContainer strategyContainer;
    /**
     * Keyed by info id; a second object whose info has the same id replaces the first.
     */
    private final Map<String, FileContentObject> keyMap = Collections.synchronizedMap(new HashMap<>());

    private final String id = "IC" + IDGenerator.createRandomId();
    private static final Logger log = LoggerFactory.getLogger(FileBasedInputContainer.class);

    private static final String NULL_ERROR = "id can not be null";

    /**
     * Raised by every store, delete and setInfo; accessors keep the value they saw and fail when
     * it differs.
     */
    final AtomicInteger contentVersion = new AtomicInteger();

    public FileBasedInputContainer(Path storageDirectory, StrategyContainer strategyContainer) {
        Objects.requireNonNull(storageDirectory, "storage directory can not be null");
        Objects.requireNonNull(strategyContainer, "strategyContainer must not be null");
        // Field initializers run before the constructor body, so getId already returns the id
        // here.
        this.storageDirectory = new File(storageDirectory.toFile(), getId());
        this.storageDirectory.mkdirs();
        this.strategyContainer = strategyContainer;
    }

    public synchronized List<TransSourceInfo> add(byte[] source, String name) throws TransBundleException {
        Objects.requireNonNull(source, "source bytes can not be null");
        Objects.requireNonNull(name, "name must not be null");

        File file = new File(storageDirectory, name);
        try {
            // Rejects names that resolve outside the directory, such as ../x, before any file is
            // touched.
            if (!isInStorageDirectory(file)) {
                throw new InvalidArgumentException("Content name must resolve to a file inside the storage directory");
            }
            // Reusing a name overwrites the same path. An earlier entry for that name keeps
            // pointing at this file, which is why delete checks for other users of a file.
            if (file.exists()) {
                log.info("duplicate name being used, deleting old content");
                file.delete();
            }
            file.createNewFile();
            FileUtils.writeByteArrayToFile(file, source);
            log.debug("file path for " + name + " " + file.getAbsolutePath());
        } catch (IOException e) {
            throw new TransBundleException("Could not store content", e);
        }

        List<TransSourceInfo> infos = new ArrayList<>();
        // The list always has exactly one element.
        infos.add(store(new FileContentObject(file, name)));
        return infos;
    }

    public synchronized TransSourceInfo add(URL url) throws TransBundleException {
        Objects.requireNonNull(url, "url must not be null");
        return store(new URLContentObject(url, url.toString()));
    }

    /**
     * The key of the content is the id of the info the strategies give for it; content that no
     * strategy knows gets a default info.
     */
    private TransSourceInfo store(FileContentObject contentObject) throws TransBundleException {
        // A null info from the strategies is replaced by a default one, so the source name and the
        // key below can still be set.
        TransSourceInfo info = strategyContainer.getInfo(contentObject.getName(), contentObject.getURL());
        if (info == null) {
            info = new DefaultTransSourceInfo(null);
        }
        info.setSource(contentObject.getName());
        contentObject.setInfo(info);
        keyMap.put(info.getId(), contentObject);
        contentVersion.getAndIncrement();
        return info;
    }

    public String getId() {
        return id;
    }

    public synchronized TransSourceInfo delete(String id) throws TransBundleException {
        Objects.requireNonNull(id, NULL_ERROR);

        FileContentObject contentObject = getContentObject(id);

        File file = contentObject.getFile();
        keyMap.remove(id);
        // The file is deleted only when no remaining entry refers to the same path. Two entries
        // made by adding one name twice therefore share the file until the last of them is
        // deleted.
        if (file != null && keyMap.values().stream().noneMatch(o -> file.equals(o.getFile()))) {
            file.delete();
        }
        contentVersion.getAndIncrement();
        return contentObject.getContentInfo();
    }

    public TransSourceInfo getInfo(String id) throws TransBundleException {
        Objects.requireNonNull(id, NULL_ERROR);

        return getContentObject(id).getContentInfo();
    }

    public synchronized TransSourceInfo setInfo(String id, String info) throws TransBundleException {
        Objects.requireNonNull(id, NULL_ERROR);

        TransSourceInfo transSourceInfo = getContentObject(id).getContentInfo();
        transSourceInfo.setInfo(info);
        contentVersion.getAndIncrement();
        return transSourceInfo;
    }

    public byte[] getContent(String id) throws TransBundleException {
        Objects.requireNonNull(id, NULL_ERROR);

        try {
            // Reads the whole content into memory on each call. The stream is closed by
            // try-with-resources, and any read or close failure becomes a TransBundleException.
            try (InputStream in = getContentObject(id).getInputStream()) {
                return IOUtils.toByteArray(in);
            }
        } catch (IOException e) {
            throw new TransBundleException("Can not read content.",e);
        }
    }

    public InputContainerAccessor getAccessor() {
        // Each call makes a new accessor with its own snapshot and the current version.
        return new FileBasedContentAccessor(this);
    }

    //Allow content to be released
    public void destroy() {
            // File.delete on the directory below only succeeds once the directory is empty, so the
            // files are deleted first.
            keyMap.forEach((key, value) -> {
                if (null != value.getFile()) {
                    value.getFile().delete();
                }
            });
            keyMap.clear();
            storageDirectory.delete();
    }

    public synchronized Set<ContentObjectAssociation> getContentObjectAssociations() {
        // LinkedHashSet keeps the order in which the map values are iterated.
        Set<ContentObjectAssociation> associations = new LinkedHashSet<>();
        for (FileContentObject contentObject : getContent()) {
            associations.add(new ContentObjectAssociation(contentObject, strategyContainer.findStrategy(contentObject)));
        }
        return associations;
    }

    int getContentVersionInt() {
        return contentVersion.get();
    }

    private boolean isInStorageDirectory(File file) throws IOException {
        // The trailing separator stops a sibling directory whose name starts with this one from
        // passing, and it makes a name that resolves to the directory itself fail. For example,
        // with storage /tmp/IC1 the name ../IC12/x resolves to /tmp/IC12/x, which does not start
        // with /tmp/IC1/.
        String base = storageDirectory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    Collection<FileContentObject> getContent(){
        // This is a live view of the map values, not a copy; the accessor copies it.
        return this.keyMap.values();
    }

    FileContentObject getContentObject(String id) {
        FileContentObject contentObject = keyMap.get(id);
        if (null == contentObject) {
            // Unknown ids make delete, getInfo, setInfo and getContent throw here.
            throw new InvalidArgumentException("Content ID does not exist");
        }
        return contentObject;
    }
}
