/*
 * Holds a two-int method whose empty body ignores both arguments.
 */
package com.solrolin.netgame.unity.sockpuppet;

public class SockpuppetTools {
	
	public void SockpuppetCompare(int compare1 ,int compare2){
	}
	
}
