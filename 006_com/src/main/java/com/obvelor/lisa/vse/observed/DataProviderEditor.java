package com.obvelor.lisa.vse.observed;

import javax.swing.JPanel;

/**
 * Abstract class that allows panels to edit VSE Observed System data providers.
 * The editor may or may not actually be able to edit the data providers. If it can,
 * it should define <code>isEditorValid</code> to validate any data entry and
 * <code>save</code> to save any entered data into the data provider. If there is
 * no user input into the provider, then typically <code>isEditorValid</code> returns
 * <code>null</code> (indicating user input is valid) and <code>save</code> does nothing.
 *
 */
@SuppressWarnings("serial")
public abstract class DataProviderEditor extends JPanel {

    /**
     * Display the data provider in the editor and set the editor's properties.
     * Typically this sets the editor's components from the data provider.
     * 
     * @param observedSystemDataProvider the data provider to display
     */
    public abstract void display(ObservedSystemDataProvider observedSystemDataProvider);
    
    /**
     * Indicate whether the editor is valid and ready to be saved. Typically
     * this returns <code>null</code> for user input that is valid or when
     * the editor does not accept any user input. Otherwise a message describing
     * the invalid input is returned.
     *  
     * @return <code>null</code> if editor input is valid, else a message describing the error
     */
    public String isEditorValid() {
        // The default accepts everything, which suits editors that take no user input.
        return null;
    }
    
    /**
     * Saves any data entered into the data provider. If there is no 
     * editor data, this method does nothing. 
     */
    public void save() {
    }
}
