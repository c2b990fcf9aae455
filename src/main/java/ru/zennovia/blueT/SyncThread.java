package ru.zennovia.blueT;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import ru.zennovia.seabattle.Main;

/**
 * The link thread. The phone that offers the game publishes the service (attribute 0x4321 the rank,
 * 0x4312 zero) and waits for the other; the joining phone connects to its URL. Both then go to
 * placement and read the other's packets: two-byte packets are requests for Main.handleAction, or
 * {1, 1} when the other gave up; the rest go to Main's receiveQueue.
 */
public final class SyncThread extends Thread {
    private Session session;
    private String url;
    private int rank;
    private StreamConnectionNotifier notifier;

    public SyncThread(Session session, String url, int rank)
    {
        this.session = session;
        this.url = url;
        this.rank = rank;
    }

    public final void run() {
        Context context = null;
        try
        {
            StreamConnection connection;
            if (url == null)
            {
                LocalDevice local = LocalDevice.getLocalDevice();
                local.setDiscoverable(DiscoveryAgent.GIAC);
                notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + Session.GAME_UUID + ";name=SeaBattle");
                ServiceRecord record = local.getRecord(notifier);
                record.setAttributeValue(0x4321, new DataElement(DataElement.U_INT_1, rank));
                record.setAttributeValue(0x4312, new DataElement(DataElement.U_INT_1, 0));
                connection = notifier.acceptAndOpen();
                notifier.close();
            }
            else
            {
                connection = (StreamConnection)Connector.open(url);
            }
            context = new Context(connection);
            session.context = context;

            // The phone that offered the game shoots first and hands its rank to the other.
            Main.instance.gameScreen.turnOrder = (url == null) ? 0 : 1;
            if (url == null) session.send(new byte[] {0, (byte)(100 + rank)});
            Main.instance.switchScreen(2);

            while (session.context == context)
            {
                byte[] data = new byte[context.input.readInt()];
                context.input.readFully(data);
                if (data.length == 2 && data[0] == 1)
                {
                    if (Main.instance.running) Main.instance.switchScreen(1);
                }
                else if (data.length == 2)
                {
                    Main.instance.handleAction(data[1]);
                }
                else
                {
                    while (Main.instance.receiveQueue == null) Thread.sleep(20L);
                    synchronized (Main.instance.receiveQueue)
                    {
                        Main.instance.receiveQueue.addElement(data);
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (context == null && notifier == null && url != null)
            {
                Main.instance.switchScreen(3);
            }
            else if (context != null && session.context == context && Main.instance.running)
            {
                // The link broke during the game: the other phone is gone.
                session.context = null;
                Main.instance.switchScreen(1);
            }
        }
        if (context != null) context.close();
    }

    /**
     * Stops waiting for a phone to join.
     */
    public final void cancel()
    {
        try
        {
            if (notifier != null) notifier.close();
        }
        catch (Exception e) {}
    }
}
