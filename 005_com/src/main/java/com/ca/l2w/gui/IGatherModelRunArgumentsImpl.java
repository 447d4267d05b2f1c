package com.ca.l2w.gui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;

public class IGatherModelRunArgumentsImpl implements IGatherModelRunArguments {

    private Map<String, Object> arguments = new HashMap<String, Object>();

    @Override
    public ModelRun getModelRun() {
        return (ModelRun) arguments.get(MODELRUN_INSTANCE);
    }

    @Override
    public JButton getStartStopButton() {
        return (JButton) arguments.get(START_STOP_BUTTON);
    }

    @Override
    public Map<String, Object> getArguments() {
        return arguments;
    }

    @Override
    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

}
