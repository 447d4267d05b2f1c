/*
 * Checks the layout of a zipped app in one pass over its entries. The first path segment must name
 * exactly one folder ending in ".app", and that folder must hold Info.plist. The result records
 * the folder name and a flag for the presence of www/cordova.js or www/phonegap.js inside it.
 * Layout errors are thrown as they are, and any other failure is wrapped in a FileException with
 * the extract message.
 */
package com.obvelor.lisa.mobile.ios.app;

import com.obvelor.lisa.mobile.ios.IosConstants;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.ZipUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppZipStructureInfoSource extends FileInfoSource implements IosConstants {
    public static final AppZipStructureInfoSource INSTANCE = new AppZipStructureInfoSource();

    private static final Log LOGGER = LogFactory.getLog(AppZipStructureInfoSource.class);

    protected AppZipStructureInfoSource() {
    }

    @Override
    public Map<String, Object> extract(File file) throws FileException {
        LOGGER.debug("extract: begin");
        final Map<String, Object> result = new HashMap<>();
        String appDir = null;
        boolean cordova = false;
        boolean hasInfoPlist = false;
        try(final ZipFile zip = new ZipFile(file)) {
            for(Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().replace('\\', '/');
                // Logs every entry name at debug level, which helps when the expected layout is
                // not found.
                LOGGER.debug("extract: entry: " + name);

                String[] path = name.split(ZipUtils.FILE_SEPARATOR_STRING);

                // The first segment of any entry can set appDir, so entries need not be listed
                // after their directory, and the directory need not have its own entry.
                if(path[0].endsWith(".app")) {
                    // Entries "A.app/x" and "B.app/y" fail here. Two entries under "A.app" pass.
                    // Only a .app folder at the zip root counts, so "Payload/MyApp.app/Info.plist"
                    // does not set appDir.
                    if(appDir != null && !appDir.equals(path[0])) {
                        throw new FileException(file, MessageFormat.format(ERR_APP_EXACTLY_ONE_DIR, ".app"));
                    }
                    appDir = path[0];
                }

                // Matches only full paths under the chosen folder, such as
                // "MyApp.app/www/cordova.js".
                if(StringUtils.pathEqualTo(path, appDir, DIR_WWW, FILE_CORDOVA_JS)) {
                    cordova = true;
                }
                if(StringUtils.pathEqualTo(path, appDir, DIR_WWW, FILE_PHONEGAP_JS)) {
                    cordova = true;
                }
                // Only Info.plist directly inside the .app folder counts, which is the same level
                // AppZipPlistInfoSource reads from.
                if(StringUtils.pathEqualTo(path, appDir, FILE_INFO_PLIST)) {
                    hasInfoPlist = true;
                }
            }

            // A zip with no root-level .app folder gets the same message as one with two folders.
            if(appDir == null) {
                throw new FileException(file, MessageFormat.format(ERR_APP_EXACTLY_ONE_DIR, ".app"));
            }
            if(!hasInfoPlist) {
                throw new FileException(file, MessageFormat.format(ERR_REQUIRED_FILE_MISSING, FILE_INFO_PLIST));
            }

            result.put(ATTR_APP_DIR, appDir);
            result.put("cordova", cordova);
        } catch(FileException ex) {
            throw ex;
        } catch(RuntimeException ex) {
            LOGGER.error("An error occurred while extracting the structure info", ex);
            throw new FileException(file, ERR_EXTRACT, ex);
        } catch(Exception ex) {
            LOGGER.error("An error occurred while extracting the structure info", ex);
            throw new FileException(file, ERR_EXTRACT, ex);
        }
        // Reached only when extraction succeeds; each failure path has already thrown.
        LOGGER.debug("extract: end");

        return result;
    }
}
