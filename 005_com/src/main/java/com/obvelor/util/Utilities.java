package com.obvelor.util;

import com.obvelor.lisa.util.os.OSUtils;

/**
 * Convenience alias for com.obvelor.lisa.util.os.OSUtils.
 */
public class Utilities extends OSUtils
{
 
}
