/*
 * Records where and by whom a model archive was made (creation time, host, source project root,
 * optional suite project root, optional author) and turns it into XML and back. The
 * package-private constructor captures the current host and time for a new archive, and writeXML
 * streams those values out. The stream constructor parses that XML back, and the File constructor
 * additionally sets the suite root, which the parser never reads. addToLaunchState exports the
 * same values keyed by the XML tag names.
 */
package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class ModelArchiveAuditInfo implements Serializable {
    /**
     * Resolved once when the class loads and used only to rebuild the author from the XML embedded
     * in the user block.
     */
    private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);

    @SuppressWarnings("hiding")
    private static final Log log = LogFactory.getLog(ModelArchiveAuditInfo.class.getName());

    private static final long serialVersionUID = -9034254132193216056L;
    @NonNls
    private static final String MAR_AUDIT_INFO = "MAR_AUDIT_INFO"; //$NON-NLS-1$
    @NonNls
    private static final String CREATION_DATE = "LISA_MAR_CREATE_DATE"; //$NON-NLS-1$
    @NonNls
    private static final String HOST_NAME = "LISA_HOST_NAME"; //$NON-NLS-1$
    @NonNls
    private static final String SOURCE_PROJECT_ROOT = "LISA_SOURCE_PROJ_ROOT"; //$NON-NLS-1$
    @NonNls
    private static final String SUITE_PROJECT_ROOT = "LISA_SUITE_PROJ_ROOT"; //$NON-NLS-1$
    @NonNls
    private static final String USER_DATA = "LISA_USER_INFO"; //$NON-NLS-1$
    @NonNls
    private static final String USER_DATA_ENC = "LISA_USER_INFO_ENC"; //$NON-NLS-1$
    /**
     * Package-visible because ModelArchive uses this both as the archive entry name and as the
     * file name looked up in a project directory or its parent.
     */
    @NonNls
    static final String ENTRY_NAME = ".maraudit"; //$NON-NLS-1$

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, built from a
     * pattern taken from the resource bundle after undoPseudoL10N.
     */
    private static final ThreadLocal<SimpleDateFormat> TS_FMT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleCore.resources
                                                                              .get("autogen.model.mar.ModelArchiveAuditInfo.str.6"))); //$NON-NLS-1$
        }
    };

    private String hostName;
    private String createDate;
    private String sourceProjectRoot;
    private String suiteProjectRoot;
    private User author;

    /**
     * The suite project root stays null here; host and timestamp are taken at the moment of
     * construction.
     */
    ModelArchiveAuditInfo(String projectRoot, User author) {
        this.hostName = OSUtils.getHostName();
        this.createDate = TS_FMT.get().format(new Date());
        this.sourceProjectRoot = projectRoot;
        this.author = author;
    }

    /**
     * XML parse errors propagate as IOException or SAXException. A failure while rebuilding the
     * user is only logged and leaves author null, so a bad user block does not reject the whole
     * record.
     */
    public ModelArchiveAuditInfo(InputStream inputStream) throws IOException, SAXException {
        Document doc = XMLUtils.openXMLDoc(inputStream, false);
        Element root = doc.getDocumentElement();
        createDate = XMLUtils.findChildGetItsText(root, CREATION_DATE);
        hostName = XMLUtils.findChildGetItsText(root, HOST_NAME);
        sourceProjectRoot = XMLUtils.findChildGetItsText(root, SOURCE_PROJECT_ROOT);
        String data = XMLUtils.findEncryptedChildGetItsText(root, USER_DATA_ENC, USER_DATA);
        if (data != null) {
            try {
                Document thedoc = XMLUtils.openXMLDocFromStrBuffer(data, false);
                author = ACL_HELPER.getUserFromXML(thedoc.getDocumentElement());
            }
            catch (Exception e) {
                log.warn("Error getting user information from the mar file", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * The whole file is read into memory first. The suite root is assigned after delegation
     * because the stream constructor leaves it null.
     */
    public ModelArchiveAuditInfo(File auditInfoFile, String suiteProjectRoot) throws IOException, SAXException {
        // delegate to the InputStream constructor above
        this(new ByteArrayInputStream(Files.readAllBytes(auditInfoFile.toPath())));
        this.suiteProjectRoot = suiteProjectRoot;
    }

    public User getUser() {
        return author;
    }

    public String getHost() {
        return hostName;
    }

    public String getTime() {
        return createDate;
    }

    public String getSourceProjectRoot() {
        return sourceProjectRoot;
    }

    public String getSuiteProjectRoot() {
        return suiteProjectRoot;
    }

    /**
     *
     * @param out PrintWriter
     */
    public void writeXML(PrintWriter out) {
        // Output order is header, root tag, date, host, the optional project roots, the optional
        // user block, then the closing tag. Date and host are written even when null, while null
        // roots and a null author are skipped.
        XMLUtils.streamXMLHeader(out);
        out.println(""); //$NON-NLS-1$
        XMLUtils.streamOpenTag(out, MAR_AUDIT_INFO);
        XMLUtils.streamTagAndChild(out, CREATION_DATE, createDate);
        XMLUtils.streamTagAndChild(out, HOST_NAME, hostName);
        if (sourceProjectRoot != null) {
            XMLUtils.streamTagAndChild(out, SOURCE_PROJECT_ROOT, sourceProjectRoot);
        }
        if (suiteProjectRoot != null) {
            XMLUtils.streamTagAndChild(out, SUITE_PROJECT_ROOT, suiteProjectRoot);
        }

        if (author != null) {
            // The author is serialised into a string first, so a failure there or during
            // encryption is logged and only the user block is left out.
            StringWriter s = new StringWriter();
            PrintWriter p = new PrintWriter(s);
            try {
                author.writeXML(p);
                p.flush();
                p.close();
                String thedata = s.toString();
                XMLUtils.streamTagAndEncryptedChild(out, USER_DATA_ENC, USER_DATA, thedata);

            }
            catch (Exception e) {
                log.warn("Couldn't create the user data, or encrypt it, and add it to the MAR audit info. ", e); //$NON-NLS-1$
            }
        }
        // The root is closed whether or not the user block succeeded.
        XMLUtils.streamCloseTag(out, MAR_AUDIT_INFO);
        out.flush();
    }

    /**
     * Keys match the XML tag names, but the author goes in as the User object itself under the
     * plain user-data key rather than as encrypted text.
     */
    public void addToLaunchState(Map<String, Object> launchState) {
        launchState.put(HOST_NAME, hostName);
        launchState.put(CREATION_DATE, createDate);
        if (sourceProjectRoot != null) {
            launchState.put(SOURCE_PROJECT_ROOT, sourceProjectRoot);
        }
        if (suiteProjectRoot != null) {
            launchState.put(SUITE_PROJECT_ROOT, suiteProjectRoot);
        }
        if (author != null) {
            launchState.put(USER_DATA, author);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ModelArchiveAuditInfo"); //$NON-NLS-1$
        builder.append(" [hostName="); //$NON-NLS-1$
        builder.append(hostName);
        builder.append(", createDate="); //$NON-NLS-1$
        builder.append(createDate);
        builder.append(", sourceProjectRoot="); //$NON-NLS-1$
        builder.append(sourceProjectRoot);
        builder.append(", suiteProjectRoot="); //$NON-NLS-1$
        builder.append(suiteProjectRoot);
        builder.append(", user="); //$NON-NLS-1$
        builder.append(author);
        builder.append("]"); //$NON-NLS-1$
        String ret = builder.toString();
        return ret;
    }
}
