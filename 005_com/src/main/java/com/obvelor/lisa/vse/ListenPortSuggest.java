package com.obvelor.lisa.vse;

/**
 * A recording transport configuration whose listen port the VSE may suggest; a port of 0 or less
 * means none is set yet.
 */
public interface ListenPortSuggest {

    int getSuggestedListenPort();

    void setSuggestedListenPort(int port);
}
