package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Step to read prop file and convert to state variables
 * 
 */

@Step(
  nameKey = "com.obvelor.lisa.test.PropReaderNode.name",
  descriptionKey = "com.obvelor.lisa.test.PropReaderNode.description",
  moduleKey = "com.obvelor.lisa.core.ModuleCore",
  category = "utilNodes",
  controller = "com.obvelor.lisa.editor.PropReaderNodeController",
  editor = "com.obvelor.lisa.editor.PropReaderNodeEditor",
  iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.prop2file",
  iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.prop2file.lg")
public class PropReaderNode extends TestNode implements StepWithErrorHandler {

  public static final String DEFAULT_STEP_NAME = ModuleCore.resources.get("autogen.test.PropReaderNode.str.0");

  /** Log for debugging */
  private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.PropReaderNode");

  /** The file type xml tag */
  public static final String FILE_TYPE_TAG = "type";

  /** The xml type */
  @NonNls
  public static final String FILE_TYPE_XML = "XML Tags";

  /** The xml type for the user */
  public static final String FILE_TYPE_XML_UI = ModuleCore.resources.get("autogen.test.PropReaderNode.str.1");

  /** The property type */
  @NonNls
  public static final String FILE_TYPE_PROPS = "Name-Value-Pairs";

  /** The property type for the user */
  public static final String FILE_TYPE_PROPS_UI = ModuleCore.resources.get("autogen.test.PropReaderNode.str.2");

  /** file name xml tag */
  public static final String FILE_NAME_TAG = "file";

  /** OnError behaviour xml tag */
  public static final String ON_ERROR_TAG = "onError";

  /** The charset tag */
  @NonNls
  public static final String CHARSET_TAG = "charset";

  /** the file type */
  private String fileType;

  /** the charset to use when reading */
  private Charset charset = StreamHelp.DEFAULT_CHARSET;

  /** the file name */
  private String fileName;

  /** the on error behaviour */
  private String onError;

  private static final long serialVersionUID = -8642309770072151274L;

  /** return a printable name */
  @Override
  public String getTypeName() {
    return ModuleLegacy.resources.get("test.preader.typeNameMsg");
  }

  /** get the current file type setting */
  public String getFileType() {
    return fileType;
  }

  /** set the current file type setting */
  public void setFileType(String type) {
    this.fileType = type;
  }

  /** get the current file setting */
  public String getFileName() {
    return fileName;
  }

  /** set the current file setting */
  public void setFileName(String file) {
    this.fileName = file;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvelor.lisa.model.StepWithErrorHandler#setOnError(java.lang.String)
   */
  @Override
  public void setOnError(String stepName) {
    this.onError = stepName;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvelor.lisa.model.StepWithErrorHandler#getOnError()
   */
  @Override
  public String getOnError() {
    return onError;
  }

  /** Returns the charset used by this node when reading the file */
  public Charset getCharset() {
    return charset;
  }

  /** Allows the user to specify the charset used by this node when reading the file. */
  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  /**
   * do the xml encoding
   * 
   * @param ps
   *          stream
   */
  @Override
  public void writeSubXML(PrintWriter ps) {
    XMLUtils.streamTagAndChild(ps, FILE_NAME_TAG, StrUtil.safeString(fileName));
    if (charset != null) {
      XMLUtils.streamTagAndChild(ps, CHARSET_TAG, charset.name());
    }
    XMLUtils.streamTagAndChild(ps, FILE_TYPE_TAG, StrUtil.safeString(fileType));
    XMLUtils.streamTagAndChild(ps, ON_ERROR_TAG, StrUtil.safeString(onError));
  }

  /**
   * initialize from the xml
   * 
   * @param test
   *          the test to attach to
   * @param compEl
   *          the xml dom
   * @throws TestDefException
   *           parsing issues
   */
  @Override
  public void initialize(TestCase test, Element compEl) throws TestDefException {
    fileType = XMLUtils.findChildGetItsText(compEl, FILE_TYPE_TAG);
    fileName = XMLUtils.findChildGetItsText(compEl, FILE_NAME_TAG);
    onError = XMLUtils.findChildGetItsText(compEl, ON_ERROR_TAG);
    setCharset(StreamHelp.getCharset(XMLUtils.findChildGetItsText(compEl, CHARSET_TAG)));

    if (StrUtil.isEmpty(onError)) {
      onError = "abort";
    }
  }

  /**
   * do test
   * 
   * @param ts
   *          the state
   * @throws TestRunException
   *           context issues
   */
  @Override
  public void execute(TestExec ts) throws TestRunException {
    try {
      if (fileType.equalsIgnoreCase(FILE_TYPE_XML)) {
        doXMLRead(ts);
      } else {
        doPropRead(ts);
      }
    } catch (IOException ex) {
      String msg = ModuleLegacy.resources.get("test.preader.ex") + " : "
          + (ex.getMessage() == null ? ex.toString() : ex.getMessage());
      ts.raiseEvent(TestEvent.EVENT_NODEMSG, ex.getMessage() == null ? ex.toString() : ex.getMessage(), ex.toString());
      raiseNodeFailedEvent(ts, getOnError(), getName(), msg, ex);
    } catch (SAXException ex) {
      String msg = ModuleLegacy.resources.get("test.preader.ex") + " : "
          + (ex.getMessage() == null ? ex.toString() : ex.getMessage());
      ts.raiseEvent(TestEvent.EVENT_NODEMSG, ex.getMessage() == null ? ex.toString() : ex.getMessage(), ex.toString());
      raiseNodeFailedEvent(ts, getOnError(), getName(), msg, ex);
    } catch (Throwable tw) {
      String msg = ModuleLegacy.resources.get("test.preader.ex") + " : "
          + (tw.getMessage() == null ? tw.toString() : tw.getMessage());
      raiseNodeFailedEvent(ts, getOnError(), getName(), msg, tw);
      if (tw instanceof TestRunException) {
        throw (TestRunException) tw;
      } else {
        throw new TestRunException(msg, tw);
      }
    }
  }

  /**
   * do xml reading
   * 
   * @param ts
   *          the context
   * @throws IOException
   *           reading the file
   * @throws SAXException
   *           parsing errors
   */
  private void doXMLRead(TestExec ts) throws IOException, SAXException {
    Document doc = XMLUtils.openXMLDoc(ts.parseInState(fileName), false, charset);
    Element top = doc.getDocumentElement();
    ParameterList pl = new ParameterList(top);
    if (cat.isDebugEnabled()) {
      cat.debug("Prop Reader Node going to set " + pl.size() + " properties.");
    }
    Enumeration<Parameter> enumeration = pl.terms();
    while (enumeration.hasMoreElements()) {
      Parameter param = enumeration.nextElement();
      ts.setStateValue(param.getKey(), param.getValue());
    }
  }

  /**
   * do prop reading
   * 
   * @param ts
   *          the context
   * @throws IOException
   *           reading the file
   */
  private void doPropRead(TestExec ts) throws IOException {
    Properties props = new Properties();

    try (Reader reader = StreamHelp.toReader(ts.parseInState(fileName), charset)) {
      props.load(reader);
    }

    if (cat.isDebugEnabled()) {
      cat.debug("Prop Reader Node going to set " + props.size() + " properties.");
    }
    Enumeration<Object> enumeration = props.keys();
    while (enumeration.hasMoreElements()) {
      Object key = enumeration.nextElement();
      ts.setStateValue(key.toString(), props.get(key).toString());
    }
  }

  @Override
  public String generateName() {
    StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);

    if (!StringUtils.isEmpty(fileName)) {
      int lastDividerIdx = fileName.lastIndexOf(File.separator);
      if ((lastDividerIdx == -1) && (File.separatorChar != '/')) {
        lastDividerIdx = fileName.lastIndexOf("/");
      }
      if (lastDividerIdx == -1) {
        buf.append(ModuleCore.resources.get("autogen.test.PropReaderNode.str.3")).append(fileName);
      } else {
        buf.append(ModuleCore.resources.get("autogen.test.PropReaderNode.str.3")).append(fileName.substring(lastDividerIdx + 1));
      }
    }
    return buf.toString();
  }

  @Override
  public boolean isGeneratedName(String name) {
    return super.isGeneratedName(name) || DEFAULT_STEP_NAME.equals(name);
  }

}
