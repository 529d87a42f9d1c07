package com.rsa.certj.provider;

import com.rsa.asn1.ASN1Container;

import java.io.IOException;
import java.net.Socket;

class TransportImplementation$MakeSocketThr extends Thread 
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

    public TransportImplementation$MakeSocketThr (String host, int port)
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
