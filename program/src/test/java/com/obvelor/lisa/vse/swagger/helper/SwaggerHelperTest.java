package com.obvelor.lisa.vse.swagger.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A response example given as a JSON object becomes the response body text.
 */
public class SwaggerHelperTest {

    @Test
    public void objectExampleBecomesJsonBody(@TempDir File dir) throws Exception {
        File spec = new File(dir, "spec.json");
        Files.write(spec.toPath(), ("{\"swagger\":\"2.0\",\"info\":{\"title\":\"t\",\"version\":\"1\"},\"paths\":{\"/a\":{\"get\":"
                + "{\"responses\":{\"200\":{\"description\":\"ok\",\"examples\":{\"application/json\":{\"id\":1}}}}}}}}")
                .getBytes(StandardCharsets.UTF_8));
        SwaggerHelper helper = new SwaggerHelper();
        assertEquals(SwaggerHelper.Status.SUCCESS, helper.parse(spec.getAbsolutePath()));
        SwaggerMethod method = helper.getMethods(helper.getEndpoint()).get(0);

        assertEquals("{\"id\":1}", helper.getResponses(method).get(0).getBody().getExample());
    }

    @Test
    public void fileUrlWithPlusInNameIsRead(@TempDir File dir) throws Exception {
        File spec = new File(dir, "pet+store.json");
        Files.write(spec.toPath(), ("{\"swagger\":\"2.0\",\"info\":{\"title\":\"t\",\"version\":\"1\"},\"paths\":{}}")
                .getBytes(StandardCharsets.UTF_8));

        assertEquals(SwaggerHelper.Status.SUCCESS, new SwaggerHelper().parse(spec.toURI().toString()));
    }
}
