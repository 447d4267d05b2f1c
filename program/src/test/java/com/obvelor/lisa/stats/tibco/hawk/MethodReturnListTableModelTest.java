package com.obvelor.lisa.stats.tibco.hawk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import COM.TIBCO.hawk.talon.CompositeDataDescriptor;
import COM.TIBCO.hawk.talon.DataDescriptor;
import COM.TIBCO.hawk.talon.MethodDescriptor;

import org.junit.jupiter.api.Test;

/**
 * The return table after switching from a method with a composite result.
 */
class MethodReturnListTableModelTest {

    @Test
    void aMethodWithoutCompositeResultListsNoFieldsOfThePreviousMethod() {
        DataDescriptor[] fields = {
            new DataDescriptor("used", "java.lang.Long", "Used bytes"),
            new DataDescriptor("free", "java.lang.Long", "Free bytes") };
        MethodDescriptor composite = new MethodDescriptor("getMemory", "", false, new DataDescriptor[0],
            new CompositeDataDescriptor("memory", "", fields));
        MethodDescriptor plain = new MethodDescriptor("getUptime", "", false, new DataDescriptor[0],
            new DataDescriptor("uptime", "java.lang.Long", ""));

        MethodReturnListTableModel model = new MethodReturnListTableModel(composite);
        assertEquals(2, model.getRowCount());

        model.setMethodReturns(plain);
        assertEquals(0, model.getRowCount());
    }
}
