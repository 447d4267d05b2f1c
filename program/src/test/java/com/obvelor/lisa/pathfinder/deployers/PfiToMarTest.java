package com.obvelor.lisa.pathfinder.deployers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Converting a pfi into a model archive.
 */
class PfiToMarTest {

    @Test
    void pfiHoldingProjectConfigKeepsItOnce() throws Exception {
        ByteArrayOutputStream pfi = new ByteArrayOutputStream();
        try (ZipOutputStream zo = new ZipOutputStream(pfi)) {
            zo.putNextEntry(new ZipEntry("Configs/project.config"));
            zo.write("a=1\n".getBytes("UTF-8"));
            zo.closeEntry();
        }
        byte[] mar = PfiToMar.convertPfiToMar(pfi.toByteArray(), "p");
        int count = 0;
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(mar))) {
            for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
                if ("p/Configs/project.config".equals(ze.getName())) {
                    count++;
                }
            }
        }
        assertEquals(1, count);
    }
}
