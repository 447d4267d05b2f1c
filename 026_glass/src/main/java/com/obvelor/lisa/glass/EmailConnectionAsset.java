/*
 * Holds the settings for an SMTP connection (host, security mode, port, authentication mode, user,
 * password) and turns them into a configured commons-email HtmlEmail. The fields are filled by
 * readFromXml or by the editor plugin through the setters, and writeToXml saves them again. Before
 * use, evaluate resolves the text fields against the test state, and then createInstance builds
 * the HtmlEmail from the resolved values. The security and authentication integers use the same
 * index order as the editor's combo boxes, so 0 means none or off and 1 means SSL/TLS or password.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.Prefixable;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.mail.HtmlEmail;
import org.w3c.dom.Element;

/**
 * Each I18N key is the module key plus "#" plus an entry name, which is the same form as
 * GlassModule.KEY_PREFIX, so the labels come from the glass module's resource bundle.
 */
@AssetClass(
    tag          = EmailConnectionAsset.TAG,
    type         = EmailConnectionAsset.TYPE,
    categoryI18N = "com.obvelor.lisa.glass.GlassModule#" + "email.connection.asset.class.category",
    typeI18N     = "com.obvelor.lisa.glass.GlassModule#" + "email.connection.asset.class.type",
    classI18N    = "com.obvelor.lisa.glass.GlassModule#" + "email.connection.asset.class.name", 
    descriptionI18N = "com.obvelor.lisa.glass.GlassModule#" + "email.connection.asset.class.description")
public class EmailConnectionAsset implements RuntimeAsset<HtmlEmail>, Prefixable { 

    @NonNls 
    public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";
    @NonNls 
    public static final String CLASS = "com.obvelor.lisa.glass.EmailConnectionAsset";
    @NonNls 
    public static final String TAG = "EmailConnectionAsset";
    @NonNls 
    public static final String TYPE = "org.apache.commons.mail.HtmlEmail";

    /**
     * These child element names are shared by readFromXml and writeToXml, so changing one stops
     * earlier saved assets from reading back.
     */
    private static final String HOST_TAG = "host";
    private static final String SECURITY_TAG = "security";
    private static final String PORT_TAG = "port";
    private static final String AUTHENTICATION_TAG = "authentication";
    private static final String USER_TAG = "user";
    private static final String PASSWORD_TAG = "password";
    private static final String PASSWORD_ENCRYPTED_TAG = "password_enc";
    /**
     * generateName and toString both join the fields in the order user, "@", host, "#", security,
     * ":", port, and toString adds "/" and the encrypted password after the user.
     */
    private static final String GEN_NAME_DELIMITER_1 = "@";
    private static final String GEN_NAME_DELIMITER_2 = "#";
    private static final String GEN_NAME_DELIMITER_3 = ":";
    private static final String PASSWORD_DELIMITER = "/";

    private AssetInfo info;
    private String host;
    /**
     * 0 connects without SSL and 1 turns on SSL on connect; createInstance changes no SSL or port
     * setting for any other value.
     */
    private int security;
    /**
     * The port is kept as text so evaluate can resolve it against the test state, and it is parsed
     * only in createInstance.
     */
    private String port;
    /**
     * 0 is off and 1 is password. createInstance never reads this value; it sets credentials
     * whenever user and password are both non-empty.
     */
    private int authentication;
    private String user;
    private String password;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public AssetInfo getInfo() {
        return info;
    }

