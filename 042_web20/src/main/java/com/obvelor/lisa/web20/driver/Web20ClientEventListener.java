package com.obvelor.lisa.web20.driver;

/**
 * Receives the events a rich-client browser reports (see Web20Client.OnEvent, OnSave, OnSetProp).
 */
public interface Web20ClientEventListener {

    void onEvent(Web20Client source, String evt, Object arg);
}
