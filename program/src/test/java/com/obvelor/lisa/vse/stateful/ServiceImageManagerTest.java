package com.obvelor.lisa.vse.stateful;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.vse.stateful.model.ServiceImageSummary;
import com.obvelor.lisa.vse.stateful.model.ServiceImageValidator;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line ServiceImageManager imports request/response pairs into a service image and a virtual
 * service model; ServiceImageValidator reports on the image.
 */
public class ServiceImageManagerTest {

    /** Starts a program in dir, its data directory under dir/data, the broker's discovery kept on this machine; extra holds -D settings. */
    public static Process start(File dir, List<String> extra, String... args) throws Exception {
        StringBuilder cp = new StringBuilder();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
            cp.append(new File(e).getAbsolutePath()).append(File.pathSeparator);
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader)
            for (URL u : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs())
                cp.append(new File(u.toURI())).append(File.pathSeparator);
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", cp.toString(), "-Dlisa.data.dir=" + new File(dir, "data"),
                "-Dactivemq.partition.discovery=" + System.getProperty("activemq.partition.discovery", "127.0.0.1")));
        cmd.addAll(extra);
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
    }

    static File copy(String resource, File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = ServiceImageManagerTest.class.getResourceAsStream(resource)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /**
     * Makes a project in dir with the config text and imports the traffic through the session file into
     * VirtualServices/Images/name.vsi and VirtualServices/name.vsm; returns the model file. The tool's main runs as a
     * user starts it, with nothing set beforehand (it is no window program).
     */
    public static File importImage(File dir, String name, String vrs, String traffic, String config) throws Exception {
        File project = new File(dir, "P");
        Files.createDirectories(new File(project, "Configs").toPath());
        Files.createDirectories(new File(project, "VirtualServices/Images").toPath());
        Files.write(new File(project, "lisa.project").toPath(), "<Project><Version>V2</Version></Project>".getBytes());
        Files.write(new File(project, "Configs/project.config").toPath(), config.getBytes());
        File vsm = new File(project, "VirtualServices/" + name + ".vsm");
        Process p = start(dir, new ArrayList<>(), ServiceImageManager.class.getName(),
                "-i", copy(traffic, new File(project, "Data/" + traffic)).getPath(), "-v", copy(vrs, new File(dir, vrs)).getPath(),
                "-s", new File(project, "VirtualServices/Images/" + name + ".vsi").getPath(), "-m", vsm.getPath());
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), () -> new String(readLog(dir)));
        return vsm;
    }

    static byte[] readLog(File dir) {
        try {
            return Files.readAllBytes(new File(dir, "out.log").toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Test
    void importsPairsIntoAnImageAndAModelTheValidatorPasses(@TempDir File dir) throws Exception {
        File vsm = importImage(dir, "hello", "http.vrs", "hello-raw.xml", "HTTP_PORT=1\n");
        String vsi = new File(vsm.getParentFile(), "Images/hello.vsi").getPath();

        List<TransactionNode> stateless = ServiceImageContext.readServiceImage(vsi).getStatelessTransactions();
        assertEquals(1, stateless.size());
        assertEquals("GET /hello", stateless.get(0).getRequest().getOperation());
        assertEquals("Hello from VSE", stateless.get(0).getResponses().get(0).getBodyText());
        String model = new String(Files.readAllBytes(vsm.toPath()));
        assertTrue(model.contains("HttpListenStep") && model.contains("ConversationalStep") && model.contains("HttpRespondStep"));

        ServiceImageSummary summary = ServiceImageValidator.validateServiceImage(vsi);
        assertEquals(Arrays.asList(), summary.getErrors());
        assertEquals(14, summary.getResponseBodySizeMetric().getMinimum());
    }
}
