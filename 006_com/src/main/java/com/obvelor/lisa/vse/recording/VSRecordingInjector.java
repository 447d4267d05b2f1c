/*
 * Configures Guice so that every IRecordingSession injection point receives a VSRecordingSession
 * implementation.
 */
package com.obvelor.lisa.vse.recording;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

/**
 * Virtual Service recording module.
 *
 */
public class VSRecordingInjector extends AbstractModule implements Module
{

	@Override
	protected void configure()
	{
		bind(IRecordingSession.class).to(VSRecordingSession.class);
	}

}
