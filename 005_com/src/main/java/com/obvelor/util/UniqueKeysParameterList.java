package com.obvelor.util;

/**
 * A parameter list whose keys stay unique: a parameter added with a key the list already holds is
 * stored under that key with the first free suffix "_1", "_2", ... (so "a=1&a=2" keeps both values,
 * as "a" and "a_1").
 */
public class UniqueKeysParameterList extends ParameterList {

    private static final long serialVersionUID = 1L;

    public UniqueKeysParameterList() {
        super(true);
    }

    /**
     * A list holding the given list's parameters, their keys made unique in order.
     */
    public UniqueKeysParameterList(ParameterList parameters) {
        super(true);
        if (parameters != null) {
            for (Parameter p : parameters) {
                // a copy, so renaming a duplicate key leaves the given list as it was
                Parameter copy = (Parameter) p.clone();
                addParameter(copy != null ? copy : p);
            }
        }
    }

    @Override
    public void addParameter(Parameter t) {
        String key = t.getKey();
        if (key != null && containsKey(key)) {
            int n = 1;
            while (containsKey(key + "_" + n)) {
                n++;
            }
            t.setKey(key + "_" + n);
        }
        super.addParameter(t);
    }
}
