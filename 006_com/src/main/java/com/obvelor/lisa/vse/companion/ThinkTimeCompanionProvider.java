/*
 * Scans the test case's companions in list order and returns the first one that is a
 * ThinkTimeCompanion and enabled. Disabled ones are skipped.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;

public class ThinkTimeCompanionProvider
{
	public static ThinkTimeCompanion findCompanion(TestExec testExec)
	{
		TestCase tc = testExec.getTestCase();
		for (CompanionInterface companion : tc.getCompanions())	
		{
			if (companion instanceof ThinkTimeCompanion)
			{
				ThinkTimeCompanion thinkTimeCompanion = (ThinkTimeCompanion) companion;
				if (thinkTimeCompanion.isEnabled()) 
				{
					return thinkTimeCompanion;
				}
			}
		}
		// There is no enabled think-time companion, so callers must handle null.
		return null;
	}
}
