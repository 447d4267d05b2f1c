/*
 * Maps one row of ACL_USERS as an EclipseLink-managed JPA entity: a generated id, a unique
 * identifier, a name, a stored password string, free-form info, and a many-to-many list of DbRole
 * linked through ACL_USERS_ROLES. Each public accessor passes to a _persistence_ accessor that
 * first makes sure the attribute is fetched, loading the whole object through JpaHelper if the
 * current fetch group lacks it. Unlike DbRoleNumericLimit, there is no property-change listener,
 * so setters only run that fetch check and then assign. addRole and removeRole edit the role list
 * in place, and addRole creates the list when it is still null.
 */
package com.obvelor.lisa.acl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
@Table(
    name="ACL_USERS"
)
public class DbUser
    implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, FetchGroupTracker,
        PersistenceWeavedFetchGroups
{
    private static final long serialVersionUID = -5927858402297250732L;

    public DbUser()
    {
    }

    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="ACL_USER_ID")
    public int getId()
    {
        return _persistence_getid();
    }

    public void setId(int id)
    {
        _persistence_setid(id);
    }

    /**
     * Unique and non-null in the database, so persisting two users with the same value, or with
     * none, fails at flush or commit.
     */
    @Column(name="USER_UNIQUE_ID", unique=true, nullable=false, length=100)
    public String getUniqueId()
    {
        return _persistence_getuniqueId();
    }

    public void setUniqueId(String uniqueId)
    {
        _persistence_setuniqueId(uniqueId);
    }

    @Column(name="USER_NAME", nullable=true, length=100)
    public String getName()
    {
        return _persistence_getname();
    }

    public void setName(String name)
    {
        _persistence_setname(name);
    }

    /**
     * The value is stored and returned exactly as set. No hashing or checking happens in this
     * class.
     */
    @Column(name="USER_PASSWORD", nullable=true, length=200)
    public String getSecurePassword()
    {
        return _persistence_getsecurePassword();
    }

    public void setSecurePassword(String password)
    {
        _persistence_setsecurePassword(password);
    }

    @Column(name="MISC_INFO", nullable=true, length=600)
    public String getMiscInfo()
    {
        return _persistence_getmiscInfo();
    }

    public void setMiscInfo(String miscInfo)
    {
        _persistence_setmiscInfo(miscInfo);
    }

    /**
     * Roles are loaded eagerly together with the user. Every operation on the user except remove
     * also reaches the linked DbRole rows.
     */
    @ManyToMany(fetch=FetchType.EAGER, cascade={
        CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH
    })
    @JoinTable(name="ACL_USERS_ROLES", joinColumns={
        @JoinColumn(name="ACL_USER_ID")
    }, inverseJoinColumns={
        @JoinColumn(name="ROLE_ID")
    })
    public List<DbRole> getRoles()
    {
        return _persistence_getroles();
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list also change
     * this user's roles.
     */
    public void setRoles(List<DbRole> roles)
    {
        _persistence_setroles(roles);
    }

    /**
     * The list is created before the null check, so addRole(null) still leaves an empty list
     * behind. There is no duplicate check: adding the same role twice puts it in the list twice.
     */
    public void addRole(DbRole role)
    {
        if(_persistence_getroles() == null)
            _persistence_setroles(new ArrayList<DbRole>());
        if(role != null)
            _persistence_getroles().add(role);
    }

    /**
     * A null role list makes this a no-op. Otherwise it first tries contains and remove, which
     * rely on DbRole's equals, so this path handles an instance already in the list.
     */
    public void removeRole(DbRole aRole)
    {
        if(_persistence_getroles() == null)
            return;
        if(_persistence_getroles().contains(aRole))
        {
            _persistence_getroles().remove(aRole);
        } else
        {
            // Not the same instance: remove the first role with the same name
            for(DbRole role : (List<DbRole>) _persistence_getroles())
            {
                // Calls getName on each listed role and on aRole. For example, with roles named
                // "admin" and "viewer", passing a separate DbRole named "viewer" removes the
                // listed "viewer" and leaves "admin".
                if(role.getName().equals(aRole.getName()))
                {
                    _persistence_getroles().remove(role);
                    return;
                }
            }

        }
    }

    private int id;
    private String uniqueId;
    private String name;
    private String securePassword;
    private String miscInfo;
    private List<DbRole> roles;
	/**
	 * Transient bookkeeping kept per instance, not mapped to columns or serialized. There is no
	 * listener field, because this entity does not report property changes.
	 */
	protected transient Vector _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	/**
	 * Clears the fetch group, session, primary key and cache key on a shallow copy, so the copy is
	 * not tied to the source's session or cache entry.
	 */
	public Object _persistence_post_clone() {
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		this._persistence_cacheKey = null;
		return this;
	}
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}
	public void _persistence_setCacheKey(CacheKey cacheKey) {
		_persistence_cacheKey = cacheKey;
	}
	protected transient Object _persistence_id;
	public Object _persistence_getId() { return _persistence_id; }
	public void _persistence_setId(Object primaryKey) { _persistence_id = primaryKey; }

	public Vector _persistence_getPKVector() {
		return _persistence_primaryKey;
	}
	public void _persistence_setPKVector(Vector primaryKey) {
		_persistence_primaryKey = primaryKey;
	}
	public int _persistence_getid() {
		_persistence_checkFetched("id");
		return id;
	}
	/**
	 * The read before assigning loads an unfetched object first. Without it, that later load could
	 * overwrite the value just set.
	 */
	public void _persistence_setid(int id) {
		_persistence_getid();
		this.id = id;
	}
	public String _persistence_getmiscInfo() {
		_persistence_checkFetched("miscInfo");
		return miscInfo;
	}
	public void _persistence_setmiscInfo(String miscInfo) {
		_persistence_getmiscInfo();
		this.miscInfo = miscInfo;
	}
	public String _persistence_getsecurePassword() {
		_persistence_checkFetched("securePassword");
		return securePassword;
	}
	public void _persistence_setsecurePassword(String securePassword) {
		_persistence_getsecurePassword();
		this.securePassword = securePassword;
	}
	/**
	 * Returns the raw List; the typed getRoles and the cast in removeRole treat its elements as
	 * DbRole. It may be null until a list is set or addRole runs.
	 */
	public List _persistence_getroles() {
		_persistence_checkFetched("roles");
		return roles;
	}
	public void _persistence_setroles(List roles) {
		_persistence_getroles();
		this.roles = roles;
	}
	public String _persistence_getname() {
		_persistence_checkFetched("name");
		return name;
	}
	public void _persistence_setname(String name) {
		_persistence_getname();
		this.name = name;
	}
	public String _persistence_getuniqueId() {
		_persistence_checkFetched("uniqueId");
		return uniqueId;
	}
	public void _persistence_setuniqueId(String uniqueId) {
		_persistence_getuniqueId();
		this.uniqueId = uniqueId;
	}
	public Session _persistence_getSession() {
		return _persistence_session;
	}
	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}
	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}
	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}
	public void _persistence_resetFetchGroup() {
	}
	/**
	 * With no fetch group, every attribute counts as loaded and no extra load happens.
	 */
	public boolean _persistence_isAttributeFetched(String attributeName) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttribute(attributeName);
	}
	/**
	 * Runs before every field read through the _persistence_ getters, and so also before every
	 * setter.
	 */
	public void _persistence_checkFetched(String attributeName) {
		if(! _persistence_isAttributeFetched(attributeName)){
			JpaHelper.loadUnfetchedObject(this);
		}
	}
}
