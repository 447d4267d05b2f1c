package com.obvelor.lisa.mobile.android.apk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApkStructureInfoSourceTest {

    @Test
    void backslashEntryNamesAreNormalized(@TempDir Path dir) throws Exception {
        File apk = dir.resolve("app.apk").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib\\x86\\libfoo.so"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("assets\\www\\cordova.js"));
            zip.closeEntry();
        }

        Map<String, Object> info = ApkStructureInfoSource.INSTANCE.extract(apk);

        assertArrayEquals(new String[] { "x86" }, (String[]) info.get(ApkStructureInfoSource.ATTR_NATIVE_ARCH));
        assertEquals(Boolean.TRUE, info.get("cordova"));
    }
}
