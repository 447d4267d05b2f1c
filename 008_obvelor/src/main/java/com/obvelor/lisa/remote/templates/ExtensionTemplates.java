/*
 * Builds Java source text for starter extension classes: agent interceptors for capture and for
 * virtual-service recording and hijacking, a JDBC interceptor, and a broker assembly hook. The
 * static initializer fills each template field once. The public getters then join the fields in a
 * fixed order, open part first, method parts in the middle, closing brace last. Templates that
 * contain a {0} slot or quoted braces are passed through MessageFormat. Templates written with
 * plain braces are appended as they stand. The results are strings only; nothing here compiles or
 * loads them.
 */
package com.obvelor.lisa.remote.templates;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FrameUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Source templates for creating Agent and Broker extensions */
public class ExtensionTemplates {

    /** Default name for an extension class */
    private static String DEFAULT_NAME = "@ChangeMe";
  
    /** The end of line character */
    private static final String CR = "\n";

    /** The indent string */
    private static final String INDENT = "\t";

    /**
     * The template fields come in two kinds. PF_AGENT_OPEN, CTR, BLOCK, PRE, POST, XSTREAM, the
     * four VSE record and hijack parts, VSE_XSTREAM, VSE_JDBC and PF_BROKER are MessageFormat
     * patterns, so their literal braces are written as '{' and '}'. The SEND, ENCRYPT, BASELINE,
     * both CLOSE parts and VSE_AGENT_OPEN use bare braces and must only be concatenated. An
     * apostrophe added to a pattern template must be doubled, or MessageFormat will drop it.
     */
    private static String PF_AGENT_OPEN;
    private static String PF_AGENT_CTR;
    private static String PF_AGENT_BLOCK;
    private static String PF_AGENT_PRE;
    private static String PF_AGENT_POST;
    private static String PF_AGENT_XSTREAM;
    private static String PF_AGENT_SEND;
    private static String PF_AGENT_ENCRYPT;
    private static String PF_AGENT_BASELINE;
    private static String PF_AGENT_CLOSE;
    private static String VSE_AGENT_OPEN;
    private static String VSE_AGENT_PRE_RECORD;
    private static String VSE_AGENT_POST_RECORD;
    private static String VSE_AGENT_PRE_HIJACK;
    private static String VSE_AGENT_POST_HIJACK;
    private static String VSE_AGENT_XSTREAM;
    private static String VSE_AGENT_CLOSE;
    private static String VSE_JDBC;
    private static String PF_BROKER;

