/*
 * Supplies test steps with records from an XML data set model kept in a directory, one record per
 * call. The directory path comes from an XML element or a parameter list, state properties are
 * substituted into it, and the model is then built and read from that directory. Each record
 * request picks a row, either in sequence or at random, substitutes the current test state into
 * that row's XML, and returns a one-entry map keyed by the data set name. A missing or empty model
 * yields an empty map instead of a record.
 */
package com.obvelor.lisa.xml.dataset;

import com.obvelor.lisa.annotations.DataSet;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@DataSet(
        nameKey = "com.obvelor.lisa.xml.dataset.XMLDataSet.name",
        descriptionKey = "com.obvelor.lisa.xml.dataset.XMLDataSet.description",
        moduleKey = "com.obvelor.lisa.xml.ModuleXML",
        category = "knowndatasets",
        controller = XMLDataSetController.CLASS,
        editor = XMLDataSetEditor.CLASS
)
public class XMLDataSet extends DataSetImpl
{

    private static final Logger logger = Logger.getLogger(XMLDataSet.class);

    static final String directoryPathTagName = "directoryPath";

    @NonNls
    static final String nonProjectDefaultParentDirectoryPath = "{{LISA_HOME}}/datasets/xml";

    @NonNls
    static final String projectDefaultParentDirectoryPath = "{{LISA_RELATIVE_PROJ_ROOT}}/Data/datasets/xml";

    /**
     * Appends a new GUID as a subdirectory name, so each new data set gets its own directory, e.g.
     * "{{LISA_HOME}}/datasets/xml/" followed by the GUID.
     */
    static String newDirectoryPath(String parentDirectoryPath)
    {
        return parentDirectoryPath + "/" + new GUID().toString();
    }

    /**
     * Uses the project-relative parent only when the state holds a non-empty
     * LISA_RELATIVE_PROJ_ROOT. Any exception, such as a non-String value failing the cast or a
     * null state, is logged at debug level and the LISA_HOME default is kept.
     */
    static String getDefaultParentDirectoryPath(Map<String, ?> testState)
    {
        String defaultParentDirectoryPath = nonProjectDefaultParentDirectoryPath;

        try {
            if (!StrUtil.isEmpty((String) testState.get("LISA_RELATIVE_PROJ_ROOT"))) {
                defaultParentDirectoryPath = projectDefaultParentDirectoryPath;
            }
        } catch (Exception e) {
            logger.debug("Couldn't determine if project root is available.", e);
        }

        return defaultParentDirectoryPath;
    }

    private String directoryPath;

    private XMLDataSetModel xmlDataSetModel;

    /**
     * The reset puts the row cursor before the first row, so the first sequential request returns
     * row one.
     */
    public XMLDataSet() throws RemoteException
    {
        reset();
    }

    public void initialize(Element el, Map<String, ?> state) throws RemoteException,
                                                                    TestDefException
    {
        // Clears any path and model left from an earlier initialize before the element is read.
        setDirectoryPath(null);
        setXMLDataSetModel(null);

        // If the element has no directoryPath child, a new GUID directory under the default parent
        // is used instead.
        setDirectoryPath(XMLUtils.findChildGetItsText(el,
                                                      directoryPathTagName,
                                                      newDirectoryPath(getDefaultParentDirectoryPath(state))));

        // The stored path keeps its {{...}} references; only the substituted copy is passed to the
        // model.
        String substitutedDirectoryPath = TestExec.parseInState(getDirectoryPath(), state);

        initializeDataSetModel(substitutedDirectoryPath);
    }

    public void initialize(ParameterList paramList, TestExec te) throws RemoteException,
                                                                        TestDefException
    {
        // Unlike the element form, a missing directoryPath parameter leaves both path and model
        // null, so getSize returns 0 and every record request returns an empty map.
        setDirectoryPath(null);
        setXMLDataSetModel(null);

        Parameter parameter = paramList.getParameter(directoryPathTagName);
        if (parameter != null) {
            setDirectoryPath(parameter.getValue());
            String substitutedDirectoryPath = te.parseInState(getDirectoryPath());
            initializeDataSetModel(substitutedDirectoryPath);
        }
    }

    private void initializeDataSetModel(String substitutedDirectoryPath)
    {
        setXMLDataSetModel(createDataSetModel(substitutedDirectoryPath));
    }

