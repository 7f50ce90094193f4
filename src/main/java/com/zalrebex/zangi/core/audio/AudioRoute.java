/*
 * Maps flags for the active audio path to one route constant, each with an int value. resolveRoute
 * checks Bluetooth first, then speaker, then headset, so the earliest true flag wins.
 */
package com.zalrebex.zangi.core.audio;

public enum AudioRoute {

	ROUTING_UNKNOWN(-1),
    ROUTING_BLUETOOTH(1),
    ROUTING_SPEAKER(0),
    ROUTING_HEADSET(3),
    ROUTING_HEADSET_HARDWARE_CONNECTED(2);

	private int value;

	AudioRoute(int value) {
		this.value = value;
	}

	private static AudioRoute getHeadsetRoute(boolean hasHardwareHeadset){
		if(hasHardwareHeadset){
			return  ROUTING_HEADSET_HARDWARE_CONNECTED;
		}else{
			return  ROUTING_HEADSET;
		}
	}

	/**
	 * Example: (false, false, true, true) gives ROUTING_HEADSET_HARDWARE_CONNECTED with value 2.
	 * All false gives ROUTING_UNKNOWN with value -1.
	 */
	public static AudioRoute resolveRoute(boolean hasBluetooth, boolean hasSpeaker, boolean hasHeadset,
										  boolean hasHardwareHeadset){
		if(hasBluetooth){
			return ROUTING_BLUETOOTH;
		}else if(hasSpeaker){
			return ROUTING_SPEAKER;
		}else if(hasHeadset){
			return getHeadsetRoute(hasHardwareHeadset);
		}
		return ROUTING_UNKNOWN;
	}

	public int getValue() {
		return value;
	}
}
