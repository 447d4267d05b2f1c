package com.obvelor.lisa.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;
import com.obvelor.lisa.xml.AssertXMLDiff;
import com.sun.net.httpserver.HttpServer;

/**
 * The SOAP steps send their request to a small SOAP service served here from hello.wsdl, and an XML XPath
 * filter and an XML-diff assertion judge the response, all run by the engine from .tst files.
 */
class SoapStepsTest {

    private static HttpServer server;
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Integer> events = new ArrayList<>();

    @TempDir
    static File hotDeploy;
    private static String oldHotDeploy, oldClassPath;

    @BeforeAll
    static void serve() throws Exception {
        oldHotDeploy = Environment.getHotDeployPath();
        oldClassPath = System.getProperty("java.class.path");
        Environment.changeHotDeployPath(hotDeploy.getPath());
        // the Axis 1 step compiles the client it generates from the WSDL against java.class.path
        StringBuilder cp = new StringBuilder(oldClassPath);
        for (Class<?> c : new Class<?>[] {org.apache.axis.client.Stub.class, javax.xml.rpc.Service.class,
                javax.xml.soap.SOAPElement.class})
            cp.append(File.pathSeparator).append(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
        System.setProperty("java.class.path", cp.toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", x -> {
            String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String out;
            if ("GET".equals(x.getRequestMethod())) {
                out = new String(SoapStepsTest.class.getResourceAsStream("hello.wsdl").readAllBytes(), "UTF-8")
                        .replace("ADDRESS", "http://localhost:" + port() + "/hello");
            } else {
                requests.add(in);
                Matcher m = Pattern.compile("name>([^<]*)<").matcher(in);
                out = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                        + "<greetResponse xmlns=\"urn:hello\"><message>Hello " + (m.find() ? m.group(1) : "?")
                        + "</message></greetResponse></soapenv:Body></soapenv:Envelope>";
            }
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        Environment.changeHotDeployPath(oldHotDeploy);
        System.setProperty("java.class.path", oldClassPath);
    }

    private static int port() {
        return server.getAddress().getPort();
    }

    private TestExec run(String tst, String who) throws Exception {
        TestCase tc = TestRuns.load(SoapStepsTest.class, tst);
        tc.addToLaunchState("port", String.valueOf(port()));
        tc.addToLaunchState("who", who);
        tc.prepare();
        requests.clear();
        return TestRuns.run(tc, events, null);
    }

    private void sendsAndGets(String tst) throws Exception {
        TestExec ts = run(tst, "world");

        assertEquals(1, requests.size());
        assertTrue(requests.get(0).contains("world</name>"));
        assertTrue(String.valueOf(ts.getLastResponse()).contains("Hello world"));
        assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
    }

    @Test
    void rawSoapStepSendsItsRequestAndGetsTheResponse() throws Exception {
        sendsAndGets("raw.tst");
    }

    @Test
    void nxWebServiceStepSendsItsRequestAndGetsTheResponse() throws Exception {
        sendsAndGets("nx.tst");
    }

    @Test
    void axisWebServiceStepSendsItsRequestAndGetsTheResponse() throws Exception {
        sendsAndGets("axis.tst");
    }

    @Test
    void xpathFilterTakesTheMessageFromTheResponse() throws Exception {
        assertEquals("Hello mars", run("raw.tst", "mars").getStateValue("msg"));
    }

    @Test
    void xmlDiffAssertionFiresOnlyWhenTheResponseDiffers() throws Exception {
        run("raw.tst", "world");
        assertTrue(events.contains(TestEvent.EVENT_ASSERT_EVALUATED));
        assertFalse(events.contains(TestEvent.EVENT_ASSERT));
        events.clear();
        run("raw.tst", "mars");
        assertTrue(events.contains(TestEvent.EVENT_ASSERT));
        assertFalse(events.contains(TestEvent.EVENT_NORMALEND));
    }

    @Test
    void xmlDiffReportNamesANodeMissingOnEitherSide() throws Exception {
        // with an ignore list, a node the response lacks (or adds) is reported instead of throwing
        ArrayList<String> ignore = new ArrayList<>(List.of("other"));
        for (String[] ct : new String[][] {{"<a><b/><c/></a>", "<a><b/></a>"}, {"<a><b/></a>", "<a><b>x</b></a>"}})
            assertTrue(AssertXMLDiff.buildNiceStringFromDiff(AssertXMLDiff.compareXML(ct[0], ct[1], true, ignore, false),
                    ignore, true).contains("Expected presence of child node"));
    }

    @Test
    void xmlDiffWithAnIgnoredElementReportsAMissingOne() throws Exception {
        // ignoring an element by name or by XPath still reports another element the response lacks
        assertFalse(AssertXMLDiff.compareXML("<r><a>1</a><b/></r>", "<r><a>2</a></r>", false,
                new ArrayList<>(List.of("a")), false, false, false).similar());
        assertFalse(AssertXMLDiff.compareXML("<r><a>1</a><b/></r>", "<r><a>2</a></r>", false,
                new ArrayList<>(List.of("/r[1]/a[1]/text()[1]")), false, false, true).similar());
    }
}
