package com.obvelor.lisa.ext.trilead;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SFTPException;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3DirectoryEntry;
import com.trilead.ssh2.SFTPv3FileHandle;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

/**
 * Runs one SFTP command over a pooled SSH connection. create writes a file that must not exist yet,
 * overwrite one that must exist, forcewrite either way.
 */
public class SFTPEngine {
	private static Log log = LogFactory.getLog("com.obvelor.lisa.ext.ssh");

	public String execute(SFTPStepSettings settings, TestExec ts) throws Exception {
		String tsHostname = ts.parseInState(settings.getHostname());
		int tsPort = Integer.parseInt(ts.parseInState(settings.getPort()));
		String tsUsername = ts.parseInState(settings.getUsername());
		String tsAuth = ts.parseInState(settings.getAuth());

		Connection conn = null;
		SFTPv3Client client = null;
		boolean invalidate = true;
		try {
			conn = TrileadConnectionFactory.getConnection(tsHostname, tsPort, tsUsername, ts.parseInState(settings.getPassword()), tsAuth,
					ts.parseInState(settings.getPrivateKey()), ts.parseInState(settings.getPrivateKeyPass()));
			client = new SFTPv3Client(conn);

			String path = ts.parseInState(settings.getPath());
			String filename = ts.parseInState(settings.getFilename());
			String content = ts.parseInStateControlNesting(settings.getContent(), false);
			String remote = path == null || path.length() == 0 ? filename : path.endsWith("/") ? path + filename : path + "/" + filename;

			String msg = "Attempting to " + settings.getCommand() + " path=(" + path + ")" + " file=(" + filename + ")";
			log.debug(msg);
			if (ts.getCurrentNode() != null) {
				ts.raiseEvent(TestEvent.EVENT_NODEMSG, ts.getCurrentNode().getName(), msg);
			}

			String command = settings.getCommand();
			if (command.equalsIgnoreCase("ls")) {
				msg = cmd_ls(client, path);
			} else if (command.equalsIgnoreCase("read")) {
				msg = cmd_read(client, remote, settings.isSaveToFile(), ts.parseInState(settings.getDestFile()));
			} else if (command.equalsIgnoreCase("create")) {
				if (exists(client, remote))
					throw new IOException(remote + " already exists.");
				write(client, remote, content);
				msg = remote + " created.";
			} else if (command.equalsIgnoreCase("overwrite")) {
				client.stat(remote);
				write(client, remote, content);
				msg = remote + " overwritten.";
			} else if (command.equalsIgnoreCase("forcewrite")) {
				write(client, remote, content);
				msg = remote + " written.";
			} else if (command.equalsIgnoreCase("delete")) {
				client.rm(remote);
				msg = remote + " deleted.";
			} else if (command.equalsIgnoreCase("mkdir")) {
				client.mkdir(path, 0755);
				msg = path + " created.";
			} else if (command.equalsIgnoreCase("quit")) {
				msg = "Connection closed.";
			} else {
				log.error("Unknown SFTP command: " + command);
				throw new RuntimeException("Unknown SFTP command: " + command);
			}
			invalidate = false;
			return msg;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new TestRunException(e.getMessage(), e);
		} finally {
			if (client != null)
				client.close();
			TrileadConnectionFactory.cleanupConnection(conn, tsHostname, tsUsername, tsAuth, invalidate);
		}
	}

	private static boolean exists(SFTPv3Client client, String remote) throws IOException {
		try {
			client.stat(remote);
			return true;
		} catch (SFTPException e) {
			return false;
		}
	}

	private String cmd_ls(SFTPv3Client client, String path) throws IOException {
		StringBuffer sbFiles = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sbFiles.append("<directory path=\"" + path + "\">\n");
		Vector<?> entries = client.ls(path);
		for (Object o : entries) {
			String name = ((SFTPv3DirectoryEntry) o).filename;
			if (!name.equals(".") && !name.equals(".."))
				sbFiles.append("  <file>" + name + "</file>\n");
		}
		sbFiles.append("</directory>");
		return sbFiles.toString();
	}

	private String cmd_read(SFTPv3Client client, String remote, boolean saveToFile, String localFilename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SFTPv3FileHandle handle = client.openFileRO(remote);
		try {
			byte[] buf = new byte[32768];
			long offset = 0;
			int n;
			while ((n = client.read(handle, offset, buf, 0, buf.length)) > 0) {
				bytes.write(buf, 0, n);
				offset += n;
			}
		} finally {
			client.closeFile(handle);
		}
		if (saveToFile) {
			FileOutputStream out = new FileOutputStream(localFilename);
			try {
				bytes.writeTo(out);
			} finally {
				out.close();
			}
			return "Local file: " + localFilename + " written.";
		}
		return bytes.toString();
	}

	private void write(SFTPv3Client client, String remote, String content) throws IOException {
		byte[] data = content == null ? new byte[0] : content.getBytes();
		SFTPv3FileHandle handle = client.createFileTruncate(remote);
		try {
			int off = 0;
			while (off < data.length) {
				int len = Math.min(32768, data.length - off);
				client.write(handle, off, data, off, len);
				off += len;
			}
		} finally {
			client.closeFile(handle);
		}
	}
}
