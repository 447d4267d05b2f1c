package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.test.TestExec;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Client request handler that adds a WS-Security (wsse) header with a UsernameToken made from a
 * {@link WSSEInfo}: the user name, and the password as chosen there (none, clear text, a SHA-1
 * digest of the password, or the standard digest over nonce, creation time and password).
 */
public class WsseClientHandler extends BasicHandler {

    private static final long serialVersionUID = 1L;

    public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
    public static final String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";

    private final TestExec ts;
    private final WSSEInfo info;

    public WsseClientHandler(TestExec ts, WSSEInfo info) {
        this.ts = ts;
        this.info = info;
    }

    public void invoke(MessageContext msgContext) throws AxisFault {
        try {
            String name = parse(info.getName());
            String password = parse(info.getPassword());
            int type = passwordType(info.getPassEncodeType());

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element security = doc.createElementNS(WSSE_NS, "wsse:Security");
            security.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", WSSE_NS);
            Element token = doc.createElementNS(WSSE_NS, "wsse:UsernameToken");
            security.appendChild(token);
            Element user = doc.createElementNS(WSSE_NS, "wsse:Username");
            user.appendChild(doc.createTextNode(name));
            token.appendChild(user);

            if (type == 2) {
                token.appendChild(password(doc, PASSWORD_TEXT, password));
            } else if (type == 3) {
                token.appendChild(password(doc, PASSWORD_DIGEST, digest(password.getBytes("UTF-8"))));
            } else if (type == 4) {
                byte[] nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String created = format.format(new Date());
                byte[] createdBytes = created.getBytes("UTF-8");
                byte[] passwordBytes = password.getBytes("UTF-8");
                byte[] all = new byte[nonce.length + createdBytes.length + passwordBytes.length];
                System.arraycopy(nonce, 0, all, 0, nonce.length);
                System.arraycopy(createdBytes, 0, all, nonce.length, createdBytes.length);
                System.arraycopy(passwordBytes, 0, all, nonce.length + createdBytes.length, passwordBytes.length);
                token.appendChild(password(doc, PASSWORD_DIGEST, digest(all)));
                Element nonceElement = doc.createElementNS(WSSE_NS, "wsse:Nonce");
                nonceElement.appendChild(doc.createTextNode(new String(Base64.encodeBase64(nonce), "US-ASCII")));
                token.appendChild(nonceElement);
                Element createdElement = doc.createElementNS(WSU_NS, "wsu:Created");
                createdElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", WSU_NS);
                createdElement.appendChild(doc.createTextNode(created));
                token.appendChild(createdElement);
            }
            doc.appendChild(security);

            SOAPEnvelope envelope = msgContext.getRequestMessage().getSOAPEnvelope();
            envelope.addHeader(new SOAPHeaderElement(security));
        } catch (AxisFault e) {
            throw e;
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }

    private String parse(String value) {
        if (value == null) {
            return "";
        }
        return ts != null ? ts.parseInState(value) : value;
    }

    /**
     * @return the index of the type in {@link WSSEInfo#PASSWORD_TYPES} (1 when unknown: no password)
     */
    private static int passwordType(String type) {
        for (int i = 0; i < WSSEInfo.PASSWORD_TYPES.length; i++) {
            if (WSSEInfo.PASSWORD_TYPES[i].equals(type)) {
                return i;
            }
        }
        return 1;
    }

    private static Element password(Document doc, String type, String value) {
        Element password = doc.createElementNS(WSSE_NS, "wsse:Password");
        password.setAttribute("Type", type);
        password.appendChild(doc.createTextNode(value));
        return password;
    }

    private static String digest(byte[] bytes) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        return new String(Base64.encodeBase64(sha1.digest(bytes)), "US-ASCII");
    }
}
