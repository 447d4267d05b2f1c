/*
 * Stand-in for org.wsi.test.monitor.config.impl.MonitorConfigImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The monitor's configuration from its command-line options: -logFile NAME,
 * -replace true|false, -manInTheMiddle LISTEN_PORT REDIRECT_URL MAX_CONNECTIONS READ_TIMEOUT_SECONDS (repeatable),
 * -verbose true|false; toXMLString() writes it as a configuration element.
 */
package org.wsi.test.monitor.config.impl;

import java.util.ArrayList;
import java.util.List;

import org.wsi.WSIException;
import org.wsi.test.monitor.config.MonitorConfig;
import org.wsi.util.MessageList;

public class MonitorConfigImpl implements MonitorConfig {
    private MessageList messageList;
    private String logFile;
    private boolean replace;
    private boolean verbose;
    private final List<String[]> redirects = new ArrayList<String[]>();

    public void init(MessageList messageList) {
        this.messageList = messageList;
    }

    public void parseArgs(String[] args) throws WSIException {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equalsIgnoreCase("-logFile")) {
                logFile = value(args, ++i, a);
            } else if (a.equalsIgnoreCase("-replace")) {
                replace = Boolean.parseBoolean(value(args, ++i, a));
            } else if (a.equalsIgnoreCase("-verbose")) {
                verbose = Boolean.parseBoolean(value(args, ++i, a));
            } else if (a.equalsIgnoreCase("-manInTheMiddle")) {
                String[] r = new String[4];
                for (int k = 0; k < 4; k++) {
                    r[k] = value(args, ++i, a);
                }
                try {
                    Integer.parseInt(r[0]);
                    Integer.parseInt(r[2]);
                    Integer.parseInt(r[3]);
                } catch (NumberFormatException e) {
                    throw new WSIException("Bad number in -manInTheMiddle " + String.join(" ", r));
                }
                redirects.add(r);
            } else {
                throw new WSIException("Unknown monitor option " + a);
            }
        }
        if (logFile == null) {
            throw new WSIException("The monitor needs -logFile");
        }
    }

    private static String value(String[] args, int i, String option) throws WSIException {
        if (i >= args.length) {
            throw new WSIException("Option " + option + " needs a value");
        }
        return args[i];
    }

    public String toXMLString(String nsName) {
        String p = (nsName == null || nsName.isEmpty()) ? "" : nsName + ":";
        StringBuilder b = new StringBuilder();
        b.append("  <").append(p).append("configuration>\n");
        b.append("    <").append(p).append("verbose>").append(verbose).append("</").append(p).append("verbose>\n");
        b.append("    <").append(p).append("logFile replace=\"").append(replace).append("\" location=\"")
                .append(esc(logFile)).append("\"/>\n");
        b.append("    <").append(p).append("manInTheMiddle>\n");
        for (String[] r : redirects) {
            b.append("      <").append(p).append("redirect>\n");
            b.append("        <").append(p).append("listenPort>").append(r[0]).append("</").append(p).append("listenPort>\n");
            b.append("        <").append(p).append("schemeAndHostPort>").append(esc(r[1])).append("</").append(p)
                    .append("schemeAndHostPort>\n");
            b.append("        <").append(p).append("maxConnections>").append(r[2]).append("</").append(p)
                    .append("maxConnections>\n");
            b.append("        <").append(p).append("readTimeoutSeconds>").append(r[3]).append("</").append(p)
                    .append("readTimeoutSeconds>\n");
            b.append("      </").append(p).append("redirect>\n");
        }
        b.append("    </").append(p).append("manInTheMiddle>\n");
        b.append("  </").append(p).append("configuration>\n");
        return b.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
