/*
 * Reads layout facts from an unpacked .app directory. It records the directory's own name and a
 * flag that is true when www/phonegap.js or www/cordova.js is present as a regular file. It also
 * requires Info.plist, so a directory without one is rejected here as well as by the plist source.
 */
package com.obvelor.lisa.mobile.ios.app;

import com.obvelor.lisa.mobile.ios.IosConstants;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;
import com.obvelor.lisa.mobile.utils.FileUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class AppDirStructureInfoSource extends FileInfoSource implements IosConstants {
    public static final AppDirStructureInfoSource INSTANCE = new AppDirStructureInfoSource();

    protected AppDirStructureInfoSource() {
    }

    @Override
    public Map<String, Object> extract(File file) throws FileException {
        AssertUtils.assertFile(file, file != null, ERR_APP_NULL);
        AssertUtils.assertFile(file, file.exists(), ERR_APP_DIR_MISSING);
        AssertUtils.assertFile(file, file.isDirectory(), ERR_APP_NOT_DIR);

        // Info.plist is not read here; it is only required to exist as a file.
        File fileInfoPlist = new File(file, FILE_INFO_PLIST);
        String errInfoPlist = MessageFormat.format(ERR_REQUIRED_FILE_MISSING, FILE_INFO_PLIST);
        AssertUtils.assertFile(file, fileInfoPlist.exists(), errInfoPlist);
        AssertUtils.assertFile(file, fileInfoPlist.isFile(), errInfoPlist);

        Map<String, Object> result = new HashMap<>();
        // Only the last path segment is stored; for /tmp/build/MyApp.app this gives "MyApp.app".
        result.put(ATTR_APP_DIR, file.getName());
        File filePhonegap = FileUtils.newFile(file, DIR_WWW, FILE_PHONEGAP_JS);
        File fileCordova = FileUtils.newFile(file, DIR_WWW, FILE_CORDOVA_JS);
        boolean cordova = false;
        // Either file on its own is enough to set the flag, and both together give the same true.
        if(filePhonegap.exists() && filePhonegap.isFile()) {
            cordova = true;
        }
        if(fileCordova.exists() && fileCordova.isFile()) {
            cordova = true;
        }
        // The same literal key is written by AppZipStructureInfoSource, so the directory and zip
        // results agree.
        result.put("cordova", cordova);

        return result;
    }
}
