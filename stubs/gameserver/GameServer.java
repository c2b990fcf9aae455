/*
 * Stand-in for the game's server (a game's server is not rebuilt): a small HTTP server on this
 * machine, in memory, that speaks what GameSyncThread and HttpClient send and read. Every reply is
 * a 4-byte big-endian length, then the body; a POST body is a 4-byte length, then the bytes.
 * Bodies are fields of a type byte, a 4-byte length and the bytes, after a leading count byte, as
 * the thread's parse methods read them; a status is one field holding '8' (wait), '9' (done) or
 * '0' (refused). The game reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the game's own URL stays.
 *
 * Start: gameserver.GameServer [port], 8765 by default.
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler
{
    /** A player: id, nickname, avatar. */
    static final class Client
    {
        String id;
        String nickname;
        byte[] avatar = new byte[0];
        int version;
    }

    /** A game: its rank, its two players and the messages waiting for each. */
    static final class Game
    {
        String id;
        int type;
        Client creator;
        Client joiner;
        Vector toCreator = new Vector();
        Vector toJoiner = new Vector();
        boolean ended;
        String lastMove;
    }

    private final Hashtable clients = new Hashtable();
    private final Hashtable games = new Hashtable();
    private final Vector gameOrder = new Vector();
    private int counter = 0;
    private HttpServer server;

    public GameServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Game server stand-in on 127.0.0.1:" + s.getPort());
    }

    // ── replies ──

    private static void field(DataOutputStream out, byte[] value) throws IOException
    {
        out.writeByte(1);
        out.writeInt(value.length);
        out.write(value);
    }

    private static byte[] utf(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (IOException e)
        {
            return new byte[0];
        }
    }

    private static byte[] status(char code)
    {
        return new byte[] {1, 1, 0, 0, 0, 1, (byte)code};
    }

    /**
     * Fields: the count byte, then each field; the first field of an entry keeps its type byte,
     * as parseClientInfo, parseSessionInfo and the create reply skip two bytes before it.
     */
    private static byte[] fields(int count, String[] values)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeByte(count);
            for (int i = 0; i < values.length; i++) field(out, utf(values[i]));
        }
        catch (IOException e) {}
        return bytes.toByteArray();
    }

    // ── requests ──

    public void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = new byte[0];
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()))
        {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            try
            {
                body = new byte[in.readInt()];
                in.readFully(body);
            }
            catch (IOException e) {}
        }
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] reply;
        synchronized (this)
        {
            reply = answer(parts, body);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(reply.length);
        out.write(reply);
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream os = exchange.getResponseBody();
        os.write(bytes.toByteArray());
        os.close();
    }

    /**
     * The value after key in the path, or null.
     */
    private static String param(String[] parts, String key, int from)
    {
        for (int i = from; i + 1 < parts.length; i += 2)
        {
            if (parts[i].equals(key)) return parts[i + 1];
        }
        return null;
    }

    private byte[] answer(String[] parts, byte[] body)
    {
        String first = parts[0];
        if (first.equals("m")) return login(parts, body);
        if (first.equals("i")) return avatar(param(parts, "c", 1));
        if (first.equals("z") && parts[2].equals("cr")) return create(param(parts, "c", 3), param(parts, "t", 3));
        if (first.equals("z") && parts[2].equals("g")) return list(param(parts, "t", 3));
        if (first.equals("z") && parts[2].equals("s")) return join(param(parts, "c", 3), param(parts, "id", 3));
        if (first.equals("g") && parts[1].equals("c")) return post(param(parts, "c", 1), param(parts, "id", 1), body);

        Game game = (Game)games.get(String.valueOf(param(parts, "id", 3)));
        if (game == null) return status('0');
        String kind = parts[2];
        if (kind.equals("l")) return started(game);
        if (kind.equals("f")) return fetch(game, param(parts, "c", 3));
        if (kind.equals("r"))
        {
            game.lastMove = exchangePath(parts);
            return status(game.ended ? '0' : '9');
        }
        if (kind.equals("re")) return status(game.ended ? '0' : '9');
        if (kind.equals("e")) game.ended = true;
        return status('9');
    }

    private static String exchangePath(String[] parts)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 5; i < parts.length; i++) s.append('/').append(parts[i]);
        return s.toString();
    }

    /**
     * /m[/c/ID][/n/NAME][/p/PAGE]: the client by its id, or a new one; a name renames it, a POST
     * body is its avatar.
     */
    private byte[] login(String[] parts, byte[] body)
    {
        String id = param(parts, "c", 1);
        String name = param(parts, "n", 1);
        Client client = (id == null) ? null : (Client)clients.get(id);
        if (client == null)
        {
            client = new Client();
            client.id = "c" + (++counter);
            client.nickname = "Player" + counter;
            clients.put(client.id, client);
        }
        if (name != null) client.nickname = name;
        if (body.length > 0)
        {
            client.avatar = body;
            client.version++;
        }
        return fields(2, new String[] {client.id, client.nickname});
    }

    private byte[] avatar(String id)
    {
        Client client = (Client)clients.get(String.valueOf(id));
        if (client == null || client.avatar.length < 2) return status('0');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeByte(1);
            field(out, client.avatar);
        }
        catch (IOException e) {}
        return bytes.toByteArray();
    }

    /**
     * A new game of a rank; its id has ten characters.
     */
    private byte[] create(String id, String type)
    {
        Client client = (Client)clients.get(String.valueOf(id));
        if (client == null) return status('0');
        Game game = new Game();
        String number = "000000" + (++counter);
        game.id = "game" + number.substring(number.length() - 6);
        game.type = Integer.parseInt(type);
        game.creator = client;
        games.put(game.id, game);
        gameOrder.addElement(game);
        return fields(1, new String[] {game.id});
    }

    /**
     * Has someone joined: 3 and the game, the other's nickname and id; else status 8.
     */
    private byte[] started(Game game)
    {
        if (game.ended) return status('0');
        if (game.joiner == null) return status('8');
        return fields(3, new String[] {game.id, game.joiner.nickname, game.joiner.id});
    }

    /**
     * The open games of a rank, four fields an entry after the count byte (entries times four):
     * the game, the creator's nickname, the creator's id, "0" and the key of the creator's avatar.
     */
    private byte[] list(String type)
    {
        Vector open = new Vector();
        for (int i = 0; i < gameOrder.size(); i++)
        {
            Game game = (Game)gameOrder.elementAt(i);
            if (!game.ended && game.joiner == null && String.valueOf(game.type).equals(type)) open.addElement(game);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeByte(open.size() * 4);
            for (int i = 0; i < open.size(); i++)
            {
                Game game = (Game)open.elementAt(i);
                Client c = game.creator;
                field(out, utf(game.id));
                byte[] name = utf(c.nickname);
                out.writeInt(name.length);
                out.write(name);
                field(out, utf(c.id));
                field(out, utf("0"));
                field(out, utf((c.avatar.length < 2) ? "" : c.id + "v" + c.version));
            }
        }
        catch (IOException e) {}
        return bytes.toByteArray();
    }

    private byte[] join(String id, String gameId)
    {
        Client client = (Client)clients.get(String.valueOf(id));
        Game game = (Game)games.get(String.valueOf(gameId));
        if (client == null || game == null || game.ended || game.joiner != null) return status('0');
        game.joiner = client;
        return fields(2, new String[] {game.id, game.creator.nickname});
    }

    /**
     * A message from one player goes to the other.
     */
    private byte[] post(String id, String gameId, byte[] message)
    {
        Game game = (Game)games.get(String.valueOf(gameId));
        if (game == null || game.ended || message.length < 2) return status('0');
        if (game.creator.id.equals(id)) game.toJoiner.addElement(message);
        else if (game.joiner != null && game.joiner.id.equals(id)) game.toCreator.addElement(message);
        else return status('0');
        return status('9');
    }

    /**
     * The messages waiting for this player, or status 8 when there are none; once the other has
     * left, status 0.
     */
    private byte[] fetch(Game game, String id)
    {
        if (game.ended) return status('0');
        Vector queue = game.creator.id.equals(id) ? game.toCreator : game.toJoiner;
        if (queue.size() == 0) return status('8');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeByte(queue.size());
            for (Enumeration e = queue.elements(); e.hasMoreElements();) field(out, (byte[])e.nextElement());
        }
        catch (IOException e) {}
        queue.removeAllElements();
        return bytes.toByteArray();
    }
}
