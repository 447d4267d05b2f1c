package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;

/**
 * Recording modes used by messaging recorders.
 *
 */
public enum RecordingMode {

    /**
     * Each constant takes its title from a ModuleESB resource key and its description from a
     * ModuleLegacy resource key, both looked up once when the enum class is first loaded.
     */
    PROXY(
        ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.RecordingMode.str.0"),
        ModuleLegacy.resources.get("vse.recorder.messaging.type.proxy")),
    
    TOPIC(
        ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.RecordingMode.str.1"),
        ModuleLegacy.resources.get("vse.recorder.messaging.type.topic")),
    
    NON_DESTRUCTIVE(
        ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.RecordingMode.str.2"),
        ModuleLegacy.resources.get("vse.recorder.messaging.type.nondestructive.mq")),
    
    MONITOR(
        ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.RecordingMode.str.3"),
        ModuleLegacy.resources.get("vse.recorder.messaging.type.monitor")),
    
    IMPORT(
        ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.RecordingMode.str.4"),
        ModuleLegacy.resources.get("vse.recorder.messaging.type.import"));
    
    /**
     * The title of the mode.
     */
    private final String title;
    
    /**
     * A verbose description of the mode.
     */
    private final String description;

    /**
     * The first argument is stored as the title; both values are fixed for the life of the
     * constant.
     */
    private RecordingMode(String name, String description) {
        this.title = name;
        this.description = description;
    }

    /**
     * Returns the title of the mode.
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns a verbose description of the mode.
     * @return the description
     */
    public String getDescription() {
        return description;
    }
}
