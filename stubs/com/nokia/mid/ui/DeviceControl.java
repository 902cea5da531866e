package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API device control (vibration and lights, a
 * device): it prints each call to System.out.
 */
public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
	}

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}
}
