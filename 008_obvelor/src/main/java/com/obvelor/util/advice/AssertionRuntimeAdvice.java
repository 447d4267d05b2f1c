/*
 * Watches the assertions of one test step and raises advice, at most once per instance through the
 * base raise, when an assertion runs longer than a millisecond limit or the thread's CPU
 * utilization falls below a percent limit. Both limits come from system properties read once at
 * class load, defaulting to 500 ms and 50 percent, so refreshConfiguration does not change them.
 * Assertions in the ignored set, or that the helper reports as sleeping by script, never trigger
 * advice.
 */
package com.obvelor.util.advice;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.app.helpers.WSXMLHelper;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.helpers.UtilsHelper;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.test.Assertion;
import com.obvelor.util.test.TestNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Emits advice for assertions that take longer than 
 * -Dlisa.advisor.AssertionRuntime.runtime.ms milliseconds, or whose thread CPU
 * utilization is below -Dlisa.advisor.AssertionRuntime.cpu.percent.
 *
 */
public class AssertionRuntimeAdvice extends Advice
{
	
	private static final UtilsHelper UTILS_HELPER = ModuleUtils.getModuleHelper(UtilsHelper.class);
	
	private static final String LISA_ADVISOR_ASSERTION_CPU_PERCENT = "lisa.advisor.AssertionRuntime.cpu.percent";
	
	private static final String RUNTIME_PROPNAME = "lisa.advisor.AssertionRuntime.runtime.ms";
	
	private static final long ASSERTION_RUNTIME_MAX_MS = StrUtil.safeLongValue(System.getProperty(RUNTIME_PROPNAME), 500L); //$NON-NLS-1$
	
	private static final long ASSERTION_GROUP_CPU_PERCENT = StrUtil.safeLongValue(System.getProperty(LISA_ADVISOR_ASSERTION_CPU_PERCENT), 50L); //$NON-NLS-1$
	
	/**
	 * Matched by exact runtime class, so a subclass of an ignored class is still checked.
	 */
	private static final Set<Class> ignoredClasses = new HashSet<Class>();
	
	//Avoid adding any more classes. Instead, write a check in UTILS_HELPER.
	static
	{
		WSXMLHelper wsxmlHelper = ModuleUtils.getModuleHelper(WSXMLHelper.class);
		ignoredClasses.add(wsxmlHelper.getAssertXMLValidatorClass());
	}

	private TestNode step;
	
	public AssertionRuntimeAdvice(TestNode step)
	{
		super(ModuleITKOUtils.resources.get("autogen.util.advice.AssertionRuntimeAdvice.str.0"));
		this.step = step;
		// With auto-fix off, fix only logs the recommendation and calls the noAutoFixAvailable
		// hook.
		setCanAutoFix(false);
	}
	
	public void observe(Assertion assertion, long ms)
	{
		
		// The test is strictly greater: with the 500 ms default, 500 ms passes silently and 501 ms
		// raises. ignore runs only after the cheap time test.
		if(ms > ASSERTION_RUNTIME_MAX_MS && !ignore(assertion))
		{
			StringBuilder sb = new StringBuilder();
			sb.append(ModuleITKOUtils.resources.get("autogen.util.advice.AssertionRuntimeAdvice.str.1", assertion.getName(), step.getName(), step.getTestCaseName(), ms, ASSERTION_RUNTIME_MAX_MS, assertion.getClass().getName()));
			sb.append(ModuleITKOUtils.resources.get("autogen.util.advice.AssertionRuntimeAdvice.str.2"));
			sb.append(ModuleITKOUtils.resources.get("autogen.util.advice.AssertionRuntimeAdvice.str.3"));
			raise(sb.toString());
		}
	}
	
	/**
	 * 
	 * @param assertion
	 * @return true if this assertion should be ignored.
	 */
	private boolean ignore(Assertion assertion)
	{
		//Fastest, so execute first 
		if(ignoredClasses.contains(assertion.getClass()))
		{
			return true;
		}
		
		//We ignore certain assertions if they are sleeping by script
		return UTILS_HELPER.ignoreSleepingAssertByScript(assertion);
	}

	@Override
	public String getRecommendation()
	{

		return ModuleITKOUtils.resources.get("autogen.util.advice.AssertionRuntimeAdvice.str.4");
	}

	public void observe(Assertion assertion, JvmInfo jvmInfo)
	{
		if(jvmInfo == null)
		{
			return;
		}
		
		final int percent = jvmInfo.getThreadCpuUtilizationPercent();
		// Only readings from 1 to 100 count, so 0 and out-of-range values are skipped; with the 50
		// default, 49 raises and 50 does not.
		if(percent < ASSERTION_GROUP_CPU_PERCENT && percent > 0 && percent <=100 && !ignore(assertion))
		{
			raise(ModuleITKOUtils.resources.get("autogen.util.advice.AssertionRuntimeAdvice.str.5", assertion.getName(), step.getName(), step.getTestCaseName(), percent, assertion.getClass().getName()));
		}
	}

}
