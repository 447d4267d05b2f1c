package com.ca.sv.transbundle.inputcontainer;

import com.ca.sv.transbundle.TransBundleException;

/**
 * The interface that all {@link InputContainer} providers must implement.
 */
public interface InputContainerProvider {
    /**
     * Method invoked on the input container provider that instantiates a new input container
     * @param bundleId the id of the bundle the input container belongs to
     * @return an input container
     */
    InputContainer createInputContainer(String bundleId) throws TransBundleException;
}
