package com.obvelor.lisa.coordinator;

import java.io.Serializable;

/**
 * A server of a lab: its name, kind (the app id of its program: 1 simulator, 2 coordinator,
 * 8 VSE, ...), address and whether its server program is up.
 */
public interface LabMember extends Serializable {

    String getName();

    void setName(String name);

    int getAppId();

    void setAppId(int appId);

    String getIp();

    void setIp(String ip);

    int getPort();

    void setPort(int port);

    ServiceName getServiceName();

    void setServiceName(ServiceName sn);

    boolean isLisaServerReady();

    void setLisaServerReady(boolean ready);

    String getLabTemplate();

    void setLabTemplate(String labTemplate);

    /** @return Running once the member's server program is up, else Stopped */
    default LabMemberStatus getStatus() {
        return isLisaServerReady() ? LabMemberStatus.Running : LabMemberStatus.Stopped;
    }
}
