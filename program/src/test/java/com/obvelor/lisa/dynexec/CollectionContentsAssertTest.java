package com.obvelor.lisa.dynexec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

/**
 * The collection assertion on a field of the elements of a list.
 */
class CollectionContentsAssertTest {

    private static CollectionContentsAssert hostAssert(String tokens) throws Exception {
        Element e = XMLUtils.openXMLDocFromStrBuffer("<a><field>host</field><tokens>" + tokens
                + "</tokens><exact>false</exact><inorder>false</inorder><noextras>false</noextras></a>", false)
                .getDocumentElement();
        CollectionContentsAssert cca = new CollectionContentsAssert();
        cca.initialize(e);
        return cca;
    }

    @Test
    void anElementWithoutTheFieldDoesNotMatchATokenInItsText() throws Exception {
        Object list = Arrays.asList(new URL("http://www.google.com/"), "www.yahoo.com");
        assertFalse(hostAssert("www.yahoo.com").evaluate(TestExec.makeSimpleTestExec(), list));
    }

    @Test
    void aNullElementDoesNotStopTheOthersFromMatching() throws Exception {
        Object list = Arrays.asList(null, new URL("http://www.google.com/"));
        assertTrue(hostAssert("www.google.com").evaluate(TestExec.makeSimpleTestExec(), list));
    }
}
