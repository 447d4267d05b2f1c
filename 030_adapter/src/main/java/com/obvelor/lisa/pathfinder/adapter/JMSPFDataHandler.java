package com.obvelor.lisa.pathfinder.adapter;

import com.obvelor.lisa.pathfinder.ModulePathfinder;

import java.io.InputStream;
import java.text.ParseException;
import java.util.List;

/**
 * Handler for captured JMS data. No converter reads JMS data into frames, so every input is
 * refused as data in an unknown format.
 */
public class JMSPFDataHandler {

    private String m_inputDataType;

    public JMSPFDataHandler(InputStream inputStream, String dataType) {
        m_inputDataType = dataType;
    }

    /**
     * @return the ids of the transactions pushed to Pathfinder
     * @throws ParseException always: the data cannot be read
     */
    public List<String> invoke() throws ParseException {
        throw new ParseException(ModulePathfinder.resources.get("pathfinder.adapter.invalid.type", new String[] {m_inputDataType}), 0);
    }
}
