package org.apache.ws.security.saml;

import org.opensaml.SAMLException;
import org.opensaml.SAMLIdentifierFactory;
import org.opensaml.SAMLSubject;

/**
 * LISA's own SAML helpers (kept with the web-service part; WSS4J 1.5 has none under this name).
 */
public final class OpenSAMLUtil {

    /** SAML 2.0 sender-vouches confirmation method. */
    public static final String SAML2_CONF_SENDER_VOUCHES = "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches";

    private OpenSAMLUtil() {
    }

    /**
     * Generates a new SAML identifier. The first call sets up the random generator behind the
     * identifiers, which is slow, so steps call this while they are prepared.
     */
    public static String genID() {
        try {
            return SAMLIdentifierFactory.getInstance().getIdentifier();
        } catch (SAMLException e) {
            throw new IllegalStateException("Unable to generate a SAML identifier", e);
        }
    }

    /**
     * @return true if the confirmation method is sender-vouches (SAML 1.x or 2.0)
     */
    public static boolean isMethodSenderVouches(String method) {
        return SAMLSubject.CONF_SENDER_VOUCHES.equals(method) || SAML2_CONF_SENDER_VOUCHES.equals(method);
    }
}
