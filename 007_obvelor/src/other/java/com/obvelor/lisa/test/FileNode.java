/*
 * A test step that loads a file, or a URL starting with "http" and containing "://", as text in a
 * chosen charset or as raw bytes. execute expands any state references in the location, loads it,
 * and stores the result as the last response and, when a property key is set, as that property. It
 * also raises timing and response events. initialize must run first: it reads the location ("Loc"
 * or "loc"), the property key, the binary flag, the charset and the on-fail action, which defaults
 * to "abort". Load failures clear the last response and go through the node-failed event with the
 * on-error action.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Element;

/**
 * Node class for file (or URL) references
 *
 */
@Step(
        nameKey = "com.obvelor.lisa.test.FileNode.name",
        descriptionKey = "com.obvelor.lisa.test.FileNode.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {
            "JCAPS",
            "Oracle",
            "Sonic",
            "TIBCO",
            "bea",
            "externalNodes",
            "webMethods",
        },
        controller = "com.obvelor.lisa.editor.FileNodeController",
        editor = "com.obvelor.lisa.editor.FileNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.file",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.file.lg"
        )

public class FileNode extends TestNode implements StepWithErrorHandler {
  // Location as written, with state references still unexpanded; null until initialize sets it,
  // which execute checks.
  protected StringBuffer baseLoc;
  protected String propKey;
  protected String tcLocationPath;  // name of the test case this step belongs to
  @NonNls public static final String LOCATION = "Loc";
  @NonNls public static final String CHARSET_TAG = "charset";
  @NonNls public static final String PROPKEY = "PropKey";
  public static final String KEY_BINARY = "binary";
  protected boolean binary = false;
  protected Charset charset = StreamHelp.DEFAULT_CHARSET;

  @Override public String getTypeName() { return ModuleLegacy.resources.get("test.filen.typeNameMsg"); }

  /** get the location string */
  public String getLocation() { return baseLoc.toString(); }

  /** set the property key */
  public void setPropKey(String key) { propKey = key; }

  /** return the property key */
  public String getPropKey() { return propKey; }

  public boolean isBinary() { return binary; }
  public void setBinary(boolean binary) { this.binary = binary; }

  public Charset getCharset() { return charset; }
  public void setCharset(Charset charset) { this.charset = charset; }

  @Override public void execute(TestExec ts) throws TestRunException {
    String actualLoc = "";
    // Without a location the step raises an event and returns before the last response is touched.
    if (baseLoc == null) {
      ts.raiseEvent(23, name, ModuleLegacy.resources.get("test.filen.noloc"));  // no loc
      return;
    }
    try {
      actualLoc = genActualLoc(ts);
      ts.raiseEvent(51, name, actualLoc, false);
      ts.raiseEvent(26, name, actualLoc, false);
      // The elapsed time covers only the load itself, not location expansion or event reporting.
      long s = System.currentTimeMillis(), exec;
      Object res = loadFile(actualLoc);
      exec = System.currentTimeMillis() - s;
      ts.raiseEvent(18, name, String.valueOf(exec), false, quiet); // finish issuing

        ts.setLastResponse(res);
      if (propKey != null && propKey.length() > 0) {
          ts.setStateValue(propKey, res, true);
      }

      /* and tell the listeners */
      String o = "";
      // Listener text: strings as they are, bytes as lowercase hex (e.g. bytes 0x0A, 0xFF give
      // "0aff"), other values via toString, and null as an empty string.
      if (res instanceof String) {
        o = (String)res;
      } else if (res instanceof byte[]) {
        o = new String(Hex.encodeHex((byte[])res));
      } else if (res != null) {
        o = res.toString();
      }
      ts.raiseEvent(17, name, o, false); // response received
    } catch (Exception ex) {  // problem
        // The last response is cleared on failure so later steps do not see a previous step's
        // value.
        ts.setLastResponse(null);
      raiseNodeFailedEvent(ts,onError,
              name,
                  LisaException.exceptionToString(ModuleCore.resources.get("autogen.test.FileNode.str.3"),name,ex.getMessage(),ex,true) ,
                  null);
    }
  }


