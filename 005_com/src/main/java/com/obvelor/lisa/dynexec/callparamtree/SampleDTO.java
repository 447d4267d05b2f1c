package com.obvelor.lisa.dynexec.callparamtree;

/**
 * Holds a nested SampleSubDTO and an array of its own type, so the tree shows nesting and arrays.
 */
public class SampleDTO {

    private int i;
    private String s;
    private SampleDTO[] arrayOfSampleDTOs;
    private SampleSubDTO sub;

    /**
     * @return the i
     */
    public int getCountOfSomething() {
        return i;
    }

    /**
     * @param i
     *            the i to set
     */
    public void setCountOfSomething(int i) {
        this.i = i;
    }

    /**
     * @return the s
     */
    public String getSomeAlphaNum() {
        return s;
    }

    /**
     * @param s
     *            the s to set
     */
    public void setSomeAlphaNum(String s) {
        this.s = s;
    }

    /**
     * @return the sub
     */
    public SampleSubDTO getSub() {
        return sub;
    }

    /**
     * @param sub
     *            the sub to set
     */
    public void setSub(SampleSubDTO sub) {
        this.sub = sub;
    }

    /**
     * @return the arrayOfSampleDTOs
     */
    public SampleDTO[] getArrayOfSampleDTOs() {
        return arrayOfSampleDTOs;
    }

    /**
     * @param arrayOfSampleDTOs
     *            the arrayOfSampleDTOs to set
     */
    public void setArrayOfSampleDTOs(SampleDTO[] arrayOfSampleDTOs) {
        this.arrayOfSampleDTOs = arrayOfSampleDTOs;
    }

    public SampleDTO doSomething() {
        return new SampleDTO();
    }

    /**
     * The array field is left out of the text.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(128);

        sb.append("SampleDTO: ").append("Count=").append(i);
        sb.append(" SomeAlphaNum=").append((s == null) ? "null" : s);
        // Prints the nested sub-object inline through its own toString.
        sb.append(" sub=").append((sub == null) ? "null" : sub.toString());

        return sb.toString();
    }
}
