/*
 * Runs a background worker that talks to a game server over HTTP and drives the game's screens
 * from the replies. Other threads choose work by setting state, directly or through the small
 * entry methods, and the run loop performs one step per state value, usually dropping back to the
 * idle value 0 when done. Replies are binary records read by the private parsers into shared
 * public fields such as clientId, gameId and the menu arrays, which later steps and the midlet's
 * gameScreen then use. During a game, state 8 sends moves, resend requests and queued messages,
 * and polls for incoming ones, handing them to the midlet one by one.
 */
package ru.zennovia.gprs;

import java.util.Vector;

import ru.zennovia.seabattle.Main;
import ru.zennovia.seabattle.Strings;

/**
 * Game synchronization thread - handles server communication
 */
public final class GameSyncThread implements Runnable {
    
    // State constants
    // 0 - Idle, 1 - Register, 2 - Create game, 3 - Load access list,
    // 5 - Select access, 6 - Wait game start, 7 - Send message,
    // 8 - Wait & receive, 9 - Exit, 10 - Login, 11 - Load avatar,
    // 12 - Load profile list, 13 - Exit game, 14 - Exit to menu
    
    Main midlet = null;
    /**
     * One client serves every request; each step parses http.response right after its own download
     * or post, before another request is made.
     */
    private HttpClient http = null;
    /**
     * Prefix of every request URL; each step appends its path segments to it with a StringBuffer.
     */
    private String baseUrl = "http://game-server.example";
    
    // String fields
    public String nickname = null;
    /**
     * Set by parseClientInfo or loaded from the nameIdItem record; most game URLs carry it, so
     * states 2, 5, 7 and 8 expect login or registration to have filled it first.
     */
    public String clientId = null;
    /**
     * Filled by state 2, parseSessionInfo or parseLoginReply; every game URL and every exit URL
     * ends with it.
     */
    public String gameId = null;
    /**
     * menuTitles, menuUrls and menuLabels are parallel arrays of one length filled by
     * parseMenuTable; the menuTitles entry for the row the user selected is sent as the id in
     * state 5.
     */
    public String[] menuTitles = null;
    public String[] menuUrls = null;
    public String[] menuLabels = null;
    public String opponentName = null;
    /**
     * Taken from the third field of a full login reply; state 6 then copies it into pendingId so
     * that state 11 loads that id's image.
     */
    public String serverToken = null;
    
    // Byte array fields
    public byte[] requestBody = null;
    /**
     * Holds the payload of the most recent image download, made by state 11 or state 12.
     */
    public byte[] responseBody = null;
    
    // Integer fields
    public int attempts = 0;
    /**
     * Pause before the first poll and between polls in states 6 and 8; with 100 waiting replies,
     * state 6 sleeps 101 times, at least about 606 seconds in all.
     */
    public long retryDelay = 6000L; // 6 seconds
    /**
     * Appended as the /t/ segment of every image URL in states 11 and 12.
     */
    public int turnCounter = 0;
    /**
     * Declared volatile, so a value set by another thread is seen on the worker's next pass.
     */
    public volatile int state = 0;
    
    // Collection fields
    Vector pendingNames;
    /**
     * Image payloads gathered in state 12; index i matches pair i of pendingNames, and both lists
     * are emptied when that step ends.
     */
    Vector pendingData;
    /**
     * Messages waiting to be posted during a game; state 8 sends the head and removes it only
     * after the server accepts it.
     */
    public Vector outgoingQueue;
    /**
     * Messages parsed from a poll reply; state 8 drains it in order straight after parsing.
     */
    public Vector incomingQueue;
    
    // Battle data
    public int[] moveArgs = null;
    /**
     * Set by a caller once moveArgs is filled; state 8 checks it after resendRequested, so a
     * pending resend goes first.
     */
    public boolean moveReady = false;
    /**
     * Makes state 8 request a resend on its next pass; entering state 8 clears it, as it does
     * moveReady.
     */
    public boolean resendRequested = false;
    /**
     * Loop condition of run and of the state-8 wait; clearing it ends the worker after its current
     * step.
     */
    public volatile boolean running = true;
    
    // Additional fields
    private String pendingId;
    /**
     * When above zero, state 10 sends a GET with /p/<page> instead of posting requestBody.
     */
    public int page = 0;
    
