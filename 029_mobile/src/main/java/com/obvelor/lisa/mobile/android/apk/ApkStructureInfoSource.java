/*
 * Scans the entry names of an APK's ZIP to list native library architectures and to detect a
 * Cordova or PhoneGap web app. Each name is normalized to forward slashes and split into segments.
 * Entries under lib with more than two segments contribute their second segment as an
 * architecture. An assets/www/cordova.js or assets/www/phonegap.js entry sets the cordova flag.
 * Any failure while opening or reading the ZIP becomes FileException.
 */
package com.obvelor.lisa.mobile.android.apk;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkStructureInfoSource extends FileInfoSource {

    @NonNls
    public static final String ATTR_NATIVE_ARCH = "nativeArch";

    @NonNls
    private static final String DIR_ASSETS = "assets";

    @NonNls
    private static final String DIR_LIB = "lib";

    @NonNls
    private static final String DIR_WWW = "www";

    @NonNls
    private static final String FILE_CORDOVA_JS = "cordova.js";

    @NonNls
    private static final String FILE_PHONEGAP_JS = "phonegap.js";

    public static final ApkStructureInfoSource INSTANCE = new ApkStructureInfoSource();

    protected ApkStructureInfoSource() {

    }

    @Override
    public Map<String, Object> extract(final File file) throws FileException {
        final Map<String, Object> result = new HashMap<>();
        // Keeps first-seen order; the contains check below stops an architecture from being added
        // once per library file.
        final List<String> nativeArch = new ArrayList<>();
        Boolean cordova = false;

        try (final ZipFile zip = new ZipFile(file);) {
            final Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                final ZipEntry entry = en.nextElement();
                final String name = entry.getName().replace('\\',
                        '/');
                final String[] path = name.split(ZipUtils.FILE_SEPARATOR_STRING);

                // Requiring more than two segments counts only entries inside an architecture
                // folder; for the segments lib, x86, libfoo.so the value x86 is added.
                if (path.length > 2
                        && StringUtils.segmentsStartWith(path, DIR_LIB)) {
                    if (!nativeArch.contains(path[1])) {
                        nativeArch.add(path[1]);
                    }
                }

                if (StringUtils.pathEqualTo(path, DIR_ASSETS, DIR_WWW,
                        FILE_CORDOVA_JS)) {
                    cordova = true;
                }
                if (StringUtils.pathEqualTo(path, DIR_ASSETS, DIR_WWW,
                        FILE_PHONEGAP_JS)) {
                    cordova = true;
                }
            }
            // nativeArch is stored as a String array, empty when no entry qualifies; cordova is
            // always present as a Boolean.
            result.put(ATTR_NATIVE_ARCH, nativeArch.toArray(new String[0]));
            result.put("cordova", cordova);
        } catch (final RuntimeException ex) {
            // Runtime failures and checked ones such as ZipException from a non-ZIP file get the
            // same message, with the cause kept.
            throw new FileException(file, "Cannot extract ZIP content.", ex);
        } catch (final Exception ex) {
            throw new FileException(file, "Cannot extract ZIP content.", ex);
        }
        return result;
    }

}
