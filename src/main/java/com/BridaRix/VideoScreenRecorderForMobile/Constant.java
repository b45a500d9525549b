/*
 * Holds a shared recording flag and two static stops for MainActivity's recorder; only playcontrol
 * also clears MainActivity.recording, which onResume needs.
 */
package com.BridaRix.VideoScreenRecorderForMobile;

public class Constant {
	public static boolean recording = true;

	public static void playcontrol() {
		recording = false;
		MainActivity.recording = false;
		if (MainActivity.mRecorder != null) {
			MainActivity.mRecorder.quit();
			MainActivity.mRecorder = null;
		}
	}

	public static void pausecontrol() {
		recording = true;
		if (MainActivity.mRecorder != null) {
			MainActivity.mRecorder.quit();
			MainActivity.mRecorder = null;
		}
	}
}
