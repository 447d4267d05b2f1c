/*
 * Builds the full info map for an unpacked .app directory. It first takes the layout facts from
 * AppDirStructureInfoSource and then the Info.plist values from AppDirPlistInfoSource.
 */
package com.obvelor.lisa.mobile.ios.app;

import com.obvelor.lisa.mobile.ios.IosConstants;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppDirInfoSource extends FileInfoSource implements IosConstants {
    public static final AppDirInfoSource INSTANCE = new AppDirInfoSource();

    protected AppDirInfoSource() {
    }

    @Override
    public Map<String, Object> extract(File file) throws FileException {
        AssertUtils.assertFile(file, file != null, "The directory must not be null.");
        AssertUtils.assertFile(file, file.isDirectory(), "The argument must be a directory.");

        Map<String, Object> result = new HashMap<>();
        // Structure first, so a missing Info.plist is reported by the structure check. The plist
        // values are added second and would replace any structure key that had the same name.
        result.putAll(AppDirStructureInfoSource.INSTANCE.extract(file));
        result.putAll(AppDirPlistInfoSource.INSTANCE.extract(file));

        return result;
    }
}
