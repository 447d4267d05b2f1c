/*
 * Holds one editable host and port pair plus its live connection Status. The setters clean up
 * editor input, isEditorValid checks it before it is kept, and resolveHost and resolvePort expand
 * the stored text through a TestExec at connect time.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

final class EndpointSpec {

    private String host;
    private String port;
    private Status status;

    /**
     * A new spec has no host and port 2997, so it fails isEditorValid until a host is set.
     */
    EndpointSpec() {
        this(null, "2997");
    }

    EndpointSpec(String newHost, String newPort) {
        this.host = newHost;
        this.port = newPort;
        this.status = new Status(this);
    }

    String getHost() {
        return host;
    }

    void setHost(String newHost) {
        // Blank input is stored as null rather than as an empty string, and isEditorValid reports
        // that as a missing host.
        host = (StrUtil.isEmpty(newHost) ? null : newHost.trim());
    }

    String getPort() {
        return port;
    }

    void setPort(String newPort) {
        // Blank input falls back to the default port 2997 instead of leaving the port empty.
        port = (StrUtil.isEmpty(newPort) ? "2997" : newPort.trim());
    }

    /**
     * Returns null when the spec is valid, otherwise a localized message; a missing host is
     * reported before any port problem.
     */
    String isEditorValid() {
        String message = null;
        if (StrUtil.isEmpty(host)) {
            message = Strings.get("vse.cics.endpoints.missing.host");
        } else if (!TestExec.hasState(port)) {
            boolean error = true;
            try {
                int value = Integer.parseInt(port);
                // Accepts 1024 to 65535 inclusive: "2997" passes, while "80" or "abc" produce the
                // bad-port message.
                if (value >= 1024 && value <= 65535) {
                    error = false;
                }
            } catch (NumberFormatException nfe) {}
            if (error) {
                message = Strings.get("vse.cics.endpoints.bad.port");
            }
        }
        return message;
    }

    String resolveHost(TestExec testExec) {
        return testExec.parseInState(host);
    }

    int resolvePort(TestExec testExec) {
        // -1 is passed as the fallback for an expanded value that is not a number.
        return StrUtil.safeIntValue(testExec.parseInState(port), -1);
    }

    Status getStatus() {
        return status;
    }

    final static class Status {

        private EndpointSpec spec;
        private boolean connected;
        private String message;
        private String error;

        Status(EndpointSpec spec) {
            this.spec = spec;
            reset();
        }

        void reset() {
            connected = false;
            message = null;
            error = null;
        }

        void setMessage(String message) {
            this.message = message;
        }

        void setError(String error) {
            this.error = error;
        }

        boolean isConnected() {
            return connected;
        }

        void setConnected(boolean state) {
            connected = state;
        }

        @Override
        public String toString() {
            // Shows the error when one is set, else the message, else an empty string.
            StringBuilder buffer = new StringBuilder();
            if (error == null) {
                if (message != null) {
                    buffer.append(message);
                }
            } else {
                buffer.append(error);
            }
            return buffer.toString();
        }

    }

}
