package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Classes that take incoming messages that are to be sent to the
 * program captured are of this type.
 */
public interface APPCClient {
    @NonNls
    String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";

    /**
     * @param message CPICMessage
     */
    public void process(final CPICMessage message);
    public void shutDown();

    public void reset();
}
