/*
 * Loads an HTML page from a URL or a local file path and collects its applet elements as
 * AppletInfo objects. The constructor does all the work. It opens a Reader, passes it to the Swing
 * HTML parser together with an HTMLParseLister callback, and closes the reader. It then keeps the
 * callback's list, which getAppletInfos returns.
 */
package com.obvelor.lisa.swing.applet.parser;

import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class AppletParser {

	private List appletInfos = new ArrayList();

	public AppletParser(String url) throws Exception {
		try {
			Reader r;
			if (url.indexOf("://") > 0) {
				URL u = new URL(url);
				// The protocol's content handler may hand back a stream or a reader; any other
				// kind of object is rejected.
				Object content = u.getContent();
				if (content instanceof InputStream) {
					// The bytes are decoded with the platform default charset.
					r = new InputStreamReader((InputStream) content);
				} else if (content instanceof Reader) {
					r = (Reader) content;
				} else {
					throw new Exception("Bad URL content type.");
				}
			} else {
				r = new FileReader(url);
			}

			// Create a parser delegator (our default parser)
			// which invokes the Swing parser.
			HTMLEditorKit.Parser parser = new ParserDelegator();
			HTMLParseLister htmlParser = new HTMLParseLister();

			// Parse the HTML and let the callback collect the applet infos
			try {
				// The third argument true makes the parser ignore any charset declared in the page
				// instead of throwing ChangedCharSetException.
				parser.parse(r, htmlParser, true);
			} finally {
				// The reader is closed whether or not parsing succeeds.
				r.close();
			}
			appletInfos = htmlParser.getAppletInfos();
		} catch (Exception e) {
			throw e;
		}
	}

	public List getAppletInfos() {
		return appletInfos;
	}

	/**
	 * Parses one sample page and prints the code, size and parameters of each applet found; any
	 * failure is printed as a stack trace.
	 */
	public static void main(String[] args) {
		try {
			AppletParser appletParser = new AppletParser(
					"http://java.sun.com/applets/jdk/1.4/demo/applets/CardTest/example1.html");
			List appletInfos = appletParser.getAppletInfos();
			if (null != appletInfos) {
				for (int i = 0; i < appletInfos.size(); i++) {
					AppletInfo appletInfo = (AppletInfo) appletInfos.get(i);
					System.out.println("Code = " + appletInfo.getCode());
					System.out.println("Height = " + appletInfo.getHeight());
					System.out.println("Width = " + appletInfo.getWidth());

					System.out.println("Param =" + appletInfo.getParams());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
