package com.velrerix.framework.io;

/**
 * Interface for the classes that would like to be notified about message receiving and all the errors that
 * might occur.
 */
public interface MessageListener {
    /**
     * Errors are reported to the <code>MessageListener</code> through this method.
     */
    public void onError (int error);
    
    /**
     * Received messages are passed to the <code>MessageListener</code> through this method.
     */
    public void onMessage (Message msg);

}
