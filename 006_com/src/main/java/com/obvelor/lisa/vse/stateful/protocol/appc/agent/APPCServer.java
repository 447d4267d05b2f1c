package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Classes that take responses from the program being captured that are to be interpreted
 * and sent back to the real client are of this type.
 */
public interface APPCServer {
    @NonNls
    String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";

    /**
     * @param message CPICMessage
     */
    public void process(final CPICMessage message);

    public void shutDown();

    public void reset();
}
