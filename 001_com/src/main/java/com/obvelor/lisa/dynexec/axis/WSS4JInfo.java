/*
 * Holds a WS-Security setup as an ordered array of SecurityHeader objects and turns it into chains
 * of WSS4J Axis handlers. Each header is marked as outgoing or incoming and holds
 * SecurityHeaderItem entries such as username tokens, timestamps, signatures, encryption and SAML
 * tokens. set() reads the setup from XML, upgrading the older flat layouts and an older wsseInfo
 * element into this header model, and writeXML() always writes the newest layout.
 * processHandlerConfig builds one LisaDoAllSender per enabled outgoing item, and
 * processHandlerConfigResponse builds one LisaWSDoAllReceiver per incoming header; each item adds
 * its WSS4J action word and options, and the handlers read passwords and keystores back from the
 * items they hold. inverse() mirrors a setup for the other side of the exchange, and WSSRemover
 * can strip the Security header from a response once it has been processed.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.SslCertInfo;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.wss.SecurityHeaderLayout;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.SecurityUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.TypeSafeEnum;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SOAPPart;
import org.apache.axis.client.Call;
import org.apache.axis.handlers.BasicHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.axis.security.WSDoAllReceiver;
import org.apache.ws.axis.security.WSDoAllSender;
import org.apache.ws.axis.security.handler.WSDoAllHandler;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.BouncyCastle;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.saml.AssertionWrapper;
import org.apache.ws.security.saml.OpenSAMLUtil;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * WS-Security configuration based on WSS4J. <b/>Note:</b> The user for signature is retrieved from the setup of the
 * signature key store.
 */
@SuppressWarnings({"ClassWithMultipleLoggers"})
public class WSS4JInfo implements Serializable, CloneImplemented, AxisCallHandlerConfigurator, PropertyUser {
    @NonNls
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String copyrightNotice =
            "Copyright 2013 Example Vendor Ltd.  All rights reserved";

    /**
     * Logger
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WSS4JInfo");

    // xml
    /**
     * Initial schema version
     */
    public static final String VERSION_1 = "1";
    /**
     * Second schema version
     */
    public static final String VERSION_2 = "2";
    /**
     * Third schema version
     */
    public static final String VERSION_3 = "3";
    /**
     * Fourth schema version
     */
    public static final String VERSION_4 = "4";
    /**
     * Latest schema version
     */
    public static final String VERSION_5 = "5";
    // Version written by writeXML and the dividing line in set(): a stored version numerically
    // equal to or above it is read as a list of wssecurity header elements, and anything below it
    // goes through one of the upgrade branches.
    private static final String LATEST_XML_VERSION = VERSION_5;
    // Root element that set() looks for under the given parent and that writeXML opens; when it is
    // absent, set() falls back to reading an older wsseInfo element instead.
    private static final String TAG_WSS4J = "wss4jInfo";
    // In the newest layout there is one such element per SecurityHeader; in versions 3 and 4 a
    // single element of this name holds every setting as flat flags and child elements.
    private static final String TAG_WSSEC = "wssecurity";
    private static final String TAG_VERSION = "version";
    /**
     * Enabled XML tag
     */
    public static final String TAG_ENABLED = "enabled";
    // Read with Boolean.valueOf wherever it appears (header element, flat wssecurity element,
    // version 2 token element, version 1 root), so a missing tag means false.
    private static final String TAG_MUST_UNDERSTAND = "must";
    // Only read when the stored version is the newest one; set() then uses false for a missing
    // tag.
    private static final String TAG_WSI_BSP = "wsi-bsp";

    // Role text of a header; at handler-building time it is passed through ts.parseInState and,
    // when the result is non-empty, becomes the handler's actor option.
    private static final String TAG_ACTOR_ROLE = "role";
    // Flag names of the flat version 3 and 4 layout; set() turns each flag that reads true into a
    // separate item in the outgoing or incoming header while upgrading.
    private static final String TAG_TIMESTAMP_OLD = "timestamp";
    private static final String TAG_TIMESTAMP_REC_OLD = "timestampRec";
    private static final String TAG_NONCE = "nonce";
    private static final String TAG_SIGNATURE_CONFIRMATION_OLD = "signatureConfirmation";
    // Shared by the version 3/4 upgrade and by TimestampRec; when the text is missing, both read
    // it as not strict.
    private static final String TAG_STRICT_TIMESTAMP = "strictTimestamp";
    // Shared by the upgrade path, Timestamp, TimestampRec and UsernameToken; each reader uses true
    // when the tag is missing.
    private static final String TAG_USE_MS_TIMESTAMP = "useMsTimestamp";
    private static final long serialVersionUID = 4864566507684884341L;

    // Key transport choices; each instance pairs a display text taken from the module resources
    // with the XML Encryption algorithm URI passed as its value. Encryption starts with RSA15's
    // name() as its transport.
    public static class EncryptionKeyTransports extends TypeSafeEnum {
        /**
         * KeyTransport Type - RSA15
         */
        public static EncryptionKeyTransports KEYTRANSPORT_RSA15 =
                new EncryptionKeyTransports(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyTransports.str.0"),
                        "http://www.w3.org/2001/04/xmlenc#rsa-1_5");

        /**
         * KeyTransport Type - RSA OAEP
         */
        public static EncryptionKeyTransports KEYTRANSPORT_RSAOEP =
                new EncryptionKeyTransports(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyTransports.str.1"),
                        "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");

        /**
         * Private, so instances are only created inside this file, as the static fields above.
         */
        private EncryptionKeyTransports(final String display, @NonNls final String value) {
            super(display, value);
        }

        /**
         * Looks up the instance whose value matches through TypeSafeEnum.resolve; an unknown value
         * gives null instead of passing on the InvalidObjectException, so callers must check for
         * null.
         */
        public static EncryptionKeyTransports valueOf(@NonNls final String value) {
            try {
                return (EncryptionKeyTransports) resolve(EncryptionKeyTransports.class, value);
            } catch (InvalidObjectException e) {
                return null;
            }
        }
    }

    // XML Signature algorithm choices, each pairing a resource display text with its algorithm
    // URI; Signature uses SHA1RSA's name() as its default algorithm when none is stored.
    public static class SignatureAlgorithms extends TypeSafeEnum {
        /**
         * Digital Signature Algorithm - DSA-SHA1
         */
        public static SignatureAlgorithms SHA1DSA = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.0"),
                "http://www.w3.org/2000/09/xmldsig#dsa-sha1");

