/*
 * Wraps a StreamConnection in a two-thread message channel. start opens both data streams and
 * launches a Writer thread, which drains the outgoing queue and sends keep-alive pings when idle,
 * and a reader thread (run), which deserializes incoming messages and hands them to the
 * MessageListener. send only enqueues. A message of type 2, or of type 4 whose body's first
 * element is Boolean false, ends the session: received, it stops both loops and sets
 * MainController.connectionClosed; sent, it stops the writer and sets the static closing flag that
 * switches MessageSerializer.deserialize into end-of-stream detection. Failures reach the listener
 * as -6 for I/O and -4 otherwise.
 */
package com.velrerix.framework.io;

import com.velrerix.photoguess.MainController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * This class implements the transport independent message connection.<br>
 * Message connection uses generic StreamConnection and provides
 * object serialisation/deserialisation with <code>MessageListener</code> support.
 */
public class MessageConnection2 implements Runnable {
    /**
     * Must implement both InputConnection and OutputConnection, because start casts it to each;
     * close sets it to null.
     */
    private StreamConnection connection;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    /**
     * Loop condition of the reader thread; cleared by close, by a received closing message or by a
     * read error.
     */
    private boolean connected;
    /**
     * Loop condition of the Writer thread; set in the Writer constructor and cleared by close, by
     * any closing message in either direction, or by a write error.
     */
    private boolean writerRunning;

    private Thread readThread = null;
    private Writer writer;

    private MessageListener listener;
    /**
     * FIFO queue filled by send and drained by the Writer; the head is removed only after it has
     * been written, so close can wait on its size.
     */
    Vector outgoing = new Vector();

    /**
     * These flags are static and so shared by every connection; while paused is true the writer
     * neither sends queued messages nor pings.
     */
    private static boolean paused = false;
    private static boolean keepAlive = true;
    private static long keepAliveInterval = 30000;
    /**
     * Set by the Writer after it sends a closing message and reset by start;
     * MessageSerializer.deserialize reads it.
     */
    public static boolean closing=false;

    
    public MessageConnection2 (StreamConnection con) {
        this.connection = con;
    }

    /**
     * Returns 0 on success, -6 if opening a stream throws IOException, -4 for anything else such
     * as a null listener. The streams are opened before either thread starts, so neither thread
     * ever sees a null stream.
     */
    public int start (MessageListener listener) {
        try {
            if (listener == null)
                throw new Exception ("MessageListener is null");
            this.listener = listener;
            inputStream = ((InputConnection)connection).openDataInputStream ();
            connected = true;
            outputStream = ((OutputConnection)connection).openDataOutputStream ();
            writer = new Writer ();
            // Resets the shared flag so deserialize reads normally again after an earlier session
            // ended.
            closing = false;
            MainController.connectionClosed = false;
            readThread = new Thread (this);
            readThread.start ();
            return 0;
        } catch (IOException e) {
            return -6;
        } catch (Exception e) {
            return -4;
        }
    }

    public synchronized void close () {
        try {
            // Polls every 50 ms so queued messages are flushed first; once the writer has stopped,
            // anything still queued is abandoned.
            while (writerRunning && outgoing.size () > 0)
                Thread.sleep (50);
            // Detached first so the reader's failure on the stream closed below is not reported as
            // an error.
            listener = null;
            connected = false;
            if(inputStream != null) {
                inputStream.close ();
                inputStream = null;
            }
            if(readThread != null) {
                readThread.join ();
                readThread = null;
            }
            // The writer is stopped and joined before its output stream is closed, so it never
            // writes to a closed stream.
            writerRunning = false;
            if(writer != null) {
                writer.join ();
                outputStream.close ();
                outputStream = null;
            }
            if(connection != null) {
                connection.close ();
                connection = null;
            }
        } catch (Exception e) {
        } finally {
            // Releases whatever the main sequence left open when an exception cut it short.
            try {
                if(inputStream != null)
                  inputStream.close ();
                inputStream = null;
            } catch (Exception e) {}
            try {
                if(outputStream != null)
                  outputStream.close ();
                outputStream = null;
            } catch (Exception e) {}
            try {
                if(connection != null)
                  connection.close ();
                connection = null;
            } catch (Exception e) {}
            System.gc ();
        }
    }
    
