package com.ca.sv.transbundle.strategy;

import java.util.Collection;

/**
 * Spectransource info holds the specinfo's specified in the source info
 */
public interface SpecTransSourceInfo {
    /**
     * Method to get all of the selected spec infos
     * @return A collection of selected spec infos
     */
    public Collection<SpecInfo> getSelectedSpecInfos();
}
