package com.obvelor.lisa.vse.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file URL keeps a plus sign in the file name.
 */
public class SwaggerEndpointImplTest {

    @Test
    public void fileUrlWithPlusInNameIsRead(@TempDir File dir) throws Exception {
        File spec = new File(dir, "pet+store.json");
        Files.write(spec.toPath(), ("{\"swagger\":\"2.0\",\"info\":{\"title\":\"t\",\"version\":\"1\"},\"paths\":{\"/a\":{\"get\":"
                + "{\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}").getBytes(StandardCharsets.UTF_8));

        assertEquals(1, new SwaggerEndpointImpl("file:" + spec.getAbsolutePath()).getAllOperations().size());
    }
}
