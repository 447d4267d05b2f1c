package com.obvelor.lisa.kiosk.ws;

/**
 * A postal address of a user of the bank services.
 */
public class Address implements java.io.Serializable {
    private String city;
    private String id;
    private String line1;
    private String line2;
    private String state;
    private int zip;

    public Address() {
    }

    public Address(String city, String id, String line1, String line2, String state, int zip) {
        this.city = city;
        this.id = id;
        this.line1 = line1;
        this.line2 = line2;
        this.state = state;
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getZip() {
        return zip;
    }

    public void setZip(int zip) {
        this.zip = zip;
    }
}
