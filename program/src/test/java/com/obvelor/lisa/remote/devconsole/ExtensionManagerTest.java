package com.obvelor.lisa.remote.devconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.remote.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** A source listed by getFileNames (a path ending in ".java") must be fetched by that name. */
class ExtensionManagerTest {

    @Test
    void listedSourceIsFetchedByItsPath() throws Exception {
        File zip = new File(FileUtils.getAgentDir(), "ExtensionManagerTest.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("com/acme/Ext.java"));
            zos.write("class Ext {}".getBytes("UTF-8"));
        }
        try {
            ExtensionManager.reloadSources();
            assertEquals("class Ext {}", ExtensionManager.getSource("com/acme/Ext.java"));
        } finally {
            zip.delete();
        }
    }
}
