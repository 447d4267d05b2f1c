package com.obvelor.lisa.remote.mainframe.pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Describes one agent of an LPAR (a CICS region: system id, application id, job name, LPAR,
 * CICSPlex, user group, the bridge address it is reached through). A CONTROL entry ends a list
 * of them and carries the number of LPAR agents.
 */
public class SystemInformation extends AbstractMainframePDU {

    public enum SysInfoType {
        NONE((byte) 0),
        CICS((byte) 1),
        CONTROL((byte) 2);

        private final byte sysType;

        private SysInfoType(byte code) {
            this.sysType = code;
        }

        public byte getValue() {
            return this.sysType;
        }

        public static SysInfoType getType(byte value) {
            for (SysInfoType v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return NONE;
        }
    }

    private SysInfoType sysType = SysInfoType.CICS;
    private byte[] sysID = new byte[4];
    private byte[] applID = new byte[8];
    private byte[] jobName = new byte[8];
    private byte[] lpar = new byte[8];
    private byte[] cicsplex = new byte[8];
    private byte[] userGroup = new byte[8];
    private byte[] hostAddress = new byte[39];
    private short agentPortNumber;

    public SystemInformation() {
        super(MsgType.SystemInformation);
        this.sysID = createFixedLengthString("", this.sysID.length).getBytes();
        this.applID = createFixedLengthString("", this.applID.length).getBytes();
        this.jobName = createFixedLengthString("", this.jobName.length).getBytes();
        this.lpar = createFixedLengthString("", this.lpar.length).getBytes();
        this.cicsplex = createFixedLengthString("", this.cicsplex.length).getBytes();
        this.userGroup = createFixedLengthString("", this.userGroup.length).getBytes();
        this.hostAddress = createFixedLengthString("", this.hostAddress.length).getBytes();
    }

    public SystemInformation(byte[] inBuff, int length) {
        this(inBuff, length, false);
    }

    public SystemInformation(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        super(inBuff, length, tryEBCDICConversion);
        ByteArrayInputStream bais = new ByteArrayInputStream(inBuff, this.nbrBytesRead,
                getOrigPktLen() - this.nbrBytesRead);
        if (bais.available() < 1 + 4 + 8 * 5 + 2) {
            throw new IllegalArgumentException("System information packet too short: " + getOrigPktLen());
        }
        this.sysType = SysInfoType.getType((byte) bais.read());
        this.sysID = readBytes(bais, this.sysID.length);
        this.applID = readBytes(bais, this.applID.length);
        this.jobName = readBytes(bais, this.jobName.length);
        this.lpar = readBytes(bais, this.lpar.length);
        this.cicsplex = readBytes(bais, this.cicsplex.length);
        this.userGroup = readBytes(bais, this.userGroup.length);
        this.agentPortNumber = ByteBuffer.wrap(readBytes(bais, 2)).getShort();
        if (bais.available() >= this.hostAddress.length) {
            this.hostAddress = readBytes(bais, this.hostAddress.length);
        }
        if (tryEBCDICConversion) {
            this.sysID = toASCII(this.sysID);
            this.applID = toASCII(this.applID);
            this.jobName = toASCII(this.jobName);
            this.lpar = toASCII(this.lpar);
            this.cicsplex = toASCII(this.cicsplex);
            this.userGroup = toASCII(this.userGroup);
            this.hostAddress = toASCII(this.hostAddress);
        }
        this.nbrBytesRead = getOrigPktLen();
    }

    @Override
    public byte[] toByteArray(boolean tryEBCDICConversion) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.writeBytes(super.toByteArray(tryEBCDICConversion));
        baos.write(this.sysType.getValue());
        for (byte[] b : new byte[][] { this.sysID, this.applID, this.jobName, this.lpar, this.cicsplex,
                this.userGroup }) {
            baos.writeBytes(tryEBCDICConversion ? toEBCDIC(b) : b);
        }
        baos.writeBytes(ByteBuffer.allocate(2).putShort(this.agentPortNumber).array());
        baos.writeBytes(tryEBCDICConversion ? toEBCDIC(this.hostAddress) : this.hostAddress);
        return withLength(baos);
    }

    public SysInfoType getSysType() {
        return this.sysType;
    }

    public void setSysType(SysInfoType sysType) {
        this.sysType = sysType;
    }

    /**
     * The count of LPAR agents, carried by a CONTROL entry in the port field.
     */
    public void setNbrLPARAgents(short nbrLPARAgents) {
        this.agentPortNumber = nbrLPARAgents;
    }

    public short getAgentPortNumber() {
        return this.agentPortNumber;
    }

    public void setAgentPortNumber(short agentPortNumber) {
        this.agentPortNumber = agentPortNumber;
    }

    public String getHostAddress() {
        return new String(this.hostAddress).trim();
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = createFixedLengthString(hostAddress, this.hostAddress.length).getBytes();
    }

    public String getSysID() {
        return new String(this.sysID).trim();
    }

    public void setSysID(String sysID) {
        this.sysID = createFixedLengthString(sysID, this.sysID.length).getBytes();
    }

    public String getApplID() {
        return new String(this.applID).trim();
    }

    public void setApplID(String applID) {
        this.applID = createFixedLengthString(applID, this.applID.length).getBytes();
    }

    public String getJobName() {
        return new String(this.jobName).trim();
    }

    public void setJobName(String jobName) {
        this.jobName = createFixedLengthString(jobName, this.jobName.length).getBytes();
    }

    public String getLpar() {
        return new String(this.lpar).trim();
    }

    public void setLpar(String lpar) {
        this.lpar = createFixedLengthString(lpar, this.lpar.length).getBytes();
    }

    public String getCicsplex() {
        return new String(this.cicsplex).trim();
    }

    public void setCicsplex(String cicsplex) {
        this.cicsplex = createFixedLengthString(cicsplex, this.cicsplex.length).getBytes();
    }

    public String getUserGroup() {
        return new String(this.userGroup).trim();
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = createFixedLengthString(userGroup, this.userGroup.length).getBytes();
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ", Sys Type: " + this.sysType + ", Sys ID: <" + new String(this.sysID)
                + ">, Appl ID: <" + new String(this.applID) + ">, Job Name: <" + new String(this.jobName)
                + ">, LPAR: <" + new String(this.lpar) + ">, CICSPlex: <" + new String(this.cicsplex)
                + ">, User Group: <" + new String(this.userGroup) + ">, Port: " + this.agentPortNumber
                + ", Host: <" + getHostAddress() + ">)";
    }
}
