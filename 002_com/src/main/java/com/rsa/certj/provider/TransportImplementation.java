package com.rsa.certj.provider;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Opens sockets with a time limit: a TransportImplementation$MakeSocketThr connects in a thread of its own while
 * this side waits for it.
 */
public class TransportImplementation
{
    private static String[] flags;

    /** Sets the transport's flags. */
    static void setFlags(String[] newFlags)
    {
        flags = newFlags;
    }

    /**
     * Connects to host:port within timeoutMillis. Throws the connection's own IOException, or a
     * SocketTimeoutException when the time runs out; a socket that connects after that is closed.
     */
    public static Socket openSocket(String host, int port, int timeoutMillis) throws IOException
    {
        TransportImplementation$MakeSocketThr thread = new TransportImplementation$MakeSocketThr(host, port);
        synchronized (thread.lock) {
            thread.start();
            try {
                thread.lock.wait(timeoutMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (thread.socket != null)
                return thread.socket;
            if (thread.exception != null)
                throw thread.exception;
            thread.interrupt();
        }
        new Thread(() -> closeLateSocket(thread)).start();
        throw new SocketTimeoutException("No connection to " + host + ":" + port + " within " + timeoutMillis + " ms");
    }

    /** Waits for the connecting thread to end, and closes a socket that came too late. */
    private static void closeLateSocket(TransportImplementation$MakeSocketThr thread)
    {
        try {
            thread.join();
            synchronized (thread.lock) {
                if (thread.socket != null)
                    thread.socket.close();
            }
        } catch (InterruptedException | IOException e) {
            // the late socket is gone either way
        }
    }
}
