package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API sound (a device): it plays nothing and
 * prints each call to System.out.
 */
public class Sound {

	private final int frequency;

	private final long duration;

	public Sound(int frequency, long duration) {
		this.frequency = frequency;
		this.duration = duration;
		System.out.println("Sound(" + frequency + ", " + duration + ")");
	}

	public void play(int loop) {
		System.out.println("Sound.play(" + loop + ") " + frequency + " Hz " + duration + " ms");
	}
}
