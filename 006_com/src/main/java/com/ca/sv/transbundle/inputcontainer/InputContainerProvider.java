package com.ca.sv.transbundle.inputcontainer;

import com.ca.sv.transbundle.TransBundleException;

/**
 * The interface that all {@link InputContainer} providers must implement.
 */
public interface InputContainerProvider {
    /**
     * Method invoked on the input container provider that instantiates a new input container
     * @param id the id of the newly created input container
     * @param name the name of the newly created input container
     * @return an input container
     */
    InputContainer createInputContainer(String id, String name) throws TransBundleException;
}
