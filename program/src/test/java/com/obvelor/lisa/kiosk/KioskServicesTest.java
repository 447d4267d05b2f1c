package com.obvelor.lisa.kiosk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.AccountType;
import com.obvelor.lisa.kiosk.ws.GetAccountCall;
import com.obvelor.lisa.kiosk.ws.GetTokenCall;
import com.obvelor.lisa.kiosk.ws.ListUsersCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.Role;
import com.obvelor.lisa.kiosk.ws.User;
import com.obvelor.lisa.test.TestRuns;
import com.sun.net.httpserver.HttpServer;

/**
 * The kiosk's service calls, as its sign-on, password and balance screens make them, reach the bank's SOAP
 * services at the configured host and port: the user list (with each user's accounts), a token for the ATM, and an
 * account asked for with that token in the sessionToken header. The bank is a small SOAP server here.
 */
class KioskServicesTest {

    private static final String NS = "http://ejb3.examples.obvelor.com/";

    private static String answer(String op) {
        switch (op) {
            case "listUsers":
                return "<return><fname>Ann</fname><lname>Lee</lname><login>alee</login><roleKey>REGULAR</roleKey>"
                        + "<accounts><balance>12.50</balance><id>A1</id><type>CHECKING</type></accounts></return>"
                        + "<return><login>root</login><roleKey>ADMIN</roleKey></return>";
            case "getNewToken":
                return "<return>T-42</return>";
            default:
                return "<return><balance>12.50</balance><id>A1</id><name>main</name><type>CHECKING</type></return>";
        }
    }

    /** Runs a call as the screens do: invoked, its result handed to the screen's handler on the event thread. */
    private static <T> T call(Consumer<ResultHandler> invoke) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        invoke.accept(new ResultHandler() {
            public void handleResult(Object r) {
                result.complete(r);
            }

            public void webServiceCallFailed(String msg) {
                result.completeExceptionally(new AssertionError(msg));
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) result.get(30, TimeUnit.SECONDS);
        return t;
    }

    @Test
    void callsTheBankServicesAtTheConfiguredHostAndPort() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", TestRuns.freePort()), 0);
        server.createContext("/itkoExamples/", x -> {
            String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(x.getRequestURI().getPath() + " " + in);
            Matcher m = Pattern.compile("Body>\\s*<(?:\\w+:)?(\\w+)").matcher(in);
            String op = m.find() ? m.group(1) : "";
            byte[] b = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + "<ns:" + op + "Response xmlns:ns=\"" + NS + "\">" + answer(op) + "</ns:" + op + "Response>"
                    + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        try {
            Context.setProperty(Context.WEB_SERVICES_HOST, "localhost");
            Context.setProperty(Context.WEB_SERVICES_PORT, String.valueOf(server.getAddress().getPort()));

            User[] users = call(h -> new ListUsersCall(h).invoke());
            assertEquals(2, users.length);
            assertEquals("alee", users[0].getLogin());
            assertEquals("Ann", users[0].getFname());
            assertEquals(Role.ADMIN, users[1].getRoleKey());
            assertEquals(AccountType.CHECKING, users[0].getAccounts()[0].getType());

            assertEquals("T-42", call(h -> new GetTokenCall(h, "alee", "pw", true).invoke()));
            Account account = call(h -> new GetAccountCall(h, "A1").invoke());
            assertEquals(new BigDecimal("12.50"), account.getBalance());

            assertArrayEquals(new String[] {"/itkoExamples/EJB3UserControlBean", "/itkoExamples/TokenBean",
                    "/itkoExamples/EJB3AccountControlBean"},
                    requests.stream().map(r -> r.substring(0, r.indexOf(' '))).toArray());
            assertTrue(requests.get(1).matches("(?s).*<arg0[^>]*>alee</arg0>\\s*<arg1[^>]*>pw</arg1>.*"), requests.get(1));
            assertTrue(requests.get(2).matches("(?s).*Header>.*sessionToken[^>]*>T-42<.*Body>.*<arg0[^>]*>A1</arg0>.*"),
                    requests.get(2));
        } finally {
            server.stop(0);
        }
    }
}
