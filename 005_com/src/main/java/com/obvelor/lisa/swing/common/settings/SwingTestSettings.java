package com.obvelor.lisa.swing.common.settings;

import java.io.Serializable;

/**
 * The settings of a Swing application test shared by all its steps (kept by the test's
 * SwingTestSettingsCompanion): how the recorded actions are played back.
 */
public class SwingTestSettings implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * The timing of the playback: the pauses before and after each action and how long to wait for
	 * the action's component to show (ms).
	 */
	public static class PlaybackSettings implements Serializable, Cloneable {

		private static final long serialVersionUID = 1L;

		/** default of the wait for a component to show, as the robot's own default */
		public static final long DEFAULT_WAIT_FOR_COMPONENT_TIMEOUT_MILLIS = 30000;

		private long delayBeforeMillis = 0;
		private long delayAfterMillis = 0;
		private long waitForComponentTimeoutMillis = DEFAULT_WAIT_FOR_COMPONENT_TIMEOUT_MILLIS;

		public long getDelayBeforeMillis() {
			return delayBeforeMillis;
		}

		public void setDelayBeforeMillis(long delayBeforeMillis) {
			this.delayBeforeMillis = delayBeforeMillis;
		}

		public long getDelayAfterMillis() {
			return delayAfterMillis;
		}

		public void setDelayAfterMillis(long delayAfterMillis) {
			this.delayAfterMillis = delayAfterMillis;
		}

		public long getWaitForComponentTimeoutMillis() {
			return waitForComponentTimeoutMillis;
		}

		public void setWaitForComponentTimeoutMillis(long waitForComponentTimeoutMillis) {
			this.waitForComponentTimeoutMillis = waitForComponentTimeoutMillis;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		@Override
		public String toString() {
			return "delayBeforeMillis=" + delayBeforeMillis + ",delayAfterMillis=" + delayAfterMillis + ",waitForComponentTimeoutMillis="
					+ waitForComponentTimeoutMillis;
		}
	}

	private PlaybackSettings playbackSettings = new PlaybackSettings();

	public PlaybackSettings getPlaybackSettings() {
		return playbackSettings;
	}

	public void setPlaybackSettings(PlaybackSettings playbackSettings) {
		this.playbackSettings = playbackSettings == null ? new PlaybackSettings() : playbackSettings;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SwingTestSettings clone = (SwingTestSettings) super.clone();
		clone.playbackSettings = (PlaybackSettings) playbackSettings.clone();
		return clone;
	}

	@Override
	public String toString() {
		return "SwingTestSettings[" + playbackSettings + "]";
	}
}
