package com.obvelor.lisa.remote.vse.jca;

import javax.resource.cci.ConnectionSpec;

/**
 * The ConnectionSpec interface is used to hold client-specific connection request information.
 * ConnectionSpec instance is used as an input to ConnectionFactory.getConnection method for 
 * creating a Connection.
 */
public class VSEConnectionSpec implements ConnectionSpec {
    
}
