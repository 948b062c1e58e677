package com.caltato.communicator.Interface;

import com.caltato.communicator.vo.GpmCommunicatorMessage;

/** Replacement of the game-plug-in bridge: what a plug-in registers to get the game's requests. */
public interface GpmCommunicatorReceiver {
    void onRequestMessageAsync(GpmCommunicatorMessage message);

    GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage message);
}
