/*
 * Formula for ios-webkit-debug-proxy whose name is fixed at construction and whose executable is
 * looked for at a constant path.
 */
package com.obvelor.lisa.mobile.brew.impl;

import com.obvelor.lisa.mobile.brew.FormulaIosWebkitDebugProxy;
import com.obvelor.lisa.mobile.utils.NotSupportedException;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.version.Version;

import java.io.File;

public class FormulaIosWebkitDebugProxyImpl extends FormulaImpl implements FormulaIosWebkitDebugProxy
{
  public FormulaIosWebkitDebugProxyImpl(Version version)
  {
    super(FORMULA_IOS_WEBKIT_DEBUG_PROXY, version);
  }
  
  @Override
  public String getPath()
  {
    return DEFAULT_PATH_IOS_WEBKIT_DEBUG_PROXY;
  }
  
  @Override
  public boolean isAvailable()
  {
    String path = getPath();
    
    // Unlike Brew.isAvailable, this makes no operating-system check, and an empty path gives false
    // instead of failing an assertion.
    if (StringUtils.isEmpty(path)) return false;
    
    File file = new File(path);

    return file.exists() && file.isFile() && file.canExecute();
  }
  
  @Override
  public void setName(String name)
  {
    // Blocks renaming, so getName always returns the ios-webkit-debug-proxy constant; the
    // inherited setVersion still works.
    throw new NotSupportedException();
  }
}
