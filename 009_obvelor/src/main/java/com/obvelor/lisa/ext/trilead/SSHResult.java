package com.obvelor.lisa.ext.trilead;

/** What an SSH command left: its standard output, its standard error and its exit status (null when none came back). */
public class SSHResult {
	private final String stdout;
	private final String stderr;
	private final Integer exitStatus;

	public SSHResult(String stdout, String stderr, Integer exitStatus) {
		this.stdout = stdout;
		this.stderr = stderr;
		this.exitStatus = exitStatus;
	}

	public String getStdout() {
		return stdout;
	}

	public String getStderr() {
		return stderr;
	}

	public Integer getExitStatus() {
		return exitStatus;
	}
}
