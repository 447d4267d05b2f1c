/*
 * Talks to a running Android emulator's window service over a forwarded TCP port to list windows,
 * read the focused window and dump a window's view tree. getWindowManagerService keeps one
 * instance per device string. On its first command, an instance asks the device's window service
 * to listen on a port, forwards the same local port to it, and caches both. Each command opens a
 * fresh socket, sends one text line and streams the reply lines into a parser that builds Window
 * or UINode objects. I/O errors are printed and whatever was parsed so far is returned.
 */
package com.obvelor.lisa.mobile.android.tools;

import com.obvelor.lisa.mobile.appium.AndroidAvdHelper;
import com.obvelor.lisa.mobile.appium.AndroidEmulator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class WindowManagerService {
	private static final Map<String, WindowManagerService> s_deviceMap = new HashMap<String, WindowManagerService>();
	private final String m_device;
	private int m_servicePort = -1;
	private int m_localPort = -1;
	private final AndroidAvdHelper m_avdHelper;
	private static final int START_PORT = 12000;

	/**
	 * Creates an instance only when a running AVD matches the string by device name or by name;
	 * otherwise null is returned, and a later call checks the running list again.
	 */
	public static WindowManagerService getWindowManagerService(String device) {
		if (!s_deviceMap.containsKey(device)) {
			ArrayList<AndroidEmulator> devices = new AndroidAvdHelper().getAvdsRunning();
			for (AndroidEmulator emu : devices) {
				if (emu.getDeviceName().equals(device) || emu.getName().equals(device)) {
					s_deviceMap.put(device, new WindowManagerService(device));
					break;
				}
			}
		}
		return s_deviceMap.get(device);
	}

	private WindowManagerService(String device) {
		m_device = device;
		m_avdHelper = new AndroidAvdHelper();
	}

	List<Window> getWindows() {
		final List<Window> windows = new ArrayList<Window>();
		try {
			ResultParser parser = new TextResultParser() {
				public void parse(String line) {
					// Each reply line is "id name"; only the first two space-separated tokens are
					// kept.
					String[] components = line.split(" ");
					windows.add(new Window(components[0], components[1]));
				}
			};

			executeCommand("LIST", parser);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return windows;
	}

	Window getFocusWindow() {
		final Window[] window = new Window[1];
		try {
			ResultParser parser = new TextResultParser() {
				public void parse(String line) {
					String[] components = line.split(" ");
					window[0] = new Window(components[0], components[1]);
				}
			};

			executeCommand("GET_FOCUS", parser);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return window[0];
	}

	UINode dumpWindow(Window window) {
		final UINode root = new UINode();
		try {
			ResultParser parser = new TextResultParser() {
				Stack<UINode> parents = new Stack<UINode>();

				public void parse(String line) {
					// The count of leading spaces is the node's depth, and the stack is cut back
					// to that size so its top is the parent. For example, after root and a depth-1
					// node A (stack size 2), a line with one space pops to size 1 and becomes a
					// sibling of A under root. The first line fills root whatever its indentation.
					int depth = 0;
					for (; line.charAt(depth) == ' '; depth++) {
						;
					}

					line = line.substring(depth);
					if (parents.size() == 0) {
						root.parse(line);
						parents.push(root);
					} else {
						while (parents.size() > depth) {
							parents.pop();
						}
						UINode node = new UINode();
						node.parse(line);
						parents.peek().addChild(node);
						parents.push(node);
					}
				}
			};

			executeCommand("DUMP " + window.getId(), parser);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return root;
	}

	/**
	 * Synchronized so that port setup and commands on one instance never interleave; reads time
	 * out after 40 seconds, and the parser consumes the whole reply before the socket is closed.
	 */
	private synchronized void executeCommand(String command, ResultParser parser) throws IOException {
		int port = getLocalPort();
		SocketChannel commandChannel = SocketChannel.open();
		commandChannel.connect(new InetSocketAddress("127.0.0.1", port));
		commandChannel.socket().setSoTimeout(40000);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(commandChannel.socket().getOutputStream()));

		out.write(command);
		out.newLine();
		out.flush();
		parser.parse(commandChannel.socket().getInputStream());

		out.close();
		commandChannel.close();
	}

	/**
	 * The local port equals the service port; forwarding happens once and the port is then cached.
	 */
	private int getLocalPort() {
		if (m_localPort == -1) {
			int servicePort = getServicePort();
			m_avdHelper.forwardPort(m_device, servicePort, servicePort);
			m_localPort = servicePort;
		}

		return m_localPort;
	}

	private int getServicePort() {
		// Ask the device's window service to listen on a port derived from the number of known devices
		if (m_servicePort == -1) {
			m_avdHelper.sendShellCommand(m_device, "service call window 2");

			// The map already holds this instance by now, since instances are only created through
			// getWindowManagerService, so with one registered device the port is 12001.
			int port = START_PORT + s_deviceMap.size();

			String status = m_avdHelper.sendShellCommand(m_device, "service call window 1 i32 " + port);
			System.out.println(status);

			m_servicePort = port;
		}

		return m_servicePort;

	}

	public static class Window {
		private final String m_id;
		private final String m_name;

		Window(String id, String name) {
			m_id = id;
			m_name = name;
		}

		public String getId() {
			return m_id;
		}

		public String getName() {
			return m_name;
		}

		@Override
		public String toString() {
			return "" + m_id + " " + m_name;
		}
	}

	public static class UINode {
		String m_name;
		List<UINode> m_children = new ArrayList<UINode>();
		Map<String, String> m_props = new HashMap<String, String>();

		public String getName() {
			return m_name;
		}

		public List<UINode> getChildren() {
			return m_children;
		}

		public Map<String, String> getProperties() {
			return m_props;
		}

		public String getProperty(String key) {
			return m_props.get(key);
		}

		void addChild(UINode node) {
			m_children.add(node);
		}

		/**
		 * Reads "name key=len,value key=len,value ...". The length prefix lets a value hold spaces
		 * or commas: "Button text=2,OK id=1,x" gives name Button, text OK and id x. The cursor
		 * skips one separator after each value.
		 */
		void parse(String line) {
			int start = line.indexOf(' ');
			m_name = line.substring(0, start);
			start++;
			while (start < line.length()) {
				int eq = line.indexOf('=', start);
				String key = line.substring(start, eq);
				int comma = line.indexOf(',', eq + 1);
				int length = Integer.parseInt(line.substring(eq + 1, comma));
				start = comma + 1;
				String value = line.substring(start, start + length);
				start = start + length + 1;
				m_props.put(key, value);
			}
		}
	}

	private interface ResultParser {
		public void parse(InputStream stream);
	}

	private abstract static class TextResultParser implements ResultParser {
		public void parse(InputStream stream) {
			try {
				BufferedReader resultReader = new BufferedReader(new InputStreamReader(stream));

				// Read the results of the command execution
				String line;
				while ((line = resultReader.readLine()) != null) {
					// Lines equal to DONE or DONE. are skipped rather than ending the loop;
					// reading stops only at end of stream, and any error is printed and swallowed.
					if (line.equals("DONE.") || line.equals("DONE")) {
						continue;
					}
					parse(line);
				}

				resultReader.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		protected abstract void parse(String line);
	}
}
