package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestCase;

/**
 * Contract for building and configuring the VSM of a test case; implementations receive the API
 * URI only when the VSM is created.
 */
public interface VSMFactory {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    /**
     * Creates the VSM for the given test case.
     */
    void createVSM(TestCase testCase, String apiUri);

    /**
     * Updates the VSM's output-as-object flag.
     */
    void updateVsmOutputAsObjectFlag(TestCase testCase);

    /**
     * The implementation must enable data protocols for the VSM that it uses to parse requests
     * from the agent.
     */
    void updateVsmDataProtocols(TestCase testCase);

    void updateVsmSiRef(TestCase testCase, String protocolName);
}
