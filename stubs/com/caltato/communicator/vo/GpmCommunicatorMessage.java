package com.caltato.communicator.vo;

/** Replacement of the game-plug-in bridge: one message between the game and a plug-in. */
public class GpmCommunicatorMessage {
    public String domain;
    public String data;
    public String extra;

    public GpmCommunicatorMessage(String domain, String data, String extra) {
        this.domain = domain;
        this.data = data;
        this.extra = extra;
    }
}
