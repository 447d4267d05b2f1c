/*
 * Gives advisors a shared path for emitting one-time diagnostic advice: a subclass calls raise
 * with a message, which logs it to the ADVICE logger, runs fix, and marks the instance raised so
 * later calls do nothing. fix logs the subclass recommendation and then calls the
 * noAutoFixAvailable hook, runs autoFix, or logs that auto-fix is off. The switches come from
 * environment properties, and all advice is held back during the first minute of JVM uptime.
 */
package com.obvelor.util.advice;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.env.EnvProperties;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.module.internal.helpers.ITKOUtilsHelper;

import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class Advice implements Serializable 
{
	
	private static final ITKOUtilsHelper ITKO_UTILS_HELPER = ModuleUtils.getModuleHelper(ITKOUtilsHelper.class);
	
    @NonNls
	private static final Logger adviceLogger = Logger.getLogger("ADVICE");
	@NonNls
	private static final Logger logger = Logger.getLogger("com.obvelor.util.advice.Advice");
	
	public static final int ONE_MINUTE = 60000;
	
    @NonNls
	public static boolean IS_ON = StrUtil.safeBooleanValue(EnvProperties.getProperty("lisa.advisor.on"), false); //$NON-NLS-1$
	
    @NonNls
	public static boolean AUTOFIX = StrUtil.safeBooleanValue(EnvProperties.getProperty("lisa.advisor.autofix"), false); //$NON-NLS-1$
	
	private final String descriptor;
	
	private boolean thisAdvisorIsEnabled = true;
	
	private boolean thisAdvisorAutoFixEnabled = true;
	
	private boolean canAutoFix = true;
	
	private boolean isUserVisible = true;
	
	private boolean raised = false;

	private static JvmInfo jvmInfo = new JvmInfo();
	
	/**
	 * Shared by all instances; it is cleared the first time uptime reaches one minute, so later
	 * calls skip the uptime lookup.
	 */
	private static boolean checkUpTime = true;
	
	public Advice(final String descriptor)
	{
		this.descriptor = descriptor;
		// Per-advisor switches default to true when their property is absent, but they are ANDed
		// with the global values at construction, so an advisor built while IS_ON was false stays
		// disabled even after refreshConfiguration turns IS_ON on.
		this.thisAdvisorIsEnabled = IS_ON && StrUtil.safeBooleanValue(EnvProperties.getProperty("lisa.advisor." + descriptor), true);
		this.thisAdvisorAutoFixEnabled = IS_ON && AUTOFIX &&  StrUtil.safeBooleanValue(EnvProperties.getProperty("lisa.advisor." + descriptor  + ".autofix"), true);
	}
	
	protected void raise(String msg)
	{
		// raised is set only when advice was enabled, so a raise during the first minute of uptime
		// is dropped without blocking a later one.
		if(adviseEnabled() && !this.raised)
		{
			log(ModuleITKOUtils.resources.get("autogen.util.advice.Advice.str.1", new String[]{msg})); //$NON-NLS-1$
			fix();
			this.raised = true;
		}
	}
	
	private void log(String msg)
	{
		// Every advice line has the form appName : descriptor : msg.
		msg = ITKO_UTILS_HELPER.getAppName()	+ " : " + this.descriptor + " : " + msg; //$NON-NLS-1$ //$NON-NLS-2$
		adviceLogger.info(msg);
	}
	
	/**
	 * Advice is suppressed during the first minute of JVM uptime.
	 * 
	 * @return true if advice may be emitted
	 */
	protected boolean adviseEnabled()
	{
		if (checkUpTime)
		{
			final long upTimeMs = jvmInfo.getUptimeMs();
			if(upTimeMs < ONE_MINUTE)
			{
				return false;
			}
			else
			{
				checkUpTime = false;
			}
		}
		
		// Both the global switch and this advisor's own switch must be on.
		return IS_ON && this.thisAdvisorIsEnabled;
	}
	
	protected void noAutoFixAvailable(){}//hook for subclasses
	
	public void fix()
	{
		// fix is public and may be called without raise, so it repeats the enablement check.
		if( !adviseEnabled() )
		{
			return;
		}
		
		String msg = getRecommendation();
		if(!StrUtil.isEmpty(msg))
		{
			log(ModuleITKOUtils.resources.get("autogen.util.advice.Advice.str.2", new String[]{msg})); //$NON-NLS-1$
		}
		
		// The canAutoFix test comes first, so an advisor that cannot auto-fix never logs the
		// auto-fix-disabled message.
		if(!this.canAutoFix)
		{
			noAutoFixAvailable();
			return;
		}
		
		if(this.thisAdvisorAutoFixEnabled)
		{
			autoFix();
		}
		else
		{
			log(ModuleITKOUtils.resources.get("autogen.util.advice.Advice.str.0", new String[]{this.descriptor}));  //$NON-NLS-1$
		}
	}

	public void setCanAutoFix(boolean canAutoFix)
	{
		this.canAutoFix = canAutoFix;
	}
	
	public boolean isUserVisible()
	{
		return isUserVisible;
	}

	public void setUserVisible(boolean iSVisible)
	{
		this.isUserVisible = iSVisible;
	}

	public abstract String getRecommendation();
	
	public void autoFix()
	{
		logger.warn(ModuleITKOUtils.resources.get("autogen.util.advice.Advice.str.3", new String[]{this.getClass().getName()})); //$NON-NLS-1$
	}
	
	public static void refreshConfiguration()
	{
		IS_ON = StrUtil.safeBooleanValue(EnvProperties.getProperty("lisa.advisor.on"), false); //$NON-NLS-1$
		AUTOFIX = StrUtil.safeBooleanValue(EnvProperties.getProperty("lisa.advisor.autofix"), false); //$NON-NLS-1$		
	}
}
