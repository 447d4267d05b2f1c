package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.acl.User;
import com.obvelor.util.StrUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A lab as a plain bean.
 */
public class LabImpl implements Lab {
    private static final long serialVersionUID = 1L;

    private String name;
    private String id;
    private String desc;
    private String parent;
    private String providerPrefix = "";
    private String labTemplate;
    private boolean inCloud;
    private Date startTime;
    private User owner;
    private final List<Lab> childLabs = new CopyOnWriteArrayList<Lab>();
    private final List<LabMember> members = new CopyOnWriteArrayList<LabMember>();

    public LabImpl() {
    }

    public LabImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String getParent() {
        return parent;
    }

    @Override
    public void setParent(String parentFqName) {
        this.parent = parentFqName;
    }

    @Override
    public String getFullyQualifiedName() {
        return StrUtil.isEmpty(parent) ? name : parent + NAMESPACE_DELIMITER + name;
    }

    @Override
    public List<Lab> getChildLabs() {
        return childLabs;
    }

    @Override
    public List<LabMember> getLabMembers() {
        return members;
    }

    @Override
    public void addLabMember(LabMember member) {
        members.add(member);
    }

    @Override
    public void removeLabMember(LabMember member) {
        members.remove(member);
    }

    @Override
    public boolean containsMember(String memberName) {
        for (LabMember m : members) {
            if (m.getName() != null && m.getName().equals(memberName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getProviderPrefix() {
        return providerPrefix;
    }

    @Override
    public void setProviderPrefix(String prefix) {
        this.providerPrefix = prefix == null ? "" : prefix;
    }

    @Override
    public LabKey getLabKey() {
        return new LabKeyImpl(StrUtil.isEmpty(providerPrefix) ? getFullyQualifiedName() : providerPrefix + LabUtils.LAB_KEY_SEP + getFullyQualifiedName());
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
    public boolean isInCloud() {
        return inCloud;
    }

    @Override
    public void setInCloud(boolean inCloud) {
        this.inCloud = inCloud;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public User getOwner() {
        return owner;
    }

    @Override
    public void setOwner(User owner) {
        this.owner = owner;
    }

    @Override
    public boolean isReady() {
        if (members.isEmpty()) {
            return false;
        }
        for (LabMember m : members) {
            if (StrUtil.isEmpty(m.getIp())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
