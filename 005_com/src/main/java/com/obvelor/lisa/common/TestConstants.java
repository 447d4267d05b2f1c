/*
 * Holds one shared string constant for the REST step node name.
 */
package com.obvelor.lisa.common;

import com.obvelor.lisa.annotations.NonNls;

public final class TestConstants {

    @NonNls
    public static final String REST_STEP_NODE = "RESTNode";    

    /**
     * A private constructor keeps other classes from creating instances.
     */
    private TestConstants() {
        super();
    }

}
