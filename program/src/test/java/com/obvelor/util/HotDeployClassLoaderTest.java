package com.obvelor.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hot deploy class loader that the environment builds over the hotDeploy directory. */
class HotDeployClassLoaderTest {

    @Test
    void damagedCacheDbLineStillGivesALoaderWithTheJars(@TempDir File dir) throws Exception {
        File cache = new File(dir, HotDeployClassLoader.CACHE_DIR);
        assertTrue(cache.mkdir());
        Files.write(new File(cache, HotDeployClassLoader.CACHEDB_FILE).toPath(), "0\tfalse\n".getBytes());
        Files.write(new File(dir, "lib.jar").toPath(), new byte[] {1, 2, 3});
        try (HotDeployClassLoader loader = new HotDeployClassLoader(getClass().getClassLoader(), dir.getPath())) {
            assertTrue(Arrays.stream(loader.getURLs()).anyMatch(u -> u.getPath().contains("lib.jar")));
        }
    }
}
