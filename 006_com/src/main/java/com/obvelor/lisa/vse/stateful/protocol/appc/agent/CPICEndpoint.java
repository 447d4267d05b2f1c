package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

/**
 * The CPI-C partner a conversation is initialised for, named by its symbolic destination name
 * (the name the side information maps to a partner LU, mode and transaction program).
 */
public final class CPICEndpoint {

    private final String destinationName;

    private CPICEndpoint(String destinationName) {
        this.destinationName = destinationName;
    }

    /**
     * @param destinationName symbolic destination name; surrounding blanks are dropped
     * @throws IllegalArgumentException when the name is null or blank
     */
    public static CPICEndpoint create(String destinationName) {
        if (destinationName == null || destinationName.trim().isEmpty()) {
            throw new IllegalArgumentException("A CPI-C symbolic destination name is required");
        }
        return new CPICEndpoint(destinationName.trim());
    }

    public String getDestinationName() {
        return destinationName;
    }

    @Override
    public int hashCode() {
        return destinationName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CPICEndpoint && destinationName.equals(((CPICEndpoint) o).destinationName);
    }

    @Override
    public String toString() {
        return destinationName;
    }
}
