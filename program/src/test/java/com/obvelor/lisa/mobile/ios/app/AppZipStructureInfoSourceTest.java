package com.obvelor.lisa.mobile.ios.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A zipped app whose archive has no directory entries is still a valid app.
 */
class AppZipStructureInfoSourceTest {

    @Test
    void zipWithoutDirectoryEntriesIsAccepted(@TempDir Path dir) throws Exception {
        File zip = dir.resolve("Foo.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Foo.app/Info.plist"));
            out.write(new byte[] { 1 });
            out.closeEntry();
        }
        Map<String, Object> info = AppZipStructureInfoSource.INSTANCE.extract(zip);
        assertEquals("Foo.app", info.get("appDir"));
    }
}