    /**
     * Reads at most one message per pass and then sleeps 50 ms, so at most about 20 messages per
     * second get through; deserialize returns null when nothing is available, so the loop does not
     * block on an idle stream. Type 0 pings are dropped.
     */
    public void run () {
        while (connected) {
            try {
                Message m;
                if ((m = MessageSerializer.deserialize (inputStream)) != null) {
                    // pass the message to the listener
                    // type 2 closes the connection
                    if (m.getType () == 2) {
                        writerRunning = false;
                        connected = false;
                        listener.onMessage (m);
                        this.listener = null;
                        MainController.connectionClosed = true;
                    // type 4 with a false first flag closes the connection
                    } else if (m.getType () == 4 && !((Boolean)((Object[])m.getBody ())[0]).booleanValue ()) {
                        writerRunning = false;
                        connected = false;
                        listener.onMessage (m);
                        this.listener = null;
                        MainController.connectionClosed = true;
                    // type 0 is the keep-alive ping
                    } else if (m.getType () != 0) {
                        listener.onMessage (m);
                    }
                }
                Thread.sleep (50);
            } catch (IOException e) {
       			connected = false;
                if(listener != null) listener.onError (-6);
            } catch (Exception e) {
       			connected = false;
                if(listener != null) listener.onError (-4);
            }
        }
    }

    /**
     * Only valid after start has succeeded, because writer is created there.
     */
    public void send (Message m) {
        writer.send (m);
    }

    /**
     * Inner thread class for writing the <code>Message</code> into output stream.
     * This class performs keep alive routines.
     */
    private class Writer implements Runnable {
        Thread thread = null;
        /**
         * Starts at 0, so the first idle pass sends a ping at once, since the current time exceeds
         * 0 by far more than 30000 ms.
         */
        long lastSent;

        Writer () {
            // Set before the thread starts so that its first loop check already sees true.
            setWriterRunning(MessageConnection2.this, true);
            thread = new Thread (this);
            thread.start ();
        }

        public void send (Message msg) {
            outgoing.addElement(msg);
        }

        public void run () {
            Message m = null;
            try {
                while (isWriterRunning(MessageConnection2.this)) {
                    if (!isPaused ()) {
                        if(outgoing.size () > 0) {
                            synchronized(this) {
                                // Drains the whole queue in one pass; the loop tests only the
                                // queue size, so messages queued behind a closing message are
                                // still written in the same pass.
                                do {
                                    m = (Message) outgoing.elementAt(0);
                                    getOutputStream(MessageConnection2.this).write(m.serialize());
                                    getOutputStream(MessageConnection2.this).flush();
                                    lastSent = System.currentTimeMillis ();
                                    // remove message
                                    outgoing.removeElementAt(0);
                               		if (m.getType () == 2) {
                                        setWriterRunning(MessageConnection2.this, false);
                                        MessageConnection2.closing = true;
                               		} else if (m.getType () == 4 && !((Boolean)((Object[])m.getBody ())[0]).booleanValue ()) {
                               			setWriterRunning(MessageConnection2.this, false);
                               			MessageConnection2.closing = true;
                                    }
                                } while (outgoing.size() > 0);
                            }
                        } else {
                            Thread.sleep(50);
                            // Pings when more than keepAliveInterval has passed since the last
                            // write: with the last write at time t, the ping goes out on the first
                            // idle check after t + 30000 ms.
                            if (isKeepAlive () && (System.currentTimeMillis () - lastSent) > getKeepAliveInterval ()) {
                                getOutputStream(MessageConnection2.this).write(Message.pingBytes);
                                getOutputStream(MessageConnection2.this).flush();
                                lastSent = System.currentTimeMillis ();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Reported only while a listener is still attached; the writer then stops.
                if(getListener(MessageConnection2.this) != null) getListener(MessageConnection2.this).onError (-6);
                setWriterRunning(MessageConnection2.this, false);
            } catch (Exception e) {
                if(getListener(MessageConnection2.this) != null) getListener(MessageConnection2.this).onError (-4);
                setWriterRunning(MessageConnection2.this, false);
            }
        }

        public void join() {
            try {
                thread.join();
            } catch (Exception e) {
            }
        }
    }

	/**
	 * Static accessors that take the outer instance explicitly; setWriterRunning returns the value
	 * it assigns.
	 */
	static boolean setWriterRunning(MessageConnection2 _this, boolean b) {
		return _this.writerRunning = b;
	}

	static boolean isWriterRunning(MessageConnection2 _this) {
		return _this.writerRunning;
	}

	static boolean isPaused() {
		return paused;
	}

	static DataOutputStream getOutputStream(MessageConnection2 _this) {
		return _this.outputStream;
	}

	static boolean isKeepAlive() {
		return keepAlive;
	}

	static long getKeepAliveInterval() {
		return keepAliveInterval;
	}

	static MessageListener getListener(MessageConnection2 _this) {
		return _this.listener;
	}

}
