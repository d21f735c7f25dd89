/*
 * Holds one public method, Logic, whose empty body returns immediately.
 */
package com.solrolin.netgame.unity.sockpuppet;

public class SockpuppetLogic {

	public void Logic() {
	}
	
}
