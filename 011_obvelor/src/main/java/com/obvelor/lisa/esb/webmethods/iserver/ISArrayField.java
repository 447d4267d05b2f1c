/*
 * ISField with an extra integer dim, given at construction and settable later.
 */
package com.obvelor.lisa.esb.webmethods.iserver;

public class ISArrayField extends ISField {

    /**
     * The constructor always replaces this zero default.
     */
    protected int dim = 0;
    
    public ISArrayField(String name, String type, String nillable, int dim) {
       super(name, type, nillable);
       this.dim = dim;
    }
    
    public int getDim() {
		return dim;
	}

	public void setDim(int _dim) {
		this.dim = _dim;
	}
}