    static {
      // One builder variable is reassigned to a fresh StringBuilder for each template, so no
      // template carries text over from the one before.
      StringBuilder sb = new StringBuilder();
      sb.append("package com.obvelor.lisa.remote.ext;").append(CR);
      sb.append(CR);
      sb.append("import com.obvelor.lisa.remote.transactions.interceptors.AbstractInterceptor;").append(CR);
      sb.append("import com.obvelor.lisa.remote.transactions.TransactionFrame;").append(CR);
      sb.append("import com.obvelor.lisa.remote.transactions.TransactionConverter;").append(CR);
      sb.append("import com.obvelor.lisa.remote.utils.*;").append(CR);
      sb.append("import com.obvelor.lisa.xstream.*;").append(CR);
      sb.append("import com.obvelor.lisa.xstream.converters.*;").append(CR);
      sb.append("import com.obvelor.lisa.xstream.io.*;").append(CR);
      sb.append(CR);
      sb.append("/** Change the class name below - this will also become your extension name (and the jar manifest entry Agent-Extension) */").append(CR);
      // {0} receives the class name. getPF_AGENT_DEBUG passes a caller name here, while the other
      // getters pass DEFAULT_NAME.
      sb.append("public class {0} extends AbstractInterceptor '{'").append(CR);
      sb.append(CR);
      sb.append(INDENT).append("private final Log m_logger = Log.getLogger(getClass().getName());").append(CR);
      sb.append(CR);
      PF_AGENT_OPEN = sb.toString();

      sb = new StringBuilder();
      // The constructor name is the literal @ChangeMe, not a slot, and is not replaced by
      // MessageFormat. Only the body line {0} is filled, which getPF_AGENT_INCLUDE uses for its
      // intercept call.
      sb.append(INDENT).append("public @ChangeMe() '{'").append(CR);
      sb.append("{0}").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      PF_AGENT_CTR = sb.toString();
      
      sb = new StringBuilder();
      sb.append(INDENT).append("/** Return true to exclude this call from Pathfinder capture */").append(CR);
      // The inserted {0} code runs before the default super call. A generated statement that
      // returns true therefore excludes the call, and every other path falls through to the
      // superclass decision.
      sb.append(INDENT).append("public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) '{'").append(CR);    
      sb.append("{0}").append(CR);
      sb.append(INDENT).append(INDENT).append("return super.block(wayIn, src, spec, clazz, method, signature, args, ret);").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      PF_AGENT_BLOCK = sb.toString();

      sb = new StringBuilder();
      sb.append(INDENT).append("/** Return true to exclude this call from Pathfinder capture */").append(CR);
      sb.append(INDENT).append("public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) '{'").append(CR);
      sb.append("{0}").append(CR);
      sb.append(INDENT).append(INDENT).append("return super.preProcess(frame, src, spec, clazz, method, signature, args, ret);").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      PF_AGENT_PRE = sb.toString();
      
      sb = new StringBuilder();
      sb.append(INDENT).append("/** Return true to exclude this call from Pathfinder capture */").append(CR);
      sb.append(INDENT).append("public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) '{'").append(CR);
      sb.append("{0}").append(CR);
      sb.append(INDENT).append(INDENT).append("return super.postProcess(frame, src, spec, clazz, method, signature, args, ret);").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      PF_AGENT_POST = sb.toString();

      sb = new StringBuilder();
      sb.append(INDENT).append("/** Register custom converters here to control serialization of TransactionFrame payloads */").append(CR);
      sb.append(INDENT).append("public void onNewStream(XStream xs) '{'").append(CR);
      // The scaffold converter's canConvert returns false, so the registered converter claims no
      // type until the user edits it. The priority argument only matters once it does.
      sb.append(INDENT).append(INDENT).append("xs.registerConverter(new TransactionConverter() '{'").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) '{'").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append(INDENT).append("writer.setValue(null);").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("public boolean canConvert(Class type) '{'").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append(INDENT).append("return false;").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("'}'").append(CR);
      sb.append(INDENT).append(INDENT).append("'}', XStream.PRIORITY_VERY_HIGH);").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      PF_AGENT_XSTREAM = sb.toString();
      
      sb = new StringBuilder();
      sb.append(INDENT).append("/** Invoked on the root frame prior to sending it, use this for last minute manipulations */").append(CR);
      // Plain braces are fine here because PF_AGENT_SEND is appended raw. If this text were used
      // as a MessageFormat pattern, the brace would be read as the start of an argument.
      sb.append(INDENT).append("public boolean onSend(TransactionFrame frame) {").append(CR);
      sb.append(INDENT).append(INDENT).append("return true;").append(CR);
      sb.append(INDENT).append("}").append(CR);
      sb.append(CR);
      PF_AGENT_SEND = sb.toString();

      sb = new StringBuilder();
      sb.append(INDENT).append("/** Control encryption decisions here */").append(CR);
      sb.append(INDENT).append("public boolean shouldEncrypt(TransactionFrame frame, String path, String value) {").append(CR);
      sb.append(INDENT).append(INDENT).append("return false;").append(CR);
      sb.append(INDENT).append("}").append(CR);
      sb.append(CR);
      PF_AGENT_ENCRYPT = sb.toString();
      
      sb = new StringBuilder();
      sb.append(INDENT).append("/** Control baselining customizations here */").append(CR);
      sb.append(INDENT).append("public Object onBaseline(TransactionFrame source, TransactionFrame target, Object value) {").append(CR);
      sb.append(INDENT).append(INDENT).append("return value;").append(CR);
      sb.append(INDENT).append("}").append(CR);
      // No trailing blank line is added, because PF_AGENT_CLOSE's brace is meant to follow this
      // method directly.
      PF_AGENT_BASELINE = sb.toString();
      
      sb = new StringBuilder();
      sb.append("}");
      PF_AGENT_CLOSE = sb.toString();

