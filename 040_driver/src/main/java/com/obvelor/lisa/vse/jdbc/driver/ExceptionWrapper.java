/*
 * Captures a throwable's printed stack trace as text with line breaks normalized to "\n", then
 * rethrows it as a RemoteException whose message wraps that text in a banner and converts breaks
 * back to the platform separator. The constructor fills the text that throwRemote reads.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;

/**
 * Wraps an exception on the server side so that it can be re-thrown as a
 * <code>RemoteException</code> to the client.
 */
final class ExceptionWrapper {

    private ExceptionWrapper() {
    }

    ExceptionWrapper(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.close();
        text = sw.toString();
        // When the platform separator differs, for example "\r\n", each occurrence becomes a
        // single '\n'. The search resumes at p + 1 because the replacement is one character long.
        if (!NL.equals("\n")) {
            StringBuffer temp = new StringBuffer(text);
            int p = temp.indexOf(NL);
            int l = NL.length();
            while (p >= 0) {
                temp.delete(p, p + l).insert(p, '\n');
                p = temp.indexOf(NL, p + 1);
            }
            text = temp.toString();
        }
    }

    void throwRemote() throws RemoteException {
        StringBuffer msg = new StringBuffer(HEADER.length() + text.length() + FOOTER.length());
        msg.append(HEADER).append(text).append(FOOTER);
        if (!NL.equals("\n")) {
            // l is the extra length each replacement adds; for "\r\n" it is 1, so the loop steps
            // past the inserted separator instead of rescanning its '\n'.
            int l = NL.length() - 1;

            for (int loop = 0; loop < msg.length(); loop += 1) {
                if (msg.charAt(loop) == '\n') {
                    msg.delete(loop, loop + 1).insert(loop, NL);
                    loop += l;
                }
            }
        }
        throw new RemoteException(msg.toString());
    }

    private String text;

    private static final String NL = System.getProperty("line.separator");

    private static final String HEADER =
            "\n=========================================\n" +
            "An error occurred on the remote computer.\n" +
            "-----------------------------------------\n" +
            "Remote exception details:\n" +
            "-----------------------------------------\n";

    private static final String FOOTER =
            "\n-----------------------------------------";
}
