/*
 * Holds an XML data set's directory path and model on the editor side. migrate copies both from a
 * remote client or a local data set. getParameters and writeSubXML return the path as a
 * directoryPath parameter or element, and createXMLDataSetModel makes a new directory and model.
 * setEditorTarget has to run before createXMLDataSetModel, because that method reads the stored
 * test case info.
 */
package com.obvelor.lisa.xml.dataset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.net.XMLDataSetClient;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.rmi.RemoteException;

public class XMLDataSetController extends DataSetController
{

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.dataset.XMLDataSetController";

    private String directoryPath;

    private XMLDataSetModel xmlDataSetModel;

    private TestCaseInfo testCaseInfo;

    public void setEditorTarget(TestCaseInfo tci, TestNodeInfo tni)
    {
        super.setEditorTarget(tci, tni);
        // Kept so that createXMLDataSetModel can reach the test exec and its state.
        testCaseInfo = tci;
    }

    public void migrate(Object dataSet)
    {
        super.migrate(dataSet);

        // A RemoteException from the client is wrapped in a RuntimeException. Any other data set
        // type raises IllegalArgumentException naming its class.
        if (dataSet instanceof XMLDataSetClient) {
            XMLDataSetClient xmlDataSetClient = (XMLDataSetClient) dataSet;

            try {
                setDirectoryPath(xmlDataSetClient.getDirectoryPath());
                setXMLDataSetModel(xmlDataSetClient.getXMLDataSetModel());
            } catch (RemoteException e) {
                throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetController.str.0"), e);
            }
        } else if (dataSet instanceof XMLDataSet) {
            XMLDataSet xmlDataSet = (XMLDataSet) dataSet;
            setDirectoryPath(xmlDataSet.getDirectoryPath());
            setXMLDataSetModel(xmlDataSet.getXMLDataSetModel());
        } else {
            throw new IllegalArgumentException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetController.str.1", new String[]{dataSet.getClass().getName()
                    }));
        }
    }

    public ParameterList getParameters()
    {
        ParameterList pl = super.getParameters();
        // Updates an existing directoryPath parameter in place, or appends one, so the list never
        // holds two.
        Parameter parameter = pl.getParameter(XMLDataSet.directoryPathTagName);
        if (parameter != null) {
            parameter.setValue(getDirectoryPath());
        } else {
            pl.addParameter(new Parameter(XMLDataSet.directoryPathTagName, getDirectoryPath()));
        }
        return pl;
    }

    public void writeSubXML(PrintWriter pw)
    {
        XMLUtils.streamIndent(pw, 4);
        // Writes the path as the directoryPath child element that XMLDataSet.initialize reads
        // back, indented four spaces.
        XMLUtils.streamTagAndChild(pw, XMLDataSet.directoryPathTagName, getDirectoryPath(), false);
    }

    public String getDirectoryPath()
    {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath)
    {
        this.directoryPath = directoryPath;
    }

    public XMLDataSetModel getXMLDataSetModel()
    {
        return xmlDataSetModel;
    }

    public void setXMLDataSetModel(XMLDataSetModel xmlDataSetModel)
    {
        this.xmlDataSetModel = xmlDataSetModel;
    }

    public XMLDataSetModel createXMLDataSetModel()
    {
        TestExec testExec = testCaseInfo.getTestExec();
        // Replaces any current path with a new GUID directory under the default parent chosen from
        // the test exec's state.
        setDirectoryPath(XMLDataSet.newDirectoryPath(XMLDataSet.getDefaultParentDirectoryPath(testExec.getAllState())));
        String substitutedDirectoryPath = testExec.parseInState(getDirectoryPath());
        // The result may be null if the model could not be constructed. It is stored and returned
        // either way.
        XMLDataSetModel xmlDataSetModel = XMLDataSet.createDataSetModel(substitutedDirectoryPath);
        setXMLDataSetModel(xmlDataSetModel);
        return xmlDataSetModel;
    }
}
