package ru.zennovia.blueT;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import ru.zennovia.seabattle.Main;

/**
 * Bluetooth game session: offering a game, searching phones that offer one, the link between the
 * two phones. vectors holds the phones found (first) and their game service records (second), side
 * by side.
 */
public final class Session {
    /**
     * The game's SPP service.
     */
    public static final UUID GAME_UUID = new UUID("5EABA771E00000000000000000000001", false);

    public Context context;
    public SyncThread worker;
    public VectorPair vectors;
    public RefreshThread thread;
    /**
     * Service searches still running.
     */
    public int count;

    /**
     * Finds out whether the phone has Bluetooth and tells Main through bluetoothAvailable.
     */
    public Session()
    {
        this.context = null;
        this.count = 0;
        vectors = new VectorPair();
        vectors.first = new Vector();
        vectors.second = new Vector();
        try
        {
            LocalDevice.getLocalDevice();
            Main.instance.bluetoothAvailable = true;
        }
        catch (Exception e)
        {
            Main.instance.bluetoothAvailable = false;
        }
    }

    /**
     * Offers a game of the given rank and waits for a phone to join it.
     */
    public final void createGame(int rank)
    {
        worker = new SyncThread(this, null, rank);
        worker.start();
    }

    /**
     * Searches the phones around for offered games; Main.switchScreen(9) lists them.
     */
    public final void search()
    {
        vectors.first.removeAllElements();
        vectors.second.removeAllElements();
        thread = new RefreshThread(this);
        thread.start();
    }

    /**
     * Joins the game of the row'th record found.
     */
    public final void join(int row)
    {
        ServiceRecord record = (ServiceRecord)vectors.second.elementAt(row);
        worker = new SyncThread(this, record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false), -1);
        worker.start();
    }

    /**
     * Sends one packet: its length, then its bytes.
     */
    public final void send(byte[] data) throws IOException
    {
        synchronized (context.output)
        {
            context.output.writeInt(data.length);
            context.output.write(data);
            context.output.flush();
        }
    }

    /**
     * Ends the link, or stops waiting for a phone to join.
     */
    public final void close()
    {
        Context c = context;
        context = null;
        if (c != null) c.close();
        if (worker != null) worker.cancel();
    }
}
