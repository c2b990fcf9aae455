/*
 * Drives the game's Bluetooth mode end to end. The game runs on one emulated device, while a
 * BluetoothPeer plays the other side from its own device in the same JVM. The class setup starts
 * BlueCove's in-process emulator once. Each test then returns the shared screen to state 10, and
 * most go through joinPeer, which searches from the menu, checks the single entry found and waits
 * for the game's packet loop to start afresh. Tests then trade raw byte packets with the peer and
 * assert the screen's state, counters and chat log. Several finish by leaving the game, so the
 * next test starts from the menu.
 */
package ru.zennovia.seabattle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Commands;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Main on one emulated Bluetooth device against a peer phone on another, in one JVM.
 */
public class BluetoothTest
{
    /**
     * The MIDlet's one GameScreen: Phone.start hands back the same instance whenever Main.instance
     * exists, so whatever one test leaves on it carries into the next.
     */
    private GameScreen screen;

    @BeforeClass
    public static void emulatedBluetooth() throws Exception
    {
        // Set before the in-process server starts, so that BlueCove picks its emulator stack for
        // every device in this JVM.
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        // one device for this thread and, by default, for the game's threads; the peer has its own
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    @Before
    public void toMainMenu()
    {
        screen = Phone.start();
        // A test may end off the menu (peerLeavingEndsTheGameHere stops in state 21); one press of
        // 0 is expected to bring it back, and the assert stops the test otherwise.
        if (screen.screenState != 10) Phone.press(screen, "0");
        assertEquals(10, screen.screenState);
    }

    /**
     * Finds the peer's game from the main menu, joins it and places the fleet.
     */
    private BluetoothPeer joinPeer(final int rank) throws Exception
    {
        // The peer is made before the search so that the search can see it; the rank it is given
        // shows up in the found entry checked below.
        BluetoothPeer peer = new BluetoothPeer(rank);
        // the packet thread of this game makes its own queues; a packet put in the last game's is lost
        final Vector lastQueue = Main.instance.sendQueue;
        // From the menu these keys pick Bluetooth and start the device search, which ends in the
        // list of state 12.
        Phone.press(screen, "588585");
        assertEquals(2, screen.connectionType);
        Phone.waitForState(screen, 12);
        // Only the peer's device should be found; its entry must end with the rank label at index
        // rank of the three labels, 0 to 2.
        assertEquals(1, screen.listItems.length);
        assertTrue(screen.listItems[0].endsWith("(" + new String[] {"ЮНГА", "КАП.", "АДМ."}[rank] + ")"));

        // 5 joins the one entry; besides state 0, the wait needs a running game, a queue other
        // than the one saved above, and a game mode equal to the peer's rank.
        Phone.press(screen, "5");
        Phone.waitForState(screen, 0);
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return Main.instance.running && Main.instance.sendQueue != lastQueue && screen.gameMode == rank;
            }
        }, 5000);
        return peer;
    }

    @Test
    public void gameOverBluetoothIsFoundJoinedAndPlayed() throws Exception
    {
        BluetoothPeer peer = joinPeer(0);
        // The joining side gets turnOrder 1; further down the peer takes the first shot.
        assertEquals(1, screen.turnOrder);

        Phone.press(screen, "L");
        // The fleet packet is two header bytes, 1 and 0, then five bytes for each of ten ships, 52
        // bytes in all; fleet[2] and fleet[3] serve below as a cell that is sure to be hit.
        byte[] fleet = peer.next();
        assertEquals(1, fleet[0]);
        assertEquals(0, fleet[1]);
        assertEquals(2 + 10 * 5, fleet.length);
        // After L the screen waits in state 2 until the peer's fleet arrives, then passes to 4
        // while the peer holds the turn.
        assertEquals(2, screen.screenState);

        // the peer's fleet: two one-cell ships; the joining phone waits for the first shot
        peer.send(new byte[] {1, 0, 0, 0, 1, 1, 1, 5, 5, 1, 1, 1});
        Phone.waitForState(screen, 4);

        // a hit: the peer shoots again; a miss: the turn comes here
        final byte row = fleet[2];
        final byte col = fleet[3];
        // A shot is 1, 1, 1 followed by row and column; aimed at this phone's own ship cell it
        // hits, and hitCount becomes 1.
        peer.send(new byte[] {1, 1, 1, row, col});
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.ownBoard.isShot(row, col);
            }
        }, 5000);
        assertEquals(1, screen.hitCount);
        // firstCell with false returns the first cell whose value is 20, open water, so this shot
        // misses and the turn passes here, state 3.
        int[] water = Phone.firstCell(screen.ownBoard, false);
        peer.send(new byte[] {1, 1, 1, (byte)water[0], (byte)water[1]});
        Phone.waitForState(screen, 3);

        // 5,5 is the peer's second one-cell ship; here that gives resultCode 2, while in
        // bothAgreeingStartsANewRound the same cell holds the peer's only ship and gives 6.
        Phone.fireAt(screen, 5, 5);
        byte[] shot;
        // Packets whose second byte is 2 may come ahead of the shot and are skipped.
        do
        {
            shot = peer.next();
        }
        while (shot[1] == 2);
        assertArrayEquals(new byte[] {1, 1, 1, 5, 5}, shot);
        assertEquals(2, screen.resultCode);

        // chat: the peer's line shows in the log
        peer.send(("0" + "Peer: hello").getBytes("UTF-8"));
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.chatLog.count == 1;
            }
        }, 5000);

        // chat from here, 'ё' too: the line shows in the log and goes to the peer
        Phone.press(screen, "0L5");
        Main.instance.textBox.setString("ёж");
        Commands.press(Main.instance.textBox, "Отправить");
        // The own line is logged as soon as the command is pressed, before the peer has read
        // anything.
        assertEquals(2, screen.chatLog.count);
        // Binary game packets may come first; the loop reads until a packet starting with '0',
        // which carries the player's name, a colon and the text.
        do
        {
            shot = peer.next();
        }
        while (shot[0] != '0');
        assertEquals("0" + screen.playerName + ": ёж", new String(shot, "UTF-8"));

        // leaving: the peer is told
        Phone.press(screen, "L88885");
        assertEquals(21, screen.screenState);
        do
        {
            shot = peer.next();
        }
        while (shot.length != 2);
        assertArrayEquals(new byte[] {1, 1}, shot);
        peer.close();
    }

    @Test
    public void bothAgreeingStartsANewRound() throws Exception
    {
        BluetoothPeer peer = joinPeer(0);
        Phone.press(screen, "L");
        peer.next();
        // The peer's only ship is one cell at 5,5, so shooting it ends the game with resultCode 6.
        peer.send(new byte[] {1, 0, 5, 5, 1, 1, 1});
        Phone.waitForState(screen, 4);
        int[] water = Phone.firstCell(screen.ownBoard, false);
        peer.send(new byte[] {1, 1, 1, (byte)water[0], (byte)water[1]});
        Phone.waitForState(screen, 3);

        Phone.fireAt(screen, 5, 5);
        assertEquals(6, screen.resultCode);
        // The peer sends 0, 53; while the question it raises waits for an answer here,
        // replyPending reads 1.
        peer.send(new byte[] {0, 53});
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return Main.instance.replyPending == 1;
            }
        }, 5000);
        // 0 leaves the result screen for state 28, L agrees and the board returns in state 0, and
        // the same two bytes 0, 53 go back to the peer.
        Phone.press(screen, "0");
        assertEquals(28, screen.screenState);
        Phone.press(screen, "L");
        assertEquals(0, screen.screenState);
        byte[] answer;
        do
        {
            answer = peer.next();
        }
        while (answer.length != 2);
        assertArrayEquals(new byte[] {0, 53}, answer);
        // Leaves the game so that the next test starts from the menu.
        Phone.press(screen, "L" + "L88885");
        peer.close();
    }

    @Test
    public void placingAnewKeepsTheFleetThatHasArrived() throws Exception
    {
        BluetoothPeer peer = joinPeer(0);
        // The peer's fleet arrives before this phone has placed its own.
        peer.send(new byte[] {1, 0, 5, 5, 1, 1, 1});
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.enemyBoard != null && screen.enemyBoard.pieces.size() == 1;
            }
        }, 5000);
        // 0 starts placing again and L confirms; the state goes straight to 4 because the fleet
        // already received is kept rather than awaited again.
        Phone.press(screen, "0L");
        assertEquals(4, screen.screenState);
        Phone.press(screen, "L88885");
        peer.close();
    }

    @Test
    public void peerLeavingEndsTheGameHere() throws Exception
    {
        // Rank 2 checks that the game mode follows the peer's highest rank as well.
        BluetoothPeer peer = joinPeer(2);
        assertEquals(2, screen.gameMode);
        // The two bytes 1, 1 from the peer end the game here: state 21 and running false.
        peer.send(new byte[] {1, 1});
        Phone.waitForState(screen, 21);
        assertFalse(Main.instance.running);
        peer.close();
    }

    /**
     * Packet loops now running in Main.run.
     */
    private static int packetLoops()
    {
        int loops = 0;
        // Thread.enumerate fills at most the array's length and returns how many it filled; ten
        // spare slots leave room for threads started between the two calls.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
        {
            StackTraceElement[] frames = threads[i].getStackTrace();
            for (int j = 0; j < frames.length; j++)
            {
                // Counts every frame of Main.run on each stack at this moment.
                if (frames[j].getClassName().equals(Main.class.getName()) && frames[j].getMethodName().equals("run")) loops++;
            }
        }
        return loops;
    }

    @Test
    public void aNewRoundWhileTheLastLoopSleepsLeavesOneLoop() throws Exception
    {
        // Setting connectionType 2 directly and calling switchScreen(2) twice in a row starts a
        // new round while the last loop still sleeps; half a second later exactly one loop must
        // remain.
        screen.connectionType = 2;
        Main.instance.switchScreen(2);
        Main.instance.switchScreen(2);
        Thread.sleep(500L);
        assertEquals(1, packetLoops());
        // Leaving ends the game, and half a second later no Main.run loop is left.
        Phone.press(screen, "L" + "L88885");
        Thread.sleep(500L);
        assertEquals(0, packetLoops());
    }

    @Test
    public void handleActionTakesBluetoothRequestsFiftyHigher()
    {
        screen.connectionType = 2;
        // With connectionType 2, the codes passed are 50 above the ones they act as: 101 sets
        // gameMode 1, and 52 moves state 15 to 16 when replyState is 0.
        Main.instance.handleAction(101);
        assertEquals(1, screen.gameMode);

        screen.screenState = 15;
        Main.instance.replyState = 0;
        Main.instance.handleAction(52);
        assertEquals(16, screen.screenState);
        // 0 returns the screen to the menu for the next test.
        Phone.press(screen, "0");
    }

    /**
     * Builds a record whose host device returns the given friendly name, or throws IOException
     * when the name is null. Attribute 0x4321 holds the rank as a one-byte unsigned value, and
     * every other attribute reads 0. The device address ends in the rank, so each rank gets its
     * own device, and the remaining methods return null, false or nothing.
     */
    private static ServiceRecord record(final String name, final int rank)
    {
        final RemoteDevice device = new RemoteDevice("0000000000A" + rank)
        {
            public String getFriendlyName(boolean ask) throws IOException
            {
                if (name == null) throw new IOException("no name");
                return name;
            }
        };
        return new ServiceRecord()
        {
            public DataElement getAttributeValue(int id)
            {
                return new DataElement(DataElement.U_INT_1, (id == 0x4321) ? rank : 0);
            }

            public RemoteDevice getHostDevice()
            {
                return device;
            }

            public int[] getAttributeIDs() { return null; }
            public String getConnectionURL(int security, boolean master) { return null; }
            public void setDeviceServiceClasses(int classes) {}
            public boolean setAttributeValue(int id, DataElement value) { return false; }
            public boolean populateRecord(int[] ids) { return false; }
        };
    }

    @Test
    public void deviceListDropsRecordsWithoutAName()
    {
        // The bluetooth helper keeps devices and their records in two parallel vectors; both are
        // emptied and then filled in step with three pairs.
        Vector devices = Main.instance.bluetooth.vectors.first;
        Vector records = Main.instance.bluetooth.vectors.second;
        devices.removeAllElements();
        records.removeAllElements();
        ServiceRecord[] found = {record("Anna", 0), record(null, 1), record("Boris", 2)};
        for (int i = 0; i < found.length; i++)
        {
            devices.addElement(found[i].getHostDevice());
            records.addElement(found[i]);
        }

        // getDeviceNames gives name and rank label for each pair whose name can be read; the
        // nameless pair at index 1 is taken out of both vectors, so the third pair moves to index
        // 1.
        assertArrayEquals(new String[] {"Anna (ЮНГА)", "Boris (АДМ.)"}, Main.instance.getDeviceNames());
        assertEquals(2, records.size());
        assertEquals(found[2], records.elementAt(1));
        assertEquals(found[2].getHostDevice(), devices.elementAt(1));
    }
}
