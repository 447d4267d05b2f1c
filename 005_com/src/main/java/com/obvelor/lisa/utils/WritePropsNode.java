/*
 * Appends one delimited row of property values to a file each time the step executes, and first
 * writes a header row of the property keys when the file is missing or empty. initialize reads the
 * settings from XML, and writeSubXML writes them back without the default values. In execute, a
 * static lock guards a static cache of log4j loggers keyed by resolved file name. Each logger
 * carries a LoggerFileAppender whose layout emits the bare message, so the row built by writeRow
 * lands in the file verbatim. The appender's file is closed after every row and reopened on the
 * next execution.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.Utilities;
import com.obvelor.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

@Step(moduleKey = "com.obvelor.lisa.core.ModuleCore", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.prop2file", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.prop2file.lg", category = "utilNodes", nameKey = "com.obvelor.lisa.utils.WritePropsNode.name", descriptionKey = "com.obvelor.lisa.utils.WritePropsNode.description", controller = "com.obvelor.lisa.utils.WritePropsNodeController", editor = "com.obvelor.lisa.utils.WritePropsNodeEditor")
public class WritePropsNode extends TestNode implements PropertyUser {
    @NonNls
    public static final String FILE_PARAM     = "file"; //$NON-NLS-1$
    @NonNls
    public static final String ENCODING_PARAM = "encoding"; //$NON-NLS-1$
    @NonNls
    public static final String BOM_PARAM      = "bom"; //$NON-NLS-1$
    @NonNls
    public static final String DELIM_PARAM    = "delim"; //$NON-NLS-1$
    @NonNls
    public static final String LINE_END_PARAM = "lineEnd"; //$NON-NLS-1$
    @NonNls
    public static final String PROPS_PARAM    = "props"; //$NON-NLS-1$
    @NonNls
    public static final String DEFAULT_DELIM  = ","; //$NON-NLS-1$

    /**
     * Path template; property references in it are resolved on each execute.
     */
    private String file;
    private String encoding;
    private boolean includeBOM;
    private String delim;
    private LineEnd lineEnd;
    /**
     * Ordered key/value list: the keys form the header, the values form each row, and columns
     * follow list order.
     */
    private ParameterList properties;

    private Map<String, ReentrantLock> innerLocks = new ConcurrentHashMap<>();
    private ReentrantLock outerLock = new ReentrantLock();

    /**
     * Static, so every instance of the step serializes its logger lookup, header write and row
     * write through this one lock.
     */
    private static Lock appendersLock = new ReentrantLock();
    /**
     * Keyed by file name after property substitution, so steps that resolve to the same path share
     * one logger and appender.
     */
    private static Map<String, Logger> loggers = new ConcurrentHashMap<>();

    
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    private static final Log logger = LogFactory.getLog(WritePropsNode.class);
    /**
     * Constructor
     */
    public WritePropsNode() {
        // These defaults are the values that writeSubXML leaves out and initialize restores when
        // their tags are absent.
        file      = null;
        encoding  = null;
        includeBOM= false;
        delim     = DEFAULT_DELIM;
        lineEnd   = LineEnd.PLATFORM;
    }

    public Object clone()
      throws CloneNotSupportedException {
    	WritePropsNode n = (WritePropsNode)super.clone();
    	// super.clone copies the field reference, so the copy gets its own list from
    	// ParameterList.clone instead of sharing the original's.
    	if (getProperties() != null)
          n.setProperties((ParameterList)getProperties().clone());
        return n;
    }

    public boolean isQuietTheDefault() {
        return true; // this is a quiet thing by default
    }

    /*
     * @see com.obvelor.lisa.test.TestNode#getTypeName()
     */
    public String getTypeName() { return ModuleLegacy.resources.get("test.writeps.typeNameMsg"); }

    // getters / setters
    public String getFile() { return file; }
    public void setFile(final String file) {
        this.file = file;
    }

    public String getEncoding() { return encoding; }
    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    public boolean isIncludeBOM() { return includeBOM; }
    public void setIncludeBOM(final boolean includeBOM) {
        this.includeBOM = includeBOM;
    }

    public String getDelim() { return delim; }
    public void setDelim(final String delim) {
        this.delim = delim;
    }

    public LineEnd getLineEnd() { return lineEnd; }
    public void setLineEnd(final LineEnd lineEnd) {
        this.lineEnd = lineEnd;
    }

    public ParameterList getProperties() {
        // Created lazily, so callers never receive null.
        if (properties == null)
            properties = new ParameterList();
        return properties;
    }
    public void setProperties(final ParameterList props) {
        properties = props;
    }

    

    /*
     * @see com.obvelor.lisa.test.TestNode#execute(com.obvelor.lisa.test.TestExec)
     */
    public void execute(final TestExec ts) {
        // The resolved name is also the cache key and the path opened below.
        String fname = ts.parseInState(file);
        ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), fname);

        Charset charset = StreamHelp.getCharset(encoding);
        // DEFAULT and AUTO are markers rather than real encodings, so they are swapped for the
        // concrete default before they reach the appender or the header writer.
        if (StreamHelp.DEFAULT_CHARSET == charset || StreamHelp.AUTO_CHARSET == charset)
            charset = StreamHelp.DEFAULT_CHARSET_IMPL;

        Logger l = null;

        // Held until the finally at the end, so the early returns release it too.
        appendersLock.lock();
        try {
            l = loggers.get(fname);
            if (l == null) {
                l = createLoggerFor(fname, charset);
                // Null means the appender could not open the file for append; the step raises an
                // error event and writes nothing.
                if (l == null) {
                    logger.error(new FileNotFoundException("Cannot write to the file \"" + fname + "\" because it is " +
                            "locked or there are insufficient permissions"));
                    ts.raiseEvent(TestEvent.EVENT_ERROR, getName(),
                            ModuleCore.resources.get("step.WritePropsNode.file.nonwritable", fname));
                    return;
                } else {
                    loggers.put(fname, l);
                }
            } else {
                // A cached logger's appender was closed at the end of the previous run, so setting
                // the encoding and calling activateOptions reopens the file with this run's
                // charset.
                LoggerFileAppender fa = (LoggerFileAppender)l.getAppender(getAppenderNameByLogName(getLogNameByFileName(fname)));
                if (fa != null) {
                    fa.setEncoding(charset.name());
                    fa.activateOptions();

                    // Same writability test as in createLoggerFor; dropping the cache entry makes
                    // the next run rebuild the logger from scratch.
                    if (fa.getFile() == null || !fa.getAppend()) {
                        fa.closeFiles();
                        loggers.remove(fname);

                        logger.error(new FileNotFoundException("Cannot write to the file \"" + fname + "\" because it is " +
                                "locked or there are insufficient permissions"));
                        ts.raiseEvent(TestEvent.EVENT_ERROR, getName(),
                                ModuleCore.resources.get("step.WritePropsNode.file.nonwritable", fname));
                        return;
                    }
                }
            }

        // first special case; file does not exist: write Header
        synchronized (this) {
            File f = new File(fname);
            // A zero-length file counts as missing, so an empty file still gets a header.
            boolean exists = f.exists() && (f.length() > 0);
            if (!exists) {
                // Append mode keeps existing bytes; the BOM goes straight to fos before the
                // buffered writer flushes the header, so the BOM comes first.
                try (FileOutputStream fos = new FileOutputStream(fname, true);
                     Writer out = new BufferedWriter(new OutputStreamWriter(fos, charset));) {
                    if (includeBOM)
                        StreamHelp.writeBOM(charset.name(), fos);
                    writeHeader(ts, fname, out);
                } catch (Exception e) {
                    // A header failure is reported, but the row below is still written.
                    ts.raiseEvent(TestEvent.EVENT_ERROR,
                            name,
                            LisaException.exceptionToString(
                                    ModuleCore.resources.get("autogen.utils.WritePropsNode.str.1", fname),
                                    name,
                                    e.getMessage(),
                                    e));
                }
            }

            // The row goes through the per-file logger and its appender, not through the header
            // writer, which is already closed here.
            String line = writeRow(ts, l);
            // and remember what we wrote (put this into the response message)
            ts.setLastResponse(line);
            f = null;
        }

        // Closing after each row keeps the file from being held open between executions; the
        // appender stays attached to its logger for reuse.
        LoggerFileAppender fa = (LoggerFileAppender)l.getAppender(getAppenderNameByLogName(getLogNameByFileName(fname)));
        if (fa != null) {
            fa.closeFiles();
        }
        } finally {
            appendersLock.unlock();
        }
    }

    /**
     * Underscores, path separators, drive colons and spaces become two-character codes starting
     * with an underscore to build a log4j logger name; "C:\\out\\a b.csv" becomes
     * "C_c_bout_ba_wb.csv". Different paths map to different names.
     */
    private String getLogNameByFileName(final String fname) {
        // Underscores are escaped first; otherwise the underscores added by the later replacements
        // would be escaped again.
        String logName = fname.replace("_", "_u");
        logName = logName.replace("/", "_s");
        logName = logName.replace("\\", "_b");
        logName = logName.replace(":", "_c");
        logName = logName.replace(" ", "_w");
        return logName;
    }

    private String getAppenderNameByLogName(final String logName) {
        // execute and createLoggerFor both derive this name, so each finds the same appender on
        // the logger.
        return "writeprops_appender_for_" + logName;
    }

    private Logger createLoggerFor(final String fname, final Charset charset) {
        String logName = getLogNameByFileName(fname);
        // log4j keeps loggers by name for the whole JVM, so an earlier logger for this path comes
        // back, possibly with its appender still attached; hence the lookup below.
        Logger l = Logger.getLogger("writeProps." + logName);
        // With additivity off, rows stay out of ancestor loggers' appenders; INFO level lets the
        // info call in writeRow through.
        l.setAdditivity(false);
        l.setLevel(Level.INFO);

        LoggerFileAppender fa = (LoggerFileAppender) l.getAppender(getAppenderNameByLogName(getLogNameByFileName(fname)));
        if (fa == null) {
            fa = new LoggerFileAppender();
        }
        fa.setFile(fname);
        fa.setName(getAppenderNameByLogName(logName));
        fa.setEncoding(charset.name());
        // The layout returns only the rendered message, with no timestamp or level, and writeRow
        // already appends the line end, so each event is exactly one row.
        fa.setLayout(new Layout() {
            @Override
            public String format(final LoggingEvent loggingEvent) {
                String message = loggingEvent.getRenderedMessage();
                return message;
            }

            @Override
            public boolean ignoresThrowable() {
                return true;
            }

            @Override
            public void activateOptions() {

            }
        });
        fa.getLayout().activateOptions();
        fa.activateOptions();
        // A null file name or non-append mode after activation is treated as the file not being
        // writable.
        if (fa.getFile() != null && fa.getAppend()) {
            l.addAppender(fa);
        } else {
            fa.closeFiles();
            l.removeAppender(fa);
            // Ensures no stale cache entry survives a failed open.
            loggers.remove(fname);

            l = null;
        }

        return l;
    }

    //
    // HELPERS
    //
    /**
     * If we need to create a new file, we need to write out the headers
     * @throws IOException 
     */
    private void writeHeader(final TestExec ts, final String fname, final Writer out) throws IOException {
        // Example: keys "id" and "name" with delimiter "," and LF give "id,name\n"; an empty list
        // writes only the line end. Keys are resolved against state as well.
        final ParameterList pl = getProperties();
        final Enumeration<?> e = pl.terms();

        boolean first = true;
        while(e.hasMoreElements()) {
            Parameter p = (Parameter)e.nextElement();
            if (first) {
                first = false;
            } else {
                out.write(delim);
            }
            out.write(StreamHelp.getEscapedToken(ts.parseInState(p.getKey()), delim));
        }

        out.write(lineEnd.getEndText());
        // Pushes the header through the buffered writer while the stream is still open.
        out.flush();
    }

    /**
     * Write out the key list/values from the ParameterList
     */
    private String writeRow(final TestExec ts, final Logger logger) {
        // The parameter named logger shadows the static commons Log field, so here logger means
        // the per-file log4j logger.
        final ParameterList pl     = getProperties();
        final Enumeration<?> e     = pl.terms();

        final StringBuilder buffer = new StringBuilder();
        boolean first = true;
        while(e.hasMoreElements()) {
            Parameter p = (Parameter)e.nextElement();
            if (first) {
                first = false;
            } else {
                buffer.append(delim);
            }
            // Each value is resolved against state at execution time and escaped against the
            // delimiter, so a value containing the delimiter stays one column.
            buffer.append(StreamHelp.getEscapedToken(ts.parseInState(p.getValue()), delim));
        }

        // The returned text includes the line end, and execute stores it as the last response.
        String result = buffer.append(lineEnd.getEndText()).toString();

        logger.info(result);

        return result;
    }

    /*
     * @see com.obvelor.lisa.test.TestNode#initialize(com.obvelor.lisa.test.TestCase, org.w3c.dom.Element)
     */
    public void initialize(final TestCase ignored, final Element e)
    throws TestDefException {

        if (!Utilities.isJVMVersion14Plus()) {
            // The step refuses to load on a JVM that fails this version check.
            throw new TestDefException(name, ModuleCore.resources.get("autogen.utils.WritePropsNode.str.2"), null);
        }

        file = XMLUtils.findChildGetItsText(e, FILE_PARAM);
        // The file is mandatory; an empty value fails the definition.
        if (StrUtil.isEmpty(file)) {
            throw new TestDefException(name, ModuleCore.resources.get("autogen.utils.WritePropsNode.str.3"), null);
        }
        encoding = XMLUtils.findChildGetItsText(e, ENCODING_PARAM);
        // A missing or unparseable bom tag falls back to false.
        includeBOM = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, BOM_PARAM), false);
        delim = XMLUtils.findChildGetItsText(e, DELIM_PARAM);
        if (StrUtil.isEmpty(delim))
            delim = DEFAULT_DELIM;
        String text = XMLUtils.findChildGetItsText(e, LINE_END_PARAM);
        // valueOf expects the constant name that writeSubXML writes, e.g. "CRLF"; an unknown name
        // throws IllegalArgumentException rather than TestDefException.
        lineEnd = StrUtil.isEmpty(text) ? LineEnd.PLATFORM : LineEnd.valueOf(text);

        // Without a props element the step has no columns and writes only line ends.
        Element pl = XMLUtils.findChildElement(e, PROPS_PARAM);
        if (pl == null) {
            properties = new ParameterList();
        } else {
            properties = new ParameterList(pl);
        }
    }

    /*
     * @see com.obvelor.lisa.test.TestCase#writeSubXML(java.io.PrintWriter)
     */
    public void writeSubXML(final PrintWriter pw) {
        // file and encoding are always written; the other settings appear only when they differ
        // from the defaults that initialize restores.
        XMLUtils.streamTagAndChild(pw, FILE_PARAM, file);
        XMLUtils.streamTagAndChild(pw, ENCODING_PARAM, encoding);
        if (includeBOM)
            XMLUtils.streamTagAndChild(pw, BOM_PARAM, "true");
        if (!DEFAULT_DELIM.equals(delim))
            XMLUtils.streamTagAndChild(pw, DELIM_PARAM, delim);
        if (lineEnd != null && lineEnd != LineEnd.PLATFORM)
            XMLUtils.streamTagAndChild(pw, LINE_END_PARAM, lineEnd.name());

        XMLUtils.streamOpenTag(pw, PROPS_PARAM);
        getProperties().writeXML(pw, 4, false);
        XMLUtils.streamCloseTag(pw, PROPS_PARAM);
    }

    /*
     * @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesReferenced(java.util.Collection)
     */
    public void fillAllPropertiesReferenced(final Collection l) {
        // The file template may itself reference properties.
        PropertyUserUtils.fillGettersFromString(l, file);

        final ParameterList pl = getProperties();
        for (int i = 0; i < pl.size(); i++) {
            final Parameter p = pl.get(i);
            
            //
            // it is okay for keys to be properties, but check that the value isn't empty
            //
            if (StrUtil.isEmpty(p.getValue())) {
                // An empty value is reported, and its key is skipped as well.
                cat.error("Step " + getName() + ": Please enter a proper value for key \"" + p.getKey() + "\" ");
            } else {
                PropertyUserUtils.fillGettersFromString(l, p.getKey());
                // Keys are scanned for references, while the value is added as it stands.
                l.add(p.getValue());
            }
        }
    }

    /*
     * @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesSet(java.util.Collection)
     */
    public void fillAllPropertiesSet(final Collection l) {
    }

    /*
     * @see com.obvelor.lisa.test.TestCase#generateName()
     */
    public String generateName() {
        // Uses the last path segment of the unresolved file, e.g. "/data/out.csv" passes "out.csv"
        // to the message.
        String generatedName = super.generateName();
        if (getFile() != null) {
            File f = new File(getFile());
            generatedName = ModuleCore.resources.get("autogen.utils.WritePropsNode.str.4", f.getName());
        }

        return generatedName;
    }

    //
    // HELPER CLASS
    //
    /**
     * Line terminator written after each header and data row.
     */
    enum LineEnd {
        /**
         * PLATFORM captures line.separator once, when the enum is initialized.
         */
        PLATFORM(ModuleCore.resources.get("step.WritePropsNode.LineEnd.platform"), System.getProperty("line.separator")),
        CRLF(ModuleCore.resources.get("step.WritePropsNode.LineEnd.crlf"), "\r\n"),
        CR(ModuleCore.resources.get("step.WritePropsNode.LineEnd.cr"), "\r"),
        LF(ModuleCore.resources.get("step.WritePropsNode.LineEnd.lf"), "\n");

        private String display;
        private String endText;

        private LineEnd(@NonNls final String display, @NonNls final String endText) {
            this.display = display;
            this.endText = endText;
        }

        String getEndText() { return endText; }

        /**
         * toString gives the localized label for display, while XML persistence uses name().
         */
        public String toString() { return display; }
    }

    /**
     * Subclass of {@link org.apache.log4j.FileAppender}
     * that exposes closing of the underlying file.
     */
    private class LoggerFileAppender extends FileAppender {

        LoggerFileAppender() {
            super();
        }

        /**
         * Exposes the protected closeFile; execute calls it after each row and whenever the file
         * turns out not to be writable.
         */
        public void closeFiles() {
            super.closeFile();
        }
    }
}
