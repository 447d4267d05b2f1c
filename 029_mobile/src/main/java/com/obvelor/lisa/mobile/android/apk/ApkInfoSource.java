/*
 * Builds the full description of an APK by merging into one map the results of the structure,
 * manifest and aapt badging sources, after checking that the argument is a regular file. The keys
 * the three sources produce do not overlap, so the order of the putAll calls mainly decides which
 * source runs, and can fail, first. A FileException from any of them aborts the whole extraction.
 */
package com.obvelor.lisa.mobile.android.apk;

import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApkInfoSource extends FileInfoSource {

    public static final String ATTR_ACTIVITY_NAME = "activityName";

    public static final String ATTR_APPLICATION_LABEL = "application-label";

    public static final String ATTR_MIN_SDK_VERSION = "minSdkVersion";

    public static final String ATTR_NATIVE_ARCH = "nativeArch";

    public static final String ATTR_PACKAGE = "package";

    public static final String ATTR_TARGET_SDK_VERSION = "targetSdkVersion";

    public static final String ATTR_VERSION_CODE = "versionCode";

    public static final String ATTR_VERSION_NAME = "versionName";

    public static final ApkInfoSource INSTANCE = new ApkInfoSource();

    protected ApkInfoSource() {

    }

    @Override
    public Map<String, Object> extract(final File file) throws FileException {
        AssertUtils.assertFile(file, file != null,
                "The file must not be null.");
        AssertUtils.assertFile(file, file.isFile(),
                "The argument must be a file.");

        final Map<String, Object> result = new HashMap<>();

        // The structure source runs first, so a file that is not a readable ZIP fails before the
        // manifest is parsed or aapt is launched.
        result.putAll(ApkStructureInfoSource.INSTANCE.extract(file));
        result.putAll(ApkManifestInfoSource.INSTANCE.extract(file));
        result.putAll(ApkAaptBadgingSource.INSTANCE.extract(file));

        return result;
    }
}