    @Override
    public void setInfo(AssetInfo info) {
        this.info = info;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public int getAuthentication() {
        return authentication;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public Asset<HtmlEmail> deepClone() {
        // The copy gets the same AssetInfo reference, while the String and int fields are
        // immutable values, so the two assets can be changed apart except through info.
        EmailConnectionAsset emailAsset = new EmailConnectionAsset();
        emailAsset.setInfo(getInfo());
        emailAsset.setHost(getHost());
        emailAsset.setSecurity(getSecurity());
        emailAsset.setPort(getPort());
        emailAsset.setAuthentication(getAuthentication());
        emailAsset.setUser(getUser());
        emailAsset.setPassword(getPassword());
        return emailAsset;
    }

    @Override
    public String generateName(AssetContext context) {
        StringBuilder sb = new StringBuilder();
        sb.append(user)
            .append(GEN_NAME_DELIMITER_1)
            .append(host)
            .append(GEN_NAME_DELIMITER_2)
            .append(security)
            .append(GEN_NAME_DELIMITER_3)
            .append(port);
        return sb.toString();
    }

    @Override
    public void visitParameters(AssetContext context, TypeModelVisitor tmv) throws LisaException {
    }

    @Override
    public void evaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback callback) throws LisaException {
        // Each text field is replaced by its resolved value, so the unresolved text is gone after
        // this call. security and authentication are ints and are not resolved.
        host = testExec.parseInState(host);
        port = testExec.parseInState(port);
        user = testExec.parseInState(user);
        password = testExec.parseInState(password);
    }

    @Override
    public HtmlEmail createInstance(AssetContext context, @Nullable ProgressCallback callback) throws LisaException {

        // A new HtmlEmail is built on every call from the fields as they are now, so evaluate has
        // to run first for any state references to be resolved.
        HtmlEmail email = new HtmlEmail();

        email.setHostName(host); 

        switch (security){
            case 1:
                email.setSSLOnConnect(true);
                if (StrUtil.isNotEmpty(port)){
                    // In SSL mode the port goes to setSslSmtpPort as text, so this branch never
                    // parses it.
                    email.setSslSmtpPort(port);
                }
                break;
            case 0:
                email.setSSLOnConnect(false);
                if (StrUtil.isNotEmpty(port)) { 
                    // Integer.parseInt throws NumberFormatException for a port that is not
                    // numeric, such as text that evaluate could not resolve, and the exception
                    // leaves this method uncaught.
                    email.setSmtpPort(Integer.parseInt(port));
                }
                break;
            default:
                break;
        }

        // Credentials are set only when both values are non-empty, so a user with no password
        // connects without authentication.
        if (StrUtil.isNotEmpty(user) && StrUtil.isNotEmpty(password)) { 
            email.setAuthentication(user,password);
        }

        return email;
    }

    @Override
    public boolean isInstanceOpen(AssetContext context, HtmlEmail instance, ProgressCallback callback) throws LisaException {

        boolean isOpen = true;

        // A null instance counts as closed. Otherwise the instance is open when getMailSession
        // returns a session, and any exception it throws is wrapped in a LisaException.
        if (instance == null) {
            isOpen = false;
        } else {
            try {
                isOpen = instance.getMailSession() != null;            
            } catch (Exception e) {
                throw new LisaException(e.getMessage(), e);
            }
        }
        return isOpen;
    }

    @Override
    public void closeInstance(AssetContext context, HtmlEmail instance, @Nullable ProgressCallback callback) throws LisaException {
    }

    @Override
    public void verifyEnvironment(AssetContext context, @Nullable ProgressCallback callback) throws LisaException {
        try {
            // The HtmlEmail class is loaded and initialized through the environment's class
            // loader, so a missing commons-email library shows up here as a LisaException.
            Class.forName(TYPE, true, Environment.getClassLoader());
        } catch (Exception e) {
            throw new LisaException(e.getMessage(), e);
        }
    }

    @Override
    public RuntimeScope getDefaultRuntimeScope() {
        return RuntimeScope.GLOBAL;
    }

    @Override
    public RuntimePolicy getRuntimePolicy() {
        return null;
    }

    @Override
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        // A missing child element gives null for the text fields.
        host = XMLUtils.findChildGetItsText(element, HOST_TAG);
        String sec = XMLUtils.findChildGetItsText(element, SECURITY_TAG);
        // A missing security or authentication element falls back to 0, which is plain connection
        // or no authentication. Text that is not numeric makes Integer.valueOf throw
        // NumberFormatException.
        if(sec != null){ 
            security = Integer.valueOf(sec);
        }else{
            security = 0; 
        }
        port = XMLUtils.findChildGetItsText(element, PORT_TAG);
        String auth = XMLUtils.findChildGetItsText(element, AUTHENTICATION_TAG);
        if(auth != null){ 
            authentication = Integer.valueOf(auth);
        }else{
            authentication = 0; 
        }
        user = XMLUtils.findChildGetItsText(element, USER_TAG);
        // The password is read with both the encrypted and the plain tag names, which match the
        // pair that writeToXml passes to streamTagAndEncryptedChild.
        password = XMLUtils.findEncryptedChildGetItsText(element, PASSWORD_ENCRYPTED_TAG, PASSWORD_TAG);
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, HOST_TAG, host);
        // The ints are written as decimal text, which readFromXml turns back with Integer.valueOf.
        XMLUtils.streamTagAndChild(ps, SECURITY_TAG, String.valueOf(security));
        XMLUtils.streamTagAndChild(ps, PORT_TAG, port);
        XMLUtils.streamTagAndChild(ps, AUTHENTICATION_TAG, String.valueOf(authentication));
        XMLUtils.streamTagAndChild(ps, USER_TAG, user);
        XMLUtils.streamTagAndEncryptedChild(ps, PASSWORD_ENCRYPTED_TAG, PASSWORD_TAG, password);
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        return new EmailConnectionAssetEditorPlugin(this,false);
    }

    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        return new EmailConnectionAssetEditorPlugin(this,true);
    }

    @Override
    public String getPrefix(AssetContext context) {
        return "com.obvelor.lisa.glass.email.asset";
    }

    @Override
    public int hashCode() {
        // Every field that equals compares, info included, goes into the hash, so assets that are
        // equal get the same hash code.
        final int prime = 31;
        int result = 1;
        result = prime * result + authentication;
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + ((info == null) ? 0 : info.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        result = prime * result + security;
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Fields are compared one at a time and the method returns false at the first difference.
        // Two null Strings count as equal, and the field order matches hashCode.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EmailConnectionAsset other = (EmailConnectionAsset) obj;
        if (authentication != other.authentication)
            return false;
        if (host == null) {
            if (other.host != null)
                return false;
        } else if (!host.equals(other.host))
            return false;
        if (info == null) {
            if (other.info != null)
                return false;
        } else if (!info.equals(other.info))
            return false;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        if (port == null) {
            if (other.port != null)
                return false;
        } else if (!port.equals(other.port))
            return false;
        if (security != other.security)
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // If encryption throws one of the caught exceptions, the password part stays as the empty
        // string.
        String encPassword = "";
        try {
            encPassword = AESCrypto.encrypt(getPassword());
        } catch (IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            // leave the password part empty when it cannot be encrypted
        }
        // For example, user "bob", host "smtp.example.com", security 0 and port "25" give
        // "bob/<encrypted password>@smtp.example.com#0:25".
        sb.append(user)
            .append(PASSWORD_DELIMITER)
            .append(encPassword)
            .append(GEN_NAME_DELIMITER_1)
            .append(host)
            .append(GEN_NAME_DELIMITER_2)
            .append(security)
            .append(GEN_NAME_DELIMITER_3)
            .append(port);
        return sb.toString();
    }

}
