/*
 * Builds the full info map for a zipped app. It merges layout facts from AppZipStructureInfoSource
 * with Info.plist values from AppZipPlistInfoSource.
 */
package com.obvelor.lisa.mobile.ios.app;

import com.obvelor.lisa.mobile.ios.IosConstants;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppZipInfoSource extends FileInfoSource implements IosConstants {
    public static final AppZipInfoSource INSTANCE = new AppZipInfoSource();

    protected AppZipInfoSource() {
    }

    @Override
    public Map<String, Object> extract(File file) throws FileException {
        AssertUtils.assertFile(file, file != null, "The file must not be null.");
        AssertUtils.assertFile(file, file.isFile(), "The argument must be a file.");

        Map<String, Object> result = new HashMap<>();
        // Each sub-source opens the zip on its own. The structure pass goes first, so a missing
        // .app folder or Info.plist fails before any parsing.
        result.putAll(AppZipStructureInfoSource.INSTANCE.extract(file));
        result.putAll(AppZipPlistInfoSource.INSTANCE.extract(file));

        return result;
    }
}
