package com.obvelor.lisa.vse.remote.model;

import java.io.Serializable;

/**
 * A message passed between a remote agent and a VSE message server. The server stamps each
 * received request with a message id; responses carry the id of the request they answer.
 */
public interface VSERemotePayload extends Serializable {

    String getMessageId();

    void setMessageId(String messageId);
}