    /**
     * If the constructor throws IOException, the error is logged and null is returned. If only
     * read() fails, the error is logged and the unread model is still returned.
     */
    public static XMLDataSetModel createDataSetModel(String substitutedDirectoryPath)
    {
        XMLDataSetModel xmlDataSetModel = null;

        try {
            xmlDataSetModel = new XMLDataSetModel(substitutedDirectoryPath);
            xmlDataSetModel.read();
        } catch (IOException e) {
            logger.error("Couldn't create XML data set model.", e);
        }

        return xmlDataSetModel;
    }

    public String getDirectoryPath()
    {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath)
    {
        this.directoryPath = directoryPath;
    }

    private void setXMLDataSetModel(XMLDataSetModel xmlDataSetModel)
    {
        this.xmlDataSetModel = xmlDataSetModel;
    }

    public XMLDataSetModel getXMLDataSetModel()
    {
        return xmlDataSetModel;
    }

    public Map<String, ?> getRecord(Map<Serializable, Serializable> state) throws RemoteException,
                                                                                    TestRunException
    {
        if (!isRandom()) {
            return getNextRecord(state);
        }

        return getRandomRecord(state);
    }

    protected Map<String, ?> getNextRecord(Map<Serializable, Serializable> state) throws RemoteException,
                                                                                           TestRunException
    {
        if (getXMLDataSetModel() == null || getXMLDataSetModel().isEmpty()) {
            return Collections.emptyMap();
        }

        // Past the last row, a set at-end value makes this return null to mark the set as
        // exhausted. Otherwise reset rewinds the cursor, so iteration wraps back to the first row.
        int nextRow = getNextRow(state);
        if (isAfterLastRow(nextRow)) {
            if (getAtend() != null) {
                return null;
            }
            reset();
        }

        setCurrentRow(makeValidNextRow(nextRow));

        try {
            return getRecord(getCurrentRow(), state);
        } catch (IOException e) {
            throw new TestRunException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSet.str.4"), e);
        }
    }

    protected Map<String, ?> getRandomRecord(Map<Serializable, Serializable> state) throws RemoteException,
                                                                                              TestRunException
    {
        if (getXMLDataSetModel() == null || getXMLDataSetModel().isEmpty()) {
            return Collections.emptyMap();
        }

        // Takes a non-negative int below Integer.MAX_VALUE modulo the row count, e.g. 1234 % 5 =
        // 4. The cursor is not moved, so random mode never reaches the at-end handling.
        int index = ran.nextInt(Integer.MAX_VALUE) % getSize();

        try {
            return getRecord(index, state);
        } catch (IOException e) {
            throw new TestRunException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSet.str.4"), e);
        }
    }

    private Map<String, String> getRecord(int index, Map<Serializable, Serializable> state) throws IOException
    {
        // A null caller state is treated as empty, so property references stay unsubstituted
        // rather than failing.
        if (state == null) {
            state = Collections.emptyMap();
        }

        // A separate TestExec loaded with the caller's state is used only to resolve property
        // references inside the row's XML.
        TestExec testExec = new TestExec(new TestCase(), ModuleXML.resources.get("autogen.xml.dataset.XMLDataSet.str.5"), null, -1, -1);
        testExec.setStateValues(state, false, false);

        Map<String, String> newState = new HashMap<String, String>();
        XMLDataSetRecord record = getXMLDataSetModel().get(index);
        String xml = record.getXML();
        String substitutedXML = testExec.parseInState(xml);

        // References still left after substitution are only logged. The partly substituted XML is
        // still returned.
        if (TestExec.hasState(substitutedXML)) {
            logger.warn("Couldn't find value in current test state parsing LISA property, data set=" +
                    getName() + ", row=" + getCurrentRow() + ", value=" + substitutedXML);
        }

        // The whole row XML is stored under the data set's own name, so a step reads it as a
        // single property.
        newState.put(getName(), substitutedXML);

        return newState;
    }

    public int getSize()
    {
        return getXMLDataSetModel() != null ? getXMLDataSetModel().size() : 0;
    }

    public void reset() throws RemoteException
    {
        // moveBeforeFirst runs after the base reset, so the next sequential request starts again
        // at the first row.
        super.reset();
        moveBeforeFirst();
    }

    public void validateData(Map<Serializable, Serializable> tc_state) throws RemoteException,
                                                                                   TestRunException
    {
    }

    public String getTypeName() throws Exception
    {
        return ModuleXML.resources.get("autogen.xml.dataset.XMLDataSet.str.6");
    }

}
