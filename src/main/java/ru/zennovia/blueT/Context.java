package ru.zennovia.blueT;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * The link to the other phone: its connection and streams. Session.context holds it while the
 * phones are joined; a context that is no longer Session.context is over.
 */
public final class Context {
    public StreamConnection connection;
    public DataInputStream input;
    public DataOutputStream output;

    public Context(StreamConnection connection) throws IOException
    {
        this.connection = connection;
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();
    }

    public final void close()
    {
        try {input.close();} catch (Exception e) {}
        try {output.close();} catch (Exception e) {}
        try {connection.close();} catch (Exception e) {}
    }
}
