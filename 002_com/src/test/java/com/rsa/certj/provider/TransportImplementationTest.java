/*
 * Tests TransportImplementation.openSocket against a loopback listener that is open and then
 * closed. It also runs the MakeSocketThr helper directly, checking that after a failed connect it
 * holds the ConnectException in its exception field and wakes a thread waiting on its lock.
 */
package com.rsa.certj.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TransportImplementationTest
{
    @Test
    public void connectsToALoopbackServer() throws Exception
    {
        // Port 0 lets the system choose a free port, and try-with-resources closes both sockets.
        try (ServerSocket server = new ServerSocket(0)) {
            try (Socket socket = TransportImplementation.openSocket("127.0.0.1", server.getLocalPort(), 5000)) {
                assertTrue(socket.isConnected());
                // getPort is the remote port, so it must be the listener's port.
                assertEquals(server.getLocalPort(), socket.getPort());
            }
        }
    }

    @Test
    public void aClosedPortGivesTheConnectException() throws Exception
    {
        int port;
        // The listener is closed at once, so a later connect to this port is normally refused.
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
        }
        try {
            TransportImplementation.openSocket("127.0.0.1", port, 5000);
            fail();
        } catch (ConnectException expected) {
        }
        // the thread itself reports the exception to its lock
        TransportImplementation.MakeSocketThr thread = new TransportImplementation.MakeSocketThr("127.0.0.1", port);
        // Notifying the lock requires its monitor, which the thread can take only once wait() has
        // released it. Starting the thread inside the block therefore means its notification
        // cannot come before the wait.
        synchronized (thread.lock) {
            thread.start();
            thread.lock.wait(5000);
        }
        // If the wait ran out after 5000 ms without a notification, the field may still be unset
        // and this check fails.
        assertTrue(thread.exception instanceof ConnectException);
    }
}
