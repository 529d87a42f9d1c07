package com.rsa.certj.provider;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Opens sockets with a time limit: a MakeSocketThr connects in a thread of its own while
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
        MakeSocketThr thread = new MakeSocketThr(host, port);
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
    private static void closeLateSocket(MakeSocketThr thread)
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

    static class MakeSocketThr extends Thread 
    {
        public IOException exception;
        public Object lock;
        public Socket socket;

        private String host;
        private int port;

        public void run()
        {
            Socket newSocket;
            try {
                newSocket = new Socket(host, port);
            } catch (IOException e) {
                if (interrupted())
                    return;
                exception = e;
                synchronized (lock) {
                    lock.notify();  // Wake-up the other thread.
                }
                return;
            }
            synchronized (lock) {
                socket = newSocket;
                lock.notify();      // Wake up the other thread.
            }
        } 

        public MakeSocketThr (String host, int port)
        {
            this.host = null;
            this.port = 0;
            socket = null;
            lock = null; 
            exception = null; 

            this.host = host;
            this.port = port; 
            lock = new Object();
            if (ASN1Container.getFlag() != 0)
                TransportImplementation.setFlags(new String[1]);
        } 
    }
}
