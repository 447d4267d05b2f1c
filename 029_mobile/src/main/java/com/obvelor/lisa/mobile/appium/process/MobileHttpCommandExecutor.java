/*
 * Sends WebDriver commands over HTTP, but first notifies the owning driver each time, so that
 * every command is counted as session activity.
 */
package com.obvelor.lisa.mobile.appium.process;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.Response;

public class MobileHttpCommandExecutor extends HttpCommandExecutor {

	MobileWebDriver driver_;

	public MobileHttpCommandExecutor(MobileWebDriver driver, Map<String, CommandInfo> additionalCommands, URL addressOfRemoteServer) {
		super(additionalCommands, addressOfRemoteServer);
		driver_ = driver;
	}

	@Override
	public Response execute(Command command) throws IOException {
		// The notification runs before the request is sent, so activity is recorded even when the
		// command then fails.
		driver_.onExecute();
		return super.execute(command);
	}
}