      sb = new StringBuilder();
      sb.append("package com.obvelor.lisa.remote.ext;").append(CR);
      sb.append(CR);      
      sb.append("import com.obvelor.lisa.remote.instrument.Rules;").append(CR);
      sb.append("import com.obvelor.lisa.remote.vse.*;").append(CR);
      sb.append("import com.obvelor.lisa.remote.utils.*;").append(CR);     
      sb.append("import com.obvelor.lisa.xstream.*;").append(CR);
      sb.append("import com.obvelor.lisa.xstream.converters.*;").append(CR);
      sb.append("import com.obvelor.lisa.xstream.io.*;").append(CR);
      sb.append(CR);
      sb.append("/** Change the class name below - this will also become your extension name (and the jar manifest entry Agent-Extension) */").append(CR);
      // Both the class name and the braces are literal. getVSEAGENT appends this part without
      // formatting, so the class name here always stays @ChangeMe.
      sb.append("public class @ChangeMe extends AbstractVSEInterceptor {").append(CR);
      sb.append(CR);
      sb.append(INDENT).append("private final Log m_logger = Log.getLogger(getClass().getName());").append(CR);
      sb.append(CR);
      VSE_AGENT_OPEN = sb.toString();

      sb = new StringBuilder();
      sb.append(INDENT).append("/** Return true to exclude this call from Java VSE capture */").append(CR);
      sb.append(INDENT).append("public boolean onPreRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) '{'").append(CR);    
      sb.append("{0}").append(CR);
      sb.append(INDENT).append(INDENT).append("return super.onPreRecord(frame, src, clazz, method, signature, args, ret);").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      VSE_AGENT_PRE_RECORD = sb.toString();

      sb = new StringBuilder();
      sb.append(INDENT).append("/** Return true to exclude this call from Java VSE capture */").append(CR);
      sb.append(INDENT).append("public boolean onPostRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) '{'").append(CR);
      sb.append("{0}").append(CR);
      sb.append(INDENT).append(INDENT).append("return super.onPostRecord(frame, src, clazz, method, signature, args, ret);").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      VSE_AGENT_POST_RECORD = sb.toString();
      
      sb = new StringBuilder();
      sb.append(INDENT).append("/** Returns the result to override with, Rules.NO_HIJACK to use the live system, or Rules.PROCEED to keep going with VSE */").append(CR);
      sb.append(INDENT).append("public Object onPreHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) throws Exception '{'").append(CR);
      sb.append("{0}").append(CR);
      sb.append(INDENT).append(INDENT).append("return super.onPreHijack(frame, src, clazz, method, signature, args, ret);").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      VSE_AGENT_PRE_HIJACK = sb.toString();

      sb = new StringBuilder();
      sb.append(INDENT).append("/** Returns the result to override with */").append(CR);
      sb.append(INDENT).append("public Object onPostHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) throws Exception '{'").append(CR);
      sb.append("{0}").append(CR);
      sb.append(INDENT).append(INDENT).append("return super.onPostHijack(frame, src, clazz, method, signature, args, ret);").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      VSE_AGENT_POST_HIJACK = sb.toString();

