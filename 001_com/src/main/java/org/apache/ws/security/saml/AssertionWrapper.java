package org.apache.ws.security.saml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.opensaml.SAMLStatement;
import org.opensaml.SAMLSubject;
import org.opensaml.SAMLSubjectStatement;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Element;

/**
 * LISA's own class (kept with the web-service part; WSS4J 1.5 has none under this name): a SAML
 * 1.x assertion given as a DOM element, wrapped so the WSS4J SAML token actions can insert it into
 * a security header (see {@link #getSAMLAssertion()}).
 */
public class AssertionWrapper {

    /** Namespace of SAML 1.x assertions. */
    public static final String SAML1_NS = "urn:oasis:names:tc:SAML:1.0:assertion";

    private final SAMLAssertion assertion;

    /**
     * @param element a saml:Assertion element (SAML 1.x)
     * @throws UnmarshallingException if the element is no SAML 1.x assertion
     * @throws SAMLException if the assertion is not valid
     */
    public AssertionWrapper(Element element) throws SAMLException, UnmarshallingException {
        if (element == null || !"Assertion".equals(element.getLocalName()) || !SAML1_NS.equals(element.getNamespaceURI())) {
            throw new UnmarshallingException("Not a SAML 1.x assertion: "
                    + (element == null ? null : "{" + element.getNamespaceURI() + "}" + element.getLocalName()));
        }
        assertion = new SAMLAssertion(element);
    }

    public AssertionWrapper(SAMLAssertion assertion) {
        this.assertion = assertion;
    }

    /**
     * @return the assertion, as WSS4J takes it
     */
    public SAMLAssertion getSAMLAssertion() {
        return assertion;
    }

    public boolean isSigned() {
        return assertion.isSigned();
    }

    /**
     * Verifies the signature of the assertion with the key it carries.
     */
    public void verify() throws SAMLException {
        assertion.verify();
    }

    private List<SAMLSubject> getSubjects() {
        List<SAMLSubject> subjects = new ArrayList<SAMLSubject>();
        for (Iterator<?> i = assertion.getStatements(); i.hasNext();) {
            SAMLStatement statement = (SAMLStatement) i.next();
            if (statement instanceof SAMLSubjectStatement && ((SAMLSubjectStatement) statement).getSubject() != null) {
                subjects.add(((SAMLSubjectStatement) statement).getSubject());
            }
        }
        return subjects;
    }

    /**
     * @return the subject confirmation methods of the statements of the assertion
     */
    public String[] getConfirmationMethods() {
        List<String> methods = new ArrayList<String>();
        for (SAMLSubject subject : getSubjects()) {
            for (Iterator<?> m = subject.getConfirmationMethods(); m.hasNext();) {
                methods.add(String.valueOf(m.next()));
            }
        }
        return methods.toArray(new String[methods.size()]);
    }

    /**
     * Adds the sender-vouches confirmation method to every subject of the assertion that lacks it.
     */
    public void setSenderVouchesConfirmationMethod() {
        for (SAMLSubject subject : getSubjects()) {
            boolean found = false;
            for (Iterator<?> m = subject.getConfirmationMethods(); m.hasNext();) {
                if (OpenSAMLUtil.isMethodSenderVouches(String.valueOf(m.next()))) {
                    found = true;
                }
            }
            if (!found) {
                subject.addConfirmationMethod(SAMLSubject.CONF_SENDER_VOUCHES);
            }
        }
    }

    /**
     * @return the assertion as XML text
     */
    public String toString() {
        return assertion.toString();
    }
}