  private String genActualLoc(TestExec state) {
    // Locations without state references are returned as they are, skipping the builder copy.
    if (!TestExec.hasState(baseLoc)) {
      return baseLoc.toString();
    }
    // parseInState edits the builder in place; twice the length is only starting headroom for the
    // expansion.
    StringBuilder actualB = new StringBuilder(baseLoc.length() * 2);
    actualB.append(baseLoc.toString());
    state.parseInState(actualB);
    return actualB.toString();
  }

  protected Object loadFile(String fn) throws FileNotFoundException, IOException {
      return fetchFile(fn, binary, charset);
  }

  public static Object fetchFile(String fn, boolean binary) throws IOException {
      return fetchFile(fn, binary, StreamHelp.DEFAULT_CHARSET);
  }

  public static Object fetchFile(String fn, boolean binary, Charset charset) throws IOException {
	    String f = StrUtil.safeString(fn);
	    if (f.startsWith("http") && f.indexOf("://")!=-1) { // URL?
	      // yep, assume it is a URL
	      try {
	        URL url = new URL(f);
	        Object s = binary ? CommTrans.fetchAURLAsBytes(url) : CommTrans.fetchAURLAsString(url, charset);
	        return s;
	      } catch (Exception mfe) { // nah, guess not, just assume file
	        cat.debug("Trouble making URL so we will fall back", mfe);
	        Object s = binary ? StreamHelp.readFileAsBytes(fn) : StreamHelp.readFileIntoString(fn, charset);
	        return s;
	      }
	    }
	    Object s = binary ? StreamHelp.readFileAsBytes(fn) : StreamHelp.readFileIntoString(fn, charset);
	    return s;
  }

// Uses the same URL-or-file choice as fetchFile, then guesses the encoding from the opened stream,
// always working from the bytes rather than a decoded string.
public static String fetchFileEncoding(String fn) throws IOException {
	    String f = StrUtil.safeString(fn);
	    InputStream in ;
	    if (f.startsWith("http") && f.indexOf("://")!=-1) { // URL?
	      // yep, assume it is a URL
	      try {
	        URL url = new URL(f);
	        byte[] bytes = CommTrans.fetchAURLAsBytes(url);
	        in = new ByteArrayInputStream(bytes);
	      } catch (Exception mfe) { // nah, guess not, just assume file
	        cat.debug("Trouble making URL so we will fall back", mfe);
	        in = StreamHelp.fileOpener(fn);
	      }
	    }else
	    	in = StreamHelp.fileOpener(fn);
	    return StreamHelp.guessEncoding(in);
	    
  }
  
  
  @Override public String toString() {
	  if(isBinary())
		  return ModuleCore.resources.get("autogen.test.FileNode.str.1",name,type);
	  else
		  return ModuleCore.resources.get("autogen.test.FileNode.str.0",name,type);
  }

  @Override public void initialize(TestCase test, Element node)
       throws TestDefException
  {
    try {
      String s = XMLUtils.findChildGetItsText(node, LOCATION);
      // "Loc" is tried first, then its lowercase form "loc".
      if (s == null)
          s = XMLUtils.findChildGetItsText(node, LOCATION.toLowerCase());
      if (s == null)
        throw new TestDefException(name, ModuleLegacy.resources.get("test.filen.needloc"), null);
      this.baseLoc = new StringBuffer(s);
      this.setPropKey(XMLUtils.findChildGetItsText(node, PROPKEY));

      // Binary defaults to false, so content is read as text in the configured charset unless the
      // definition says otherwise.
      setBinary(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, KEY_BINARY), false));
      setCharset(StreamHelp.getCharset(XMLUtils.findChildGetItsText(node, CHARSET_TAG)));
        this.tcLocationPath=test.getName();
        this.onError = XMLUtils.findChildGetItsText(node, ON_FAIL_PARAM);
  		// With no onFail entry, the on-error action falls back to "abort".
  		if (StrUtil.isEmpty(this.onError)) {
  			this.setOnError("abort");
  		}

    } catch (TestDefException def) {
      // Definition errors are rethrown unchanged so their own message is kept; other exceptions
      // are wrapped with the step name.
      throw def;
    } catch (Exception ex) {
      throw new TestDefException(this.name, ModuleLegacy.resources.get("test.filen.buildprob"), ex);
    }
  }

	@NonNls
	public static final String ON_FAIL_PARAM = "onFail";

	private String onError;
	
	@Override
	public String getOnError() {
		return onError;
	}

	@Override
	public void setOnError(String onError) {
		this.onError=onError;
	}
}
