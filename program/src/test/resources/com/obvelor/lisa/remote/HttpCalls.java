import java.io.InputStream;
import java.net.URL;

/** The program the agent watches: an HTTP GET to the URL it is given every half second, until it is stopped. */
public class HttpCalls {

    public static void main(String[] args) throws Exception {
        for (int i = 0;; i++) {
            call(args[0] + "?n=" + i);
            Thread.sleep(500);
        }
    }

    static void call(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
    }
}
