package com.obvelor.lisa.vse.byop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.byop.utils.servicegen.CreateServiceFromZip;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A zip of request/response files dropped in the monitored folder becomes a virtual service
 * that is deployed to the registry's VSE (a recording stand-in for the registry and VSE servers here).
 */
class SVDirectoryMonitorProcessTest {

    @Test
    void buildsAndDeploysAServiceFromADroppedZip(@TempDir File dir) throws Exception {
        List<ModelArchive> deployed = Collections.synchronizedList(new ArrayList<>());
        VirtualServiceEnvironment vse = (VirtualServiceEnvironment) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { VirtualServiceEnvironment.class }, (p, m, a) -> {
                    if (m.getName().equals("addService")) deployed.add((ModelArchive) a[0]);
                    return m.getName().equals("getServiceNames") ? new HashSet<String>() : null;
                });
        Environment.setTestRegistry((TestRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TestRegistry.class }, (p, m, a) -> m.getName().equals("getVirtualServiceEnvironment") ? vse : null));

        SVDirectoryMonitorProcess.main(new String[] { dir.getPath() });
        File tmp = new File(dir, "shop.part");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            out.putNextEntry(new ZipEntry("getItem-req.txt"));
            out.write("GET /shop/item/7 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("getItem-rsp.txt"));
            out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nitem 7".getBytes("UTF-8"));
        }
        assertTrue(tmp.renameTo(new File(dir, "shop.zip")));
        for (int i = 0; i < 300 && deployed.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, deployed.size());
        assertEquals(ModelArchiveInfoType.VIRTUAL_SERVICE, deployed.get(0).getMARInfo().getType());
    }

    @Test
    void aFailedCreationReleasesTheZipsLock(@TempDir File dir) throws Exception {
        File zip = new File(dir, "empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
        }
        assertThrows(Exception.class, () -> new CreateServiceFromZip(zip.toPath()).create());
        assertFalse(new File(dir, "empty.zip.lock").exists());
    }
}
