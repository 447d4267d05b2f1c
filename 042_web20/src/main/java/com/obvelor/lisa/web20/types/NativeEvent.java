/*
 * Adds a button and a selection text to the common event fields and builds a short description
 * from them, while reporting no path or response.
 */
package com.obvelor.lisa.web20.types;

public class NativeEvent extends WebEvent  implements INativeEvent
{
    protected String Button = "";
    protected String Selection = "";

    public String getButton() {
        return this.Button;
    }

    public void setButton(String c) {
        this.Button = c;
    }

    public String getSelection() {
        return this.Selection;
    }

    public void setSelection(String c) {
        this.Selection = c;
    }

    public String getShortDesc()
    {
        if (Display != null && Display.length() > 0)
            return Display;
        // Used only when no display text is set; type click, button left and selection abc give
        // "click (left)(abc)", and an empty selection drops the last part.
        return this.getType() + " (" + this.getButton() + ")" + (("".equals(this.getSelection()))?"":"(" + this.getSelection() + ")"); 
    }

    public String getPath() {
        return null;
    }
    
    public String getResponse() {
        return null;
    }

}
