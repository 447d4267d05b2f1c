package com.obvelor.lisa.kiosk.ws;

/**
 * A user of the bank services, with accounts and addresses.
 */
public class User implements java.io.Serializable {
    private Account[] accounts;
    private Address[] addresses;
    private String email;
    private String fname;
    private String lname;
    private String login;
    private Boolean newUser;
    private String phone;
    private String pwd;
    private Role roleKey;
    private String ssn;

    public User() {
    }

    public User(Account[] accounts, Address[] addresses, String email, String fname, String lname, String login, Boolean newUser, String phone, String pwd, Role roleKey, String ssn) {
        this.accounts = accounts;
        this.addresses = addresses;
        this.email = email;
        this.fname = fname;
        this.lname = lname;
        this.login = login;
        this.newUser = newUser;
        this.phone = phone;
        this.pwd = pwd;
        this.roleKey = roleKey;
        this.ssn = ssn;
    }

    public Account[] getAccounts() {
        return accounts;
    }

    public void setAccounts(Account[] accounts) {
        this.accounts = accounts;
    }

    public Address[] getAddresses() {
        return addresses;
    }

    public void setAddresses(Address[] addresses) {
        this.addresses = addresses;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public Boolean getNewUser() {
        return newUser;
    }

    public void setNewUser(Boolean newUser) {
        this.newUser = newUser;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public Role getRoleKey() {
        return roleKey;
    }

    public void setRoleKey(Role roleKey) {
        this.roleKey = roleKey;
    }

    public String getSsn() {
        return ssn;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    // Type metadata: accounts and addresses are repeated elements, one per item
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(User.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://ejb3.examples.obvelor.com/", "user"));
        for (String[] field : new String[][] {{"accounts", "account"}, {"addresses", "address"}}) {
            org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
            elemField.setFieldName(field[0]);
            elemField.setXmlName(new javax.xml.namespace.QName("", field[0]));
            elemField.setXmlType(new javax.xml.namespace.QName("http://ejb3.examples.obvelor.com/", field[1]));
            elemField.setMinOccurs(0);
            elemField.setMaxOccursUnbounded(true);
            typeDesc.addFieldDesc(elemField);
        }
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
