/*
 * Runs FTP steps for a test. testConnection opens a throwaway client just to check login, while
 * execute keeps one logged-in FTPClient in the test state under FTP_CLIENT_PROP so later steps
 * reuse the session. Each execute call resolves its settings against the test state, changes to
 * the step's path, raises a node message, then dispatches the command name to one cmd_ method
 * whose string becomes the step result. The "quit" command closes the client and clears the stored
 * entry. Reads and writes pass file bodies through a temporary local file named after the remote
 * file.
 */
package com.obvelor.lisa.ext.trilead;

import com.obvelor.lisa.ext.amoebacode.ftp.FTPClient;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

public class FTPEngine {
	private static Log log = LogFactory.getLog("com.obvelor.lisa.ext.ssh");

	/**
	 * State key under which the open FTPClient survives between steps of the same test run.
	 */
	public static final String FTP_CLIENT_PROP = "lisa.ext.ftp.client";

	public FTPEngine() {
	}

	/**
	 * testConnection
	 * This implementation tests a user's credentials against the Host.
	 * 
	 * @param settings
	 * @param ts
	 * @return String
	 * @throws Exception
	 */
	public String testConnection(SFTPStepSettings settings, TestExec ts) throws Exception {

		String tsHostname = ts.parseInState(settings.getHostname());
		// A non-numeric port throws NumberFormatException here, outside the try, so it reaches the
		// caller unwrapped.
		Integer tsPort = Integer.parseInt(ts.parseInState(settings.getPort()));
		String tsUsername = ts.parseInState(settings.getUsername());
		String tsPassword = ts.parseInState(settings.getPassword());
		FTPClient ftpClient = null;
		String result = "Connection failed.";

		try {
			if (ftpClient == null) {
				ftpClient = new FTPClient();
				ftpClient.openConnection(tsHostname, tsPort.intValue());
				ftpClient.login(tsUsername, tsPassword);
				result = "Connection passed.";
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new TestRunException(e.getMessage(), e);
		} finally {
			if (ftpClient != null) {
				ftpClient.closeConnection();
			}
		}

		return result;
	}

	public String execute(SFTPStepSettings settings, TestExec ts) throws Exception {
		String tsHostname = ts.parseInState(settings.getHostname());
		Integer tsPort = Integer.parseInt(ts.parseInState(settings.getPort()));
		String tsUsername = ts.parseInState(settings.getUsername());
		String tsPassword = ts.parseInState(settings.getPassword());
		String path = ts.parseInState(settings.getPath());
		String filename = ts.parseInState(settings.getFilename());
		String content = ts.parseInStateControlNesting(settings.getContent(), false);
		String site = ts.parseInState(settings.getSite());
		boolean saveToFile = settings.isSaveToFile();
		String localFilename = ts.parseInState(settings.getDestFile());
		FTPClient ftpClient = null;
		// Try to get the FTPClient from the State if it exists, if not create
		// it
		ftpClient = (FTPClient) ts.getStateValue(FTP_CLIENT_PROP);

		try {

			// Create an FTPClient, open & login
			if (ftpClient == null) {
				// Runs when no earlier step (or a quit) left a client in the state; a failure
				// while connecting stores nothing, while a failure in a later command keeps the
				// stored client for the next step.
				ftpClient = new FTPClient();
				ftpClient.openConnection(tsHostname, tsPort.intValue());
				ftpClient.login(tsUsername, tsPassword);

				// Store the FTPClient in the State
				ts.setStateValue(FTP_CLIENT_PROP, ftpClient);
			}

			// cd to the path supplied
			if (path != null) {
				// Every command then runs relative to this directory, which is why cmd_ls and
				// cmd_delete work on the current directory rather than on their path argument.
				ftpClient.changeDirectory(path);
			}

			// raise the message
			String msg = "Attempting to " + settings.getCommand() + " path=(" + path + ")" + " file=(" + filename + ")";
			log.debug(msg);
			if (ts.getCurrentNode() != null) {
				ts.raiseEvent(TestEvent.EVENT_NODEMSG, ts.getCurrentNode().getName(), msg);
			}

			// run the command
			String command = settings.getCommand();
			// Names match case-insensitively, so "LS" and "ls" run the same branch.
			if (command.equalsIgnoreCase("ls")) {
				msg = cmd_ls(ftpClient, path);
			}

			else if (command.equalsIgnoreCase("read")) {
				msg = cmd_read(ftpClient, path, filename, saveToFile, localFilename);
			}

			else if (command.equalsIgnoreCase("overwrite")) {
				msg = cmd_overwrite(ftpClient, path, filename, content);
			}

			else if (command.equalsIgnoreCase("forcewrite")) {
				msg = cmd_forcewrite(ftpClient, path, filename, content);
			}

			else if (command.equalsIgnoreCase("create")) {
				msg = cmd_create(ftpClient, path, filename, content);
			}

			else if (command.equalsIgnoreCase("delete")) {
				msg = cmd_delete(ftpClient, path, filename);
			}

			else if (command.equalsIgnoreCase("cd")) {
				msg = cmd_cd(ftpClient, path);
			}

			else if (command.equalsIgnoreCase("site")) {
				msg = cmd_site(ftpClient, site);
			}

			else if (command.equalsIgnoreCase("quit")) {
				msg = cmd_quit(ftpClient);
				// Clearing the key makes the next execute open and log in a new client.
				ts.setStateValue(FTP_CLIENT_PROP, null);
			}

			else {
				log.error("Unknown SFTP command: " + command);
				throw new RuntimeException("Unknown SFTP command: " + command);
			}

			return msg;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Every failure, including an unknown command, is logged and rethrown as
			// TestRunException with the original exception as cause.
			throw new TestRunException(e.getMessage(), e);
		}
	}

	private String cmd_ls(FTPClient ftpClient, String path) throws Exception {
		StringBuffer sbFiles = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sbFiles.append("<directory path=\"" + ftpClient.getCurrentDirectory() + "\">\n");
		String[] names = ftpClient.getNameArray();
		for (int i = 0; i < names.length; i++)
			sbFiles.append("  <file>" + names[i] + "</file>\n");
		sbFiles.append("</directory>");
		return sbFiles.toString();
	}

	/**
	 * Downloads serverPath to a local file named just filename in the working directory, reads it
	 * line by line appending the platform line separator after each line, then deletes the local
	 * copy; so a remote "a\r\nb" comes back as "a", separator, "b", separator.
	 */
	private String cmd_read(FTPClient ftpClient, String path, String filename, boolean saveToFile, String localFilename) throws Exception {
		// read the file into memory and return
		StringBuffer sbFile = new StringBuffer();
		// need to simulate writing the file to java.io.File so the client can
		// use it
		String serverPath = joinPath(path, filename);
		String localPath = filename;
		ftpClient.downloadFile(serverPath, localPath);
		File resultFile = new File(localPath);
		BufferedReader in = new BufferedReader(new FileReader(resultFile));
		String line = null;
		while ((line = in.readLine()) != null) {
			sbFile.append(line);
			sbFile.append(System.getProperty("line.separator"));
		}
		in.close();
		resultFile.delete();
		return sbFile.toString();
	}

	private String cmd_overwrite(FTPClient ftpClient, String path, String filename, String content) throws Exception {
		commonWrite(ftpClient, path, filename, content);
		return path + "/" + filename + " overwritten.";
	}

	private String cmd_forcewrite(FTPClient ftpClient, String path, String filename, String content) throws Exception {
		commonWrite(ftpClient, path, filename, content);
		return path + "/" + filename + " written.";
	}

	private String cmd_create(FTPClient ftpClient, String path, String filename, String content) throws Exception {
		commonWrite(ftpClient, path, filename, content);
		return path + "/" + filename + " created.";
	}

	/**
	 * Deletes filename relative to the current directory set in execute; path only appears in the
	 * message.
	 */
	private String cmd_delete(FTPClient ftpClient, String path, String filename) throws Exception {
		ftpClient.deleteFile(filename);
		return path + "/" + filename + " deleted.";
	}

	private String cmd_cd(FTPClient ftpClient, String path) throws Exception {
		ftpClient.changeDirectory(path);
		return "changed to directory: " + path;
	}

	private String cmd_site(FTPClient ftpClient, String site) throws Exception {
		ftpClient.executeSiteCommand(site);
		return "site argument " + site + " executed";
	}

	public String cmd_quit(FTPClient ftpClient) throws Exception {
		ftpClient.closeConnection();
		return "Connection closed.";
	}

	/**
	 * Writes content to a local file named filename in the working directory, then uploads it to
	 * the joined remote path; the three write commands differ only in their returned message.
	 */
	private void commonWrite(FTPClient ftpClient, String path, String filename, String content) throws Exception {
		// NOTE: need to reference the path with the filename
		// need to simulate writing in a file and sending it
		String serverPath = joinPath(path, filename);
		String localPath = filename;
		FileWriter out = new FileWriter(localPath);
		out.write(content);
		out.flush();
		out.close();
		ftpClient.uploadFile(serverPath, localPath);
	}

	/**
	 * Adds a slash only when path lacks a trailing / or \: "/data" with "a.txt" gives
	 * "/data/a.txt", "/data/" gives "/data/a.txt", and an empty path gives "a.txt".
	 */
	private static String joinPath(String path, String filename) {
		if (path == null || path.length() == 0 || path.endsWith("/") || path.endsWith("\\")) {
			return path + filename;
		}
		return path + "/" + filename;
	}
}
