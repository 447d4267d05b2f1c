/*
 * Holds a formula's name and version in mutable fields, with value equality over both. equals
 * accepts any Formula implementation and compares through the getters, so a null name equals an
 * empty one. hashCode combines the same two values, so equal objects get equal hashes.
 */
package com.obvelor.lisa.mobile.brew.impl;

import com.obvelor.lisa.mobile.brew.Formula;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;
import com.obvelor.lisa.mobile.utils.version.Version;

public class FormulaImpl implements Formula
{
  private String name;
  private Version version;
  
  public FormulaImpl(String name, Version version)
  {
    this.name = name;
    this.version = version;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Checks against the Formula interface, not this class, so a subclass instance and a
    // FormulaImpl with the same name and version are equal.
    if (!(obj instanceof Formula)) return false;
    
    Formula that = (Formula) obj;
    
    if (!StringUtils.equal(this.getName(), that.getName())) return false;
    if (!ObjectUtils.equal(this.getVersion(), that.getVersion())) return false;
    
    return true;
  }

  @Override
  public String getName()
  {
    // A null name is reported as an empty string, and equals, hashCode and toString all rely on
    // this.
    return name == null ? "" : name;
  }
  
  @Override
  public Version getVersion()
  {
    return version;
  }

  @Override
  public int hashCode()
  {
    int hash = 1;
    PrimeNumberGenerator g = new PrimeNumberGenerator(4);
    
    Version version = this.getVersion();
    
    // Mixes in the name hash and then the version hash (0 for null) with values from a new
    // generator made on each call, so the result depends only on these two fields.
    hash = hash * g.next().value() + this.getName().hashCode();
    hash = hash * g.next().value() + (version == null ? 0 : version.hashCode());
    
    return hash;
  }
  
  /**
   * Changing the name or version changes hashCode, so do it only while the object is not in a
   * hash-based collection.
   */
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setVersion(Version version)
  {
    this.version = version;
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // Uses the value-based hashCode, so equal formulas print the same hex suffix.
    sb.append(this.getClass().getName() + "@" + Integer.toHexString(hashCode()));
    sb.append(" [");
    sb.append(StringUtils.toCommaSeparatedList(new String[] {String.format("name: \"%s\"", this.getName()), String.format("version: %s", this.getVersion())}));
    sb.append("]");
    return sb.toString();
  }
}
