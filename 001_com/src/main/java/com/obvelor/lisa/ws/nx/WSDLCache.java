/*
 * Keeps a directory of zipped WSDL bundles so that a WSDL URL can be swapped for the URL of a
 * local bundle built from it. cacheWSDL scans the cache directory for .zip files and reads each
 * bundle's metadata to find the ones built from the requested URL. It returns the newest of these,
 * or builds a fresh bundle under a GUID name when none fits or a reset is asked for.
 * getDefaultParentDirectoryPath picks the directory from test state. The static deleteFiles map
 * carries bundles that could not be deleted from one call to the next, so later scans skip them.
 */
package com.obvelor.lisa.ws.nx;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSDLBundleUtils;
import com.obvelor.lisa.dynexec.axis.WSDLBundleUtils.WSDLMetaData;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is repsonsible for managing a cache of all wsdl artifacts,
 * these artifacts may be any wsdl, xsd, and other resource required by wsdl document.
 */
public class WSDLCache
{

	private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.nx.WSDLCache");

    @NonNls
    final static String nonProjectDefaultParentDirectoryPath = "{{LISA_HOME}}/wsdls";

    @NonNls
    final static String projectDefaultParentDirectoryPath = "{{LISA_PROJ_ROOT}}/Data/wsdls";

    /**
     * Bundle URLs whose files could not be deleted, stored as both key and value. The map is
     * static and synchronized, so it is shared by all callers for the life of the class. Keys use
     * the toURI().toURL().toExternalForm() form, so they compare equal to the URLs built while
     * scanning.
     */
    final static Map<String, String> deleteFiles = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/**
	 * Cache the wsdl for future use, can reset the cache by removing all cached bundles of the wsdl being requested.
	 */
    static public String cacheWSDL(final TestCaseInfo testCaseInfo, final String wsdlURL, boolean resetCache) {
        // Input that is already a bundle URL is returned untouched, so callers may pass either
        // kind.
        if(WSUtilities.isWSDLUrlWSDLBundle(wsdlURL)){
            return wsdlURL; //already a wsdl bundle, return same url.
        } else {
            long start = System.currentTimeMillis();
            List<File> filesToDelete = new ArrayList<File>();
            try
            {
                // The path comes back unexpanded from getDefaultParentDirectoryPath and is
                // resolved here against the test's state.
                String cacheDir = testCaseInfo.getTestExec().parseInState(getDefaultParentDirectoryPath(testCaseInfo.getTestExec().getAllState()));
                File dir = new File(cacheDir);
                if(dir.isDirectory()){
                    File[] files = dir.listFiles(new FilenameFilter(){
    
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".zip");
                        }
                        
                    });
                    
                    Map<WSDLBundleUtils.WSDLMetaData, File> matchedWsdlUrlMetaToBundle = new LinkedHashMap<WSDLBundleUtils.WSDLMetaData, File>();
                    for(File file : files){
                        try
                        {
                            String cachedBundleURL = file.toURI().toURL().toExternalForm();
                            // Each zip's metadata records the WSDL URL it was built from. A zip
                            // whose metadata cannot be read is logged and left out, not deleted.
                            WSDLBundleUtils.WSDLMetaData wsdlMetaData = WSDLBundleUtils.getWsdlUrl(cachedBundleURL);
                            String cacheWsdlURL = wsdlMetaData.getWsdlURL();
                            if(wsdlURL.equals(cacheWsdlURL)){
                                // A match already listed in deleteFiles is never reused. It is
                                // queued for deletion, which only happens on a reset.
                                if(deleteFiles.containsKey(cachedBundleURL)){
                                    filesToDelete.add(file);
                                } else {
                                    matchedWsdlUrlMetaToBundle.put(wsdlMetaData, file);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            log.error("Unable to load wsdl url from metadata in file " + file, e);
                        }
                    }
                    
                    // With resetCache every other match is queued too, so the code falls through
                    // and builds a replacement.
                    if(resetCache) {
                        for (File file : matchedWsdlUrlMetaToBundle.values()) {
                            filesToDelete.add(file);
                        }
                    } else {
                        Set<WSDLMetaData> matchedMetas = matchedWsdlUrlMetaToBundle.keySet();
                        WSDLMetaData[] wsdlMetaDatas = matchedMetas.toArray(new WSDLMetaData[matchedMetas.size()]);
                        // Sorts newest first. For lastModified values 100 and 200,
                        // compare(100-bundle, 200-bundle) returns Long.compare(200, 100) = 1, so
                        // the 200 bundle comes first and is returned.
                        Arrays.sort(wsdlMetaDatas, new Comparator<WSDLMetaData>(){
                            @Override
                            public int compare(WSDLMetaData file1, WSDLMetaData file2) {
                                return Long.compare(file2.getLastModified(), file1.getLastModified());
                            }
                        });
                        if(wsdlMetaDatas.length > 0) {
                            File file = matchedWsdlUrlMetaToBundle.get(wsdlMetaDatas[0]);
                            try
                            {
                                return file.toURI().toURL().toExternalForm();
                            }
                            catch (Exception e)
                            {
                                log.error("Unable to load wsdl url from metadata in file " + file, e);
                            }
                        }
                    }
                }
                
                // Reached when the directory is missing, nothing matched, a reset was requested,
                // or the newest match could not be turned into a URL.
                try
                {
                    // A fresh GUID names the zip, so several bundles for the same WSDL can sit
                    // side by side; the metadata, not the file name, ties each one to its source.
                    GUID uid = new GUID();
                    String wsdlBundleFilename = "" + cacheDir + "/" + uid.toString() + ".zip";
                    File f = new File(testCaseInfo.getTestExec().parseInState(wsdlBundleFilename));
                    // mkdirs returns false if the directory was created meanwhile, so existence is
                    // checked once more before giving up and handing back the original URL.
                    if (!f.getParentFile().exists()) {
                        if (!f.getParentFile().mkdirs()) {
                            if (!f.getParentFile().exists()) {
                                log.error("Unable to mkdirs for " + f.getParentFile());
                                return wsdlURL;
                            }
                        }
                    }
                    String wsdlBundleURL = f.toURI().toURL().toExternalForm();
                    try
                    {
                        WSDLBundleUtils.createWSDLBundle(testCaseInfo.getTestExec(), wsdlURL, wsdlBundleURL, uid.toString(), new ArrayList());
                        log.debug("Saved new WSDL Bundle into wsdl cache " + wsdlBundleURL);
                        // Old bundles are removed only after the new one was written, so a failed
                        // build leaves the previous cache in place. The open ZipFile held in
                        // WSUtilities' map, keyed by absolute path, is closed first. A file that
                        // still cannot be deleted is marked for deletion at exit and recorded in
                        // deleteFiles.
                        if(resetCache){
                            Map<String, ZipFile> zipFileMap = WSUtilities.getZipFileMap();
                            for (File file : filesToDelete)
                            {
                                StreamHelp.close(zipFileMap.remove(file.getAbsolutePath()));
                                log.debug("Removing from wsdl cache " + file);
                                if(!file.delete()){
                                    file.deleteOnExit();
                                    String fileURL = file.toURI().toURL().toExternalForm();
                                    deleteFiles.put(fileURL, fileURL);
                                }
                            }
                        }
                        return wsdlBundleURL;
                    }
                    catch (Exception e)
                    {
                        log.error("Unable to build wsdl cache for " + wsdlURL, e);
                        // A partly written bundle is removed; if that fails it is recorded in
                        // deleteFiles so later scans never pick it up.
                        if(!f.delete()){
                            f.deleteOnExit();
                            deleteFiles.put(wsdlBundleURL, wsdlBundleURL);
                        }
                    }
                }
                catch (Exception e)
                {
                    log.error("Unable to build wsdl cache for " + wsdlURL, e);
                }
                log.debug("Unable to saved new WSDL Bundle into wsdl cache for " + wsdlURL);
                return wsdlURL;
            }
            finally
            {
                log.debug("*TIME* cacheWSDL = " + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }//cacheWSDL
    
    /**
     * Returns the project wsdls path when test state holds a non-empty LISA_PROJ_ROOT, otherwise
     * the LISA_HOME one. A lookup that throws, such as a non-String value failing the cast, is
     * logged at debug level and leaves the LISA_HOME path.
     */
    static String getDefaultParentDirectoryPath(Map<String, ?> testState)
    {
        String defaultParentDirectoryPath = nonProjectDefaultParentDirectoryPath;
        try
        {
            if (!StrUtil.isEmpty((String) testState.get("LISA_PROJ_ROOT")))
            {
                defaultParentDirectoryPath = projectDefaultParentDirectoryPath;
            }
        }
        catch (Exception e)
        {
            //ignore as exception means project root is not available.
            log.debug("Couldn't determine if project root is available.", e);
        }
        return defaultParentDirectoryPath;
    }
}
