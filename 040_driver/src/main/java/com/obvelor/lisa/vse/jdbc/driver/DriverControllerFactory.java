package com.obvelor.lisa.vse.jdbc.driver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * the factory class responsible for creating DriverController instances
 */
public final class DriverControllerFactory {

    private static final Log log = Log.getLogger(DriverControllerFactory.class.getName());

    private static final Map controllers = new HashMap();

    /**
     * gets a driver controller matching a driver instance. Calls to the method
     * with drivers using the same JDBC simulation port will always return the
     * same driver controller.
     * 
     * @param driver is the Driver instance to use
     * @return the DriverController instance for the driver's port, or
     *         <code>null</code> if it could not be started
     */
    public static final synchronized DriverController createDriverController(Driver driver) {
        String port = Integer.toString(driver.getJdbcSimPort());
        if (controllers.containsKey(port)) {
            return (DriverController) controllers.get(port);
        }

        DriverController controller = null;
        Thread thread = null;

        try {
            controller = new DriverController(driver);
            thread = new Thread(controller);
            controller.setThread(thread);
            thread.setName("LISA JDBC Simulation Driver -- Read");
            thread.setDaemon(true);
            thread.start();

            controllers.put(port, controller);

            return controller;
        } catch (Throwable e) {
            log.fatal("Unable to initialize the LISA JDBC simulator driver server. " + e);
            System.out.println(e);
            // something happened, do cleanup and then return null
            if (controller != null) {
                controller.stop();
            }
            if (thread != null) {
                thread.interrupt();
            }
            thread = null;
            controller = null;
            return controller;
        }
    }

    public static synchronized void remove(DriverController driverController) {
        Set entries = controllers.entrySet();

        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            Map.Entry element = (Map.Entry) iter.next();
            if (element.getValue() == driverController) {
                entries.remove(element);
                break;
            }
        }
    }
}
