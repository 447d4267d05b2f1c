package com.obvelor.lisa.mobile.recorder;

import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.Gesture;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Parameter;

/**
 * The interface for Mobile Recorder
 *
 */
public interface IMobileRecorder {

    /**
     * This method is to record a verb in the mobile recorder. Verb is a Parameter object, and the key of the Parameter will be the name of the verb. 
     * @param p the verb to be recorded.
     */
    void execute(Parameter p);
    
 
    /**
     * Record a complex gesture.
     * @param gesture
     */
   void recordComplexGesture(Gesture gesture);

    /**
     * Return the MobileSession of the recorder
     * @return The MobileSession of the recorder
     * @throws LisaException
     */
    MobileSession getDriver() throws LisaException;
    
    /**
     * True if this recorder is in recording mode, false otherwise.
     * @return whether recorder is recording or not
     */
     boolean isRecording();
     
     
}
