package com.obvelor.lisa.editor;

import com.obvelor.util.ParameterList;

import java.io.IOException;

/**
 * Reads the properties a property editor shows.
 */
public class PropertyInfo {

    /** @return the properties of the file (a properties or configuration file) */
    public static ParameterList readPropertyFile(String fileName) throws IOException {
        ParameterList pl = new ParameterList();
        pl.readPropertyFile(fileName);
        return pl;
    }
}
