package ru.zennovia.seabattle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gameserver.GameServer;

/**
 * The real GameSyncThread and HttpClient in the emulator against the stand-in game server; the other
 * player is this test, speaking the same protocol.
 */
public class ServerTest
{
    private static GameServer server;
    private GameScreen screen;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new GameServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Before
    public void registered()
    {
        screen = Phone.start();
        for (int i = 0; i < 5 && screen.screenState != 10; i++) Phone.press(screen, screen.screenState == 22 ? "L" : "0");
        assertEquals(10, screen.screenState);
        Main.instance.connection.retryDelay = 100L;
        if (Main.instance.connection.clientId != null) return;

        Phone.press(screen, "85885");
        assertEquals(6, screen.screenState);
        Phone.waitForState(screen, 36);
        waitForIdle();
        Phone.press(screen, "0L");
    }

    /**
     * Waits for the game's server thread to go idle: it shows a screen before that, and a request
     * that a key makes in between would be lost.
     */
    private static void waitForIdle()
    {
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return Main.instance.connection.state == 0;
            }
        }, 5000);
    }

    /**
     * The other player's request through the same proxy: the reply body after its length.
     */
    private static byte[] request(String path, byte[] post) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection)new URL("http://game-server.example" + path).openConnection();
        if (post != null)
        {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            out.writeInt(post.length);
            out.write(post);
            out.close();
        }
        DataInputStream in = new DataInputStream(c.getInputStream());
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        in.close();
        return body;
    }

    /**
     * The first field's text of a reply, after the count and type bytes.
     */
    private static String firstField(byte[] body) throws Exception
    {
        int length = ((body[2] & 0xff) << 24) | ((body[3] & 0xff) << 16) | ((body[4] & 0xff) << 8) | (body[5] & 0xff);
        return new String(body, 6, length, "UTF-8");
    }

    /**
     * Fetches the messages for a player until one that is not a cursor move comes.
     */
    private static byte[] nextMessage(String client, String game) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            byte[] body = request("/g/v/f/c/" + client + "/id/" + game, null);
            if (body[6] != '8')
            {
                int length = ((body[2] & 0xff) << 24) | ((body[3] & 0xff) << 16) | ((body[4] & 0xff) << 8) | (body[5] & 0xff);
                byte[] message = new byte[length];
                System.arraycopy(body, 6, message, 0, length);
                if (message[0] != 1 || message[1] != 2) return message;
            }
            Thread.sleep(100L);
        }
        throw new AssertionError("no message");
    }

    @Test
    public void enteredNicknameIsRegisteredWithTheAvatar() throws Exception
    {
        Phone.press(screen, "8588" + "8" + "5");
        assertEquals(25, screen.screenState);
        byte[] sent = Phone.resource(Strings.AVATAR_PATHS[screen.avatarIndex]);
        // the field starts with the nickname got before; the left arrow deletes it
        for (int i = screen.playerName.length(); i > 0; i--) screen.keyPressed(-3);
        Phone.press(screen, "324L");
        Phone.waitForState(screen, 36);
        assertEquals("dag", Main.instance.connection.nickname);
        Phone.press(screen, "0");
        assertEquals(22, screen.screenState);
        assertEquals("dag", screen.playerName);
        assertEquals("dag", new String(screen.nameStore.loadRecord(), "UTF-8"));
        assertEquals(Main.instance.connection.clientId, new String(Main.instance.nameIdItem.loadRecord(), "UTF-8"));

        // the avatar went with the name, and the server's copy is the avatar now
        byte[] avatar = request("/i/c/" + Main.instance.connection.clientId + "/t/0", null);
        assertEquals(sent.length, avatar.length - 6);
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.avatarIndex == Strings.AVATAR_PATHS.length && screen.avatar != null;
            }
        }, 5000);
        Phone.press(screen, "L");
    }

    @Test
    public void createdGameIsJoinedPlayedWithChatAndLeft() throws Exception
    {
        Phone.press(screen, "5" + "8885" + "5" + "5");
        Phone.waitForState(screen, 38);

        // the other player finds the game and joins; here the invitation is answered yes
        String peer = firstField(request("/m/n/Peer", null));
        String game = firstField(request("/z/v/g/t/0", null));
        assertEquals(Main.instance.connection.gameId, game);
        request("/z/v/s/c/" + peer + "/id/" + game, null);
        Phone.waitForState(screen, 45);
        assertTrue(screen.question.indexOf("Peer") >= 0);
        Phone.press(screen, "L");
        assertEquals(0, screen.screenState);

        Phone.press(screen, "L");
        byte[] fleet = nextMessage(peer, game);
        assertEquals(2 + 10 * 5, fleet.length);
        request("/g/c/" + peer + "/id/" + game, new byte[] {1, 0, 0, 0, 1, 1, 1, 5, 5, 1, 1, 1});
        Phone.waitForState(screen, 3);

        Phone.fireAt(screen, 5, 5);
        assertArrayEquals(new byte[] {1, 1, 1, 5, 5}, nextMessage(peer, game));

        request("/g/c/" + peer + "/id/" + game, ("0" + "Peer: hi").getBytes("UTF-8"));
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return screen.chatLog.count == 1;
            }
        }, 10000);

        // the other player leaves: the next poll here fails and says so
        request("/g/v/e/id/" + game, null);
        Phone.waitForState(screen, 21);
        assertEquals(Strings.SERVER_CONNECT_ERROR[Main.language], screen.message);
        // the thread says it leaves and stays for the next game
        waitForIdle();
        assertTrue(Main.instance.connection.running);
        Phone.press(screen, "0");
    }

    @Test
    public void listedGamesShowTheirAvatarsAndOneIsJoined() throws Exception
    {
        byte[] picture = Phone.resource("/a5.png");
        String peer = firstField(request("/m/n/Host", picture));
        request("/z/v/cr/c/" + peer + "/t/1", null);
        String second = firstField(request("/z/v/cr/c/" + peer + "/t/1", null));

        Phone.press(screen, "5" + "8885" + "85" + "85");
        Phone.waitForState(screen, 12);
        waitForIdle();
        assertEquals(2, screen.listItems.length);
        assertEquals("Host", screen.listItems[1]);
        assertNotNull(screen.images.getImage(screen.itemUrls[1].getBytes("UTF-8")));

        Phone.press(screen, "85");
        Phone.waitForState(screen, 0);
        assertEquals(1, screen.turnOrder);
        // the creator's wait ends with the reply that starts the game
        assertEquals(3, request("/g/v/l/c/" + peer + "/id/" + second, null)[0]);

        // leaving here tells the server, and the other player's game is over
        Phone.press(screen, "L");
        Phone.press(screen, "L88885");
        assertEquals(21, screen.screenState);
        Phone.waitFor(new Phone.Condition()
        {
            public boolean holds()
            {
                return !Main.instance.connection.running;
            }
        }, 10000);
        Thread.sleep(500L);
        assertEquals('0', request("/g/v/f/c/" + peer + "/id/" + second, null)[6]);
        Phone.press(screen, "0");
    }
}
