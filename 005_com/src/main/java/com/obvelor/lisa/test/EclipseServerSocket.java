package com.obvelor.lisa.test;

import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.repo.ProjectManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The socket the Eclipse connector talks to (port <code>lisa.eclipse.connector.port</code>, on this
 * machine only): each line it sends is the path of a document that the workstation opens in its
 * editor, chosen by the file's extension (test case, virtual service model, staging document or
 * suite).
 */
public class EclipseServerSocket implements Runnable {

    private static final Log log = LogFactory.getLog(EclipseServerSocket.class);

    private final ServerSocket serverSocket;

    /**
     * @param port the port to listen on
     * @throws IOException if the port cannot be opened
     */
    public EclipseServerSocket(int port) throws IOException {
        serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    final String file = line.trim();
                    if (file.length() > 0) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                open(file);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                log.error("Eclipse connector socket", e);
            }
        }
    }

    private static void open(String file) {
        String lower = file.toLowerCase();
        if (lower.endsWith(ProjectManager.VSM_FILE_EXTENSION)) {
            TestManager.openVSMfromEclipse(file);
        } else if (lower.endsWith(ProjectManager.STAGING_DOC_FILE_EXTENSION)) {
            TestManager.openRunDocfromEclipse(file);
        } else if (lower.endsWith(ProjectManager.SUITE_FILE_EXTENSION)) {
            TestManager.openSuiteDocfromEclipse(file);
        } else {
            TestManager.openTTfromEclipse(file);
        }
    }
}
