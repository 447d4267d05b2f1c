package com.obvelor.lisa.mobile.ios.ipa;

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

public class IpaStructureInfoSource extends FileInfoSource implements IosConstants {
    /**
     * Shared instance; because the constructor is protected, outside callers use this or a
     * subclass.
     */
    public static final IpaStructureInfoSource INSTANCE = new IpaStructureInfoSource();

    protected IpaStructureInfoSource() {
    }

    @Override
    public Map<String, Object> extract(File file) throws FileException {
        Map<String, Object> result = new HashMap<String, Object>();

        String appDir = null;
        boolean cordova = false;
        boolean hasInfoPlist = false;

        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Backslashes become forward slashes before the split, so entry names written with
                // either separator are compared in one form.
                String name = entry.getName().replace('\\', '/');
                String[] path = name.split(ZipUtils.FILE_SEPARATOR_STRING);

                // Any entry under Payload names the bundle by its second segment, e.g.
                // "Payload/Foo.app/Info.plist" gives "Foo.app"; a second, different name is
                // rejected, so exactly one bundle is allowed.
                if (path.length >= 2 && "Payload".equals(path[0])) {
                    if (appDir != null && !appDir.equals(path[1])) {
                        throw new FileException(file, MessageFormat.format(ERR_APP_EXACTLY_ONE_DIR, ".app"));
                    }

                    appDir = path[1];
                    if (!appDir.endsWith(".app")) {
                        throw new FileException(file, MessageFormat.format(ERR_APP_EXACTLY_ONE_DIR, ".app"));
                    }
                }

                // appDir is already set from this entry when it lies under Payload, so these
                // matches do not depend on the archive order.
                if (StringUtils.pathEqualTo(path, "Payload", appDir, "www", "cordova.js")) {
                    // cordova.js and phonegap.js under www set the same flag, so the result does
                    // not tell which one was found.
                    cordova = true;
                }
                if (StringUtils.pathEqualTo(path, "Payload", appDir, "www", "phonegap.js")) {
                    cordova = true;
                }

                if (StringUtils.pathEqualTo(path, "Payload", appDir, "Info.plist")) {
                    hasInfoPlist = true;
                }
            }

            // Reached with appDir null when no entry lies under Payload; the message is the same
            // one used for two bundles.
            if (appDir == null) {
                throw new FileException(file, MessageFormat.format(ERR_APP_EXACTLY_ONE_DIR, ".app"));
            }
            if (!hasInfoPlist) {
                throw new FileException(file, MessageFormat.format(ERR_REQUIRED_FILE_MISSING, "Info.plist"));
            }

            result.put("appDir", appDir);
            result.put("cordova", cordova);
        } catch (FileException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new FileException(file, ERR_EXTRACT, e);
        } catch (Exception e) {
            throw new FileException(file, ERR_EXTRACT, e);
        }

        return result;
    }
}
