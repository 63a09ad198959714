/*
 * Contract for speaking text messages aloud and freeing resources afterwards.
 */
package com.weldenor.util;

public interface IVoicePlayer {
	public void playMessage(String msg);
	public void release();
}
