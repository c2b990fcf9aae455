/*
 * Runs a second game peer on its own emulated Bluetooth stack. The constructor starts run on that
 * stack, which advertises a service under Session.GAME_UUID with the rank in its record, accepts
 * one connection and queues a first packet carrying the rank. From then on, run loops: packets
 * passed to send go out as a length followed by the bytes, and packets that arrive are queued for
 * next. close only clears a flag, so the loop ends within about one poll and then closes the
 * connection; any exception in run sets closedByOther instead.
 */
package ru.zennovia.seabattle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;

import ru.zennovia.blueT.Session;

/**
 * Test helper: a second phone on its own emulated Bluetooth device that offers a game, hands its
 * rank to the joining phone, and speaks the game's packets (a 4-byte length, then the bytes).
 */
public final class BluetoothPeer implements Runnable
{
    private int rank;
    /**
     * Filled by the run thread and drained by next; outgoing is filled by send and drained by run.
     */
    private LinkedBlockingQueue incoming = new LinkedBlockingQueue();
    private LinkedBlockingQueue outgoing = new LinkedBlockingQueue();
    /**
     * Volatile so that the run thread sees a value written by close from the test thread.
     */
    private volatile boolean open = true;
    /**
     * Tests read this to learn that the link failed, for example when a read breaks after the game
     * closes its side.
     */
    public volatile boolean closedByOther = false;

    public BluetoothPeer(int rank) throws Exception
    {
        this.rank = rank;
        // Runs this object on a new emulator stack, so the LocalDevice inside run is the peer's
        // own device and not the game's.
        EmulatorTestsHelper.runNewEmulatorStack(this);
    }

    public void run()
    {
        try
        {
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + Session.GAME_UUID + ";name=Peer");
            ServiceRecord record = local.getRecord(notifier);
            // Set before acceptAndOpen, so a phone searching for services sees these values in the
            // record.
            record.setAttributeValue(0x4321, new DataElement(DataElement.U_INT_1, rank));
            record.setAttributeValue(0x4312, new DataElement(DataElement.U_INT_1, 0));
            StreamConnection connection = notifier.acceptAndOpen();
            // Closing the notifier after the first accept means only one phone can join.
            notifier.close();
            DataInputStream in = connection.openDataInputStream();
            DataOutputStream out = connection.openDataOutputStream();
            // The first packet is two bytes, 0 then 100 plus the rank; rank 2, for example, sends
            // {0, 102}.
            outgoing.add(new byte[] {0, (byte)(100 + rank)});
            while (open)
            {
                // A short poll means the loop does not wait on sending and goes on to check for
                // incoming data.
                byte[] data = (byte[])outgoing.poll(10, TimeUnit.MILLISECONDS);
                if (data != null)
                {
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                }
                // Checking available keeps readInt from blocking while packets wait to be sent;
                // once data is there, readFully blocks until the whole packet has arrived.
                if (in.available() > 0)
                {
                    data = new byte[in.readInt()];
                    in.readFully(data);
                    incoming.put(data);
                }
            }
            connection.close();
        }
        catch (Exception e)
        {
            closedByOther = true;
        }
    }

    public void send(byte[] data)
    {
        outgoing.add(data);
    }

    /**
     * The next packet from the game, or null after five seconds.
     */
    public byte[] next() throws InterruptedException
    {
        return (byte[])incoming.poll(5, TimeUnit.SECONDS);
    }

    public void close()
    {
        // Only clears the flag; run closes the connection when its loop ends.
        open = false;
    }
}
