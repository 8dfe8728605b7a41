package com.mivorio.dev137436.app246205;

public class AudioService {

    /**
     * Carried by name in the STATE extra of STATE_CHANGED.
     */
    public enum PlayerState {Preparing, Playing, Paused, Stopped}
}
