package com.obvelor.lisa.coordinator;

/**
 * A lab member as a plain bean.
 */
public class LabMemberImpl implements LabMember {
    private static final long serialVersionUID = 1L;

    private String name;
    private int appId;
    private String ip;
    private int port;
    private ServiceName serviceName;
    private boolean lisaServerReady;
    private String labTemplate;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getAppId() {
        return appId;
    }

    @Override
    public void setAppId(int appId) {
        this.appId = appId;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public ServiceName getServiceName() {
        return serviceName;
    }

    @Override
    public void setServiceName(ServiceName serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public boolean isLisaServerReady() {
        return lisaServerReady;
    }

    @Override
    public void setLisaServerReady(boolean ready) {
        this.lisaServerReady = ready;
    }

    @Override
    public String getLabTemplate() {
        return labTemplate;
    }

    @Override
    public void setLabTemplate(String labTemplate) {
        this.labTemplate = labTemplate;
    }

    @Override
    public String toString() {
        return name + " (" + appId + ") " + (serviceName != null ? serviceName.toString() : ip + ":" + port);
    }
}
