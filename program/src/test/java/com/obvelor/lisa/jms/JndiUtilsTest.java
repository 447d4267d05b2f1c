package com.obvelor.lisa.jms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.naming.Reference;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.test.LisaException;

/** A JNDI lookup that returned an object of the wrong type, reported as a lookup failure. */
class JndiUtilsTest {

    @Test
    void referenceWithoutFactoryIsReportedAsLookupFailure() {
        assertThrows(LisaException.class,
                () -> JndiUtils.throwJndiLookupException(new Reference("javax.jms.Queue"), "queue/orders"));
    }
}
