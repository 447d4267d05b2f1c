/*
 * Enum of component types, each pairing a stored integer code with a display name, plus lookups
 * from either one that throw InvalidValueException when nothing matches.
 */
package com.obvelor.lisa.dradis.client;

public enum ComponentTypeEnum {
	WORKSTATION(0, "Workstation"),
    SIMULATOR(1, "Simulator"),
    COORDINATOR(2, "Coordinator"),	
	REGISTRY(3, "Registry"),
	VSE(8, "Vse"),
    LAB(16, "Lab"),
    AGENT(17, "Agent"),
    UNKNOWN(-1, "Unknown");

    private String resourceid;
    private int databaseValue;

    private ComponentTypeEnum(int databaseValue, String resourceid) {
    	this.databaseValue = databaseValue;
        this.resourceid = resourceid;
    }

    public String toString() {
        return toString(false);
    }

    /**
     * The flag is ignored, and the display name is always returned.
     */
    public String toString(boolean bforceDefaultLocale) {
        return resourceid;
    }

    public int getDatabaseValue() {
    	return databaseValue;
    }

    /**
     * Exact, case-sensitive match on the display name: "Vse" gives VSE, but "VSE" throws.
     */
    public static ComponentTypeEnum fromDisplayValue(String displayValue) throws InvalidValueException {
        for (ComponentTypeEnum entry : ComponentTypeEnum.values()) {
            if (entry.toString().equals(displayValue))
            	return entry;
        }
        throw new InvalidValueException(displayValue, ComponentTypeEnum.class);
    }

    /**
     * The codes are not contiguous: 8 gives VSE, 4 throws, and -1 gives UNKNOWN.
     */
    public static ComponentTypeEnum fromDatabaseValue(int value) throws InvalidValueException {
    	for (ComponentTypeEnum entry : ComponentTypeEnum.values()) {
            if (entry.getDatabaseValue() == value)
            	return entry;
        }
        throw new InvalidValueException(value, ComponentTypeEnum.class);
    }
}
