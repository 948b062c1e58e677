package com.caltato.communicator;

import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Small working replacement of the bridge between the game and its plug-ins: plug-ins register a
 * receiver per domain, the game's requests go to the receiver of their domain, and the plug-ins'
 * responses go to the game side's handler.
 */
public class GpmCommunicatorPlugin {
    private static final Map<String, GpmCommunicatorReceiver> receivers = new ConcurrentHashMap<>();
    private static volatile Consumer<GpmCommunicatorMessage> responseHandler = message -> { };

    public static void addReceiver(String domain, GpmCommunicatorReceiver receiver) {
        receivers.put(domain, receiver);
    }

    /** Game side: where the plug-ins' responses go. */
    public static void setResponseHandler(Consumer<GpmCommunicatorMessage> handler) {
        responseHandler = handler;
    }

    /** Game side: an async request, handed to its domain's receiver. */
    public static void sendRequestAsync(GpmCommunicatorMessage message) {
        receiver(message).onRequestMessageAsync(message);
    }

    /** Game side: a sync request; returns the receiver's answer. */
    public static GpmCommunicatorMessage sendRequestSync(GpmCommunicatorMessage message) {
        return receiver(message).onRequestMessageSync(message);
    }

    public static void sendResponseMessage(GpmCommunicatorMessage message) {
        responseHandler.accept(message);
    }

    private static GpmCommunicatorReceiver receiver(GpmCommunicatorMessage message) {
        final GpmCommunicatorReceiver receiver = receivers.get(message.domain);
        if (receiver == null) {
            throw new IllegalArgumentException("no receiver for domain " + message.domain);
        }
        return receiver;
    }
}
