/*
 * Declares a lookup that returns a bundle by creator and bundle id.
 */
package com.ca.sv.transbundle;

import com.ca.sv.bundle.Bundle;

import java.rmi.RemoteException;

public interface BundleAccessor {
    Bundle getBundle(String creator, String bundleId) throws RemoteException;
}
