/*
 * Holds one public method whose empty body returns without doing anything.
 */
package com.solrolin.netgame.unity.sockpuppet;

public class SockpuppetLock {
	
	public void GameUnityLock() {
	}
	
}
