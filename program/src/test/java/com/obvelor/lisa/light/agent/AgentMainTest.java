package com.obvelor.lisa.light.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The command-line importer sends a request/response data file to the Pathfinder REST API. */
class AgentMainTest {

    @Test
    void importsADataFileThroughTheRestApi() throws Exception {
        List<String> got = new ArrayList<>();
        List<byte[]> bodies = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lisa-virtualize-invoke/api/v2/pathfinder/transactions", x -> {
            got.add(x.getRequestMethod() + " " + x.getRequestURI().getQuery() + " " + x.getRequestHeaders().getFirst("Authorization"));
            bodies.add(x.getRequestBody().readAllBytes());
            byte[] b = "<TransactionIDList><TransactionID>path-1</TransactionID></TransactionIDList>".getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        File data = new File(AgentMainTest.class.getResource("http-transactions.txt").toURI());
        try {
            AgentMain.main(new String[] { "-url", "http://127.0.0.1:" + server.getAddress().getPort(), "-f", data.getPath(),
                    "-wsuser", "ann", "-wspassword", "pw" });
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("POST protocol=http Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes())), got);
        assertArrayEquals(Files.readAllBytes(data.toPath()), bodies.get(0));
    }
}
