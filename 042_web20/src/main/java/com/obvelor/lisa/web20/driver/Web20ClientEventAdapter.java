package com.obvelor.lisa.web20.driver;

import com.obvelor.lisa.web20.types.IEventsList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Adapter for Web20ClientEventListener that avoids having to process all messages
 */
public abstract class Web20ClientEventAdapter implements Web20ClientEventListener {
    private static final Log s_logger = LogFactory.getLog(Web20ClientEventAdapter.class);

    /** @inheritDoc */
    public void onEvent(Web20Client source, String evt, Object arg) {

        try {
            if (Web20Client.OnEvent.equals(evt)) {
                // The argument is "id::short::long::goto". Missing parts default to 0 or "". For
                // example, "5::Click" gives id 5, short "Click", and empty long and goto values. A
                // non-numeric id is caught and logged below.
                String[] args = arg.toString().split("::");
                onTestEvent(source, Integer.parseInt((args.length > 0) ? args[0] : "0"), (args.length > 1) ? args[1] : "", (args.length > 2) ? args[2] : "", (args.length > 3) ? args[3] : "");

            } else if (Web20Client.OnSave.equals(evt)) {
                // On OnSave the events are pulled from the recorder with a second round trip. The
                // event argument itself is not used.
                onSave(source.saveEvents());

            } else if (Web20Client.OnSetProp.equals(evt)) {
                // Only an exact "key::value" pair is passed on. A value that itself contains "::"
                // splits into more parts and is silently ignored.
                String[] keyVal = arg.toString().split("::");
                if (keyVal.length == 2) {
                    onSetProp(keyVal[0], keyVal[1]);
                }
            }
        }
        catch (Exception e) {s_logger.error(evt+"(" + arg + ")", e);}
    }

    /**
     * Test event received
     * @param source the source
     * @param id the event id
     * @param shortDesc short description
     * @param longDesc long desc
     * @param gotoNode goto node
     */
    public abstract void onTestEvent(Web20Client source, int id, String shortDesc, String longDesc, String gotoNode);

    /**
     * Events saved by the recorder
     * @param events recorded so far and just saved
     */
    public abstract void onSave(IEventsList events);

    /**
     * Property set by the recorder app
     * @param key name
     * @param value value
     */
    public abstract void onSetProp(String key, String value);
}
