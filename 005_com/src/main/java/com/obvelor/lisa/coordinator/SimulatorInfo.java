package com.obvelor.lisa.coordinator;

import java.io.Serializable;

/**
 * Basic struct to contain low level information about a simulator
 */
public class SimulatorInfo implements Serializable , Cloneable {

  /**
   * local simulator
   */
  public static final String LOCAL_SIM = CoordinatorImpl.LOCAL_SIMULATOR;
  
  /**
   * agent's name
   */
  private String name;
  
  /**
   * number of instances
   */
  private Integer instances;

  /**
   * ctor
   * @param name agent name
   * @param instances number of instances
   */
  public SimulatorInfo(String name, Integer instances) {
    // The instance count is an Integer and may be null.
    super();
    this.name = name;
    this.instances = instances;
  }

  /**
   * @return a clone
   */
  @Override
  public SimulatorInfo clone() throws CloneNotSupportedException {
    return (SimulatorInfo)super.clone();
  }
  
  /**
   * set name
   * @param name the name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return name
   */
  public String getName() {
    return this.name;
  }
  
  /**
   * set number of instances (user depth)
   */
  public void setInstances(Integer i) {
    this.instances = i;
  }

  /**
   * get number of instances
   */
  public Integer getInstances() {
    return this.instances;
  }

  private static final long serialVersionUID = 249229187815271390L;
}
