package com.obvelor.lisa.acl.standards.permissions.shared;

import java.util.ArrayList;
import java.util.List;

/** An enumeration of all the license types currently supported by the ACL
 * standard. */
public enum ITKOLicenseType implements ILicenseType {
	
	/**
	 * Constants that are named as parents must be declared before their children, because each
	 * child's constructor registers itself with its parent and reads the parent's rank.
	 */
	PF_POWER_USER("Pathfinder Power User", "PF Power User", null, "acl.license.type.pf.power.user.name", "acl.license.type.pf.power.user.description", "acl.license.type.pf.power.user.acronym"),
	SV_POWER_USER("SV Power User", "SV Power User", null, "acl.license.type.sv.power.user.name", "acl.license.type.sv.power.user.description", "acl.license.type.sv.power.user.acronym"),
	TEST_POWER_USER("Test Power User", "Test Power User", new ITKOLicenseType[] {PF_POWER_USER, SV_POWER_USER}, "acl.license.type.test.power.user.name", "acl.license.type.test.power.user.description", "acl.license.type.test.power.user.acronym"),
	/**
	 * Rank is computed step by step: PF_POWER_USER and SV_POWER_USER are 1, TEST_POWER_USER is 2,
	 * and SVT_RUNTIME_USER is 3.
	 */
	SVT_RUNTIME_USER("SVT Runtime User", "Runtime User", new ITKOLicenseType[] {TEST_POWER_USER}, "acl.license.type.svt.runtime.user.name", "acl.license.type.svt.runtime.user.description", "acl.license.type.svt.runtime.user.acronym"),
	ADMIN_USER("Administration User", "Administration User", null, "acl.license.type.admin.user.name", "acl.license.type.admin.user.description", "acl.license.type.admin.user.acronym");
	
	/**
	 * This returns null for an unknown name and also for a null argument, because valueOf throws
	 * in both cases and the exception is caught.
	 */
	public static ILicenseType fromString(String sLicenseType) {
		try {
			return valueOf(sLicenseType);
		} catch(Exception e) {
			return null;
		}
	}	
	
	/** The english name of the license being used. */
	private final String name;
	
	/** The english description of this particular type of license. */
	private final String description;
	
	/** The i18n key used to retrieve the localized name of the particular
	 * license. */
	private final String i18nLicenseNameKey;
	
	/** The i18n key used to retrieve the description of the particular license. */
	private final String i18nDescriptionKey;
	
	/** The full list of parents */
	private final ITKOLicenseType[] parents;

	/** The acronym used for this license */
	private final String acronym;
	
	/** The numeric rank used to determine whether one license overlaps or can
	 * be used in the place of another license or not. */
	private int rank;
	
	/** The list of children licenses associated with this license.  For example,
	 * if the license type is "Parent", and "Child 1" and "Child 2" are licenses
	 * with "Parent" as their parent, then they will be in this list. */
	private List<ITKOLicenseType> children;
	
	/** Create a new instance of this particular license.  Gives all the details
	 * and specifics for the user of this license.
	 * @param name the name used to reference the license
	 * @param description the human description used to explain this license
	 * @param parents if this license requires another set of licenses, then
	 *				this is the list
	 * @param i18nLicenseNameKey the i18n global resources key lookup used to
	 *				retreive the actual name of the license
	 * @param i18nDescriptionKey the i18n global resources key lookup used to
	 *				retrieve the description of the license
	 * @param acronym a short name used to reference the license */
	private ITKOLicenseType(String name, String description, ITKOLicenseType[] parents, String i18nLicenseNameKey, String i18nDescriptionKey, String acronym) {
		// Every license starts at rank 1; this value is kept only when the license has no parents
		// and is not the administration license.
		this.rank= 1;
		this.children= new ArrayList<ITKOLicenseType>();
		this.name= name;
		this.description= description;
		this.i18nLicenseNameKey= i18nLicenseNameKey;
		this.i18nDescriptionKey= i18nDescriptionKey;
		this.parents= parents;
		this.acronym= acronym;
		// A null parents array and an empty one are treated the same way, as a root license.
		if (this.parents != null && this.parents.length > 0) {
			for (ITKOLicenseType parent: parents) {
				parent.addChildLicense(this);
				// When there are several parents, the rank comes from the last parent in the
				// array, not from the highest-ranked one. Both current parents have rank 1, so the
				// result is the same here.
				this.rank= parent.getRank() + 1;
			}
		} else if (this.name.equals("Administration User")) {
			// The administration license gets a special rank of its own
			this.rank = -1;
		}
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the i18nLicenseNameKey
	 */
	public String getI18nLicenseNameKey() {
		return i18nLicenseNameKey;
	}

	/**
	 * @return the i18nDescriptionKey
	 */
	public String getI18nDescriptionKey() {
		return i18nDescriptionKey;
	}

	/**
	 * @return the parents
	 */
	public ITKOLicenseType[] getParents() {
		// This returns the stored array itself, so changes made by a caller are visible through
		// the constant.
		return parents;
	}

	/**
	 * @return the childrenLicenses
	 */
	public List<ITKOLicenseType> getChildrenLicenses() {
		// This returns the live list; children are only added while the constants are being
		// constructed.
		return children;
	}
	
	/**
	 * @return the rank
	 */
	public int getRank() {
		return rank;
	}
	
	/**
	 * @return the acronym
	 */
	public String getAcronym() {
		return acronym;
	}

	/** Add a child license to this license type.  This is a list of licenses that
	 * descend from this license. */
	private void addChildLicense(ITKOLicenseType childLicenseType) {
		this.children.add(childLicenseType);
	}
}
