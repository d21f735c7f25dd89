/*
 * Runs the host's setup calls on AppConfig in order: init with the application context, then
 * loadVerInfo and checkUnzipLib. It then prints the resulting locale, channel, folders and
 * update-check URL.
 */
package com.solrolin.netgame.unity.example;

import com.solrolin.netgame.unity.tools.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: the host's part, as the Unity game does it, on Robolectric's app context.
 * Not part of the test run; run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() {
		AppConfig config = AppConfig.getInstance();
		config.init(RuntimeEnvironment.getApplication());
		// The check URL printed below carries resVersion from loadVerInfo and dllVersion from
		// checkUnzipLib.
		config.loadVerInfo();
		config.checkUnzipLib();
		System.out.println("local:       " + config.getLocal());
		System.out.println("channelId:   " + config.getChannelId());
		System.out.println("resourceDir: " + config.getResourceDir());
		System.out.println("downPath:    " + config.getDownPath());
		System.out.println("checkURL:    " + config.getCheckURL());
	}
}
