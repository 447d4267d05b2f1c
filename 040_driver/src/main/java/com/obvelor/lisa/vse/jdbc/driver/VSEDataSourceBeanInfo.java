/*
 * Describes VSEDataSource's bean properties to JavaBeans introspection tools. Each descriptor and
 * the array holding them are built once, in the static block, when the class loads. The getter and
 * setter names in VSEDataSource must match these property names.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This just defines the {@link java.beans.BeanInfo} info for our data source
 * object.  It really just contains the {@link PropertyDescriptor}s for the data source.
 */

public class VSEDataSourceBeanInfo extends SimpleBeanInfo {

  private static final PropertyDescriptor DRIVER;
  private static final PropertyDescriptor DATASOURCE;
  private static final PropertyDescriptor URL;
  private static final PropertyDescriptor JDBCSIMPORT;
  private static final PropertyDescriptor USER;
  private static final PropertyDescriptor PASSWORD;
  private static final PropertyDescriptor PROPS;
  private static final PropertyDescriptor LOGGER;
  private static final PropertyDescriptor LOG_TO;
  private static final PropertyDescriptor[] PROPERTIES;

  static {
    try {
      // The constructor looks up getDriver and setDriver by name and throws IntrospectionException
      // if either is missing.
      DRIVER = new PropertyDescriptor("driver", VSEDataSource.class);
      DRIVER.setDisplayName("Driver class");
      DRIVER.setShortDescription("The fully qualified class name of the JDBC driver to wrap.");
      // Driver, datasource, url and jdbcSimPort are marked preferred; user, password and
      // customProperties keep the default.
      DRIVER.setPreferred(true);
      DATASOURCE = new PropertyDescriptor("datasource",VSEDataSource.class);
      DATASOURCE.setDisplayName("Datasource class");
      DATASOURCE.setShortDescription("The fully qualified class name of the data source to wrap.");
      DATASOURCE.setPreferred(true);
      URL = new PropertyDescriptor("url",VSEDataSource.class);
      URL.setDisplayName("Connection URL");
      URL.setShortDescription("The full \"jdbc:<name>:<dbname>\" connection URL to use for real connections.");
      URL.setPreferred(true);
      JDBCSIMPORT = new PropertyDescriptor("jdbcSimPort", VSEDataSource.class);
      JDBCSIMPORT.setDisplayName("Simulator Port");
      JDBCSIMPORT.setShortDescription("The port to listen on for connections from LISA.");
      JDBCSIMPORT.setPreferred(true);
      USER = new PropertyDescriptor("user",VSEDataSource.class);
      USER.setDisplayName("User ID");
      USER.setShortDescription("The database user ID to use when making a connection.");
      PASSWORD = new PropertyDescriptor("password", VSEDataSource.class);
      PASSWORD.setDisplayName("Password");
      PASSWORD.setShortDescription("The password for the database user.");
      PROPS = new PropertyDescriptor("customProperties", VSEDataSource.class);
      PROPS.setDisplayName("Wrapped driver properties");
      PROPS.setShortDescription("Any properties to pass to the wrapped driver in the form, \"name1=value1;name2=value2...\".");
      LOGGER = new PropertyDescriptor("logWriter",VSEDataSource.class);
      // logWriter and loginTimeout are still described but hidden from tools.
      LOGGER.setHidden(true);
      LOG_TO = new PropertyDescriptor("loginTimeout", VSEDataSource.class);
      LOG_TO.setHidden(true);

    } catch ( IntrospectionException ie ) {
      // Turns the checked failure into an unchecked one, so the class fails to initialise.
      throw new RuntimeException("Unable to define our property descriptors.",ie);
    }
    PROPERTIES = new PropertyDescriptor[]{
      DRIVER, DATASOURCE, URL, JDBCSIMPORT, USER, PASSWORD, PROPS, LOGGER, LOG_TO
    };
  }

  public PropertyDescriptor[] getPropertyDescriptors() {
    // Each call returns the same shared array, not a copy.
    return PROPERTIES;
  }
}
