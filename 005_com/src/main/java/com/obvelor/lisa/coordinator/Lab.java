package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.acl.User;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A lab: a named group of servers (its members). Labs nest; the fully qualified name is the
 * parent path and the name joined by {@link #NAMESPACE_DELIMITER}.
 */
public interface Lab extends Serializable {

    String NAMESPACE_DELIMITER = "/";

    String getName();

    void setName(String name);

    String getId();

    void setId(String id);

    String getDesc();

    void setDesc(String desc);

    /** Fully qualified name of the parent lab, null or "" for a top-level lab. */
    String getParent();

    void setParent(String parentFqName);

    String getFullyQualifiedName();

    List<Lab> getChildLabs();

    List<LabMember> getLabMembers();

    void addLabMember(LabMember member);

    void removeLabMember(LabMember member);

    /** Whether a member of the given name belongs to the lab. */
    boolean containsMember(String memberName);

    String getProviderPrefix();

    void setProviderPrefix(String prefix);

    LabKey getLabKey();

    String getLabTemplate();

    void setLabTemplate(String labTemplate);

    boolean isInCloud();

    void setInCloud(boolean inCloud);

    Date getStartTime();

    void setStartTime(Date startTime);

    /** The user who launched the lab, null when not known. */
    User getOwner();

    void setOwner(User owner);

    /** Whether the lab has members and every member has an address. */
    boolean isReady();
}