        /**
         * Digital Signature Algorithm - RSA-SHA1
         */
        public static SignatureAlgorithms SHA1RSA = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.1"),
                "http://www.w3.org/2000/09/xmldsig#rsa-sha1");

        /**
         * Digital Signature Algorithm - RSA-MD5
         */
        public static SignatureAlgorithms RSA_MD5 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.2"),
                "http://www.w3.org/2001/04/xmldsig-more#rsa-md5");

        /**
         * Digital Signature Algorithm - RSA-RIPEMD160
         */
        public static SignatureAlgorithms RSA_RIPEMD160 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.3"),
                "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160");

        /**
         * Digital Signature Algorithm - RSA-SHA256
         */
        public static SignatureAlgorithms RSA_SHA256 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.4"),
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

        /**
         * Digital Signature Algorithm - RSA-SHA384
         */
        public static SignatureAlgorithms RSA_SHA384 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.5"),
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");

        /**
         * Digital Signature Algorithm - RSA-SHA512
         */
        public static SignatureAlgorithms RSA_SHA512 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.6"),
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");

        /**
         * Digital Signature Algorithm - HMAC-SHA1
         */
        public static SignatureAlgorithms HMAC_SHA1 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.7"),
                "http://www.w3.org/2000/09/xmldsig#hmac-sha1");

        /**
         * Digital Signature Algorithm - HMAC-MD5
         */
        public static SignatureAlgorithms HMAC_MD5 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.8"),
                "http://www.w3.org/2001/04/xmldsig-more#hmac-md5");

        /**
         * Digital Signature Algorithm - HMAC-RIPEMD160
         */
        public static SignatureAlgorithms HMAC_RIPEMD160 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.9"),
                "http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160");

        /**
         * Digital Signature Algorithm - HMAC-SHA256
         */
        public static SignatureAlgorithms HMAC_SHA256 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.10"),
                "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");

        /**
         * Digital Signature Algorithm - HMAC-SHA384
         */
        public static SignatureAlgorithms HMAC_SHA384 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.11"),
                "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384");

        /**
         * Digital Signature Algorithm - HMAC-SHA512
         */
        public static SignatureAlgorithms HMAC_SHA512 = new SignatureAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SignatureAlgorithms.str.12"),
                "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512");

        /**
         * Private, so the algorithm list is fixed to the static fields declared above.
         */
        private SignatureAlgorithms(final String display, @NonNls final String value) {
            super(display, value);
        }

        /**
         * Resolves a stored value back to its constant; an unknown value yields null rather than
         * an exception.
         */
        public static SignatureAlgorithms valueOf(@NonNls final String value) {
            try {
                return (SignatureAlgorithms) resolve(SignatureAlgorithms.class, value);
            } catch (InvalidObjectException e) {
                return null;
            }
        }
    }

    // Digest algorithm choices for signatures, paired with their URIs; Signature falls back to
    // SHA1's name() when no digest algorithm is stored.
    public static class MDAlgorithm extends TypeSafeEnum {
        /**
         * MessageDigest algorithm
         */
        public static MDAlgorithm SHA1 = new MDAlgorithm(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.MDAlgorithm.str.0"),
                "http://www.w3.org/2000/09/xmldsig#sha1");

        /**
         * MessageDigest algorithm
         */
        public static MDAlgorithm SHA256 = new MDAlgorithm(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.MDAlgorithm.str.1"),
                "http://www.w3.org/2001/04/xmlenc#sha256");

        /**
         * MessageDigest algorithm
         */
        public static MDAlgorithm SHA384 = new MDAlgorithm(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.MDAlgorithm.str.2"),
                "http://www.w3.org/2001/04/xmldsig-more#sha384");

        /**
         * MessageDigest algorithm
         */
        public static MDAlgorithm SHA512 = new MDAlgorithm(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.MDAlgorithm.str.3"),
                "http://www.w3.org/2001/04/xmlenc#sha512");

        /**
         * MessageDigest algorithm
         */
        public static MDAlgorithm RIPEMD160 = new MDAlgorithm(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.MDAlgorithm.str.4"),
                "http://www.w3.org/2001/04/xmlenc#ripemd160");

        /**
         * MessageDigest algorithm
         */
        public static MDAlgorithm MD5 = new MDAlgorithm(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.MDAlgorithm.str.5"),
                "http://www.w3.org/2001/04/xmldsig-more#md5");

        private MDAlgorithm(final String display, @NonNls final String value) {
            super(display, value);
        }

        /**
         * Same lookup as the other enum types here: a matching value returns its constant,
         * anything else returns null.
         */
        public static MDAlgorithm valueOf(@NonNls final String value) {
            try {
                return (MDAlgorithm) resolve(MDAlgorithm.class, value);
            } catch (InvalidObjectException e) {
                return null;
            }
        }
    }

    // Username token password types; their values are the same strings that the legacy branches of
    // set() write directly: PasswordText, PasswordDigest and PasswordNone.
    public static class PasswordTypes extends TypeSafeEnum {
        /**
         * password text
         */
        public static PasswordTypes PW_TEXT = new PasswordTypes(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.PasswordTypes.str.0"),
                "PasswordText");
        /**
         * digested password
         */
        public static PasswordTypes PW_DIGEST = new PasswordTypes(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.PasswordTypes.str.1"),
                "PasswordDigest");
        /**
         * no password sent
         */
        public static PasswordTypes PW_NONE = new PasswordTypes(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.PasswordTypes.str.2"),
                "PasswordNone");

        private PasswordTypes(final String display, @NonNls final String value) {
            super(display, value);
        }

        /**
         * Null for an unknown value; UsernameToken stores the type as a plain string and does not
         * call this itself.
         */
        public static PasswordTypes valueOf(@NonNls final String value) {
            try {
                return (PasswordTypes) resolve(PasswordTypes.class, value);
            } catch (InvalidObjectException e) {
                return null;
            }
        }
    }

    // Symmetric algorithm choices for encryption, paired with their URIs; Encryption falls back to
    // AES_128's name() when no algorithm is stored.
    public static class EncryptionAlgorithms extends TypeSafeEnum {
        /**
         * tripledes-cbc
         */
        public static EncryptionAlgorithms TRIPLE_DES = new EncryptionAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionAlgorithms.str.0"),
                "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
        /**
         * aes128-cbc
         */
        public static EncryptionAlgorithms AES_128 = new EncryptionAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionAlgorithms.str.1"),
                "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
        /**
         * aes256-cbc
         */
        public static EncryptionAlgorithms AES_256 = new EncryptionAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionAlgorithms.str.2"),
                "http://www.w3.org/2001/04/xmlenc#aes256-cbc");
        /**
         * aes192-cbc
         */
        public static EncryptionAlgorithms AES_192 = new EncryptionAlgorithms(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionAlgorithms.str.3"),
                "http://www.w3.org/2001/04/xmlenc#aes192-cbc");

        private EncryptionAlgorithms(final String display, @NonNls final String value) {
            super(display, value);
        }

        /**
         * Maps a stored algorithm value back to its constant, or to null when nothing matches.
         */
        public static EncryptionAlgorithms valueOf(@NonNls final String value) {
            try {
                return (EncryptionAlgorithms) resolve(EncryptionAlgorithms.class, value);
            } catch (InvalidObjectException e) {
                return null;
            }
        }
    }

    // Key identifier choices for encryption; ISSUER_SERIAL's name() is the default key id of a new
    // or empty Encryption.
    public static class EncryptionKeyId extends TypeSafeEnum {
        /**
         * Issuer name and Serial number
         */
        public static EncryptionKeyId ISSUER_SERIAL = new EncryptionKeyId(
                ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.0"),
                "IssuerSerial");
        /**
         * X509v3 certificate
         */
        public static EncryptionKeyId X509_KEY_IDENTIFIER =
                new EncryptionKeyId(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.2"),
                        "X509KeyIdentifier");
        /**
         * The SKI certificate
         */
        public static EncryptionKeyId SKI_KEY_IDENTIFIER =
                new EncryptionKeyId(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.4"),
                        "SKIKeyIdentifier");
        /**
         * Binary Secty Token
         */
        public static EncryptionKeyId BST_DIRECT_REFERENCE = new EncryptionKeyId(
                ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.6"),
                "DirectReference");
        /**
         * Thumbprint SHA-1
         */
        public static EncryptionKeyId THUMBPRINT_IDENTIFIER =
                new EncryptionKeyId(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.8"),
                        "Thumbprint");

        private EncryptionKeyId(final String display, @NonNls final String value) {
            super(display, value);
        }

        /**
         * Returns null instead of throwing when the value names no key identifier.
         */
        public static EncryptionKeyId valueOf(@NonNls final String value) {
            try {
                return (EncryptionKeyId) resolve(EncryptionKeyId.class, value);
            } catch (InvalidObjectException e) {
                return null;
            }
        }
    }

    // Same values and display texts as EncryptionKeyId (it reuses that type's resource keys) but a
    // separate type; SIG_KEY_IDs lists them in a different order, and ISSUER_SERIAL is the default
    // for Signature.
    public static class SignatureKeyId extends TypeSafeEnum {
        /**
         * Issuer name and Serial number
         */
        public static SignatureKeyId ISSUER_SERIAL =
                new SignatureKeyId(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.0"),
                        "IssuerSerial");
        /**
         * Binary Secty Token
         */
        public static SignatureKeyId BST_DIRECT_REFERENCE = new SignatureKeyId(
                ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.6"),
                "DirectReference");
        /**
         * X509v3 certificate
         */
        public static SignatureKeyId X509_KEY_IDENTIFIER =
                new SignatureKeyId(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.2"),
                        "X509KeyIdentifier");
        /**
         * The SKI certificate
         */
        public static SignatureKeyId SKI_KEY_IDENTIFIER =
                new SignatureKeyId(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.4"),
                        "SKIKeyIdentifier");
        /**
         * Thumbprint SHA-1
         */
        public static SignatureKeyId THUMBPRINT_IDENTIFIER =
                new SignatureKeyId(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.EncryptionKeyId.str.8"),
                        "Thumbprint");

        private SignatureKeyId(final String display, @NonNls final String value) {
            super(display, value);
        }

        /**
         * Lookup by value, null when unknown, as for the other enum types.
         */
        public static SignatureKeyId valueOf(@NonNls final String value) {
            try {
                return (SignatureKeyId) resolve(SignatureKeyId.class, value);
            } catch (InvalidObjectException e) {
                return null;
            }
        }
    }

    /**
     * password types
     */
    public final static PasswordTypes[] PASSWORD_TYPES =
            new PasswordTypes[]{PasswordTypes.PW_TEXT, PasswordTypes.PW_DIGEST, PasswordTypes.PW_NONE};

    /**
     * keystore types
     */
    public final static SslCertInfo.KeystoreTypes[] KEYSTORE_TYPES = SslCertInfo.KeystoreTypes.values();

    /**
     * encryption key identifiers
     */
    public final static EncryptionKeyId[] ENC_KEY_IDS =
            new EncryptionKeyId[]{EncryptionKeyId.ISSUER_SERIAL, EncryptionKeyId.X509_KEY_IDENTIFIER,
                    EncryptionKeyId.SKI_KEY_IDENTIFIER, EncryptionKeyId.BST_DIRECT_REFERENCE,
                    EncryptionKeyId.THUMBPRINT_IDENTIFIER};

    /**
     * encryption symmetric algorithms
     */
    public final static EncryptionAlgorithms[] ENC_SYM_ALGOS =
            new EncryptionAlgorithms[]{EncryptionAlgorithms.TRIPLE_DES, EncryptionAlgorithms.AES_128,
                    EncryptionAlgorithms.AES_192, EncryptionAlgorithms.AES_256};

    /**
     * encryption key transports
     */
    public final static EncryptionKeyTransports[] ENC_KEY_TRANSPORTs =
            new EncryptionKeyTransports[]{EncryptionKeyTransports.KEYTRANSPORT_RSA15,
                    EncryptionKeyTransports.KEYTRANSPORT_RSAOEP};

    /**
     * signature key identifiers
     */
    public final static SignatureKeyId[] SIG_KEY_IDs =
            new SignatureKeyId[]{SignatureKeyId.ISSUER_SERIAL, SignatureKeyId.BST_DIRECT_REFERENCE,
                    SignatureKeyId.X509_KEY_IDENTIFIER, SignatureKeyId.SKI_KEY_IDENTIFIER,
                    SignatureKeyId.THUMBPRINT_IDENTIFIER};

    /**
     * signature algorithms
     */
    public final static SignatureAlgorithms[] SIG_ALGOS =
            new SignatureAlgorithms[]{SignatureAlgorithms.SHA1RSA, SignatureAlgorithms.SHA1DSA,
                    SignatureAlgorithms.RSA_MD5, SignatureAlgorithms.RSA_RIPEMD160, SignatureAlgorithms.RSA_SHA256,
                    SignatureAlgorithms.RSA_SHA384, SignatureAlgorithms.RSA_SHA512, SignatureAlgorithms.HMAC_SHA1,
                    SignatureAlgorithms.HMAC_MD5, SignatureAlgorithms.HMAC_RIPEMD160, SignatureAlgorithms.HMAC_SHA256,
                    SignatureAlgorithms.HMAC_SHA384, SignatureAlgorithms.HMAC_SHA512};

    /**
     * MD algorithms
     */
    public final static MDAlgorithm[] DIG_ALGOS =
            new MDAlgorithm[]{MDAlgorithm.SHA1, MDAlgorithm.SHA256, MDAlgorithm.SHA384, MDAlgorithm.SHA512,
                    MDAlgorithm.RIPEMD160, MDAlgorithm.MD5,};

    // Ordered headers; the order matters because processHandlerConfig walks it forwards while
    // processHandlerConfigResponse and inverse walk it backwards. It can still be null after
    // set(), and every user here checks for that.
    private SecurityHeader[] headers;
    private boolean isWsiBSPCompliant = false;
    //this boolean just strips all security tags after execution of all wss stuff.
    private boolean stripSecurity = false;

    /**
     * Main constructor
     */
    public WSS4JInfo() {
    }

    /**
     * Load from Xml
     *
     * @param parent parent element
     */
    public WSS4JInfo(Element parent) {
        set(parent);
    }

    /**
     * Parse from xml
     *
     * @param parent parent element
     */
    public void set(Element parent) {
        // Everything hangs off the wss4j element; when it is missing, the final else branch builds
        // an empty outgoing/incoming pair and upgrades a wsseInfo element if one exists.
        Element wss4j = XMLUtils.findChildElement(parent, TAG_WSS4J);
        if (wss4j != null) {
            // Version strings are compared as integers by compareVersion; a missing or non-numeric
            // version counts as -1, matches none of the branches, and leaves headers as it was.
            String version = XMLUtils.findChildGetItsText(wss4j, TAG_VERSION);
            // Collect the instances of SecurityHeaderItems for Version > 4
    
            if (aGreaterThanOrEqualToB(version, LATEST_XML_VERSION)) {
                // this is the newest version
                Element[] wssecs = XMLUtils.findChildElements(wss4j, TAG_WSSEC);
                // Each wssecurity child becomes one header in document order, so the handler order
                // later follows the order in the XML.
                List newheaders = new ArrayList();
                for (int i = 0; i < wssecs.length; i++) {
                    Element wssec = wssecs[i];
                    newheaders.add(new SecurityHeader(wssec, version));
                }
                headers = (SecurityHeader[])newheaders.toArray(new SecurityHeader[0]);
                
                // The BSP flag is only read for the newest layout; for older data the field keeps
                // its current value.
                setWsiBSPCompliant(Boolean.valueOf(XMLUtils.findChildGetItsText(wss4j, TAG_WSI_BSP, Boolean.toString(false))).booleanValue());
            } else if (VERSION_4.equals(version) || VERSION_3.equals(version)) {
                // Versions 3 and 4 keep a single flat wssecurity element, which is split into an
                // outgoing header at index 0 and an incoming header at index 1.
                Element wssec = XMLUtils.findChildElement(wss4j, TAG_WSSEC);
                if (wssec != null) {
                    // create containers for outgoing and incoming header items
                    headers = new SecurityHeader[2];
                    headers[0] = new SecurityHeader();
                    headers[0].setSend(true);
                    headers[1] = new SecurityHeader();
                    headers[1].setSend(false);
                    // The outgoing items collect in a fixed order (timestamp, username token, SAML
                    // token, signature, encryption) and the incoming ones as decryption, signature
                    // check, timestamp check, signature confirmation; this order becomes the
                    // handler order.
                    List send = new ArrayList(); // outgoing
                    List recv = new ArrayList(); // incoming
    					
                    // timestamp
                    if (Boolean.valueOf(XMLUtils.findChildGetItsText(wssec, TAG_TIMESTAMP_OLD)).booleanValue()) {
                        // A true timestamp flag becomes an enabled Timestamp with the default
                        // time-to-live of 300; the milliseconds flag reads as true when absent.
                        Timestamp tsp = new Timestamp();
                        tsp.setEnabled(true);
                        tsp.setUseMillisecondsInTimestamp(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(wssec, TAG_USE_MS_TIMESTAMP), true));
                        send.add(tsp);
                    }
                    // username token
                    Element usernameTokenElement = XMLUtils.findChildElement(wssec, UsernameToken.TAG_USERNAMETOKEN);
                    if (usernameTokenElement != null) {
                        // Version 3 token elements carry no nonce or created values of their own,
                        // so those come from the flat flags; version 4 tokens read them in the
                        // UsernameToken constructor.
                        UsernameToken usernameToken = new UsernameToken(usernameTokenElement, version);
                        if (VERSION_3.equals(version)) {
                            usernameToken.setEnableNonce(Boolean.valueOf(XMLUtils.findChildGetItsText(wssec, TAG_NONCE)).booleanValue());
                            // the created element follows the old timestamp flag
                            usernameToken.setEnableCreated(Boolean.valueOf(XMLUtils.findChildGetItsText(wssec, TAG_TIMESTAMP_OLD)).booleanValue());
                        }
    	    
                        send.add(usernameToken);
                    }
                    // saml tokens
                    Element saml1TokenElement = XMLUtils.findChildElement(wssec, SAML1AssertionToken.TAG_SAML1TOKEN);
                    if (saml1TokenElement != null) {
                        // Signature, encryption, decryption and signature-check elements are each
                        // turned into an item as is, with their enabled flag taken from their own
                        // element.
                        SAML1AssertionToken saml1 = new SAML1AssertionToken(saml1TokenElement, version);
                        send.add(saml1);
                    }
                    // signature
                    Element signatureElement = XMLUtils.findChildElement(wssec, Signature.TAG_SIGNATURE);
                    if (signatureElement != null) {
                        Signature signature = new Signature(signatureElement, version);
                        send.add(signature);
                    }
                    // encryption
                    Element encryptionElement = XMLUtils.findChildElement(wssec, Encryption.TAG_ENCRYPTION);
                    if (encryptionElement != null) {
                        Encryption encryption = new Encryption(encryptionElement, version);
                        send.add(encryption);
                    }
                    // decryption
                    Element decryptionElement = XMLUtils.findChildElement(wssec, Decryption.TAG_DECRYPTION);
                    if (decryptionElement != null) {
                        // Decryption only goes to the incoming header, and so only ever reaches a
                        // receiver handler.
                        Decryption decryption = new Decryption(decryptionElement, version);
                        recv.add(decryption);
                    }
                    // sig verify
                    Element sigVerElement = XMLUtils.findChildElement(wssec, SignatureVerifier.TAG_SIGNATURE_VERIFY);
                    if (sigVerElement != null) {
                        SignatureVerifier sigVerify = new SignatureVerifier(sigVerElement, version);
                        recv.add(sigVerify);
                    }
                    // timestamp recv
                    if (Boolean.valueOf(XMLUtils.findChildGetItsText(wssec, TAG_TIMESTAMP_REC_OLD)).booleanValue()) {
                        TimestampRec tsp = new TimestampRec();
                        tsp.setEnabled(true);
                        tsp.setTimestampStrict(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(wssec, TAG_STRICT_TIMESTAMP), false));
                        tsp.setUseMillisecondsInTimestamp(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(wssec, TAG_USE_MS_TIMESTAMP), true));
                        recv.add(tsp);
                    }
                    // signature confirmation
                    if (StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(wssec, TAG_SIGNATURE_CONFIRMATION_OLD), false)) {
                        SignatureConfirmation sc = new SignatureConfirmation();
                        sc.setEnabled(true);
                        recv.add(sc);
                    }
                    // mustUnderstand is applied to the outgoing header only; the incoming header
                    // keeps the default false.
                    headers[0].setMustUnderstand(Boolean.valueOf(XMLUtils.findChildGetItsText(wssec, TAG_MUST_UNDERSTAND)).booleanValue());

                    // Finally transfer the coll'd stuff to our arrays ...
                    headers[0].setItems((SecurityHeaderItem[])send.toArray(new SecurityHeaderItem[0]));
                    headers[1].setItems((SecurityHeaderItem[])recv.toArray(new SecurityHeaderItem[0]));
                }

            } else if (VERSION_2.equals(version)) {
                // Version 2 stores only a username token element; without one, headers is left as
                // it was.
                Element usernameTokenElement = XMLUtils.findChildElement(wss4j, UsernameToken.TAG_USERNAMETOKEN);
                if (usernameTokenElement != null) {
                    headers = new SecurityHeader[2];
                    headers[0] = new SecurityHeader();
                    headers[0].setSend(true);
                    headers[1] = new SecurityHeader();
                    headers[1].setSend(false);
                    UsernameToken usernameToken = new UsernameToken(usernameTokenElement, version);
                    // In this version the mustUnderstand flag lives inside the token element
                    // rather than beside it.
                    headers[0].setMustUnderstand(Boolean.valueOf(XMLUtils.findChildGetItsText(usernameTokenElement, TAG_MUST_UNDERSTAND)).booleanValue());
                    // a created timestamp becomes a separate Timestamp item
                    if (usernameToken.isEnableCreated()) {
                        Timestamp tsp = new Timestamp();
                        tsp.setEnabled(true);
                        // Example: a version 2 token with created text yields outgoing items
                        // {usernameToken, timestamp}; the incoming header stays empty.
                        headers[0].setItems(new SecurityHeaderItem[] {usernameToken, tsp});
                    } else {
                        headers[0].setItems(new SecurityHeaderItem[] {usernameToken});
                    }
                }
            } else if (VERSION_1.equals(version)) {
                // Version 1 keeps the token fields directly under the wss4j element, so the token
                // is filled by hand rather than through its element constructor.
                headers = new SecurityHeader[2];
                headers[0] = new SecurityHeader();
                headers[0].setSend(true);
                headers[1] = new SecurityHeader();
                headers[1].setSend(false);
                UsernameToken usernameToken = new UsernameToken();
                usernameToken.setName(XMLUtils.findChildGetItsText(wss4j, UsernameToken.USERNAME_TAG));
                usernameToken.setPassword(XMLUtils.findChildGetItsText(wss4j, UsernameToken.PASSWORD_TAG));
                String pwdType = XMLUtils.findChildGetItsText(wss4j, UsernameToken.PASSWORD_TYPE_TAG);
                if ("NoSecurity".equals(pwdType)) {
                    usernameToken.setPasswordType("PasswordText");
                    usernameToken.setEnabled(false);
                } else {
                    usernameToken.setEnabled(true);
                    usernameToken.setPasswordType(pwdType);
                }
                // In version 1, nonce and created are flags by presence: any non-empty text
                // switches them on.
                String nonceText = XMLUtils.findChildGetItsText(wss4j, UsernameToken.NONCE_TAG);
                usernameToken.setEnableNonce(nonceText != null && nonceText.length() > 0);
                String createdText = XMLUtils.findChildGetItsText(wss4j, UsernameToken.CREATED_TAG);
                usernameToken.setEnableCreated(createdText != null && createdText.length() > 0);
                headers[0].setMustUnderstand(Boolean.valueOf(XMLUtils.findChildGetItsText(wss4j, TAG_MUST_UNDERSTAND)).booleanValue());
                // The same created text also adds a separate enabled Timestamp after the token,
                // e.g. items {usernameToken, timestamp}.
                if (createdText != null && createdText.length() > 0) {
                    Timestamp tsp = new Timestamp();
                    tsp.setEnabled(true);
                    headers[0].setItems(new SecurityHeaderItem[] {usernameToken, tsp});
                } else {
                    headers[0].setItems(new SecurityHeaderItem[] {usernameToken});
                }
                
            }
            // Upgrade fix-up for data older than the newest layout: when the outgoing header's
            // only enabled item is a Timestamp, that timestamp is disabled too. Example: {disabled
            // token, enabled timestamp} ends with both disabled, while {enabled token, enabled
            // timestamp} is left alone.
            if (aLessThanB(version, LATEST_XML_VERSION) && headers != null && headers[0] != null) {
                /* handle default value edge case: if only tsp, and it's enabled, disable it. */
                SecurityHeaderItem[] headerItems = headers[0].getItems();
                boolean onlyTimestampEnabled = true;
                Timestamp tsp = null;
                if (headerItems != null) {
                    for (int i = 0; i < headerItems.length; i++) {
                        SecurityHeaderItem item = headerItems[i];
                        // The loop stops at the first enabled non-timestamp item; at that point
                        // onlyTimestampEnabled is already false, so items after it cannot change
                        // the outcome.
                        if (item.isEnabled() && !(item instanceof Timestamp)) {
                            onlyTimestampEnabled = false;
                            break;
                        } else if (item instanceof Timestamp) {
                            tsp = (Timestamp)item;
                        }
                    }
                    if (onlyTimestampEnabled && tsp != null && tsp.isEnabled()) {
                        tsp.setEnabled(false);
                    }
                }
            }
        } else {
            // No wss4j element: start from an empty outgoing/incoming pair, so headers is never
            // null on this path even without a wsseInfo element.
            headers = new SecurityHeader[2];
            headers[0] = new SecurityHeader();
            headers[0].setSend(true);
            headers[1] = new SecurityHeader();
            headers[1].setSend(false);
            Element wssee = XMLUtils.findChildElement(parent, "wsseInfo");
            if (wssee != null) {
                UsernameToken usernameToken = new UsernameToken();
                usernameToken.setName(XMLUtils.findChildGetItsText(wssee, "name"));
                usernameToken.setPassword(XMLUtils.findChildGetItsText(wssee, "password"));
                String passwordType = "NoSecurity";
                String passwordTypeOld = XMLUtils.findChildGetItsText(wssee, "type");
                // Enabled first, so only the none label ends with a disabled token.
                usernameToken.setEnabled(true);
                if(WSSEInfo.WSSE_NONE.equals(passwordTypeOld)) {
                    usernameToken.setEnabled(false);
                    passwordType = "PasswordText";
                } else if ("without password".equals(passwordTypeOld)) {
                    passwordType = "PasswordNone";
                } else if ("cleartext password".equals(passwordTypeOld)) {
                    passwordType = "PasswordText";
                } else if("simple password digest".equals(passwordTypeOld)) {
                    passwordType = "PasswordDigest";
                } else if("password+nonce+timestamp digest".equals(passwordTypeOld)) {
                    passwordType = "PasswordDigest";
                }
                usernameToken.setPasswordType(passwordType);
                // Nonce, created and a separate enabled Timestamp are switched on for every
                // upgraded wsseInfo token, whatever its old type label was.
                usernameToken.setEnableNonce(true);
                usernameToken.setEnableCreated(true);
                Timestamp tsp = new Timestamp();
                tsp.setEnabled(true);
                headers[0].setItems(new SecurityHeaderItem[] {usernameToken, tsp});
            }    	
    	
        }
    }

    /**
     * Write to xml stream
     *
     * @param pw the printer stream
     */
    public void writeXML(final PrintWriter pw) {
        // The newest version number is always written, so data read from an older layout is saved
        // in the multi-header layout and comes back through the first branch of set().
        XMLUtils.streamOpenTag(pw, TAG_WSS4J);
        XMLUtils.streamTagAndChild(pw, TAG_VERSION, LATEST_XML_VERSION);

        // A null headers array writes no wssecurity elements at all; the BSP flag is still
        // written.
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                SecurityHeader header = headers[i];
                header.writeXML(pw);
            }
        }
        
        XMLUtils.streamTagAndChild(pw, TAG_WSI_BSP, Boolean.toString(isWsiBSPCompliant()));
        XMLUtils.streamCloseTag(pw, TAG_WSS4J);
    }

    // Returns the live array, so changes to it change this configuration directly.
    public SecurityHeader[] getHeaders() {
        return headers;
    }

    // Keeps the given array itself; inverse() uses this to install its mirrored headers.
    public void setHeaders(SecurityHeader[] headers) {
        this.headers = headers;
    }

    /**
     * Clone
     *
     * @return a copy
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the reference to the headers array, so the clone first gets its own
        // copy of the array before its entries are replaced with cloned headers.
        WSS4JInfo wss4JInfo = (WSS4JInfo)super.clone();
        if (headers != null) {
            wss4JInfo.headers = headers.clone();
            for (int i = 0; i < wss4JInfo.headers.length; i++) {
                // SecurityHeader.clone copies its items in turn, so the header and item objects of
                // the clone are distinct from the original's.
                wss4JInfo.headers[i] = (SecurityHeader) wss4JInfo.headers[i].clone();
            }
        }

        return wss4JInfo;
    }

    /**
     * Process Handler configuration
     *
     * @param ts   the test executor
     * @param call the Axis call
     * @return the Axis handlers
     * @throws AxisFault axis trouble
     */
    public Handler[] processHandlerConfig(TestExec ts, Call call, CallPreparedCallback callPreparedCallback) throws AxisFault {
        // The Axis configurator entry point builds only the outgoing chain; the chain for the
        // response is built separately by processHandlerConfigResponse.
        return processHandlerConfig(true, ts, call);
    }

    /**
     * Process Handler configuration
     *
     * @param send true if this is the outgoing call handler config, false if response
     * @param ts   the test executor
     * @param call the Axis call
     * @return the Axis handlers
     * @throws AxisFault axis trouble
     */
    private Handler[] processHandlerConfig(final boolean send, final TestExec ts, final Call call) throws AxisFault {
    	// Builds one WSS4J handler for each enabled item of every header whose direction matches
    	// send, in header order and then item order, so each item runs as its own handler in the
    	// chain.
    	StringBuffer debugBuf = new StringBuffer();
        List handlers = new ArrayList();
        // Without headers the chain is empty.
        if (headers == null){
        	return (Handler[])handlers.toArray(new Handler[0]);
        }
        for (int i = 0; i < headers.length; i++) {
            SecurityHeader header = headers[i];
            if (header.isSend() == send) {
                // The role goes through ts.parseInState; the debug text labels the section with
                // the resolved role when the stored role is non-empty.
                String role = ts.parseInState(header.getRole());

                if (role != null && header.getRole().length() > 0){
                	debugBuf.append("role["+role+"]:");
                } else {
                	debugBuf.append("role[]:");
                }
                SecurityHeaderItem[] headerItems = header.getItems();
                if (headerItems != null) {                
                	// Signatures whose parts cover the wsu Timestamp wait in these two parallel
                	// lists, with matching entries at the same index, until a Timestamp item in
                	// the same header is reached.
                	List<Signature> signatureFound = new LinkedList<Signature>();
                    List<WSDoAllHandler> signatureHandlerFound = new LinkedList<WSDoAllHandler>();
                	
                    for (int j = 0; j < headerItems.length; j++) {
                        SecurityHeaderItem item = headerItems[j];
                        if (item.isEnabled()) {
                            StringBuffer actionBuf = new StringBuffer();
                            WSDoAllHandler handler;
                            // A sender gets only the item it serves in the matching constructor
                            // slot, the other slots being null, so its password callback and
                            // crypto loaders use that item's settings.
                            if (send) {
                                handler = new LisaDoAllSender(ts,
                                                              item instanceof UsernameToken ? (UsernameToken)item : null,
                                                              item instanceof Signature ? (Signature)item : null,
                                                              item instanceof Encryption ? (Encryption)item : null,
                                                              item instanceof SAML1AssertionToken ? (SAML1AssertionToken)item : null);
                                // Senders start with signature confirmation on and receivers built
                                // here with it off; a SignatureConfirmation item overrides this in
                                // its own processHandlerConfig, which runs afterwards.
                                handler.setOption("enableSignatureConfirmation", Boolean.toString(true));
                            } else {
                                handler = new LisaWSDoAllReceiver(ts,
                                                                  item instanceof Decryption ? (Decryption)item
                                                                                             : null,
                                                                  item instanceof SignatureVerifier ? (SignatureVerifier)item
                                                                                                    : null,
                                                                  item instanceof UsernameTokenVerifier ? (UsernameTokenVerifier)item
                                                                                                        : null);
                                handler.setOption("enableSignatureConfirmation", Boolean.toString(false));

                            }
                            // The item appends its action word, such as "Signature ", and sets its
                            // own options on the handler.
                            item.processHandlerConfig(ts, call, handler, actionBuf);
                            debugBuf.append(actionBuf);
                            // no serialization between chained handlers; removed again for the last one
                            actionBuf.append("NoSerialization");
                            // For a Signature item the action becomes "Signature NoSerialization";
                            // debugBuf received the text before the marker was added.
                            handler.setOption("action", actionBuf.toString());
                            // mustUnderstand and actor come from the header, so every handler
                            // built from one header carries the same values.
                            handler.setOption("mustUnderstand", Boolean.toString(header.isMustUnderstand()));
                            if (role != null && role.length() > 0){
                                handler.setOption("actor", role);
                            }
                            handlers.add(handler);
                            
                            // signatures covering the timestamp are moved behind the timestamp handler
                            if (item instanceof Signature) {                    
                                // A signature is remembered when any part ends with the wsu
                                // Timestamp QName; a part list naming the timestamp twice adds it
                                // twice.
                                Signature signature = (Signature)item;
                                String[] parts = signature.getParts();
                                if (parts != null) {
                                    for (String part : parts) {
                                        if (part != null && part.endsWith("{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp")) {
                                        	signatureFound.add(signature);
                                            signatureHandlerFound.add(handler);
                                        }
                                    }
                                }
                                
                            } else if (item instanceof Timestamp) {                    
                                // When a Timestamp item follows, each waiting signature is flagged
                                // to be placed after the timestamp and records its handler's index
                                // in the chain before the move.
                                for (int i1 = 0; i1 < signatureFound.size(); i1++) {
                                	Signature signature = signatureFound.get(i1);
                                    signature.setAppendSignatureAfterTimestamp(true);        
                                    signature.setOriginalSignatureActionPosition(handlers.indexOf(signatureHandlerFound.get(i1)));
                                }
                                
                                // The waiting signature handlers are then moved to the end, behind
                                // the timestamp handler. Example: items Signature (covering
                                // Timestamp), Timestamp give handlers [sig, ts], reordered to [ts,
                                // sig], and the signature records position 0.
                                for (WSDoAllHandler allHandler : signatureHandlerFound) {
                                	handlers.remove(allHandler);
                                	handlers.add(allHandler);
                                }
                                
                                // Cleared so a later Timestamp does not move these signatures
                                // again; signatures with no following Timestamp keep their place.
                                signatureFound.clear();
                                signatureHandlerFound.clear();
                            }
                        }
                    }	            
                }
            }		
        }

        // Only the last handler loses its NoSerialization marker, e.g. "Timestamp NoSerialization"
        // becomes "Timestamp ". Because this runs after the reordering, it is whichever handler
        // ended up last.
        if (handlers.size() > 0) {
            WSDoAllHandler last = (WSDoAllHandler) handlers.get(handlers.size() - 1);
            String lastaction = last.getOption("action").toString();
            int index = lastaction.indexOf("NoSerialization");
            if (index > -1) {
                last.setOption("action", lastaction.substring(0, index));
            }
        }
        
       cat.debug("WS-Security Send Actions: "+debugBuf);
       return (Handler[])handlers.toArray(new Handler[0]);
    }

    // ok and now the ResponseParser
    /**
     * Process Handler configuration
     *
     * @param ts   the test executor
     * @param call the Axis call
     * @return the Axis handlers
     * @throws AxisFault axis trouble
     */
    public Handler[] processHandlerConfigResponse(final TestExec ts, final Call call) throws AxisFault {
    	// Builds one LisaWSDoAllReceiver per incoming header, walking headers and their items from
    	// last to first, so the response is processed in reverse of the configured order; all
    	// enabled items of a header share that single handler and its action string.
    	StringBuffer debugBuf = new StringBuffer();
        List handlers = new ArrayList();
        if(headers != null){
	        for (int i = headers.length - 1; i >= 0; i--) {
	            SecurityHeader header = headers[i];
	            if (!header.isSend()) {
	                String role = ts.parseInState(header.getRole());
	                if (role != null && header.getRole().length() > 0){
	                	debugBuf.append("role["+role+"]:");
	                } else {
	                	debugBuf.append("role[]:");
	                }
	                // The handler starts with no items; the setters below attach the verifier,
	                // decryption and username-token verifier found, and when there are two of a
	                // kind the one seen last, i.e. earliest in the array, wins.
	                LisaWSDoAllReceiver handler = new LisaWSDoAllReceiver(ts, null, null, null);
	                handler.setOption("enableSignatureConfirmation", Boolean.toString(false));
	
	                StringBuffer actionBuf = new StringBuffer();
	
	                SecurityHeaderItem[] headerItems = header.getItems();
	                if (headerItems != null) {
	                    for (int j = headerItems.length - 1; j >= 0; j--) {
	                        SecurityHeaderItem item = headerItems[j];
	                        if (item.isEnabled()) {
	                            // Each enabled item adds its action word; items {Decryption,
	                            // SignatureVerifier} therefore give "Signature Encrypt " because
	                            // the walk is backwards.
	                            item.processHandlerConfig(ts, call, handler, actionBuf);
	                            if (item instanceof SignatureVerifier) {
	                                handler.setSigVerify((SignatureVerifier)item);
	                            } else if (item instanceof Decryption) {
	                                handler.setDecryption((Decryption)item);
	                            } else if( item instanceof UsernameTokenVerifier){ 
	                                handler.setUsernameTokenVerifier((UsernameTokenVerifier)item);
	                            }
	                        }
	                    }
	                }
	    	    
	                // no serialization between chained handlers; removed again for the last one
	                actionBuf.append("NoSerialization");
	                // Unlike the send path, debugBuf here gets the marker too, and the last one is
	                // cut back out below.
	                debugBuf.append(actionBuf);
	                handler.setOption("action", actionBuf.toString());
	                handler.setOption("mustUnderstand", Boolean.toString(header.isMustUnderstand()));
	                if (role != null && role.length() > 0) {
	                    handler.setOption("actor", role);
	                }
	                handlers.add(handler);
	            }
	        }
	
	        // The last handler keeps no marker, e.g. "Signature Encrypt NoSerialization" becomes
	        // "Signature Encrypt ".
	        if (handlers.size() > 0) {
	            WSDoAllHandler last = (WSDoAllHandler) handlers.get(handlers.size() - 1);
	            String lastaction = last.getOption("action").toString();
	            int index = lastaction.indexOf("NoSerialization");
	            if (index > -1) {
	                last.setOption("action", lastaction.substring(0, index));
	                // The debug text loses the marker plus the one character before it, normally
	                // the space left by the last action word.
	                debugBuf.replace(debugBuf.length()-"NoSerialization".length()-1, debugBuf.length(), "");
	            }
	        }
	        cat.debug("WS-Security Recv Actions: "+debugBuf);
        }
        // WSSRemover is appended after the receivers, even when headers is null, so it is the last
        // handler in the returned array.
        if (stripSecurity){
            handlers.add(new WSSRemover());
        }
        return (Handler[])handlers.toArray(new Handler[0]);
    }

    /**
     * Process Handler configuration
     *
     * @param ts   the test executor
     * @param call the Axis call
     * @throws AxisFault axis trouble
     */
    public void postProcessHandlerConfig(final TestExec ts, final Call call) throws AxisFault {
    }

    public boolean isWsiBSPCompliant() {
        return isWsiBSPCompliant;
    }

    public void setWsiBSPCompliant(boolean wsiBSPCompliant) {
        isWsiBSPCompliant = wsiBSPCompliant;
    }

    // Read only by processHandlerConfigResponse to decide on appending WSSRemover; set() and
    // writeXML neither read nor write it, so it is not saved with the XML.
    public boolean isStripSecurity() {
        return stripSecurity;
    }

    public void setStripSecurity(boolean stripSecurity) {
        this.stripSecurity = stripSecurity;
    }

    /**
     * Adds all strings managed by this class that could possibly contain Lisa Properties to the collection.
     */
    public void fillAllPropertiesReferenced(Collection c) {
        // Each header adds its items' property strings and then its role; a null headers array
        // adds nothing.
        if(headers != null){
            for (int i = 0; i < headers.length; i++) {
                SecurityHeader header = headers[i];
                header.fillAllPropertiesReferenced(c);
            }
        }        
    }

    /**
     * Adds all strings managed by this class that could possibly be the result of Lisa Properties
     * being assigned to the collection.
     */
    public void fillAllPropertiesSet(Collection l) {
        // Each header forwards to its items; every item type defined in this file implements this
        // as an empty method.
        if(headers != null){
            for (int i = 0; i < headers.length; i++) {
                SecurityHeader header = headers[i];
                 header.fillAllPropertiesSet(l);
            }
        }
    }

    // True when a is numerically at least b, e.g. "5" against "5" or "6" against "5"; an
    // unparsable a counts as -1 and so is below any valid b.
    private static boolean aGreaterThanOrEqualToB(String a, String b)
    {
        return compareVersion(a, b) != -1;
    }    
    
    // True only when a is numerically below b; an unparsable a counts as -1, so it is below any
    // non-negative b.
    private static boolean aLessThanB(String a, String b)
    {
        return compareVersion(a, b) == -1;
    }

    // Parses both strings as ints and returns -1, 0 or 1; a value that does not parse, including
    // null, is logged and treated as -1. Example: ("10", "5") gives 1, so numeric order applies
    // rather than string order.
    private static int compareVersion(String a, String b)
    {
        int ai = -1, bi = -1;
        try {
            ai = Integer.parseInt(a);
        } catch (NumberFormatException e) {
            cat.error("Unable to parse number from " + a, e);
        }
        try {
            bi = Integer.parseInt(b);
        } catch (NumberFormatException e) {
            cat.error("Unable to parse number from " + b, e);
        }

        if(ai == bi){
            return 0;
        }
        
        if(ai < bi){
            return -1;
        }
        
        return 1;
    }
    
    // Common contract of headers and items: write themselves as XML and add their action words and
    // options to a WSS4J handler, plus the property-collecting methods of PropertyUser.
    public interface SecurityInfo extends PropertyUser {
        /**
         * Write xml representation.
         *
         * @param pw the print writer
         */
        void writeXML(final PrintWriter pw);

        /**
         * Appends any action word, each followed by a space, to actionBuf and sets the matching
         * options on handler; the builders later combine the words into the handler's action
         * option.
         */
        void processHandlerConfig(final TestExec ts, final Call call, final WSDoAllHandler handler, final StringBuffer actionBuf) throws AxisFault;
    }

    /**
     * the security header for send or recv
     */
    public static class SecurityHeader implements Serializable, CloneImplemented, SecurityInfo {
        /**
         * Read with Boolean.valueOf, so a header element without this tag is treated as incoming.
         */
        private static final String TAG_IS_SEND = "isSend";
        private boolean send = true;
        private boolean mustUnderstand = false;
        private String role;
        /**
         * Starts as an empty array, so a freshly built header's loops simply do nothing.
         */
        private SecurityHeaderItem[] items = new SecurityHeaderItem[0];
        private static final long serialVersionUID = -1339647768896821136L;

        public SecurityHeader() {
        }

        /**
         * Reads the header's flags and role, then builds one item per known child element; the
         * class is chosen by tag name and unknown tags are skipped.
         */
        public SecurityHeader(Element me, String version) {
            List headers = new ArrayList();
            setMustUnderstand(Boolean.valueOf(XMLUtils.findChildGetItsText(me, TAG_MUST_UNDERSTAND)).booleanValue());
            setSend(Boolean.valueOf(XMLUtils.findChildGetItsText(me, TAG_IS_SEND)).booleanValue());
            setRole(XMLUtils.findChildGetItsText(me, TAG_ACTOR_ROLE));
            // Children are scanned in document order, and that order is kept in items, which later
            // fixes the handler order.
            NodeList list = me.getChildNodes();
            for(int i = 0; i < list.getLength(); i++){
                Node node = list.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    // cast
                    Element elem = (Element) node;
                    // name of tag
                    String tag = node.getNodeName();
                    // create obj
                    SecurityHeaderItem h = null;
                    // select wich object to create based on tag
                    // per element
                    if (UsernameToken.TAG_USERNAMETOKEN.equals(tag)) {
                        h = new UsernameToken(elem, version);
                    } else if (Signature.TAG_SIGNATURE.equals(tag)) {
                        h = new Signature(elem, version);
                    } else if (SAML1AssertionToken.TAG_SAML1TOKEN.equals(tag)) {
                        h = new SAML1AssertionToken(elem, version);
                    } else if (Encryption.TAG_ENCRYPTION.equals(tag)) {
                        h = new Encryption(elem, version);
                    } else if (Timestamp.TAG_TIMESTAMP.equals(tag)) {
                        h = new Timestamp(elem, version);
                    } else if (Decryption.TAG_DECRYPTION.equals(tag)) {
                        h = new Decryption(elem, version);
                    } else if (SignatureVerifier.TAG_SIGNATURE_VERIFY.equals(tag)) {
                        h = new SignatureVerifier(elem, version);
                    } else if (SAML1AssertionVerifier.TAG_SAML1VERIFYER.equals(tag)) {
                        h = new SAML1AssertionVerifier(elem, version);
                    } else if (UsernameTokenVerifier.TAG_USERNAMETOKENVERIFIER.equals(tag)) {
                        h = new UsernameTokenVerifier(elem, version);
                    } else if( TimestampRec.TAG_TIMESTAMP_REC.equals( tag )){
                        h = new TimestampRec( elem, version);
                    }else if(SignatureConfirmation.TAG_SIGNATURE_CONFIRMATION.equals( tag )){
                        h = new SignatureConfirmation( elem, version);
                    }
                    //if ... are true add creation to collection
                    if(h != null){
                        headers.add(h);
                    }
                }
            }
            // close the loop with assignment by converting the collection of SecurityHeaderItems to an array of same
            items = (SecurityHeaderItem[])headers.toArray(new SecurityHeaderItem[0]);
        }

        public Object clone() throws CloneNotSupportedException {
            SecurityHeader clone = (SecurityHeader)super.clone();
            // The items array is copied first, as in WSS4JInfo.clone, so the cloned items do not
            // appear in the original's array.
            clone.items = items.clone();
            for (int i = 0; i < clone.items.length; i++) {
                clone.items[i] = (SecurityHeaderItem)clone.items[i].clone();
            }
            return clone;
        }

        /**
         * Writes isSend, must and role before the items, in the layout that the element
         * constructor reads back.
         */
        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, TAG_WSSEC);
            XMLUtils.streamTagAndChild(pw, TAG_IS_SEND, Boolean.toString(send));
            XMLUtils.streamTagAndChild(pw, TAG_MUST_UNDERSTAND, Boolean.toString(mustUnderstand));
            XMLUtils.streamTagAndChild(pw, TAG_ACTOR_ROLE, role);

            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    SecurityHeaderItem item = items[i];
                    item.writeXML(pw);
                }
            }
            XMLUtils.streamCloseTag(pw, TAG_WSSEC);
        }

        /**
         * Lets each item add to one shared handler; each item decides for itself whether being
         * disabled stops it.
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) throws AxisFault {
            for (int i = 0; i < items.length; i++) {
                SecurityHeaderItem item = items[i];
                item.processHandlerConfig(ts, call, handler, actionBuf);
            }
        }

        /**
         * The role is added after the items' strings, since it can also hold property references
         * resolved through parseInState.
         */
        public void fillAllPropertiesReferenced(Collection l) {
            for (int i = 0; i < items.length; i++) {
                SecurityHeaderItem item = items[i];
                item.fillAllPropertiesReferenced(l);
            }
            PropertyUserUtils.fillGettersFromString(l, getRole());
        }

        public void fillAllPropertiesSet(Collection l) {
            for (int i = 0; i < items.length; i++) {
                SecurityHeaderItem item = items[i];
                item.fillAllPropertiesSet(l);
            }
        }

        public boolean isMustUnderstand() {
            return mustUnderstand;
        }

        public void setMustUnderstand(boolean mustUnderstand) {
            this.mustUnderstand = mustUnderstand;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public SecurityHeaderItem[] getItems() {
            return items;
        }

        public void setItems(SecurityHeaderItem[] items) {
            this.items = items;
        }

        public boolean isSend() {
            return send;
        }

        public void setSend(boolean send) {
            this.send = send;
        }
    }

    // Base of every header entry; it holds only the enabled flag, which both handler builders
    // check before using an item, and writes it as the first child of the item's element.
    public static abstract class SecurityHeaderItem implements Serializable, SecurityInfo {
        /**
         * Defaults to false, so an item made with a no-argument constructor does nothing until it
         * is enabled.
         */
        private boolean enabled = false;
        private static final long serialVersionUID = -6161388365075894006L;

        protected SecurityHeaderItem() {
        }

        public SecurityHeaderItem(Element parent, String version) {
            // Boolean.valueOf gives false for a missing tag, so an element without it yields a
            // disabled item.
            setEnabled(Boolean.valueOf(XMLUtils.findChildGetItsText(parent, TAG_ENABLED)).booleanValue());
        }

        /**
         * Field-by-field copy from Object.clone; subclasses with nested objects, DeEncSign and
         * SAML1AssertionToken, replace those with their own clones.
         */
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public void writeXML(PrintWriter pw) {
            XMLUtils.streamTagAndChild(pw, TAG_ENABLED, Boolean.toString(isEnabled()));
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Timestamp
     */
    public static class Timestamp extends SecurityHeaderItem implements Serializable, CloneImplemented {
        /**
         * Element name timestamp2, distinct from the flat timestamp flag of versions 3 and 4, so
         * both can be told apart in one document.
         */
        private static final String TAG_TIMESTAMP = "timestamp2";
        private static final String TAG_TTL = "ttl";
        private boolean useMillisecondsInTimestamp = true;
        /**
         * Time-to-live passed as the timeToLive option; also the fallback given to the integer
         * parser when reading a stored value.
         */
        private int ttl = 300;
        private static final long serialVersionUID = -723444627283301847L;

        public Timestamp() {
        }

        public Timestamp(Element parent, String version) {
            super(parent, version);
            setUseMillisecondsInTimestamp(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(parent, TAG_USE_MS_TIMESTAMP), true));
            // Missing or unreadable values fall back to 300, the same value a new Timestamp starts
            // with.
            setTtl(StrUtil.safeIntValue(XMLUtils.findChildGetItsText(parent, TAG_TTL), 300));
        }

        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, TAG_TIMESTAMP);
            super.writeXML(pw);
            XMLUtils.streamTagAndChild(pw, TAG_USE_MS_TIMESTAMP, Boolean.toString(useMillisecondsInTimestamp));
            XMLUtils.streamTagAndChild(pw, TAG_TTL, Integer.toString(ttl));

            XMLUtils.streamCloseTag(pw, TAG_TIMESTAMP);
        }

        /**
         * When enabled, adds "Timestamp " and sets precision and time-to-live; defaults give
         * "true" and "300".
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            if (isEnabled()) {
                actionBuf.append("Timestamp").append(" ");
                handler.setOption("precisionInMilliseconds", Boolean.toString(useMillisecondsInTimestamp));
                handler.setOption("timeToLive", String.valueOf(ttl));
            }

        }

        public void fillAllPropertiesReferenced(Collection l) {
        }

        public void fillAllPropertiesSet(Collection l) {
        }

        public boolean isUseMillisecondsInTimestamp() {
            return useMillisecondsInTimestamp;
        }

        public void setUseMillisecondsInTimestamp(boolean useMillisecondsInTimestamp) {
            this.useMillisecondsInTimestamp = useMillisecondsInTimestamp;
        }

        public int getTtl() {
            return ttl;
        }

        public void setTtl(int ttl) {
            this.ttl = ttl;
        }
    }

    /**
     * Timestamp Receive
     */
    public static class TimestampRec extends SecurityHeaderItem implements Serializable, CloneImplemented {
        /**
         * Element name for the receive-side timestamp check, distinct from the flat timestampRec
         * flag of older layouts.
         */
        private static final String TAG_TIMESTAMP_REC = "timestampRec2";
        private boolean useMillisecondsInTimestamp = true;
        private boolean timestampStrict = false;
        /**
         * Receive-side time-to-live, 1800 by default, larger than the sending Timestamp's 300.
         */
        private int ttl = 1800;
        private static final long serialVersionUID = 3097074242994228468L;

        public TimestampRec() {
        }

        public TimestampRec(Element parent, String version) {
            super(parent, version);
            setUseMillisecondsInTimestamp(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(parent, TAG_USE_MS_TIMESTAMP), true));
            setTimestampStrict(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(parent, TAG_STRICT_TIMESTAMP), false));
            // The time-to-live is stored under Timestamp's tag name, so both classes read and
            // write it as ttl.
            setTtl(StrUtil.safeIntValue(XMLUtils.findChildGetItsText(parent, Timestamp.TAG_TTL), 1800));
        }

        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, TAG_TIMESTAMP_REC);
            super.writeXML(pw);
            XMLUtils.streamTagAndChild(pw, TAG_USE_MS_TIMESTAMP, Boolean.toString(useMillisecondsInTimestamp));
            XMLUtils.streamTagAndChild(pw, TAG_STRICT_TIMESTAMP, Boolean.toString(timestampStrict));
            XMLUtils.streamTagAndChild(pw, Timestamp.TAG_TTL, Integer.toString(ttl));

            XMLUtils.streamCloseTag(pw, TAG_TIMESTAMP_REC);
        }

        /**
         * Uses the same "Timestamp " action as the sender, adding the timestampStrict option that
         * only applies on receipt.
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            if (isEnabled()) {
                actionBuf.append("Timestamp").append(" ");
                handler.setOption("precisionInMilliseconds", Boolean.toString(useMillisecondsInTimestamp));
                handler.setOption("timestampStrict", Boolean.toString(timestampStrict));
                handler.setOption("timeToLive", String.valueOf(ttl));
            }

        }

        public void fillAllPropertiesReferenced(Collection l) {
        }

        public void fillAllPropertiesSet(Collection l) {
        }

        public boolean isTimestampStrict() {
            return timestampStrict;
        }

        public void setTimestampStrict(boolean timestampStrict) {
            this.timestampStrict = timestampStrict;
        }

        public boolean isUseMillisecondsInTimestamp() {
            return useMillisecondsInTimestamp;
        }

        public void setUseMillisecondsInTimestamp(boolean useMillisecondsInTimestamp) {
            this.useMillisecondsInTimestamp = useMillisecondsInTimestamp;
        }

        public int getTtl() {
            return ttl;
        }

        public void setTtl(int ttl) {
            this.ttl = ttl;
        }
    }
    
    // Signature confirmation switch; it carries no settings beyond the enabled flag.
    public static class SignatureConfirmation extends SecurityHeaderItem implements Serializable, CloneImplemented {
        private static final String TAG_SIGNATURE_CONFIRMATION = "signatureConfirmation2";
        private static final long serialVersionUID = -7006690801511788300L;

        public SignatureConfirmation() {
        }

        public SignatureConfirmation(Element parent, String version) {
            super(parent, version);
        }

        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, TAG_SIGNATURE_CONFIRMATION);
            super.writeXML(pw);

            XMLUtils.streamCloseTag(pw, TAG_SIGNATURE_CONFIRMATION);
        }

        /**
         * Adds no action word; it only overrides the enableSignatureConfirmation option the
         * builder set, even when disabled, in which case it turns the option off.
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            handler.setOption("enableSignatureConfirmation", Boolean.toString(isEnabled()));
        }

        public void fillAllPropertiesReferenced(Collection l) {
        }

        public void fillAllPropertiesSet(Collection l) {
        }
    }

    /**
     * Key Store Info
     */
    public static class KeyStoreData implements Serializable, CloneImplemented {
        /**
         * Tags written directly into the owning item's element, so the item and its keystore data
         * share one element.
         */
        protected static final String TAG_ID = "id";
        protected static final String TAG_FILE = "file";
        protected static final String TAG_TYPE = "type";
        protected static final String TAG_PWD = "password";
        /**
         * Each password has an encrypted and a plain tag name, both passed to XMLUtils when
         * reading and writing.
         */
        protected static final String TAG_PWD_ENCR = "password-encr";
        protected static final String TAG_KEY_PWD = "alias-pass";
        protected static final String TAG_KEY_PWD_ENCR = "alias-pass-encr";
        protected static final String TAG_DEFAULT_ALIAS = "defaultalias";

        private String file;
        private String password;
        private String defaultAlias;
        private String keyPassword;
        private String id;
        private static final long serialVersionUID = -4438696090988824304L;

        public KeyStoreData() {
        }

        public KeyStoreData(Element parent) {
            // id of the data
            setId(XMLUtils.findChildGetItsText(parent, TAG_ID));
            // filename of the keystore
            setFile(XMLUtils.findChildGetItsText(parent, TAG_FILE));
            // type of the keystore, see SslCertInfo
            String type = XMLUtils.findChildGetItsText(parent, TAG_TYPE);
            // pwd to open the keystore
            setPassword(XMLUtils.findEncryptedChildGetItsText(parent, TAG_PWD_ENCR, TAG_PWD, ""));
            // default cert to use
            setDefaultAlias(XMLUtils.findChildGetItsText(parent, TAG_DEFAULT_ALIAS));
            // pwd that protects the key; JKS keystores fall back to the keystore password
            String aliasPassword = XMLUtils.findEncryptedChildGetItsText(parent, TAG_KEY_PWD_ENCR, TAG_KEY_PWD, "");
            if (StrUtil.isEmpty(aliasPassword) && SslCertInfo.KeystoreTypes.JKS == SslCertInfo.KeystoreTypes.typeOf(type)) {
                aliasPassword = getPassword();
            }
            // Example: a JKS store with no stored alias password ends with keyPassword equal to
            // the store password; other store types keep the empty string.
            setKeyPassword(aliasPassword);
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public void writeXML(PrintWriter pw) {
            XMLUtils.streamTagAndChild(pw, TAG_ID, id);
            XMLUtils.streamTagAndChild(pw, TAG_FILE, file);
            XMLUtils.streamTagAndEncryptedChild(pw, TAG_PWD_ENCR, TAG_PWD, password);
            XMLUtils.streamTagAndChild(pw, TAG_DEFAULT_ALIAS, defaultAlias);
            XMLUtils.streamTagAndEncryptedChild(pw, TAG_KEY_PWD_ENCR, TAG_KEY_PWD, keyPassword);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getDefaultAlias() {
            return defaultAlias;
        }

        public void setDefaultAlias(String defaultAlias) {
            this.defaultAlias = defaultAlias;
        }

        public String getKeyPassword() {
            return keyPassword;
        }

        public void setKeyPassword(String aliasPassword) {
            this.keyPassword = aliasPassword;
        }

        /**
         * Store the characters as a String, the same way as the String setters.
         */
        public void setPassword(char[] password) {
            setPassword(String.valueOf(password));
        }

        public void setKeyPassword(char[] password) {
            setKeyPassword(String.valueOf(password));
        }
    }

    /**
     * Base for items that use a key store (decryption, encryption, signature)
     */
    public static abstract class DeEncSign extends SecurityHeaderItem implements Serializable {
        /**
         * Starts as an empty KeyStoreData and is only ever replaced by another instance, so
         * getKeystoreData never returns null.
         */
        private KeyStoreData keystoreData = new KeyStoreData();
        private static final long serialVersionUID = -2137657976587323211L;

        public DeEncSign() {
        }

        public DeEncSign(Element parent, String version) {
            super(parent, version);
            // Keystore fields are read from the item's own element, which also holds the item's
            // other tags.
            keystoreData = new KeyStoreData(parent);
        }

        public Object clone() throws CloneNotSupportedException {
            DeEncSign deEncSign = (DeEncSign)super.clone();
            // The keystore data gets its own copy, so editing a cloned item's keystore leaves the
            // original untouched.
            deEncSign.keystoreData = (KeyStoreData) keystoreData.clone();
            return deEncSign;
        }

        public void writeXML(PrintWriter pw) {
            super.writeXML(pw);
            keystoreData.writeXML(pw);
        }

        /**
         * Adds all strings managed by this class that could possibly contain Lisa Properties to the collection.
         */
        public void fillAllPropertiesReferenced(Collection c) {
            // Adds the keystore file, passwords and alias, the strings the handlers later pass
            // through parseInState.
            PropertyUserUtils.fillGettersFromString(c, getKeystoreData().getFile());
            PropertyUserUtils.fillGettersFromString(c, getKeystoreData().getPassword());
            PropertyUserUtils.fillGettersFromString(c, getKeystoreData().getDefaultAlias());
            PropertyUserUtils.fillGettersFromString(c, getKeystoreData().getKeyPassword());
        }

        public void fillAllPropertiesSet(Collection l) {
        }

        public KeyStoreData getKeystoreData() {
            return keystoreData;
        }
    }

    /**
     * Encryption/Signature
     */
    public static abstract class EncSign extends DeEncSign implements Serializable {
        /**
         * Tags shared by encryption and signature items; UsernameToken also reuses TAG_PARTS.
         */
        protected static final String TAG_KEY_ID = "keyId";
        protected static final String TAG_ALGO = "algo";
        /**
         * Repeated tag: each occurrence becomes one entry of parts, in document order.
         */
        protected static final String TAG_PARTS = "part";
        protected static final String TAG_DIGEST_ALGO = "digest_algo";
        private String keyId;
        private String algorithm;
        private String digestAlgorithm;
        private String[] parts;
        private static final long serialVersionUID = 6987888164266065553L;

        public EncSign() {
        }

        /**
         * Reads key id, algorithm, parts and digest algorithm; subclasses fill in defaults
         * afterwards for empty values.
         */
        public EncSign(Element parent, String version) {
            super(parent, version);
            setKeyId(XMLUtils.findChildGetItsText(parent, TAG_KEY_ID));
            setAlgorithm(XMLUtils.findChildGetItsText(parent, TAG_ALGO));
            setParts(XMLUtils.findChildrenGetTheirText(parent, TAG_PARTS));
            setDigestAlgorithm(XMLUtils.findChildGetItsText(parent, TAG_DIGEST_ALGO));
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * The digest algorithm is written by Signature, not here; each part is written as its own
         * element.
         */
        public void writeXML(PrintWriter pw) {
            super.writeXML(pw);
            XMLUtils.streamTagAndChild(pw, TAG_KEY_ID, keyId);
            XMLUtils.streamTagAndChild(pw, TAG_ALGO, algorithm);
            if (parts != null) {
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i];
                    XMLUtils.streamTagAndChild(pw, TAG_PARTS, part);
                }
            }
        }

        public String getKeyId() {
            return keyId;
        }

        public void setKeyId(String keyId) {
            this.keyId = keyId;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public void setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String[] getParts() {
            return parts;
        }

        public void setParts(String[] parts) {
            this.parts = parts;
        }

        public String getDigestAlgorithm() {
            return digestAlgorithm;
        }

        public void setDigestAlgorithm(String digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
        }
    }

    /**
     * Encryption
     */
    public static class Encryption extends EncSign implements Serializable, CloneImplemented {
        private static final String TAG_ENCRYPTION = "encryption";
        private static final String TAG_TRANSPORT = "transport";
        /**
         * Starts with RSA15's name(); the element constructor replaces it with whatever the
         * element holds.
         */
        private String keyTransport = EncryptionKeyTransports.KEYTRANSPORT_RSA15.name();
        private static final long serialVersionUID = -8597720042865883258L;

        /**
         * A new Encryption uses the ISSUER_SERIAL key id and the AES_128 algorithm.
         */
        public Encryption() {
            setKeyId(EncryptionKeyId.ISSUER_SERIAL.name());
            setAlgorithm(EncryptionAlgorithms.AES_128.name());
        }

        public Encryption(Element parent, String version) {
            super(parent, version);
            // The transport takes the element's text as it is; the key id and algorithm below fall
            // back to their defaults when empty.
            setKeyTransport(XMLUtils.findChildGetItsText(parent, TAG_TRANSPORT));

            // you might not have created fill from the UI
            if (getKeyId() == null || getKeyId().length() == 0) {
                setKeyId(EncryptionKeyId.ISSUER_SERIAL.name());
            }
            if (getAlgorithm() == null || getAlgorithm().length() == 0) {
                setAlgorithm(EncryptionAlgorithms.AES_128.name());
            }
        }

        public Object clone() throws CloneNotSupportedException {

            return super.clone();
        }

        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, TAG_ENCRYPTION);
            super.writeXML(pw);
            XMLUtils.streamTagAndChild(pw, TAG_TRANSPORT, keyTransport);
            XMLUtils.streamCloseTag(pw, TAG_ENCRYPTION);
        }

        /**
         * When enabled, adds "Encrypt " and sets the options; encryptionUser is the keystore's
         * default alias passed through parseInState, and the parts are joined with ';', e.g. {A,
         * B} gives "A;B".
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            if (isEnabled()) {
                actionBuf.append("Encrypt").append(" ");

                handler.setOption("encryptionUser", ts.parseInState(getUser()));
                String keyId = getKeyId();
                handler.setOption("encryptionSymAlgorithm", getAlgorithm());
                handler.setOption("encryptionKeyTransportAlgorithm", getKeyTransport());
                handler.setOption("encryptionKeyIdentifier", keyId);

                String[] parts = getParts();
                if (parts != null && parts.length > 0) {
                    StringBuffer buf = new StringBuffer(100);
                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        buf.append(part);
                        if (i + 1 < parts.length) {
                            buf.append(";");
                        }
                    }
                    handler.setOption("encryptionParts", buf.toString());
                }
            }
        }

        /**
         * The encryption user is the keystore's default alias; setUser writes that same field.
         */
        public String getUser() {
            return getKeystoreData().getDefaultAlias();
        }

        public void setUser(String user) {
            getKeystoreData().setDefaultAlias(user);
        }

        public String getKeyTransport() {
            return keyTransport;
        }

        public void setKeyTransport(String keyTransport) {
            this.keyTransport = keyTransport;
        }
    }

    /**
     * Decryption
     */
    public static class Decryption extends DeEncSign implements Serializable, CloneImplemented {
        private static final String TAG_DECRYPTION = "decryption";
        private static final long serialVersionUID = -8513336728751140790L;

        public Decryption() {
        }

        public Decryption(Element parent, String version) {
            super(parent, version);
        }

        public Object clone() throws CloneNotSupportedException {

            return super.clone();
        }

        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, TAG_DECRYPTION);
            super.writeXML(pw);
            XMLUtils.streamCloseTag(pw, TAG_DECRYPTION);
        }

        /**
         * As for Encryption, the user is stored as the keystore's default alias.
         */
        public String getUser() {

            return getKeystoreData().getDefaultAlias();
        }

        public void setUser(String user) {

            getKeystoreData().setDefaultAlias(user);
        }

        /**
         * Uses the same "Encrypt " action word as Encryption and sets only encryptionUser; the
         * keystore itself is loaded by LisaWSDoAllReceiver.loadDecryptionCrypto.
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            if (isEnabled()) {
                actionBuf.append("Encrypt").append(" ");

                handler.setOption("encryptionUser", ts.parseInState(getUser()));

            }
        }
    }

    /**
     * Signature
     */
    public static class Signature extends EncSign implements Serializable, CloneImplemented {

        /**
         * Default element name; SignatureVerifier passes its own, so both share this reading and
         * writing code.
         */
        private static final String TAG_SIGNATURE = "signature";
        /**
         * Element name used by writeXML, so a verifier is written back under its own tag.
         */
        private String tag = TAG_SIGNATURE;
        private static final long serialVersionUID = -7051891446856009923L;
        
        // set when this signature covers a timestamp and has to be applied after it
        private transient boolean appendSignatureAfterTimestamp;
        /**
         * Index of the signature's handler before it was moved behind the timestamp; transient and
         * not written to XML, so it lives only for the current run.
         */
        private transient int originalSignatureActionPosition; 

        public Signature() {
            this(TAG_SIGNATURE);
        }

        /**
         * A new signature uses the ISSUER_SERIAL key id, the SHA1RSA algorithm and the SHA1
         * digest.
         */
        public Signature(String tag) {
            this.tag = tag;
            setKeyId(SignatureKeyId.ISSUER_SERIAL.name());
            setAlgorithm(SignatureAlgorithms.SHA1RSA.name());
            setDigestAlgorithm(MDAlgorithm.SHA1.name());
        }

        public Signature(Element parent, String version) {
            this(parent, version, TAG_SIGNATURE);
        }

        /**
         * Reads everything through EncSign first; an empty key id, algorithm or digest then falls
         * back to the ISSUER_SERIAL, SHA1RSA and SHA1 names.
         */
        public Signature(Element parent, String version, String tag) {
            super(parent, version);
            this.tag = tag;
            // you might not have created from the UI
            if (getKeyId() == null || getKeyId().length() == 0){
                setKeyId(SignatureKeyId.ISSUER_SERIAL.name());
            }
            if (getAlgorithm() == null || getAlgorithm().length() == 0){
                setAlgorithm(SignatureAlgorithms.SHA1RSA.name());
            }
            if (getDigestAlgorithm() == null || getDigestAlgorithm().length() == 0){
                setDigestAlgorithm(MDAlgorithm.SHA1.name());
            }
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Writes digest_algo after the inherited tags, inside the element named by tag.
         */
        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, tag);
            super.writeXML(pw);
            XMLUtils.streamTagAndChild(pw, TAG_DIGEST_ALGO, getDigestAlgorithm());
            XMLUtils.streamCloseTag(pw, tag);
        }

        /**
         * When enabled, sets the signature options before appending "Signature ".
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            if (isEnabled()) {
                subprocessHandlerConfig(call, ts, handler);
                actionBuf.append("Signature").append(" ");
            }
        }

        /**
         * Shared with SAML1AssertionToken for its sender-vouches signature: user is the default
         * alias passed through parseInState, and the parts are joined with ';' into
         * signatureParts.
         */
        protected void subprocessHandlerConfig(final Call call, final TestExec ts, final WSDoAllHandler handler) {
            handler.setOption("user", ts.parseInState(getKeystoreData().getDefaultAlias()));

            handler.setOption("signatureAlgorithm", getAlgorithm());
            handler.setOption("signatureDigestAlgorithm", getDigestAlgorithm());
            handler.setOption("signatureKeyIdentifier", getKeyId());

            String[] parts = getParts();
            if (parts != null && parts.length > 0) {
                StringBuffer buf = new StringBuffer(100);
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i];
                    buf.append(part);
                    if (i + 1 < parts.length) {
                        buf.append(";");
                    }
                }
                handler.setOption("signatureParts", buf.toString());
            }
        }

        public boolean isAppendSignatureAfterTimestamp() {			
            return appendSignatureAfterTimestamp;
        }

        public void setAppendSignatureAfterTimestamp(boolean appendSignatureAfterTimestamp) {
            this.appendSignatureAfterTimestamp = appendSignatureAfterTimestamp;
        }

        public int getOriginalSignatureActionPosition() {
            return originalSignatureActionPosition;
        }

        public void setOriginalSignatureActionPosition(int originalSignatureActionPosition) {
            this.originalSignatureActionPosition = originalSignatureActionPosition;
        }
    }

    /**
     * Signature verification
     */
    public static class SignatureVerifier extends Signature implements Serializable, CloneImplemented {
        /**
         * Own element name, so the element constructor of SecurityHeader can tell a verifier from
         * a signature.
         */
        private static final String TAG_SIGNATURE_VERIFY = "signatureVerify";
        private static final long serialVersionUID = -871269799396812449L;

        public SignatureVerifier() {
            super(TAG_SIGNATURE_VERIFY);
        }

        public SignatureVerifier(Element parent, String version) {
            super(parent, version, TAG_SIGNATURE_VERIFY);
        }

        /**
         * Only adds "Signature "; the key settings reach WSS4J through LisaWSDoAllReceiver's
         * crypto loader and password callback after setSigVerify.
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            if (isEnabled()) {
                actionBuf.append("Signature").append(" ");
            }
        }
    }

    /**
     * SAML 1 assertion token
     */
    public static class SAML1AssertionToken extends SecurityHeaderItem implements Serializable, CloneImplemented {
        /**
         * Default element name; SAML1AssertionVerifier passes its own.
         */
        private static final String TAG_SAML1TOKEN = "saml1Token";
        private static final String TAG_SAML1_ASSERTION_PROPERTY = "saml1AssertionProperty";
        /**
         * Name of the test state entry holding the assertion, either as XML text or as a
         * SAMLAssertion object.
         */
        private String assertionProperty = "";
        /**
         * A new Signature is disabled, so sender-vouches stays off until this nested signature is
         * enabled.
         */
        private Signature senderVouches = new Signature();
        /**
         * Option names the sender-vouches setup uses to hand the crypto object, key alias and
         * keystore password to the handler.
         */
        public static final String LISA_SAML_SENDERVOUCHES_CRYPTO = "lisa.saml.sendervouches.crypto";
        public static final String LISA_SAML_SENDERVOUCHES_KEY = "lisa.saml.sendervouches.key";
        public static final String LISA_SAML_SENDERVOUCHES_KEYPWD = "lisa.saml.sendervouches.keypwd";
        private String tag = TAG_SAML1TOKEN;
        private static final long serialVersionUID = 475679347030570860L;

        public SAML1AssertionToken() {
            this(TAG_SAML1TOKEN);
        }

        public SAML1AssertionToken(String tag) {
            this.tag = tag;
        }

        public SAML1AssertionToken(Element parent, String version) {
            this(parent, version, TAG_SAML1TOKEN);
        }

        public SAML1AssertionToken(Element parent, String version, String tag) {
            super(parent, version);
            this.tag = tag;
            setAssertionProperty(XMLUtils.findChildGetItsText(parent, TAG_SAML1_ASSERTION_PROPERTY));
            // The sender-vouches settings are stored as a nested signature element; without one
            // the disabled default stays.
            Element signatureElement = XMLUtils.findChildElement(parent, Signature.TAG_SIGNATURE);
            if (signatureElement != null) {
                senderVouches = new Signature(signatureElement, version);
            }
        }

        public Object clone() throws CloneNotSupportedException {
            SAML1AssertionToken o = (SAML1AssertionToken)super.clone();
            // The nested signature gets its own copy, which in turn copies its keystore data.
            o.senderVouches = (Signature) senderVouches.clone();
            return o;
        }

        /**
         * The nested signature element is written inside this token's element, where the element
         * constructor looks for it.
         */
        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, tag);

            super.writeXML(pw);
            XMLUtils.streamTagAndChild(pw, TAG_SAML1_ASSERTION_PROPERTY, getAssertionProperty());
            if (senderVouches != null) {
                senderVouches.writeXML(pw);
            }
            XMLUtils.streamCloseTag(pw, tag);
        }

        /**
         * When enabled, loads the assertion from the test state, passes it to the handler and, for
         * sender-vouches, sets up the signing key; parsing and building failures become an
         * AxisFault.
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) throws AxisFault {
            if (isEnabled()) {
                try {
                    AssertionWrapper assertion = null;
                    // the assertion is taken from the test state
                    Object obj = ts.getStateObject(assertionProperty);

                    // A String is passed through parseInState and parsed as XML, and its root
                    // element becomes the assertion; a SAMLAssertion object is converted through
                    // its DOM form.
                    if(obj instanceof String) {
                        String s = (String)obj;
                        Document doc = XMLUtils.openXMLDocFromStrBuffer(ts.parseInState(s), false);
                        Element e = doc.getDocumentElement();
                        assertion = new AssertionWrapper(e);
                    } else if(obj instanceof SAMLAssertion){
                        assertion = new AssertionWrapper((Element) ((SAMLAssertion) obj).toDOM());
                   }
                    // Any other value, or a missing state entry, leaves the assertion null and
                    // fails with an AxisFault naming the property.
                    if(assertion == null){
                        throw new AxisFault(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.2", assertionProperty));
                    }
                    assertion.toString();

                    // The assertion object itself is handed over as a handler option value rather
                    // than as text.
                    handler.setOption("lisa.samlassertion", assertion);

                    // if senderVouches, do senderVouches handling
                    if (isSenderVouches()) {
                        // Signed variant: the action is SAMLTokenSigned, and the nested signature
                        // sets its options on the same handler.
                        actionBuf.append("SAMLTokenSigned").append(" ");
                        
                        senderVouches.subprocessHandlerConfig(call, ts, handler);
                        // check for a sender-vouches confirmation method
                        boolean foundSV = false;
                        // If none of the assertion's confirmation methods is sender-vouches, a
                        // sender-vouches method is added.
                        String[] methods = assertion.getConfirmationMethods();
                        for (int i = 0; i < methods.length; i++) {
                            String method = methods[i];
                            if (OpenSAMLUtil.isMethodSenderVouches(method)) {
                                foundSV = true;
                            }
                        }
                        
                        if(!foundSV) {
                            try {
                                assertion.setSenderVouchesConfirmationMethod();                                
                            } catch (Exception e) {
                                AxisFault.makeFault(new Exception(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.0")));
                            }
                        }
                        // load the sender-vouches signing key
                        try {
                            String filename = ts.parseInState(senderVouches.getKeystoreData().getFile());
                            String keyPwd = ts.parseInState(senderVouches.getKeystoreData().getPassword());
                            String keyName =  ts.parseInState(senderVouches.getKeystoreData().getDefaultAlias());
                            String aliasPwd = ts.parseInState(senderVouches.getKeystoreData().getKeyPassword());
                            // Builds merlin properties from the nested signature's keystore, each
                            // value passed through parseInState, and a BouncyCastle crypto; the
                            // store type comes from SecurityUtils using file and password, and any
                            // failure becomes a WSSecurityException.
                            Properties cryptProps= new Properties();
                            cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.type",SecurityUtils.getKeyStoreType(filename,keyPwd));
                            cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.password",keyPwd);
                            cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias",keyName);
                            cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias.password",aliasPwd);
                            cryptProps.put("org.apache.ws.security.crypto.merlin.file", filename);
                            Crypto crypto = new BouncyCastle(cryptProps);
                            
                            handler.setOption(LISA_SAML_SENDERVOUCHES_CRYPTO, crypto);
                            handler.setOption(LISA_SAML_SENDERVOUCHES_KEY, keyName);
                            handler.setOption(LISA_SAML_SENDERVOUCHES_KEYPWD, keyPwd);

                        } catch (Exception e) {
                            throw new WSSecurityException(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.1"),e);
                        }


                    } else {
                        // Without an enabled nested signature the token is sent as
                        // SAMLTokenUnsigned.
                        actionBuf.append("SAMLTokenUnsigned").append(" ");
                    }

                } catch (SAMLException e) {
                    // Each parsing or building failure is logged and rethrown as an AxisFault
                    // carrying the cause.
                    cat.error("Unable to build SAML Assertion", e);
                    throw new AxisFault(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.3"), e);
                } catch (IOException e) {
                    cat.error("Unable to build SAML Assertion", e);
                    throw new AxisFault(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.3"), e);
                } catch (SAXException e) {
                    cat.error("Unable to build SAML Assertion", e);
                    throw new AxisFault(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.3"), e);
                } catch (UnmarshallingException e) {
                    cat.error("Unable to build SAML Assertion", e);
                    throw new AxisFault(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.3"), e);
                }
            }
        }

        public Signature getSenderVouches() {
            return senderVouches;
        }

        /**
         * Sender-vouches is on when the nested signature exists and is enabled; LisaDoAllSender's
         * password callback uses the same test.
         */
        private boolean isSenderVouches() {
            if (senderVouches != null && senderVouches.isEnabled()) return true;
            return false;
        }

        /**
         * Adds all strings managed by this class that could possibly contain Lisa Properties to the collection.
         */
        public void fillAllPropertiesReferenced(Collection c) {
            // Only the assertion property name is reported, because it is the one string here
            // resolved against the test state.
            PropertyUserUtils.fillGettersFromString(c, assertionProperty);
        }

        /**
         * Adds all strings managed by this class that could possibly be the result of Lisa Properties
         * being assigned to the collection.
         */
        public void fillAllPropertiesSet(Collection l) {
        }

        public String getAssertionProperty() {
            return assertionProperty;
        }

        public void setAssertionProperty(String assertionProperty) {
            this.assertionProperty = assertionProperty;
        }
    }

    // Receive-side counterpart of SAML1AssertionToken, written under its own element name.
    public static class SAML1AssertionVerifier extends SAML1AssertionToken implements Serializable, Cloneable {
        private static final String TAG_SAML1VERIFYER = "saml1Verifier";
        private static final long serialVersionUID = 6293300137231184108L;

        public SAML1AssertionVerifier() {
            super(TAG_SAML1VERIFYER);
        }

        public SAML1AssertionVerifier(Element parent, String version) {
            super(parent, version, TAG_SAML1VERIFYER);
        }

        /**
         * Only adds "SAMLTokenUnsigned "; LisaWSDoAllReceiver takes no SAML item, so only the
         * action word reaches the handler.
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            if (isEnabled()) {
                actionBuf.append("SAMLTokenUnsigned").append(" ");
            }
        }
    }


    /**
     * Username token
     */
    public static class UsernameToken extends SecurityHeaderItem implements Serializable, CloneImplemented {
        /**
         * Default element name; UsernameTokenVerifier passes its own.
         */
        private static final String TAG_USERNAMETOKEN = "usernameToken";
        private static final String USERNAME_TAG = "username";
        private static final String PASSWORD_TAG = "password";
        private static final String PASSWORD_TYPE_TAG = "type";
        private static final String NONCE_TAG = "nonce";
        /**
         * Tag holding the created setting: any non-empty text in versions 1 and 2, a boolean from
         * version 4 on.
         */
        private static final String CREATED_TAG = "craeted";
        private static final String SIGNED_TAG = "signed";

        private String name;
        private String password;
        /**
         * Starts as PasswordText's name, and element data without a type replaces it with null.
         */
        private String passwordType = PasswordTypes.PW_TEXT.name();
        private boolean signed = false;
        private String[] parts;
        /**
         * Both default to true, which version 3 tokens keep, since the element constructor reads
         * neither value for that version.
         */
        private boolean enableNonce = true;
        private boolean enableCreated = true;
        /**
         * Element name for writeXML, set by the constructor chain.
         */
        private String tag;
        private boolean useMillisecondsInTimestamp = true;
        private static final long serialVersionUID = 2591473471756285695L;

        public UsernameToken() {
            this(TAG_USERNAMETOKEN);
        }

        public UsernameToken(String tag) {
            this.tag = tag;
        }

        public UsernameToken(Element parent, String version) {
            this(parent, version, TAG_USERNAMETOKEN);
        }

        /**
         * Reads name, password and type, then the version-specific nonce and created flags, then
         * precision, signed and parts.
         */
        public UsernameToken(Element parent, String version, String tag) {
            super(parent, version);
            this.tag = tag;
            setName(XMLUtils.findChildGetItsText(parent, USERNAME_TAG));
            setPassword(XMLUtils.findChildGetItsText(parent, PASSWORD_TAG));
            setPasswordType(XMLUtils.findChildGetItsText(parent, PASSWORD_TYPE_TAG));
            // legacy value for no password
            if("none".equals(getPasswordType())){
                setPasswordType(PasswordTypes.PW_NONE.name());
            }
            
            // Versions 1 and 2 stored text when the option was set, so any non-empty text means
            // on; from version 4 a boolean is stored and a missing one means on; version 3 reads
            // neither.
            if (VERSION_2.equals(version) || VERSION_1.equals(version)) {
                // text - exists when nonce was set
                String nonceText = XMLUtils.findChildGetItsText(parent, NONCE_TAG);
                setEnableNonce(nonceText != null && nonceText.length() > 0);
                // text - exists when created was set
                String createdText = XMLUtils.findChildGetItsText(parent, CREATED_TAG);
                setEnableCreated(createdText != null && createdText.length() > 0);
            } else if (aGreaterThanOrEqualToB(version, VERSION_4)) {
                setEnableNonce(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(parent, TAG_NONCE), true));
                setEnableCreated(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(parent, CREATED_TAG), true));
            }
            
            setUseMillisecondsInTimestamp(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(parent, TAG_USE_MS_TIMESTAMP), true));
            setSigned(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(parent, SIGNED_TAG), false));
            // Parts use the same repeated tag as EncSign and become the signatureParts option.
            setParts(XMLUtils.findChildrenGetTheirText(parent, EncSign.TAG_PARTS));
        }        

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Nonce and created are written as booleans, matching the version 4 and later reading
         * branch that the newest version uses.
         */
        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, tag);
            super.writeXML(pw);
            XMLUtils.streamTagAndChild(pw, USERNAME_TAG, name);
            XMLUtils.streamTagAndChild(pw, PASSWORD_TAG, password);
            XMLUtils.streamTagAndChild(pw, PASSWORD_TYPE_TAG, passwordType);
            XMLUtils.streamTagAndChild(pw, SIGNED_TAG, Boolean.toString(signed));
            XMLUtils.streamTagAndChild(pw, NONCE_TAG, Boolean.toString(enableNonce));
            XMLUtils.streamTagAndChild(pw, CREATED_TAG, Boolean.toString(enableCreated));
            XMLUtils.streamTagAndChild(pw, TAG_USE_MS_TIMESTAMP, Boolean.toString(useMillisecondsInTimestamp));
            if (parts != null) {
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i];
                    XMLUtils.streamTagAndChild(pw, EncSign.TAG_PARTS, part);
                }

            }

            XMLUtils.streamCloseTag(pw, tag);
        }

        /**
         * A disabled token sets nothing; otherwise user is passed through parseInState, the
         * password type and the joined parts as signatureParts are set.
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            if (!isEnabled()) return;

            handler.setOption("user", ts.parseInState(getName()));
            String value = getPasswordType();
            handler.setOption("passwordType", value);
            String[] parts = getParts();
            if (parts != null && parts.length > 0) {
                StringBuffer buf = new StringBuffer(100);
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i];
                    buf.append(part);
                    if (i + 1 < parts.length) {
                        buf.append(";");
                    }
                }
                handler.setOption("signatureParts", buf.toString());
            }
            // addUTElements is built from the flags, e.g. both on give "Nonce Created" and only
            // nonce gives "Nonce "; with both off the option is not set.
            StringBuffer utElements = new StringBuffer();
            if (isEnableNonce()) utElements.append("Nonce").append(" ");
            if (isEnableCreated()) utElements.append("Created");
            if (utElements.length() > 0) {
                handler.setOption("addUTElements", utElements.toString());
            }
            handler.setOption("precisionInMilliseconds", Boolean.toString(useMillisecondsInTimestamp));

            if (isEnabled()) {
                // A signed token uses the UsernameTokenSignature action instead of UsernameToken.
                actionBuf.append(signed ? "UsernameTokenSignature" : "UsernameToken").append(" ");
            }
        }

        /**
         * Adds all strings managed by this class that could possibly contain Lisa Properties to the collection.
         */
        public void fillAllPropertiesReferenced(Collection c) {
            PropertyUserUtils.fillGettersFromString(c, name);
            PropertyUserUtils.fillGettersFromString(c, password);
        }

        /**
         * Adds all strings managed by this class that could possibly be the result of Lisa Properties
         * being assigned to the collection.
         */
        public void fillAllPropertiesSet(Collection l) {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getPasswordType() {
            return passwordType;
        }

        public void setPasswordType(String passwordType) {
            this.passwordType = passwordType;
        }

        public boolean isSigned() {
            return signed;
        }

        public void setSigned(boolean signed) {
            this.signed = signed;
        }

        public String[] getParts() {
            return parts;
        }

        public void setParts(String[] parts) {
            this.parts = parts;
        }

        public boolean isEnableNonce() {
            return enableNonce;
        }

        public void setEnableNonce(boolean enableNonce) {
            this.enableNonce = enableNonce;
        }

        public boolean isEnableCreated() {
            return enableCreated;
        }

        public void setEnableCreated(boolean enableCreated) {
            this.enableCreated = enableCreated;
        }

        public boolean isUseMillisecondsInTimestamp() {
            return useMillisecondsInTimestamp;
        }

        public void setUseMillisecondsInTimestamp(boolean useMillisecondsInTimestamp) {
            this.useMillisecondsInTimestamp = useMillisecondsInTimestamp;
        }
    }

    // Receive-side username token check; its password reaches WSS4J through LisaWSDoAllReceiver's
    // password callback.
    public static class UsernameTokenVerifier extends UsernameToken implements Serializable, CloneImplemented {
        
        private static final String TAG_USERNAMETOKENVERIFIER = "usernameTokenVerifier";
        private static final long serialVersionUID = 5727112911599821318L;

        public UsernameTokenVerifier() {
            super(TAG_USERNAMETOKENVERIFIER);
        }

        public UsernameTokenVerifier(Element parent, String version) {
            super(parent, version, TAG_USERNAMETOKENVERIFIER);
        }

        /**
         * A signed verifier adds both actions, giving "UsernameTokenSignature UsernameToken ";
         * otherwise only "UsernameToken ".
         */
        public void processHandlerConfig(TestExec ts, Call call, WSDoAllHandler handler, StringBuffer actionBuf) {
            if (isEnabled()) {
                if(isSigned()){
                    actionBuf.append("UsernameTokenSignature").append(" ");
                }
                actionBuf.append("UsernameToken").append(" ");
                handler.setOption("precisionInMilliseconds", Boolean.toString(isUseMillisecondsInTimestamp()) );	

            }
        }
    }


    /**
     * Inner class to remove the wss4j headers and namespaces from the xml tree.
     */
    @NonNls
    private static class WSSRemover extends BasicHandler {
        /**
         * Uses the same logger name as the outer class.
         */
        private static final Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WSS4JInfo");

        /**
         * Remove the namespaces and headers
         * @param msgContext Axis msg context, should has a responseMessage for this to do something
         */
        public void invoke(MessageContext msgContext) throws AxisFault {

            try {
                // Works on the response message only; without a response nothing is changed.
                Message responseMessage = msgContext.getResponseMessage();
                if (responseMessage !=null){
                    SOAPHeader header = responseMessage.getSOAPHeader();
                    // Collects every header element with the secext namespace and local name
                    // Security, then detaches them in a second loop once iterating over the header
                    // is finished.
                    Iterator headers = header.examineHeaderElements(null);
                    List<SOAPHeaderElement> existingElements = new ArrayList<SOAPHeaderElement>();
                    while(headers.hasNext()){
                        SOAPHeaderElement hElement = (SOAPHeaderElement) headers.next();
                        Name hName = hElement.getElementName();
                        if("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(hName.getURI()) && "Security".equals(hName.getLocalName())){
                            existingElements.add(hElement);
                        }
                    }

                    for(SOAPHeaderElement existingElement: existingElements){
                        existingElement.detachNode();
                    }

                    // Removes wsu Id attributes from the Body and its direct children only; deeper
                    // elements keep theirs.
                    SOAPBody body = responseMessage.getSOAPBody();
                    body.removeAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
                    Iterator elements = body.getChildElements();
                    while(elements.hasNext()){
                        Node node = (Node) elements.next();
                        NamedNodeMap attrs = node.getAttributes();
                        // A non-element child, such as whitespace text, has no attributes map and
                        // is skipped.
                        if (attrs != null) {
                            attrs.removeNamedItemNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
                        }
                    }
                    // Afterwards, drops namespace declarations on the envelope that no node uses
                    // any more.
                    removeUnusedNS(responseMessage.getSOAPEnvelope());
                    // do not get fooled ... you have to reset the SOAPPart also ...
                    final SOAPPart soapPart = (SOAPPart) responseMessage.getSOAPPart();
                    soapPart.setSOAPEnvelope(soapPart.getAsSOAPEnvelope());
                    if(log.isDebugEnabled()){
                        log.debug(responseMessage.getSOAPPartAsString());
                    }

                }
            } catch (SOAPException e) {
                // A SOAP error is logged and not rethrown, so the handler chain goes on with the
                // message as it stands.
                log.error("Unable to remove WSS Header and attributes", e);

            }

        }

        /**
         * Candidates are prefixes bound to the secext, XML Signature or XML Encryption namespaces
         * that unused finds nowhere in the tree; removal happens after the scan of prefixes.
         */
        private void removeUnusedNS(SOAPElement body) {
            List<String> toBeRemoved = new ArrayList<String>();
            Iterator prefixes = body.getNamespacePrefixes();
            while(prefixes.hasNext()){
                String prefix = (String) prefixes.next();
                String uri = body.getNamespaceURI(prefix);
                if(("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(uri) ||
                    "http://www.w3.org/2000/09/xmldsig#".equals(uri) ||
                    "http://www.w3.org/2001/04/xmlenc#".equals(uri)) &&
                    unused(body, prefix)){
                    toBeRemoved.add(prefix);
                }

            }
            for(String prefix: toBeRemoved){
                body.removeNamespaceDeclaration(prefix);
            }
        }

        /**
         * Depth-first check of a node, its attributes and all descendants, returning false at the
         * first node whose prefix equals the given one. Example: a single attribute deep in the
         * Body using ds keeps the ds declaration.
         */
        private boolean unused(Node node, String prefix) {
            if(node == null){
                return true;
            }
            if(prefix.equals(node.getPrefix())){
                return false;
            }
            
            final NamedNodeMap attributes = node.getAttributes();
            if(attributes != null){
                for(int i = 0; i< attributes.getLength(); i++){
                    Node attribute = attributes.item(i);
                    if(!unused(attribute, prefix)){
                        return false;
                    }
                }
            }
            final NodeList nodes = node.getChildNodes();
            if(nodes != null){
                for(int i = 0; i < nodes.getLength(); i++){
                    Node child = nodes.item(i);
                    if(!unused(child, prefix)){
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * produces an inverse from the current wss headers, sig->sigVerify, enc->dec, tsp->tsprec.. note signature
     * confirmation gets dropped!
     * @return a new instance with the inverse headers, useful for testcase controller.
     */
    public WSS4JInfo inverse(){
        // Builds a mirrored setup: headers in reverse order with send flipped, and items in
        // reverse order, each mapped to its counterpart. Example: outgoing [UsernameToken,
        // Timestamp, Signature] becomes incoming [SignatureVerifier, TimestampRec,
        // UsernameTokenVerifier].
        final WSS4JInfo securityInfo = new WSS4JInfo();
        List<SecurityHeader> newHeaders = new ArrayList<SecurityHeader>();
        //start from the back to create a "true" inverse.
        for(int i = (headers == null ? 0 : headers.length)-1; i>=0; i--){
            SecurityHeader header = headers[i];
            SecurityHeader newHeader = new SecurityHeader();
            newHeader.setSend(!header.isSend());
            newHeader.setMustUnderstand(header.isMustUnderstand());
            newHeader.setRole(header.getRole());
            SecurityHeaderItem[] headerItems = header.getItems();
            List<SecurityHeaderItem> newHeadersItems = new ArrayList<SecurityHeaderItem>();
            for(int j = (headerItems == null ? 0 : headerItems.length) -1; j >=0 ; j--){
                SecurityHeaderItem headerItem = headerItems[j];

                // Verifier classes extend the classes they mirror, so each verifier is checked
                // before its base type; an item of any other class is left out.
                if(headerItem instanceof Decryption){
                    Decryption decryption = (Decryption)headerItem;
                    Encryption encryption = new Encryption();
                    encryption.setEnabled(decryption.isEnabled());
                    encryption.setUser(decryption.getUser());
                    encryption.getKeystoreData().setKeyPassword(decryption.getKeystoreData().getKeyPassword());
                    encryption.getKeystoreData().setDefaultAlias(decryption.getKeystoreData().getDefaultAlias());
                    encryption.getKeystoreData().setFile(decryption.getKeystoreData().getFile());
                    encryption.getKeystoreData().setId(decryption.getKeystoreData().getId());
                    encryption.getKeystoreData().setPassword(decryption.getKeystoreData().getPassword());
                    newHeadersItems.add(encryption);
                } else if(headerItem instanceof Encryption){
                    Encryption encryption = (Encryption)headerItem;
                    Decryption decryption = new Decryption();
                    decryption.setEnabled(encryption.isEnabled());
                    decryption.setUser(encryption.getUser());
                    decryption.getKeystoreData().setKeyPassword(encryption.getKeystoreData().getKeyPassword());
                    decryption.getKeystoreData().setDefaultAlias(encryption.getKeystoreData().getDefaultAlias());
                    decryption.getKeystoreData().setFile(encryption.getKeystoreData().getFile());
                    decryption.getKeystoreData().setId(encryption.getKeystoreData().getId());
                    decryption.getKeystoreData().setPassword(encryption.getKeystoreData().getPassword());
                    newHeadersItems.add(decryption);
                } else if(headerItem instanceof SAML1AssertionVerifier){
                    // Copies the assertion property, enabled flag and the nested signature's
                    // keystore fields; other nested signature settings keep the new object's
                    // defaults.
                    SAML1AssertionVerifier saml1AssertionVerifier = (SAML1AssertionVerifier)headerItem;
                    SAML1AssertionToken saml1AssertionToken = new SAML1AssertionToken();
                    saml1AssertionToken.setAssertionProperty(saml1AssertionVerifier.getAssertionProperty());
                    saml1AssertionToken.setEnabled(saml1AssertionVerifier.isEnabled());
                    Signature vouches = saml1AssertionToken.getSenderVouches();
                    vouches.getKeystoreData().setKeyPassword(saml1AssertionVerifier.getSenderVouches().getKeystoreData().getKeyPassword());
                    vouches.getKeystoreData().setDefaultAlias(saml1AssertionVerifier.getSenderVouches().getKeystoreData().getDefaultAlias());
                    vouches.getKeystoreData().setFile(saml1AssertionVerifier.getSenderVouches().getKeystoreData().getFile());
                    vouches.getKeystoreData().setId(saml1AssertionVerifier.getSenderVouches().getKeystoreData().getId());
                    vouches.getKeystoreData().setPassword(saml1AssertionVerifier.getSenderVouches().getKeystoreData().getPassword());
                    newHeadersItems.add(saml1AssertionToken);
                } else if(headerItem instanceof SAML1AssertionToken){
                    SAML1AssertionToken saml1AssertionToken = (SAML1AssertionToken)headerItem;
                    SAML1AssertionVerifier saml1AssertionVerifier = new SAML1AssertionVerifier();
                    saml1AssertionVerifier.setAssertionProperty(saml1AssertionToken.getAssertionProperty());
                    saml1AssertionVerifier.setEnabled(saml1AssertionToken.isEnabled());
                    Signature vouches = saml1AssertionVerifier.getSenderVouches();
                    vouches.getKeystoreData().setKeyPassword(saml1AssertionToken.getSenderVouches().getKeystoreData().getKeyPassword());
                    vouches.getKeystoreData().setDefaultAlias(saml1AssertionToken.getSenderVouches().getKeystoreData().getDefaultAlias());
                    vouches.getKeystoreData().setFile(saml1AssertionToken.getSenderVouches().getKeystoreData().getFile());
                    vouches.getKeystoreData().setId(saml1AssertionToken.getSenderVouches().getKeystoreData().getId());
                    vouches.getKeystoreData().setPassword(saml1AssertionToken.getSenderVouches().getKeystoreData().getPassword());
                    newHeadersItems.add(saml1AssertionVerifier);
                }else if(headerItem instanceof SignatureVerifier){
                    // Copies algorithm, key id, parts and keystore fields; the parts array is
                    // shared with the source, and the digest algorithm keeps the new object's
                    // default.
                    SignatureVerifier signatureVerifier = (SignatureVerifier)headerItem;
                    Signature signature = new Signature();
                    signature.setAlgorithm(signatureVerifier.getAlgorithm());
                    signature.setEnabled(signatureVerifier.isEnabled());

                    signature.setKeyId(signatureVerifier.getKeyId());
                    signature.setParts(signatureVerifier.getParts());
                    signature.getKeystoreData().setKeyPassword(signatureVerifier.getKeystoreData().getKeyPassword());
                    signature.getKeystoreData().setDefaultAlias(signatureVerifier.getKeystoreData().getDefaultAlias());
                    signature.getKeystoreData().setFile(signatureVerifier.getKeystoreData().getFile());
                    signature.getKeystoreData().setId(signatureVerifier.getKeystoreData().getId());
                    signature.getKeystoreData().setPassword(signatureVerifier.getKeystoreData().getPassword());
                    newHeadersItems.add(signature);
                }else if(headerItem instanceof Signature){
                    Signature signature = (Signature)headerItem;
                    SignatureVerifier signatureVerifier = new SignatureVerifier();
                    signatureVerifier.setAlgorithm(signature.getAlgorithm());
                    signatureVerifier.setEnabled(signature.isEnabled());
                    signatureVerifier.setKeyId(signature.getKeyId());
                    signatureVerifier.setParts(signature.getParts());
                    signatureVerifier.getKeystoreData().setKeyPassword(signature.getKeystoreData().getKeyPassword());
                    signatureVerifier.getKeystoreData().setDefaultAlias(signature.getKeystoreData().getDefaultAlias());
                    signatureVerifier.getKeystoreData().setFile(signature.getKeystoreData().getFile());
                    signatureVerifier.getKeystoreData().setId(signature.getKeystoreData().getId());
                    signatureVerifier.getKeystoreData().setPassword(signature.getKeystoreData().getPassword());
                    newHeadersItems.add(signatureVerifier);
                }else if(headerItem instanceof SignatureConfirmation){
                    SignatureConfirmation confirmation = (SignatureConfirmation)headerItem;
                    // add nothing there is no inverse.
                }else if(headerItem instanceof Timestamp){
                    // Copies enabled, time-to-live and precision; the strict flag of the new
                    // TimestampRec stays at its default false.
                    Timestamp timestamp = (Timestamp)headerItem;
                    TimestampRec timestampRec = new TimestampRec();
                    timestampRec.setEnabled(timestamp.isEnabled());
                    timestampRec.setTtl(timestamp.getTtl());
                    timestampRec.setUseMillisecondsInTimestamp(timestamp.isUseMillisecondsInTimestamp());
                    newHeadersItems.add(timestampRec);
                }else if(headerItem instanceof TimestampRec){
                    TimestampRec timestampRec = (TimestampRec)headerItem;
                    Timestamp timestamp = new Timestamp();
                    timestamp.setEnabled(timestampRec.isEnabled());
                    timestamp.setTtl(timestampRec.getTtl());
                    timestamp.setUseMillisecondsInTimestamp(timestampRec.isUseMillisecondsInTimestamp());
                    newHeadersItems.add(timestamp);
                }else if(headerItem instanceof UsernameTokenVerifier){
                    UsernameTokenVerifier usernameTokenVerifier = (UsernameTokenVerifier)headerItem;
                    UsernameToken usernameToken = new UsernameToken();
                    usernameToken.setEnabled(usernameTokenVerifier.isEnabled());
                    usernameToken.setEnableCreated(usernameTokenVerifier.isEnableCreated());
                    usernameToken.setEnableNonce(usernameTokenVerifier.isEnableNonce());
                    usernameToken.setName(usernameTokenVerifier.getName());
                    usernameToken.setParts(usernameTokenVerifier.getParts());
                    usernameToken.setPassword(usernameTokenVerifier.getPassword());
                    usernameToken.setPasswordType(usernameTokenVerifier.getPasswordType());
                    usernameToken.setSigned(usernameTokenVerifier.isSigned());
                    usernameToken.setUseMillisecondsInTimestamp(usernameTokenVerifier.isUseMillisecondsInTimestamp());
                    newHeadersItems.add(usernameToken);
                }else if(headerItem instanceof UsernameToken){
                    UsernameToken usernameToken = (UsernameToken)headerItem;
                    UsernameTokenVerifier usernameTokenVerifier = new UsernameTokenVerifier();
                    usernameTokenVerifier.setEnabled(usernameToken.isEnabled());
                    usernameTokenVerifier.setEnableCreated(usernameToken.isEnableCreated());
                    usernameTokenVerifier.setEnableNonce(usernameToken.isEnableNonce());
                    usernameTokenVerifier.setName(usernameToken.getName());
                    usernameTokenVerifier.setParts(usernameToken.getParts());
                    usernameTokenVerifier.setPassword(usernameToken.getPassword());
                    usernameTokenVerifier.setPasswordType(usernameToken.getPasswordType());
                    usernameTokenVerifier.setSigned(usernameToken.isSigned());
                    usernameTokenVerifier.setUseMillisecondsInTimestamp(usernameToken.isUseMillisecondsInTimestamp());
                    newHeadersItems.add(usernameTokenVerifier);
                }
            }
            // Each mirrored header gets a fresh items array in the new order.
            newHeader.setItems(newHeadersItems.toArray(new SecurityHeaderItem[newHeadersItems.size()]));
            newHeaders.add(newHeader);
        }
        // The result is a separate WSS4JInfo; the BSP and strip flags keep their defaults.
        securityInfo.setHeaders(newHeaders.toArray(new SecurityHeader[newHeaders.size()]));
        return securityInfo;
    }

    // Receiver that takes passwords and keystores from the configured items; each slot may be
    // null, in which case no password is supplied or the WSS4J default crypto loading applies.
    public static class LisaWSDoAllReceiver extends WSDoAllReceiver {
        private final TestExec ts;
        private Decryption decryption;
        private SignatureVerifier sigVerify;
        private UsernameTokenVerifier utVerfier;

        public LisaWSDoAllReceiver(TestExec ts, Decryption decryption, SignatureVerifier sigVerify, UsernameTokenVerifier utVerfier) {
            this.ts = ts;
            this.decryption = decryption;
            this.sigVerify = sigVerify;
            this.utVerfier = utVerfier;
        }

        public void setDecryption(Decryption decryption) {
            this.decryption = decryption;
        }

        public void setSigVerify(SignatureVerifier sigVerify) {
            this.sigVerify = sigVerify;
        }

        public void setUsernameTokenVerifier(UsernameTokenVerifier utVerfier){
            this.utVerfier = utVerfier;
        }

        /**
         * Invoke the WSDoAllReceiver. Set the wsscontext callback handler
         *
         * @param msgContext MessageContext
         * @throws AxisFault WSS-Exception
         */
        public void invoke(MessageContext msgContext) throws AxisFault {

            // Installs the password callback before delegating to WSDoAllReceiver.invoke; a
            // callback that is not a WSPasswordCallback raises UnsupportedCallbackException.
            msgContext.setProperty("passwordCallbackRef",
                                   new CallbackHandler() {
                                       public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                                           for (int i = 0; i < callbacks.length; i++) {
                                               if (!(callbacks[i] instanceof WSPasswordCallback)) {
                                                   throw new UnsupportedCallbackException(
                                                       callbacks[i], ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.LisaDoAllSender.str.0"));
                                               }
                                               WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
                                               // Chosen by usage: decryption key password, verifier
                                               // key password, or username verifier password for
                                               // both token usages, each passed through
                                               // parseInState; a usage with no matching item leaves
                                               // the password unset.
                                               if (pc.getUsage() == WSPasswordCallback.DECRYPT && decryption != null) {
                                                   pc.setPassword(ts.parseInState(decryption.getKeystoreData().getKeyPassword()));
                                               } else if (pc.getUsage() == WSPasswordCallback.SIGNATURE && sigVerify != null) {
                                                   pc.setPassword(ts.parseInState(sigVerify.getKeystoreData().getKeyPassword()));
                                               } else if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN_UNKNOWN && utVerfier != null ) {
                                                   pc.setPassword(ts.parseInState(utVerfier.getPassword()));
                                               }else if(pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN && utVerfier != null){
                                                   pc.setPassword(ts.parseInState(utVerfier.getPassword()));
                                               }
                                           }
                                       }
                                   }
            );
            // call the superclass implementation. It gets the callbackhandler.
            super.invoke(msgContext);
        }

        /**
         * With a verifier item, builds a BouncyCastle crypto from its keystore file, password,
         * default alias and key password, each passed through parseInState; the store type comes
         * from SecurityUtils, and failures become WSSecurityException.
         */
        public Crypto loadSignatureCrypto(RequestData reqData) throws WSSecurityException {
            if (sigVerify == null) {
                return super.loadSignatureCrypto(reqData);
            }
            try {
                String filename = ts.parseInState(sigVerify.getKeystoreData().getFile());
                String password = ts.parseInState(sigVerify.getKeystoreData().getPassword());
                Properties cryptProps = new Properties();
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.type", SecurityUtils.getKeyStoreType(
                        filename, password));
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.password", password);
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias",
                               ts.parseInState(sigVerify.getKeystoreData().getDefaultAlias()));
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias.password",
                               ts.parseInState(sigVerify.getKeystoreData().getKeyPassword()));
                cryptProps.put("org.apache.ws.security.crypto.merlin.file", filename);
                return new BouncyCastle(cryptProps);

            } catch (Exception e) {
                throw new WSSecurityException(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.1"), e);
            }
        }

        /**
         * Same construction as the signature crypto, using the decryption item's keystore; the
         * alias comes from getUser, which is its default alias.
         */
        protected Crypto loadDecryptionCrypto(RequestData reqData) throws WSSecurityException {
            if (decryption == null) {
                return super.loadDecryptionCrypto(reqData);
            }
            try {
                String filename = ts.parseInState(decryption.getKeystoreData().getFile());
                String password = ts.parseInState(decryption.getKeystoreData().getPassword());
                Properties cryptProps = new Properties();
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.type", SecurityUtils.getKeyStoreType(
                        filename, password));
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.password", password);
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias",
                               ts.parseInState(decryption.getUser()));
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias.password",
                               ts.parseInState(decryption.getKeystoreData().getKeyPassword()));
                cryptProps.put("org.apache.ws.security.crypto.merlin.file", filename);
                return new BouncyCastle(cryptProps);

            } catch (Exception e) {
                throw new WSSecurityException(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.1"), e);
            }
        }

        /**
         * Verify the certificate against the configured key store
         */
        protected boolean verifyTrust(X509Certificate cert, RequestData reqData) throws WSSecurityException {
            return super.verifyTrust(cert, reqData);
        }

        /**
         * Get a TTL but offer a safety valve if that fails.
         */
        public int decodeTimeToLive(RequestData reqData) {
            // Reads the timeToLive option: a non-numeric or negative value falls back to
            // reqData.getTimeToLive(), and a missing option gives 0. Example: "300" gives 300,
            // "-5" gives the request data's value.
            String ttl = getString("timeToLive", reqData.getMsgContext());
            int ttl_i = 0;
            if (ttl != null) {
                try {
                    ttl_i = Integer.parseInt(ttl);
                } catch (NumberFormatException e) {
                    // fail back to less work
                    ttl_i = reqData.getTimeToLive();
                }
            }
            if (ttl_i < 0) {
                ttl_i = reqData.getTimeToLive();
            }
            return ttl_i;
        }
    }

    // Sender counterpart; as built by processHandlerConfig, at most one item slot is non-null,
    // matching the single item the handler serves.
    public static class LisaDoAllSender extends WSDoAllSender {
        private final TestExec ts;
        private UsernameToken usernameToken;
        private Signature signature;
        private SAML1AssertionToken saml;
        private Encryption encryption;

        public LisaDoAllSender(TestExec ts, UsernameToken usernameToken, Signature signature, Encryption encryption, SAML1AssertionToken saml) {
            this.ts = ts;
            this.usernameToken = usernameToken;
            this.signature = signature;
            this.saml = saml;
            this.encryption = encryption;

        }

        /**
         * Invoke the WSDoAllSender. Set the wsscontext callback handler
         *
         * @param mc MessageContext
         * @throws AxisFault WSS-Exception
         */
        public void invoke(MessageContext mc) throws AxisFault {

            // The callback answers by usage: USERNAME_TOKEN with the token password, SIGNATURE
            // with the signature key password, and UNKNOWN with the sender-vouches key password
            // when that is enabled, all passed through parseInState.
            mc.setProperty("passwordCallbackRef",
                           new CallbackHandler() {

                               public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                                   for (int i = 0; i < callbacks.length; i++) {
                                       if (!(callbacks[i] instanceof WSPasswordCallback)) {

                                           throw new UnsupportedCallbackException(
                                                   callbacks[i], ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.LisaDoAllSender.str.0"));
                                       }

                                       WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];

                                       // ok, if usage is 2 then it is UT...
                                       if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN && usernameToken != null) {
                                           pc.setPassword(ts.parseInState(usernameToken.getPassword()));
                                           // else if usage is 3 then it's Signature, get the key password from the keystore data
                                       } else if (pc.getUsage() == WSPasswordCallback.SIGNATURE && signature != null) {
                                           pc.setPassword(ts.parseInState(signature.getKeystoreData().getKeyPassword()));
                                           //saml -0 for sender vouches sign type
                                       }else if(pc.getUsage() == WSPasswordCallback.UNKNOWN && saml != null && saml.isSenderVouches()) {
                                           pc.setPassword(ts.parseInState(saml.getSenderVouches().getKeystoreData().getKeyPassword()));
                                       }
                                   }

                               }
                           }
            );
            // call the superclass implementation. It gets the callbackhandler.
            super.invoke(mc);

        }

        protected void doSenderAction(int doAction,
                                      Document doc,
                                      RequestData reqData,
                                      Vector actions,
                                      boolean isRequest) throws WSSecurityException {

            // WSDoAllSender applies the action first; only then does the signature element exist
            // to be repositioned after the timestamp.
            super.doSenderAction(doAction, doc, reqData, actions, isRequest);

            // a signature covering the timestamp is applied after it
            if(signature != null && signature.isAppendSignatureAfterTimestamp()){                
                SecurityHeaderLayout.moveSignatureAfterTimestamp(reqData.getSecHeader());
            }
        }

        /**
         * With an encryption item, builds a BouncyCastle crypto from its keystore, using getUser,
         * the default alias, as the alias; failures become WSSecurityException.
         */
        protected Crypto loadEncryptionCrypto(RequestData reqData) throws WSSecurityException {
            if (encryption == null) {
                return super.loadEncryptionCrypto(reqData);
            }
            try {
                String filename = ts.parseInState(encryption.getKeystoreData().getFile());
                String password = ts.parseInState(encryption.getKeystoreData().getPassword());
                Properties cryptProps = new Properties();
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.type", SecurityUtils.getKeyStoreType(
                        filename, password));
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.password", password);
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias",
                               ts.parseInState(encryption.getUser()));
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias.password",
                               ts.parseInState(encryption.getKeystoreData().getKeyPassword()));
                cryptProps.put("org.apache.ws.security.crypto.merlin.file", filename);
                return new BouncyCastle(cryptProps);

            } catch (Exception e) {
                throw new WSSecurityException(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.1"), e);
            }
        }

        /**
         * With a signature item, builds the crypto from its keystore file, password, default alias
         * and key password, each passed through parseInState.
         */
        public Crypto loadSignatureCrypto(RequestData reqData) throws WSSecurityException {
            if (signature == null) {
                return super.loadSignatureCrypto(reqData);
            }
            try {
                String filename = ts.parseInState(signature.getKeystoreData().getFile());
                String password = ts.parseInState(signature.getKeystoreData().getPassword());
                Properties cryptProps = new Properties();
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.type", SecurityUtils.getKeyStoreType(
                        filename, password));
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.password", password);
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias",
                               ts.parseInState(signature.getKeystoreData().getDefaultAlias()));
                cryptProps.put("org.apache.ws.security.crypto.merlin.keystore.alias.password",
                               ts.parseInState(signature.getKeystoreData().getKeyPassword()));
                cryptProps.put("org.apache.ws.security.crypto.merlin.file", filename);
                return new BouncyCastle(cryptProps);

            } catch (Exception e) {
                throw new WSSecurityException(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfo.SAML1AssertionToken.str.1"), e);

            }
        }

        /**
         * Verify the certificate against the configured key store
         */
        protected boolean verifyTrust(X509Certificate cert, RequestData reqData) throws WSSecurityException {
            return super.verifyTrust(cert, reqData);
        }

        /**
         * Get a TTL but offer a safety valve if that fails.
         */
        public int decodeTimeToLive(RequestData reqData) {
            // Same rules as the receiver: a non-numeric or negative value falls back to
            // reqData.getTimeToLive(), and a missing option gives 0.
            String ttl = getString("timeToLive", reqData.getMsgContext());


            int ttl_i = 0;

            if (ttl != null) {
                try {
                    ttl_i = Integer.parseInt(ttl);

                } catch (NumberFormatException e) {
                    // fail back to less work
                    ttl_i = reqData.getTimeToLive();
                }
            }

            if (ttl_i < 0) {
                ttl_i = reqData.getTimeToLive();
            }
            return ttl_i;
        }
    }

}
