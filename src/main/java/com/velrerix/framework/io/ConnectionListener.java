package com.velrerix.framework.io;

/**
 * Interface to receive the connection when connection process completes
 */
public interface ConnectionListener {
    /**
     * Called to propagate <code>MessageConnection2</code> to the listener
     */
    public void onConnection (MessageConnection2 msgCon);
    /**
     * Called to when there is error creating the connection.
     */
    public void onError (int error);
}
