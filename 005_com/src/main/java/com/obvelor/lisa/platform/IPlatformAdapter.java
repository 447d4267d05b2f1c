package com.obvelor.lisa.platform;

import com.obvelor.lisa.gui.LisaMainPanel;

import java.util.Set;

/**
 * What the workstation windows need from the platform hosting them (the workstation itself or
 * another host).
 */
public interface IPlatformAdapter {

    <T> T getCurrentEditor(LisaMainPanel mainPanel, Class<T> clazz);

    <T> T getCurrentEditorComponent(LisaMainPanel mainPanel, Class<T> clazz);

    void closeTestCaseEditor(String tcFile, LisaMainPanel mainPanel);

    void displayReportViewer(LisaMainPanel master);

    Set<String> getAllTestNodesBeingEdited(LisaMainPanel master);
}
