package com.obvelor.lisa.dynexec.callparamtree;

/**
 * A leaf DTO with only simple fields, used as the nested level under SampleDTO.
 */
public class SampleSubDTO {
    private int i;
    private String s;

    /**
     * @return the i
     */
    public int getNumber() {
        return i;
    }

    /**
     * @param i
     *            the i to set
     */
    public void setNumber(int i) {
        this.i = i;
    }

    /**
     * @return the s
     */
    public String getString() {
        return s;
    }

    /**
     * @param s
     *            the s to set
     */
    public void setString(String s) {
        this.s = s;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(128);

        // Null strings print as the text "null".
        sb.append("SampleSubDTO: ").append("i=").append(i);
        sb.append(" s=").append((s == null) ? "null" : s);

        return sb.toString();
    }
}
