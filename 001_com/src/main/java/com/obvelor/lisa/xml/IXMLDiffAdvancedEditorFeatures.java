package com.obvelor.lisa.xml;

import com.obvelor.lisa.test.TestExec;

import java.util.ArrayList;

/**
 * Abstracted out methods to support IXMLDiff FilterBase and FilterBaseEditor
 * 
 */
public interface IXMLDiffAdvancedEditorFeatures {
    
    /**
     * Methods shared by the XML diff filter and its editor, so the editor can read the diff
     * options without depending on the filter class.
     */
    public ArrayList getElementsToIgnoreList();

    public boolean hideIgnoredDiffs();

    public boolean ignoreElementAttributeOrder();
    public boolean ignoreElementByXPath();
    public boolean useRegEx();
    public AssertXMLDiff.AssertType getDiffMode();
    
    /**
     * Used to resolve the element names and ignore properties, which may contain property
     * references.
     */
    public TestExec getTestExec(); //used to resolve elements and ignore properties

}
