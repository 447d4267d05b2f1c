package com.obvelor.lisa.remote.mainframe;

import com.obvelor.jms.Message;

/**
 * Gets the messages that the mainframe bridge sends back to a client.
 */
public interface IMainframeMessageUser {

    void handleMainframeMessage(Message message);
}
