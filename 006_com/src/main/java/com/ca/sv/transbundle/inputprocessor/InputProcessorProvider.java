package com.ca.sv.transbundle.inputprocessor;

import com.ca.sv.transbundle.inputcontainer.InputContainer;

import java.rmi.RemoteException;

/**
 * class with all the implementations necessary to create an input processor
 */
public interface InputProcessorProvider {
    /**
     * Builds a processor for the container's content; the bundle id is passed through to the
     * implementation.
     */
    InputProcessor createInputProcessor(InputContainer inputContainer, String bundleID) throws RemoteException;
}
