/*
 * Discovers assets in an unpacked project folder. It first checks that the folder holds a .folder
 * file and a defaultVars directory. It then walks the tree, hands each regular file to a TibcoRepo
 * under a slash-separated relative path, and asks the repo to extract activity assets into the
 * context.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.providers.AssetDiscovery;
import com.obvelor.lisa.messaging.providers.tibco.repo.TibcoRepo;
import com.obvelor.lisa.test.LisaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.apache.log4j.Logger;

public class TibcoBwProjectDiscovery implements AssetDiscovery {
    private static final Logger logger = Logger.getLogger(TibcoBwProjectDiscovery.class);

    @NonNls
    public static final String SEPARATOR = "/";

    @Override
    public Set<String> getFileSuffixes() {
        // Returns null instead of a suffix set, unlike the archive discovery, which matches "ear".
        return null;
    }

    @Override
    public boolean runDiscovery(AssetContext context, File file) throws LisaException, IOException {
        if (!file.isDirectory()) {
            throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoBwProjectDiscovery.str.0", new String[]{file.getPath()}), null);
        }
        File folderFile = new File(file, ".folder");
        if (!folderFile.exists()) {
            throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoBwProjectDiscovery.str-file.1", new String[]{folderFile.getPath()}), null);
        }
        File defaultVarsDir = new File(file, "defaultVars");
        if (!defaultVarsDir.exists()) {
            throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoBwProjectDiscovery.str-dir.1", new String[]{defaultVarsDir.getPath()}), null);
        }
        TibcoRepo repo = new TibcoRepo();
        // The root gets an empty path, so its children are keyed "/name" and the root itself is
        // never passed to addFile.
        addFileToTibcoRepo(repo, "", file);
        return repo.extractActivityAssets(context);
    }

    /**
     * Recursive walk. A file that cannot be read, or a directory that cannot be listed, is logged
     * as a warning and skipped, and the walk goes on. Example: root/Processes/Main.process is
     * added as "/Processes/Main.process".
     */
    private static void addFileToTibcoRepo(TibcoRepo repo, String path, File file) {
        if (!file.isDirectory()) {
            try (FileInputStream in = new FileInputStream(file)) {
                if (!repo.addFile(path, in) && logger.isDebugEnabled()) {
                    logger.debug("Ignoring file " + path);
                }
            } catch (IOException e) {
                logger.warn("Error reading file " + path + ": " + e.getMessage(), e);
            }
        } else {
            File[] fileList = file.listFiles();
            if (fileList == null) {
                logger.warn("Cannot list directory " + path);
                return;
            }
            // Sorting by name with String.compareTo fixes the order of addFile calls and is
            // case-sensitive, e.g. "Zeta" sorts before "alpha".
            Arrays.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            for (File childFile : fileList) {
                addFileToTibcoRepo(repo, path + SEPARATOR + childFile.getName(), childFile);
            }
        }
    }
}
