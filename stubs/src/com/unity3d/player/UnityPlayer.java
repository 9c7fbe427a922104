/*
 * Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt. UnitySendMessage prints one line per
 * message, where the game's scripts would receive it.
 */
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
	}
}