      sb = new StringBuilder();
      sb.append(INDENT).append("/** Register custom converters here to control (de)serialization of VSEFrame payloads */").append(CR);
      sb.append(INDENT).append("public void onNewStream(XStream xs) '{'").append(CR);
      // Unlike the capture-side scaffold, this converter also declares unmarshal, which returns
      // null. It would therefore take part in reading payloads as well as writing them, once
      // canConvert is changed.
      sb.append(INDENT).append(INDENT).append("xs.registerConverter(new Converter() '{'").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) '{'").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append(INDENT).append("writer.setValue(VSEFrame.NULL_TOKEN);").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) '{'").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append(INDENT).append("return null;").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("'}'").append(CR);
      sb.append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("public boolean canConvert(Class type) '{'").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append(INDENT).append("return false;").append(CR);
      sb.append(INDENT).append(INDENT).append(INDENT).append("'}'").append(CR);
      sb.append(INDENT).append(INDENT).append("'}', XStream.PRIORITY_VERY_HIGH);").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      // Ends right after the method's closing brace, so VSE_AGENT_CLOSE's brace lands on the next
      // line.
      VSE_AGENT_XSTREAM = sb.toString();

      sb = new StringBuilder();
      sb.append("}");
      VSE_AGENT_CLOSE = sb.toString();  
      
      sb = new StringBuilder();
      sb.append("package com.obvelor.lisa.remote.ext;").append(CR);
      sb.append(CR);     
      sb.append("import com.obvelor.lisa.remote.instrument.Rules;").append(CR);
      sb.append("import com.obvelor.lisa.remote.transactions.trackers.*;").append(CR);
      sb.append("import com.obvelor.lisa.remote.vse.*;").append(CR);
      sb.append("import com.obvelor.lisa.remote.utils.*;").append(CR);
      sb.append("import com.obvelor.lisa.remote.vse.jdbc.*;").append(CR);
      sb.append("import com.obvelor.lisa.remote.utils.*;").append(CR);
      sb.append("import java.util.*;").append(CR);
      sb.append("import java.sql.*;").append(CR);
      sb.append("import java.math.*;").append(CR);
      sb.append(CR);
      sb.append("/** Change the class name below - this will also become your extension name (and the jar manifest entry Agent-Extension) */").append(CR);
      // The class name stays literal @ChangeMe while {0} holds the method body. getVSEJDBC can
      // therefore fill the body through MessageFormat and rename the class through text
      // replacement, without one step affecting the other.
      sb.append("public class @ChangeMe extends JDBCVSEInterceptor '{'").append(CR);
      sb.append(CR);
      sb.append(INDENT).append("private final Log m_logger = Log.getLogger(getClass().getName());").append(CR);
      sb.append(CR);
      sb.append(INDENT).append("/** Customize resultset, update counts and outparams to return in a MultiDataSet or return a VSE directive (NO_HIJACK, PROCEED, etc...) */").append(CR);
      sb.append(INDENT).append("protected Object onStatementHijack(ConnectionInfo ci, StatementInfo si) '{'").append(CR);
      // No line break follows the slot, because getVSEJDBC already ends every inserted line with
      // CR.
      sb.append("{0}");
      sb.append(INDENT).append("'}'").append(CR);
      sb.append("'}'");
      VSE_JDBC = sb.toString(); 
      
      sb = new StringBuilder();
      sb.append("package com.obvelor.lisa.remote.ext;").append(CR);
      sb.append(CR);    
      sb.append("import com.obvelor.lisa.remote.plumbing.IAssemblyExtension;").append(CR);
      sb.append("import com.obvelor.lisa.remote.transactions.TransactionFrame;").append(CR);
      sb.append("import com.obvelor.lisa.remote.utils.Log;").append(CR);
      sb.append(CR);
      sb.append("/** Change the class name below - this will also become your extension name (and the jar manifest entry Broker-Extension) */").append(CR);
      sb.append("public class @ChangeMe implements IAssemblyExtension '{'").append(CR);
      sb.append(CR);
      sb.append(INDENT).append("private final Log m_logger = Log.getLogger(getClass().getName());").append(CR);
      sb.append(CR);
      sb.append(INDENT).append("/** Returns true if automatic assembly should be bypassed */").append(CR);
      sb.append(INDENT).append("public boolean onTransactionReceived(TransactionFrame frame) '{'").append(CR);
      sb.append("{0}").append(CR);
      // The custom code goes before this fixed return false. Unless that code returns early, the
      // generated hook never asks to bypass automatic assembly.
      sb.append(INDENT).append(INDENT).append("return false;").append(CR);
      sb.append(INDENT).append("'}'").append(CR);
      sb.append("'}'");
      PF_BROKER = sb.toString(); 
    }
    
    /** Returns the default Pathfinder extension */
    public static String getPFAGENT() {
      // Joins all capture-agent parts with a "// customize code here" stub at double indent.
      // XSTREAM is formatted with an empty argument even though it has no slot, because formatting
      // is what turns its quoted '{' into real braces. SEND, ENCRYPT and BASELINE are appended
      // raw.
      return MessageFormat.format(PF_AGENT_OPEN, DEFAULT_NAME) +
             MessageFormat.format(PF_AGENT_BLOCK, INDENT + INDENT + "// customize code here") +
             MessageFormat.format(PF_AGENT_PRE, INDENT + INDENT + "// customize code here") +
             MessageFormat.format(PF_AGENT_POST, INDENT + INDENT + "// customize code here") +
             MessageFormat.format(PF_AGENT_XSTREAM, "") + 
             PF_AGENT_SEND + 
             PF_AGENT_ENCRYPT + 
             PF_AGENT_BASELINE + 
             PF_AGENT_CLOSE;
    }

    /** Returns the exclude version of the default Pathfinder extension */
    public static String getPF_AGENT_EXCLUDE(List<TransactionFrame> frames) {
      // Builds a class whose block and postProcess methods return true for each listed frame. The
      // block method and the post method are then placed between the open and close parts. The
      // constructor and preProcess parts are left out.
      StringBuilder block = new StringBuilder();
      StringBuilder post = new StringBuilder();
      // Both maps collapse duplicates before any statement is written. Block statements are keyed
      // by class plus "." plus method. Post statements are keyed by the frame's display text. For
      // two frames with class A, method m and different displays, the output has one block
      // statement and two post statements. On a key collision, the later frame replaces the
      // earlier one.
      Map<String, TransactionFrame> blockIndexes = new HashMap<>();
      Map<String, TransactionFrame> postIndexes = new HashMap<>();
      for (TransactionFrame frame : frames) {
        blockIndexes.put(frame.getClassName() + "." + frame.getMethod(), frame);
        postIndexes.put(frame.getDisplay(), frame);
      }
      // HashMap iteration order is unspecified, so the order of the generated if statements may
      // differ from the input order. Each statement returns on its own, so the order does not
      // change which calls are excluded. An empty frame list leaves both method bodies with only
      // their super call.
      for (TransactionFrame frame : blockIndexes.values()) {
       block.append(INDENT).append(INDENT).append(getBlockExclusionStatement(frame)).append(CR);
      }
      for (TransactionFrame frame : postIndexes.values()) {
       post.append(INDENT).append(INDENT).append(getPostExclusionStatement(frame)).append(CR);
      }
      // The accumulated statements go in as MessageFormat arguments, which are inserted verbatim.
      // Braces inside them need no quoting, unlike the pattern text around them.
      return MessageFormat.format(PF_AGENT_OPEN, DEFAULT_NAME) +
             MessageFormat.format(PF_AGENT_BLOCK, block.toString()) +
             MessageFormat.format(PF_AGENT_POST, post.toString()) + 
             PF_AGENT_CLOSE;
    }

    /** Returns the include version of the default Pathfinder extension */
    public static String getPF_AGENT_INCLUDE(String clazz, String method, String signature) {
      // The constructor registers interception with super.intercept for the given class, method
      // and signature. The preProcess and postProcess bodies wrap a customize stub in a guard that
      // tests only class and method names, so overloads with other signatures also enter it. The
      // three strings are pasted between quotes as they are.
      return MessageFormat.format(PF_AGENT_OPEN, DEFAULT_NAME) +
             MessageFormat.format(PF_AGENT_CTR, INDENT + INDENT + "super.intercept(\"" + clazz + "\", \"" + method + "\", \"" + signature + "\");") +
             MessageFormat.format(PF_AGENT_PRE, 
                                  INDENT + INDENT + "if (clazz.equals(\"" + clazz + "\") && method.equals(\"" + method + "\")) {" + CR + INDENT + INDENT + INDENT + "// customize code here" + CR + INDENT + INDENT + "}" + CR) +
             MessageFormat.format(PF_AGENT_POST, 
                                  INDENT + INDENT + "if (clazz.equals(\"" + clazz + "\") && method.equals(\"" + method + "\")) {" + CR + INDENT + INDENT + INDENT + "// customize code here" + CR + INDENT + INDENT + "}" + CR) +
             PF_AGENT_CLOSE;
    }

    /** Returns a variation of the default Pathfinder extension whose pre and post
     * processing return false for the class and method of the given frame.
     */
    public static String getPF_AGENT_DEBUG(String name, TransactionFrame frame) {
      // Uses the caller's name as the class name. Any call whose class and method match the frame
      // returns false from both pre and post processing before the super call runs. Other calls
      // still reach the superclass.
      return MessageFormat.format(PF_AGENT_OPEN, name) +
             MessageFormat.format(PF_AGENT_PRE, 
                                  INDENT + INDENT + "if (clazz.equals(\"" + frame.getClassName() + "\") && method.equals(\"" + frame.getMethod() + "\")) {" + CR + INDENT + INDENT + INDENT + "return false;" + CR + INDENT + INDENT + "}" + CR) +
             MessageFormat.format(PF_AGENT_POST, 
                                  INDENT + INDENT + "if (clazz.equals(\"" + frame.getClassName() + "\") && method.equals(\"" + frame.getMethod() + "\")) {" + CR + INDENT + INDENT + INDENT + "return false;" + CR + INDENT + INDENT + "}" + CR) + 
             PF_AGENT_CLOSE;
    }
    
    /** Returns the block statement used by the exclude template */
    private static String getBlockExclusionStatement(TransactionFrame frame) {
      // The pattern text quotes its braces so that only {0} and {1} are substituted. The result is
      // an if statement that returns true, with the inner line indented three levels and the
      // closing brace indented two levels, matching how getPF_AGENT_EXCLUDE places it.
      return MessageFormat.format("if (clazz.equals(\"{0}\") && method.equals(\"{1}\")) '{'\n" + INDENT + INDENT + INDENT + "return true;\n" + INDENT + INDENT + "'}'", 
                                  frame.getClassName(), frame.getMethod());
    }

    /** Returns the post statement used by the exclude template */
    private static String getPostExclusionStatement(TransactionFrame frame) {
      // The generated test matches all four fields: category, class name, method and display text.
      // The string from FrameUtils.getCategoryFieldName is placed after "TransactionFrame.", so
      // the generated code compares the category against a TransactionFrame member of that name.
      return MessageFormat.format("if (frame.getCategory() == TransactionFrame.{0} && frame.getClassName().equals(\"{1}\") && frame.getMethod().equals(\"{2}\") && frame.getDisplay().equals(\"{3}\")) '{'\n" + INDENT + INDENT + INDENT + "return true;\n" + INDENT + INDENT + "'}'",
                                  FrameUtils.getCategoryFieldName(frame.getCategory()), frame.getClassName(), frame.getMethod(), frame.getDisplay());
    }
    
    /** Returns the default VSE extension */    
    public static String getVSEAGENT() {
      // The open part is appended raw, because it has bare braces and no name slot. Each hook gets
      // a customize stub. XSTREAM is formatted with an empty argument only so that its quoted
      // braces are unescaped.
      return VSE_AGENT_OPEN + 
             MessageFormat.format(VSE_AGENT_PRE_RECORD, INDENT + INDENT + "// customize code here") +
             MessageFormat.format(VSE_AGENT_POST_RECORD, INDENT + INDENT + "// customize code here") +
             MessageFormat.format(VSE_AGENT_PRE_HIJACK, INDENT + INDENT + "// customize code here") +
             MessageFormat.format(VSE_AGENT_POST_HIJACK, INDENT + INDENT + "// customize code here") +
             MessageFormat.format(VSE_AGENT_XSTREAM, "") + 
             VSE_AGENT_CLOSE;
    }
    
    /** Returns the default JDBC extension */
    public static String getVSEJDBC() {
      // The sample body is all comments except the final return null. Each line ends with CR so
      // that getVSEJDBC's split yields one indented line per entry.
      StringBuilder sb = new StringBuilder();
      sb.append("// customize here, e.g.:").append(CR);
      sb.append("// if (ci.isOracle() && si.getSql().contains(\"SELECT * FROM BOB\")) {").append(CR);
      sb.append("//     List rows = new ArrayList();").append(CR);
      sb.append("//     rows.add(new Object[] { \"hello\", \"world\" });").append(CR);
      sb.append("//     MultiDataSet mds = new MultiDataSet();").append(CR);
      sb.append("//     mds.addDataSet(new DataSet(new String[] { \"col1\", \"col2\" }, rows));").append(CR);
      sb.append("//     return mds;").append(CR);
      sb.append("// }").append(CR);
      sb.append("return null;").append(CR);
      // A null name keeps the @ChangeMe placeholder in the result.
      return getVSEJDBC(null, sb.toString());
    }
    
    /** Returns the default JDBC extension with the given custom code and class name */
    public static String getVSEJDBC(String name, String code) {
      StringBuilder sb = new StringBuilder();
      // The code must not be null, since split is called on it. The split removes trailing empty
      // strings: "a\nb\n" gives two lines, while an empty code string gives a single empty line,
      // which still receives two tab indents.
      for (String line : code.split(CR)) {
        sb.append(INDENT).append(INDENT).append(line).append(CR);
      }
      // The indented body is a MessageFormat argument, so braces or apostrophes in user code are
      // inserted unchanged and are not parsed as pattern syntax.
      String ret = MessageFormat.format(VSE_JDBC, sb.toString());
      if (name != null) {
        // The class is renamed after formatting, by plain replace on the finished text. Any
        // @ChangeMe inside the custom code is renamed too.
        ret = ret.replace(DEFAULT_NAME, name);
      }
      return ret;
    }
    
    /** Returns the default Broker extension */
    public static String getPFBROKER() {
      // Only the onTransactionReceived body is filled. The class keeps the literal @ChangeMe name,
      // because this template has no name slot.
      return MessageFormat.format(PF_BROKER, INDENT + INDENT + "// customize code here");
    }
}
