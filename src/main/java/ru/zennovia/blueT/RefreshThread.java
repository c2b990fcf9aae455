/*
 * Runs a Bluetooth inquiry, then one game-service search per phone found, waiting on this object's
 * monitor after each start. The listener callbacks fill devices and the session's vectors;
 * inquiryCompleted and serviceSearchCompleted clear inquiring or session.count and call notifyAll
 * to wake run.
 */
package ru.zennovia.blueT;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import ru.zennovia.seabattle.Main;

/**
 * Device search: an inquiry, then a search for the game service on every phone found. Each record
 * found goes into the session's vectors beside its phone; Main.switchScreen(9) then lists them,
 * or switchScreen(3) tells that the search failed or found nothing.
 */
public final class RefreshThread extends Thread implements DiscoveryListener {
    private Session session;
    private Vector devices = new Vector();
    private boolean inquiring;

    public RefreshThread(Session session)
    {
        this.session = session;
    }

    public final void run() {
        try
        {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            // The monitor is held before each start, so the synchronized completion callbacks
            // cannot notify before run waits; wait releases the lock so they can get in.
            synchronized (this)
            {
                inquiring = true;
                agent.startInquiry(DiscoveryAgent.GIAC, this);
                while (inquiring) wait();

                for (int i = 0; i < devices.size(); i++)
                {
                    // count is set to 1 before each search and cleared by serviceSearchCompleted,
                    // so the searches run one at a time.
                    session.count = 1;
                    // Asks for attributes 0x4321 and 0x4312 to be fetched with each record.
                    agent.searchServices(new int[] {0x4321, 0x4312}, new UUID[] {Session.GAME_UUID}, (RemoteDevice)devices.elementAt(i), this);
                    while (session.count > 0) wait();
                }
            }
            Main.instance.switchScreen(session.vectors.second.size() > 0 ? 9 : 3);
        }
        catch (Exception e)
        {
            // An exception from the inquiry or any search shows the failure screen.
            Main.instance.switchScreen(3);
        }
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass type)
    {
        devices.addElement(device);
    }

    public final synchronized void inquiryCompleted(int type)
    {
        inquiring = false;
        notifyAll();
    }

    public final void servicesDiscovered(int transaction, ServiceRecord[] records)
    {
        for (int i = 0; i < records.length; i++)
        {
            // Adding to both vectors together keeps entry i of first the phone of record i in
            // second.
            session.vectors.first.addElement(records[i].getHostDevice());
            session.vectors.second.addElement(records[i]);
        }
    }

    public final synchronized void serviceSearchCompleted(int transaction, int type)
    {
        session.count = 0;
        notifyAll();
    }
}
