/*
 * A record-valued field that also holds fields. Subfields come in through addInField and are kept
 * in a list in arrival order, while addOutField discards what it gets; addFields always passes
 * nested fields in as inputs. dim is the array dimension, 0 when not given.
 */
package com.obvelor.lisa.esb.webmethods.iserver;

import java.util.ArrayList;

public class ISRecordField extends ISField implements HoldsFields {

    private ArrayList fields = new ArrayList();
    private int dim = 0;
    
    public ISRecordField(String name, String type, String nillable) {
        super(name, type, nillable);
        dim = 0;
    }
    
    public ISRecordField(String name, String type, String nillable, int dim) {
        super(name, type, nillable);
        this.dim = dim;   
    }

    @Override
    public void addInField(ISField field) {
		fields.add(field);
	}

    @Override
	public void addOutField(ISField field) {
		// sub fields can't be output fields
	}

	public ArrayList getFields() {
		return fields;
	}

    /**
     * @return Returns the dim.
     */
    public int getDim() {
        return dim;
    }

    /**
     * @param dim The dim to set.
     */
    public void setDim(int dim) {
        this.dim = dim;
    }

}
