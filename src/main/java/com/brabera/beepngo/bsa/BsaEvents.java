package com.brabera.beepngo.bsa;

/**
 * Bus events about the beaming service (BSA) state.
 */
public class BsaEvents {

    /**
     * The beaming service's initialized state changed; read the state from DeviceManager.
     */
    public static class BsaInitializedEvent {
    }
}
