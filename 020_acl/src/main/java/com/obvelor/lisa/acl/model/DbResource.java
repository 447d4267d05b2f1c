/*
 * Persists a resource record as a JPA entity with getter-side mapping, covering its names, lab
 * details, host and port, size, and available capacity. Resources form a tree through
 * parentResource and childResources, and they join resource groups from the DbResourceGroup side.
 * Identity is the full name: equals, hashCode and both hasSubResource searches compare full names,
 * not ids.
 */
package com.obvelor.lisa.acl.model;

import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.app.helpers.ModuleUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.log4j.Logger;

/**
 * Represents an individual Resource 
 */
@Entity
@Table(name="ACL_RESOURCES")
public class DbResource implements Serializable {
    private static final long serialVersionUID = 2634156401649575870L;
    
    /**
     * Static, so the provider does not map it; it is resolved once when the class loads.
     */
    private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);
    
    private static Logger log = Logger.getLogger(DbResource.class);

    public static enum ResourceTypes {
        RESOURCE_TYPE_DCM, 
        RESOURCE_TYPE_COORDINATOR, 
        RESOURCE_TYPE_SIMULATOR,
        RESOURCE_TYPE_VSE, 
        RESOURCE_TYPE_LAB
    }

    private int id;
    private String name;
    private int type;
    private String fullName;
    private String labId;
    private String labName;
    private String labFullName;
    private String labOwner;
    private String host;
    private int port;
    private int availableCapacity;
    private int size;
    private String serviceName;
    private String description;
    private List<DbResource> childResources;
    private DbResource parentResource;
    private List<DbResourceGroup> resourceGroups;
    
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "RESOURCE_ID")
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * Not unique, so several resources may share a short name; equality uses the full name
     * instead.
     */
    @Column(name = "RESOURCE_NAME", nullable = false, length = 50, unique = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    @Column(name = "RESOURCE_TYPE", nullable = false)
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    @Column(name = "RESOURCE_FULLNAME", length = 100)
    public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Column(name = "LAB_ID", length = 100)
	public String getLabId() {
		return labId;
	}

	public void setLabId(String labId) {
		this.labId = labId;
	}

	@Column(name = "LAB_NAME", length = 100)
	public String getLabName() {
		return labName;
	}

	public void setLabName(String labName) {
		this.labName = labName;
	}

	@Column(name = "LAB_FULLNAME", length = 100)
	public String getLabFullName() {
		return labFullName;
	}

	public void setLabFullName(String labFullName) {
		this.labFullName = labFullName;
	}

	@Column(name = "LAB_OWNER", length = 100)
	public String getLabOwner() {
		return labOwner;
	}

	public void setLabOwner(String labOwner) {
		this.labOwner = labOwner;
	}

	public void setDescription(String desc) {
        this.description = desc;
    }

    @Column(name = "DESCRIPTION", nullable = true, length = 200)
    public String getDescription() {
        return description;
    }
    
    /**
     * Inverse side of the relation owned by DbResourceGroup's resources, with no REMOVE cascade,
     * so deleting a resource leaves its groups in place.
     */
    @ManyToMany(fetch = FetchType.LAZY, cascade = {
            CascadeType.PERSIST,
            CascadeType.MERGE,
            CascadeType.REFRESH
    }, mappedBy="resources")
    public List<DbResourceGroup> getResourceGroups() {
        return resourceGroups;
    }
    
    public void setResourceGroups(List<DbResourceGroup> resourceGroups) {
        this.resourceGroups = resourceGroups;
    }
    
    /**
     * Updates only this side, so the link reaches the database only when the group's resources
     * list also gets this resource.
     */
    public void addResourceGroup(DbResourceGroup resourceGroup) {
        if (resourceGroups == null) {
            resourceGroups = new ArrayList<DbResourceGroup>();
        }
        resourceGroups.add(resourceGroup);
    }

    @Column(name = "RESOURCE_HOST", length = 100)
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
    
    @Column(name = "RESOURCE_PORT")
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
    
    @Column(name = "SERVICE_NAME", length = 100)
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    
    @Column(name = "RESOURCE_SIZE")
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
    
    @Column(name = "RESOURCE_AVAILABLE_CAPACITY")
    public int getAvailableCapacity() {
        return availableCapacity;
    }

    public void setAvailableCapacity(int availableCapacity) {
        this.availableCapacity = availableCapacity;
    }
    

    /**
     * Depth-first search of all descendants, matching through equals and therefore by full name;
     * it returns false when there are no children or the argument is null. Example: if R has child
     * S and S has child T, R.hasSubResource(T) finds that S's full name differs, recurses into S
     * and matches T.
     */
    public boolean hasSubResource(DbResource resource) {
        if (childResources != null && resource != null) {
            boolean hasSubRes = false;
            for ( DbResource childRes : childResources) {
                if (childRes.equals(resource)) {
                    hasSubRes = true;
                    break;
                } else if (childRes.hasSubResource(resource)) {
                    hasSubRes = true;
                    break;
                }
            }
            return hasSubRes;
        }
        return false;
    }
    
    public boolean hasSubResource(String resourceFullName) {
        if (childResources != null && resourceFullName != null) {
            boolean hasSubAct = false;
            for (DbResource childRes : childResources) {
                // The argument's static type is String, so this calls the equals(String) overload
                // and compares full names. Object.equals would instead return false for any
                // String.
                if (childRes.equals(resourceFullName)) {
                    hasSubAct = true;
                    break;
                } else if (childRes.hasSubResource(resourceFullName)) {
                    hasSubAct = true;
                    break;
                }
            }
            return hasSubAct;
        }
        return false;
    }
    
    public void addChildResource(DbResource resource) {
        if (childResources == null) {
            childResources = new ArrayList<DbResource>();
        }
         // The child row holds the PARENT_RESOURCE_ID key because this side is mappedBy
         // parentResource; without the back link, that column would stay null.
         resource.setParentResource(this);
        childResources.add(resource);
    }
    
    /**
     * Leaves each child's parentResource unchanged.
     */
    public void setChildResources(List<DbResource> childResources) {
        this.childResources = childResources;
    }
    
    /**
     * Cascade ALL means that persisting or removing this resource does the same to its whole
     * subtree.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parentResource", fetch = FetchType.LAZY)
    public List<DbResource> getChildResources() {
        return this.childResources;
    }
    
    /**
     * Has no REMOVE cascade, so deleting a child never deletes its parent.
     */
    @ManyToOne(optional = true, cascade = {
            CascadeType.PERSIST,
            CascadeType.MERGE,
            CascadeType.REFRESH
    })
    @JoinColumn(name = "PARENT_RESOURCE_ID", nullable = true)
    public DbResource getParentResource() {
        return parentResource;
    }
    
    public void setParentResource(DbResource parentResource) {
        this.parentResource = parentResource;
    }
    
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DbResource");
        sb.append("{fullname='").append(fullName).append('\'');
        sb.append('}');
        return sb.toString();
    }
    
    @Override
    public boolean equals (Object obj) {
    	// Also returns false for null, since instanceof fails on it.
    	if (!(obj instanceof DbResource)) {
    		return false;
    	}
    	DbResource tgt = (DbResource)obj;
    	// Two resources are equal whenever their full names are equal, even if their ids differ.
    	return equals(tgt.getFullName());
    }
    
    /**
     * Compares this resource's full name with the given full name.
     */
    public boolean equals(String resourceFullName) {
        // The comparison is case-sensitive: a resource with full name "x" equals "x" but not "X".
        return this.getFullName().equals(resourceFullName);
    }
    
    /**
     * Hash code based on the full name, consistent with equals.
     */
    @Override
    public int hashCode() {
        // A null full name gives 0 instead of throwing.
        return fullName == null ? 0 : fullName.hashCode();
    }
}