    /**
     * Constructor
     */
    public GameSyncThread(Main mainMidlet) {
        // The worker thread starts before the constructor returns and idles in state 0 until a
        // caller sets another state.
        midlet = mainMidlet;
        http = new HttpClient();
        http.setUrl("");
        state = 0;
        incomingQueue = new Vector();
        outgoingQueue = new Vector();
        pendingNames = new Vector();
        pendingData = new Vector();
        
        // Start the thread
        Thread t = new Thread(this);
        t.start();
    }
    
    /**
     * Switch to login state
     */
    public final void enterSyncState() {
        // State 10 reads the stored id, then posts or fetches the profile; a reply to the post
        // leads on to loading the player's own avatar.
        state = 10;
    }

    /**
     * Begin quick registration check
     */
    public final void beginQuickSync() {
        // State 1 fetches the profile with a GET, updates the screen and returns to idle without
        // loading an avatar.
        state = 1;
    }
    
    /**
     * Parse menu table from server response
     */
    private void parseMenuTable(byte[] data) {
        // Any exception is swallowed, including one from a null or short array or a non-numeric
        // size field; arrays already allocated keep null entries past the failure point, and
        // menuTitles stays null if allocation was never reached, which state 3 reads as failure.
        try {
            int pos = 0;
            int count = 0;
            int length = 0;
            
            // Cleared first, so a failed parse cannot leave the previous list in place.
            menuTitles = null;
            menuLabels = null;
            menuUrls = null;
            midlet.gameScreen.listItems = null;
            
            // A first byte of 0 or 1 means no entries; otherwise it is divided by 4 to get the
            // entry count, so 8 gives 2 entries.
            if (data[pos] > 1) {
                pos++; 
                count = data[0] / 4;
                menuTitles = new String[count];
                menuLabels = new String[count];
                menuUrls = new String[count];
                midlet.gameScreen.listItems = new String[count];
                
                for (int i = 0; i < count; i++) {
                    // Each field is a four-byte length followed by that many bytes; single bytes
                    // are skipped at fixed points, here before the title and later before the
                    // label, size and fifth fields, and those bytes are never read.
                    pos++;
                    byte[] lenBytes = new byte[4];

                    for (int k = 0; k < 4; k++) {
                        lenBytes[k] = data[pos];
                        pos++;
                    }
                    // bytesToInt reads the length big-endian, so the bytes 0,0,0,5 give a
                    // five-byte title.
                    length = bytesToInt(lenBytes);

                    byte[] title = new byte[length];
                    for (int k = 0; k < length; k++) {
                        title[k] = data[pos];
                        pos++;
                    }
                    // Parse title
                    try {
                        menuTitles[i] = new String(title, "UTF-8");
                    } catch (Exception e) {}
                    
                    // The second field becomes the visible row text in gameScreen.listItems.
                    byte[] lenBytes1 = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        lenBytes1[k] = data[pos + k];
                    }
                    pos += 4;
                    length = bytesToInt(lenBytes1);
                    byte[] name = new byte[length];
                    for (int k = 0; k < length; k++) {
                        name[k] = data[pos + k];
                    }
                    pos += length;
                    
                    try {
                        midlet.gameScreen.listItems[i] = new String(name, "UTF-8");
                    } catch (Exception e) {}
                    pos++;
                    
                    byte[] lenBytes2 = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        lenBytes2[k] = data[pos + k];
                    }
                    pos += 4;
                    length = bytesToInt(lenBytes2);
                    byte[] label = new byte[length];
                    for (int k = 0; k < length; k++) {
                        label[k] = data[pos + k];
                    }
                    pos += length;
                    
                    try {
                        menuLabels[i] = new String(label, "UTF-8");
                    } catch (Exception e) {}
                    
                    pos++;
                    byte[] lenBytes3 = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        lenBytes3[k] = data[pos + k];
                    }
                    pos += 4;
                    length = bytesToInt(lenBytes3);
                    byte[] imgSize = new byte[length];
                    for (int k = 0; k < length; k++) {
                        imgSize[k] = data[pos + k];
                    }
                    pos += length;
                    String strSize = "";
                    try {
                        strSize = new String(imgSize, "UTF-8");
                    } catch (Exception e) {}
                     // The fourth field holds a decimal number as text; parseInt throws on
                     // anything else, and the outer catch then ends parsing.
                     int size = Integer.parseInt(strSize);
                    // With 0, the fifth field's text becomes menuUrls[i]; with any other value,
                    // the fifth field is skipped and the number's text itself is stored.
                    if(size == 0){
                        // A zero value is followed by the entry's own string
                        pos++;
                        byte[] lenBytes4 = new byte[4];
                        for (int k = 0; k < 4; k++) {
                            lenBytes4[k] = data[pos + k];
                        }
                        pos += 4;
                        length = bytesToInt(lenBytes4);
                        byte[] avatar = new byte[length];
                        for (int k = 0; k < length; k++) {
                            avatar[k] = data[pos + k];
                        }
                        pos += length;

                        try {
                            menuUrls[i] = new String(avatar, "UTF-8");
                        } catch (Exception e) {}
                  
                    }else{
                        // Skip the following field and keep the value itself
                        pos++;
                        byte[] lenBytes4 = new byte[4];
                        for (int k = 0; k < 4; k++) {
                            lenBytes4[k] = data[pos + k];
                        }
                        pos += 4;
                        length = bytesToInt(lenBytes4);
                        // pos moves past the skipped field's bytes without copying them.
                        pos += length;
                        menuUrls[i] = strSize;
                    }
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Parse session information
     */
    private void parseSessionInfo(byte[] data) {
        // Reads two fields, the game id and then the opponent name; any exception, including one
        // from a null reply, ends it silently, and a failure before a field is reset leaves that
        // field's earlier value, which state 5 then checks.
        try {
            int pos = 0;
            int length = 0;

             // Bytes 0 and 1 are skipped, so the first length sits at offsets 2 to 5, the same
             // layout extractPayload uses.
             pos++;
            // Skip header bytes
            pos++;
            
            // Parse game ID
             byte[] lenBytes = new byte[4];

                for (int k = 0; k < 4; k++) {
                    lenBytes[k] = data[pos];
                    pos++;
                }
                length = bytesToInt(lenBytes);

                byte[] title = new byte[length];
                for (int k = 0; k < length; k++) {
                    title[k] = data[pos];
                    pos++;
                }
            gameId = null;
            try {
               gameId = new String(title, "UTF-8");
            } catch (Exception e) {}
            // Skips the single byte before the second field's length.
            pos++;
            byte[] lenBytes1 = new byte[4];
            
            for (int k = 0; k < 4; k++) {
                lenBytes1[k] = data[pos];
                pos++;
            }

            length = bytesToInt(lenBytes1);

            byte[] oppData = new byte[length];
            for (int k = 0; k < length; k++) {
                oppData[k] = data[pos];
                pos++;
            }
            
            // Parse opponent name
            opponentName = null;
            try {
               opponentName = new String(oppData, "UTF-8");
            } catch (Exception e) {}
        } catch (Exception e) {}
    }
    
    /**
     * Parse client information
     */
    private void parseClientInfo(byte[] data) {
        // Same layout as parseSessionInfo: skip two bytes, read clientId, skip one byte, read
        // nickname; a failure leaves whatever the fields held before, and states 1 and 10 clear
        // both first, though clientId may be reloaded from the record store before the request.
        try {
            int pos = 0;
            int length = 0;
            pos++;
            // Skip header bytes
            pos++;
            // Parse client ID
             byte[] lenByte = new byte[4];

                for (int k = 0; k < 4; k++) {
                    lenByte[k] = data[pos];
                    pos++;
                }
                length = bytesToInt(lenByte);

                byte[] title = new byte[length];
                for (int k = 0; k < length; k++) {
                    title[k] = data[pos];
                    pos++;
                }
            
            try {
              clientId = new String(title, "UTF-8");
            } catch (Exception e) {}
            
            // Skips the single byte between the two fields.
            pos++;
             byte[] lenBytes2 = new byte[4];

                for (int k = 0; k < 4; k++) {
                    lenBytes2[k] = data[pos];
                    pos++;
                }
                length = bytesToInt(lenBytes2);

                byte[] nameBytes = new byte[length];
                for (int k = 0; k < length; k++) {
                    nameBytes[k] = data[pos];
                    pos++;
                }
            
            try {
                nickname = new String(nameBytes, "UTF-8");
            } catch (Exception e) {}
        } catch (Exception e) {}
    }
    
    /**
     * Parse incoming messages
     */
    private int parseIncomingMessages(byte[] data) {
        // Each entry overwrites the result, so the last entry decides: 1 if it was a queued
        // message, 0 if it was a short entry with digit 8; any other short entry, an exception or
        // a count of zero gives -1, and messages queued before a -1 stay in incomingQueue.
        try {
            int pos = 0;
            int result = -1;
            // The first byte is the entry count; each entry is a skipped byte, a four-byte length
            // and the data.
            int count = data[pos];
            pos++;
            for (int i = 0; i < count; i++) {
                pos++;
                byte[] lenBytes = new byte[4];
                for (int k = 0; k < 4; k++) {
                    lenBytes[k] = data[pos];
                    pos++;
                }
                
                int length = bytesToInt(lenBytes);
                
                // Bodies longer than one byte are copied whole and queued; shorter entries are
                // status digits read at pos.
                if (length > 1) {
                    byte[] msgData = new byte[length];
                    for (int k = 0; k < length; k++) {
                        msgData[k] = data[pos];
                        pos++;
                    }
                    incomingQueue.addElement(msgData);
                    result = 1;
                } else {
                    // Subtracting 48 turns an ASCII digit into its value, so the byte '8' gives 8.
                    if ((data[pos] - 48) == 8) {
                        result = 0;
                    } else {
                        return -1;
                    }
                }
            }
            
            return result;
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Convert 4 bytes to int
     */
    private static int bytesToInt(byte[] data) {
        // Combines four bytes big-endian; each mask drops the sign extension of a negative byte,
        // so {0,0,1,0xFF} gives 256 + 255 = 511.
        int result = 0;
        result = data[0] << 24 & 0xFF000000;
        result |= data[1] << 16 & 0xFF0000;
        result |= data[2] << 8 & 0xFF00;
        result |= data[3] & 0xFF;
        return result;
    }
    
    /**
     * Extract payload from message
     */
    private byte[] extractPayload(byte[] data) {
        // The length sits at offsets 2 to 5 and the payload starts at offset 6.
        int pos = 2;
        byte[] lenBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            lenBytes[i] = data[pos];
            pos++;
        }
        int length = bytesToInt(lenBytes);
        byte[] payload = new byte[length];
        // A length of one or zero is treated as a status: the single byte at offset 6 minus 0x30
        // is returned, so '9' becomes a one-byte array holding 9.
        if (length > 1) {
            System.arraycopy(data, pos, payload, 0, length);
        } else {
            payload = new byte[1];
            payload[0] = (byte)(data[pos] - 0x30);
        }
        
        return payload;
    }
    
    /**
     * Parse login/match reply
     */
    private int parseLoginReply(byte[] data) {
        // Returns 0 after reading a full reply, 1 for a waiting status and -1 otherwise; state 6
        // acts on these three values.
        int pos = 0;
        int result = 0;
        
        // A first byte of 3 marks a full reply with three fields, game id, opponent name and
        // token, each after a skipped byte and a four-byte length.
        if (data[pos] == 3) {
            pos++;
            pos++;
                 int length = 0;
                 byte[] lenBytes = new byte[4];

                for (int k = 0; k < 4; k++) {
                    lenBytes[k] = data[pos];
                    pos++;
                }
                length = bytesToInt(lenBytes);

                byte[] title = new byte[length];
                for (int k = 0; k < length; k++) {
                    title[k] = data[pos];
                    pos++;
                }
            gameId = null;
            try {
                gameId = new String(title, "UTF-8");
            } catch (Exception e) {}
            
            pos++;
             byte[] lenBytes2 = new byte[4];

                for (int k = 0; k < 4; k++) {
                    lenBytes2[k] = data[pos];
                    pos++;
                }
                length = bytesToInt(lenBytes2);

                byte[] nameBytes = new byte[length];
                for (int k = 0; k < length; k++) {
                    nameBytes[k] = data[pos];
                    pos++;
                }
            opponentName = null;
            try {
              opponentName = new String(nameBytes, "UTF-8");
            } catch (Exception e) {}
            pos++;
            byte[] tokenLenBytes = new byte[4];
            // The token is the last field, so pos is not advanced past its bytes.
            System.arraycopy(data, pos, tokenLenBytes, 0, tokenLenBytes.length);
            pos += 4;
            int tokenLength = bytesToInt(tokenLenBytes);
            byte[] tokenBytes = new byte[tokenLength];
            System.arraycopy(data, pos, tokenBytes, 0, tokenBytes.length);
            serverToken = null;
            try {
                serverToken = new String(tokenBytes, "UTF-8");
            } catch (Exception e) {}
        } else {
            // Any other first byte marks a short status whose digit sits at offset 6, after the
            // two header bytes and the four length bytes; 8 makes state 6 keep polling.
            if ((data[6] - 48) == 8) {
                result = 1;
            } else {
                result = -1;
            }
        }
        
        return result;
    }
    

    
    /**
     * Queue outgoing message
     */
    public final void queueOutgoing(byte[] msg) {
        // Called from other threads while state 8 reads the queue; the message is sent after any
        // already queued.
        synchronized (outgoingQueue) {
            outgoingQueue.addElement(msg);
        }
    }

    /**
     * Schedule cleanup and exit
     */
    public final void scheduleCleanup() {
        // attempts at 100 ends a running state 6 or 8 wait at its next check, and state 14 then
        // requests the exit URL for gameId and returns to idle.
        attempts = 100;
        state = 14;
    }
    
    /**
     * Main thread run method
     */
    public final void run() {
        // One step per pass; a step that leaves state unchanged runs again on the next pass, as
        // state 10 does after a failed post.
        while (running) {
            // Idle passes sleep 100 ms, so a state set by another thread is picked up quickly.
            if (state == 0) {
                // Idle state - just wait
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
                continue;
            }
            
            if (state == 6) {
                // Wait game start
                attempts = 0;
                
                // One wait comes before the first poll, then one after each waiting reply.
                try {
                    Thread.sleep(retryDelay);
                } catch (Exception e) {}
                
                // Up to 100 polls: reply 0 moves to state 11, -1 returns to idle, and 1 sleeps and
                // counts one attempt.
                while (attempts < 100) {
                    http.download(new StringBuffer()
                        .append(baseUrl)
                        .append("/g/v/l/c/")
                        .append(clientId)
                        .append("/id/")
                        .append(gameId).toString());
                    
                    int reply = parseLoginReply(http.response);
                    
                    if (reply == 0) {
                        // Game started
                        attempts = 100;
                        // serverToken is a different String object from clientId, so state 11
                        // takes the invitation branch.
                        pendingId = serverToken;
                        state = 11;
                    } else if (reply == -1) {
                        // Error
                        attempts = 100;
                        state = 0;
                    } else if (reply == 1) {
                        // Keep waiting
                        try {
                            Thread.sleep(retryDelay);
                        } catch (Exception e) {}
                        attempts++;
                    }
                }
                
                // State still 6 after the loop means 100 waiting replies; the wait is dropped and
                // the worker idles.
                if (state == 6) {
                    state = 0;
                }
                
            } else if (state == 10) {
                // Login - create or update user
                clientId = null;
                // Both are cleared so a missing reply leaves nickname null; clientId is then
                // reloaded from the record store if one was saved.
                nickname = null;
                
                // The record store keeps the id from an earlier login; when present, the URL
                // carries /m/c/<id>, otherwise just /m.
                if (midlet.nameIdItem.getRecordCount() > 0) {
                    try {
                        clientId = new String(midlet.nameIdItem.loadRecord(), "UTF-8");
                    } catch (Exception e) {}
                }
                
                String base = (clientId != null) 
                    ? new StringBuffer().append(baseUrl).append("/m/c/").append(clientId).toString()
                    : new StringBuffer().append(baseUrl).append("/m").toString();
                
                // A player name in gameScreen adds /n/<name> in both branches.
                if (page > 0) {
                    // Request with page number
                    http.download(
                        (midlet.gameScreen.playerName == null)
                            ? new StringBuffer().append(base).append("/p/").append(page).toString()
                            : new StringBuffer().append(base).append("/n/").append(midlet.gameScreen.playerName).append("/p/").append(page).toString()
                    );
                    
                    parseClientInfo(http.response);
                    
                    // The id record is written before the nickname; if nickname is null, its
                    // getBytes throws, the catch swallows it and saveSettings is skipped while the
                    // id stays saved.
                    if (clientId != null) {
                        try {
                            midlet.nameIdItem.saveRecord(clientId.getBytes("UTF-8"));
                            midlet.gameScreen.nameStore.saveRecord(nickname.getBytes("UTF-8"));
                            midlet.gameScreen.saveSettings();
                        } catch (Exception e) {}
                    }
                    
                } else {
                    // Login/create
                    http.post(
                        (midlet.gameScreen.playerName == null)
                            ? base
                            : new StringBuffer().append(base).append("/n/").append(midlet.gameScreen.playerName).toString(),
                        requestBody,
                        false
                    );
                    
                    // Only a reply to the post moves on to the avatar download; with no reply the
                    // step sleeps 5 s and, state still being 10, posts again on the next pass.
                    if (http.response != null) {
                        parseClientInfo(http.response);
                        if (clientId != null) {
                            try {
                                midlet.nameIdItem.saveRecord(clientId.getBytes("UTF-8"));
                                midlet.gameScreen.nameStore.saveRecord(nickname.getBytes("UTF-8"));
                                midlet.gameScreen.saveSettings();
                            } catch (Exception e) {}
                        }
                        // Holds the same reference as clientId, which state 11 uses to choose the
                        // own-avatar branch.
                        pendingId = clientId;
                        state = 11;
                    } else {
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e) {}
                    }
                }
                
                // With a reply, the screen state becomes 36 when both fields were parsed and 37
                // otherwise; in the GET branch a null reply leaves state 10, so the GET repeats at
                // once.
                if (http.response != null) {
                    midlet.gameScreen.screenState = (nickname != null && clientId != null) ? 36 : 37;
                    if (state != 11) {
                        state = 0;
                    }
                }
                
            } else if (state == 1) {
                // Register client
                clientId = null;
                nickname = null;
                
                // Same id lookup and URL as state 10, but always a GET, and only the nickname is
                // saved, not the id record.
                if (midlet.nameIdItem.getRecordCount() > 0) {
                    try {
                        clientId = new String(midlet.nameIdItem.loadRecord(), "UTF-8");
                    } catch (Exception e) {}
                }
                
                String base = (clientId != null) 
                    ? new StringBuffer().append(baseUrl).append("/m/c/").append(clientId).toString()
                    : new StringBuffer().append(baseUrl).append("/m").toString();
                
                http.download(
                    (midlet.gameScreen.playerName == null)
                        ? base
                        : new StringBuffer().append(base).append("/n/").append(midlet.gameScreen.playerName).toString()
                );
                
                parseClientInfo(http.response);
                
                if (nickname != null && clientId != null) {
                    midlet.gameScreen.screenState = 36;
                    try {
                        midlet.gameScreen.nameStore.saveRecord(nickname.getBytes("UTF-8"));
                        midlet.gameScreen.saveSettings();
                    } catch (Exception e) {}
                } else {
                    midlet.gameScreen.screenState = 37;
                }
                
                // Returns to idle whatever the reply.
                state = 0;
                
            } else if (state == 2) {
                // Create game
                gameId = null;
                // gameId is cleared first so a short or unreadable reply ends in state 0 below.
                http.download(new StringBuffer()
                    .append(baseUrl)
                    .append("/z/v/cr/c/")
                    .append(clientId)
                    .append("/t/")
                    .append(midlet.gameScreen.gameType).toString());
                
                // Same header layout as extractPayload: length at offsets 2 to 5, data from offset
                // 6.
                int pos = 2;
                byte[] lenBytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    lenBytes[i] = http.response[pos + i];
                }
                pos += 4;
                int length = bytesToInt(lenBytes);
                
                // A length of at least 10 is taken as a game id; shorter replies set screen state
                // 39, and only a parsed id sets 38 and moves to state 6 to wait for an opponent.
                if (length >= 10) {
                    byte[] idBytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        idBytes[i] = http.response[pos + i];
                    }
                    
                    try {
                        gameId = new String(idBytes, "UTF-8");
                    } catch (Exception e) {}
                    
                    if (gameId != null) {
                        midlet.gameScreen.screenState = 38;
                    }
                } else {
                    midlet.gameScreen.screenState = 39;
                }
                // Only a created game is waited for
                state = (gameId != null) ? 6 : 0;
                
            } else if (state == 3) {
                // Load access list
                http.download(new StringBuffer()
                    .append(baseUrl)
                    .append("/z/v/g/t/")
                    .append(midlet.gameScreen.gameType).toString());
                
                // parseMenuTable leaves menuTitles null on any failure, which is the test below.
                parseMenuTable(http.response);
                
                if (menuTitles != null) {
                    midlet.gameScreen.itemUrls = menuUrls;
                    // Returns the name and id pairs still to fetch; if there are any, state 12
                    // downloads them before the list is shown, otherwise the list is shown now.
                    pendingNames = midlet.gameScreen.collectImageRequests(menuUrls, menuLabels);
                    
                    if (pendingNames.size() > 0) {
                        state = 12;
                    } else {
                        midlet.gameScreen.screenState = 12;
                        midlet.gameScreen.showList(midlet.gameScreen.listItems, 0, 0, true);
                        state = 0;
                    }
                } else {
                    midlet.gameScreen.showMessage(7);
                    state = 0;
                }
                
            } else if (state == 11) {
                // Load avatar
                http.download(new StringBuffer()
                    .append(baseUrl)
                    .append("/i/c/")
                    .append(pendingId)
                    .append("/t/")
                    .append(turnCounter).toString());
                
                // extractPayload returns the image bytes, or a one-byte array if the server sent a
                // one-byte status.
                responseBody = extractPayload(http.response);
                
                // Reference comparison: true when pendingId was assigned from clientId in state
                // 10; after state 6 it holds serverToken, so the invitation path runs.
                if (pendingId == clientId) {
                    midlet.gameScreen.setAvatar(Strings.AVATAR_NAMES.length - 3, responseBody);
                } else {
                    // Opponent invitation
                    if (midlet.vibrateEnabled) {
                        midlet.display.vibrate(Main.vibrateMillis);
                    }
                    midlet.gameScreen.screenState = 45;
                    
                    // Language 0 selects the first question text, any other value the English one;
                    // opponentName comes from the last full login reply.
                    midlet.gameScreen.showQuestion(
                        (Main.language == 0)
                            ? ("С Вами хочет сыграть " + opponentName + ". Вы согласны?")
                            : ("The gamer " + opponentName + " would like to play with you. Accept?")
                    );
                }
                
                state = 0;
                
            } else if (state == 12) {
                // Load profile list
                for (int i = 0; i < (pendingNames.size() / 2); i++) {
                    // Downloads one image per pair, using the odd element as the id; with an odd
                    // size, the integer division leaves the last element unused.
                    http.download(new StringBuffer()
                        .append(baseUrl)
                        .append("/i/c/")
                        .append((String)pendingNames.elementAt(2 * i + 1))
                        .append("/t/")
                        .append(turnCounter).toString());
                    
                    responseBody = extractPayload(http.response);
                    pendingData.addElement(responseBody);
                }
                
                // Pairs each payload with the name at element 2i; pendingData was filled in the
                // same order, so index i matches pair i.
                for (int i = 0; i < pendingData.size(); i++) {
                    midlet.gameScreen.setImage((String)pendingNames.elementAt(2 * i), (byte[])pendingData.elementAt(i));
                }
                
                // Both lists are emptied so the next list load starts fresh.
                pendingData.removeAllElements();
                pendingNames.removeAllElements();
                midlet.gameScreen.itemUrls = menuUrls;
                
                // When this step follows state 3, listItems was allocated there by parseMenuTable.
                if (midlet.gameScreen.listItems.length >= 1) {
                    midlet.gameScreen.screenState = 12;
                    midlet.gameScreen.showList(midlet.gameScreen.listItems, 0, 0, true);
                }
                
                state = 0;
                
            } else if (state == 5) {
                // Select access - find opponent
                http.download(new StringBuffer()
                    .append(baseUrl)
                    .append("/z/v/s/c/")
                    .append(clientId)
                    .append("/id/")
                    .append(menuTitles[midlet.gameScreen.selectedIndex]).toString());
                
                // The selected row's menuTitles entry was sent as the id; the midlet switches to
                // screen 2 only when the reply set both gameId and opponentName.
                parseSessionInfo(http.response);
                
                if (opponentName != null && gameId != null) {
                    midlet.switchScreen(2);
                }
                
                state = 0;
                
            } else if (state == 7) {
                // Send message
                http.post(
                    new StringBuffer().append(baseUrl).append("/g/c/").append(clientId).append("/id/").append(gameId).toString(),
                    requestBody,
                    false
                );
                // Goes straight into the in-game loop after posting requestBody, without checking
                // the reply.
                state = 8;
                
            } else if (state == 8) {
                // Wait & receive messages
                attempts = 0;
                // Flags set before this point are cleared, and this also happens each time the
                // state is re-entered after 100 idle polls.
                resendRequested = false;
                moveReady = false;
                
                try {
                    Thread.sleep(retryDelay);
                } catch (Exception e) {}
                
                // Each pass handles one thing in this order: resend, move, head of outgoingQueue,
                // otherwise a poll; a failure sets attempts to 100 and state 14, ending the loop.
                while (attempts < 100 && running) {
                    if (resendRequested) {
                        // Request message resend
                        http.download(new StringBuffer()
                            .append(baseUrl)
                            .append("/g/v/re/id/")
                            .append(gameId).toString());
                        moveArgs = null;
                        resendRequested = false;
                        
                        // A digit 9 at offset 6 is the only reply accepted; a null or other reply
                        // shows message 5 and leaves the game through state 14.
                        if (http.response != null && (http.response[6] - 48) == 9) {
                            attempts = 0;
                        } else {
                            midlet.gameScreen.showMessage(5);
                            attempts = 100;
                            state = 14;
                        }
                    } else if (moveReady) {
                        // Send move
                        http.download(new StringBuffer()
                            .append(baseUrl)
                            .append("/g/v/r/id/")
                            .append(gameId)
                            .append("/a1/")
                            .append(moveArgs[0])
                            .append("/b1/")
                            .append(moveArgs[1])
                            .append("/a2/")
                            .append(moveArgs[2])
                            .append("/b2/")
                            .append(moveArgs[3])
                            .append("/vr/")
                            .append(moveArgs[4]).toString());
                        
                        moveArgs = null;
                        moveReady = false;
                        
                        if (http.response != null && (http.response[6] - 48) == 9) {
                            attempts = 0;
                        } else {
                            midlet.gameScreen.showMessage(5);
                            attempts = 100;
                            state = 14;
                        }
                    } else if (outgoingQueue.size() > 0) {
                        // Send queued message
                        http.post(
                            new StringBuffer().append(baseUrl).append("/g/c/").append(clientId).append("/id/").append(gameId).toString(),
                            (byte[])outgoingQueue.firstElement(),
                            false
                        );
                        
                        // The head is removed only after the server accepts it, so after a failure
                        // it stays queued.
                        if (http.response != null && (http.response[6] - 48) == 9) {
                            outgoingQueue.removeElementAt(0);
                            attempts = 0;
                            
                            try {
                                Thread.sleep(150);
                            } catch (Exception e) {}
                        } else {
                            midlet.gameScreen.showMessage(5);
                            attempts = 100;
                            state = 14;
                        }
                    } else {
                        // Wait mode - poll for messages
                        try {
                            http.download(new StringBuffer()
                                .append(baseUrl)
                                .append("/g/v/f/c/")
                                .append(clientId)
                                .append("/id/")
                                .append(gameId).toString());
                        } catch (Exception e) {}
                        
                        // parseIncomingMessages also gives -1 for a null reply, so a failed
                        // download is handled like an error reply.
                        int parseResult = parseIncomingMessages(http.response);
                        
                        if (parseResult == 1) {
                            // Messages received
                            while (incomingQueue.size() > 0) {
                                // Two-byte messages pass their second byte to handleAction and
                                // longer ones go whole to handlePacket; each is removed after
                                // handling, with 500 ms between messages.
                                byte[] msg = (byte[])incomingQueue.firstElement();
                                
                                if (msg.length == 2) {
                                    midlet.handleAction(msg[1]);
                                } else {
                                    midlet.handlePacket(msg);
                                }
                                
                                incomingQueue.removeElementAt(0);
                                
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {}
                            }
                            
                            // A reply with messages resets the count and waits one retryDelay
                            // before polling again; state stays 8, so the loop continues.
                            attempts = 0;
                            
                            try {
                                Thread.sleep(retryDelay);
                            } catch (Exception e) {}
                            
                            state = 8;
                            
                        } else if (parseResult == -1) {
                            // Error: state 14 tells the server, and the thread stays for later
                            // actions
                            attempts = 100;
                            midlet.gameScreen.showMessage(5);
                            state = 14;
                            
                        } else {
                            // With no messages, System.gc runs on idle polls 0, 4, 8 and so on;
                            // after 100 such polls the loop ends and the outer loop re-enters
                            // state 8, resetting the count.
                            if ((attempts % 4) == 0) {
                                System.gc();
                            }
                            
                            try {
                                Thread.sleep(retryDelay);
                            } catch (Exception e) {}
                            
                            attempts++;
                        }
                    }
                }
                
            } else if (state == 13) {
                // Exit game
                http.download(
                    new StringBuffer()
                        .append(baseUrl)
                        .append("/g/v/e/id/")
                        .append(gameId).toString()
                );
                // After leaving a game the worker goes straight on to creating a new one with the
                // same gameType.
                state = 2;
                
            } else if (state == 14) {
                // Exit to menu
                try {
                    // Download errors are ignored, so the worker still returns to idle.
                    http.download(
                        new StringBuffer()
                            .append(baseUrl)
                            .append("/g/v/e/id/")
                            .append(gameId).toString()
                    );
                } catch (Exception e) {}
                state = 0;
            }
        }
        
        // Reached only after running is cleared; if state is 9 at that point and a game id is set,
        // the exit URL is requested once more.
        if (state == 9) {
            // Exit application
            if (gameId != null) {
                http.download(
                    new StringBuffer()
                        .append(baseUrl)
                        .append("/g/v/e/id/")
                        .append(gameId).toString()
                );
            }
            running = false;
        }
    }
 
       
}
