/*
 * Applies the same once-per-instance advice pattern to the filters of one test step: it raises
 * when a filter runs past a millisecond limit or the thread's CPU utilization is below a percent
 * limit. The limits are read once from system properties at class load, defaulting to 500 ms and
 * 50 percent. There is no ignore list, so every filter is checked.
 */
package com.obvelor.util.advice;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.helpers.UtilsHelper;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.test.FilterInterface;
import com.obvelor.util.test.TestNode;

/**
 * Emits advice for filters that take longer than -Dlisa.advisor.FilterRuntime.runtime.ms = some number in milliseconds to complete their operations.
 *
 */
public class FilterRuntimeAdvice extends Advice
{

	private static final UtilsHelper UTILS_HELPER = ModuleUtils.getModuleHelper(UtilsHelper.class);
	
	private static final String LISA_ADVISOR_FILTER_CPU_PERCENT = "lisa.advisor.FilterRuntime.cpu.percent";
	
	private static final String RUNTIME_PROPNAME = "lisa.advisor.FilterRuntime.runtime.ms";
	
	private static final long FILTER_RUNTIME_MAX_MS = StrUtil.safeLongValue(System.getProperty(RUNTIME_PROPNAME), 500L); //$NON-NLS-1$
	
	private static final long FILTER_CPU_PERCENT = StrUtil.safeLongValue(System.getProperty(LISA_ADVISOR_FILTER_CPU_PERCENT), 50L); //$NON-NLS-1$
	
	private TestNode step;
	
	public FilterRuntimeAdvice(TestNode step)
	{
		super(ModuleITKOUtils.resources.get("autogen.util.advice.FilterRuntimeAdvice.str.0"));
		this.step = step;
		// Auto-fix is switched off, so fix ends at the noAutoFixAvailable hook.
		setCanAutoFix(false);
	}
	
	public void observe(FilterInterface f, long ms)
	{
		if (ms > FILTER_RUNTIME_MAX_MS)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(ModuleITKOUtils.resources.get("autogen.util.advice.FilterRuntimeAdvice.str.1", f.toString(), step.getName(), step.getTestCaseName(), ms, FILTER_RUNTIME_MAX_MS, f.getClass().getName()));
			sb.append(ModuleITKOUtils.resources.get("autogen.util.advice.FilterRuntimeAdvice.str.2"));
			// The helper receives the builder before raise, so anything it appends becomes part of
			// the raised message.
			UTILS_HELPER.isFilterInterfaceThreadSafe(f, sb);
			raise(sb.toString());
		}
	}
	
	@Override
	public String getRecommendation()
	{
		
		return ModuleITKOUtils.resources.get("autogen.util.advice.AssertionRuntimeAdvice.str.4");
	}

	public void observe(FilterInterface f, JvmInfo jvmInfo)
	{		
		if(jvmInfo == null)
		{
			return;
		}
		
		final int percent = jvmInfo.getThreadCpuUtilizationPercent();
		// Readings of 0 or above 100 are skipped; with the default, 49 raises and 50 does not.
		if(percent < FILTER_CPU_PERCENT && percent > 0 && percent <=100 )
		{
			raise(ModuleITKOUtils.resources.get("autogen.util.advice.FilterRuntimeAdvice.str.4", f.toString(), step.getName(), step.getTestCaseName(), percent, f.getClass().getName()));
		}
	}
}
