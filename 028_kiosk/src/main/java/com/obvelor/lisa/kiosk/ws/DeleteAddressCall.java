package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for deleting an address.
 */
public final class DeleteAddressCall extends UserServiceCall
{
    private String userId;
    private String addressId;

    /**
     * Creates a new request.
     *
     * @param userId the user ID to delete the address from.
     * @param addressId the address to delete.
     */
    public DeleteAddressCall( ResultHandler outHandler, String userId, String addressId ) {
        super(outHandler);
        this.userId = userId;
        this.addressId = addressId;
    }

    /**
     * {@inheritDoc}
     */
    protected Object executeCall()
            throws Exception {
        EJB3UserControlBeanBindingStub stub = createStub();
        boolean response = stub.deleteAddress(userId,addressId);
        return response;
    }
}
