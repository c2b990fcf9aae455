/*
 * Main is the MIDlet entry point. It builds the shared font, text renderer, chat text box, record
 * stores, sync thread and splash canvas, then hands the display to the splash screen. During a
 * Bluetooth game, run() sends the packets in sendQueue through the Bluetooth session and passes
 * the packets in receiveQueue to handlePacket. handlePacket decodes each packet by its first byte:
 * 1 for game events with a subtype, 2 for enemy piece data, and the character '0' for chat.
 * switchScreen and handleAction react to connection events and rematch requests, and giveUp and
 * exitApp stop the loops by clearing running. Other classes reach this MIDlet's state through the
 * static instance field.
 */
package ru.zennovia.seabattle;

import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import ru.zennovia.blueT.Session;
import ru.zennovia.gprs.GameSyncThread;
import ru.zennovia.txt.BitmapFont;
import ru.zennovia.txt.TextRenderer;

public class Main extends MIDlet implements CommandListener, Runnable
{
    public Display display;
    public GameSyncThread connection;
    public GameScreen gameScreen;
    public Session bluetooth;
    /**
     * Read by handleAction: a refusal (2) gives up only while this is 0, and an accepted rematch
     * (3) restarts placement only while it is 1; startApp sets it to 0.
     */
    public int replyState;
    /**
     * Set to 1 when a rematch request (3) arrives, and back to 0 on a refusal or once the rematch
     * has started.
     */
    public int replyPending;
    /**
     * Set on the first startApp and cleared by exitApp. MessageLog, SplashCanvas and this class
     * reach the display, font and renderer through it, so they need startApp to have run first.
     */
    public static Main instance = null;
    /**
     * Keeps run() looping. giveUp, exitApp and every switchScreen call clear it, and switchScreen
     * request 2 sets it again for Bluetooth before starting a new loop.
     */
    public boolean running = false;
    /**
     * Holds outgoing Bluetooth packets. run() replaces it with a fresh Vector each time it starts,
     * so packets queued for an earlier loop are dropped.
     */
    public Vector sendQueue;
    /**
     * Holds incoming packets, which run() handles in arrival order; its identity also tells an
     * older run() loop that a newer one has taken over.
     */
    public Vector receiveQueue;
    public int pollDelay = 100;
    
    public RecordStorage nameIdItem;
    public RecordStorage playerItem;
    public BitmapFont font;
    public TextRenderer textRenderer;
    public TextBox textBox;
    /**
     * Device labels from getDeviceNames, also handed to the game screen as its list items.
     */
    public String[] labels;
    /**
     * One flag per service record as read by getDeviceNames: true when attribute 0x4312 reads 0,
     * and false by default or when the lookup throws.
     */
    public boolean[] paired;
    public SplashCanvas splash;
    /**
     * Fill colour MessageLog uses when it first creates its buffer.
     */
    public int backgroundColor = 0x000000;
    public RecordStorage scoreItem;
    public RecordStorage saveItem;
    /**
     * When true, handlePacket vibrates for vibrateMillis on each non-empty packet.
     */
    public boolean vibrateEnabled = true;
    public static int vibrateMillis = 1000;
    /**
     * Index into the Strings arrays; in this file 0 selects the Russian texts and 1 the English
     * ones.
     */
    public static int language = 0;
    public static int displayMode = 0;
    
    /**
     * When false, startGame drops the Bluetooth Session it has just created and leaves bluetooth
     * null.
     */
    public boolean bluetoothAvailable = false;
    
    public void startApp ()
    {
        // Only the first call builds state; a resume after pauseApp finds instance already set and
        // keeps the running game as it is.
        if (instance == null)
        {
            instance = this;
            display = Display.getDisplay(this);

            // Bitmap fonts
            font = new BitmapFont();
            font.load(0);
            // The renderer wraps the loaded font and is shared by MessageLog and SplashCanvas
            // through instance.
            textRenderer = new TextRenderer(font);
            
            // The text box labels are chosen by language, and commandAction matches commands by
            // exactly these label strings.
            if (language == 0)
            {
                // Chat input is capped at 20 characters.
                textBox = new TextBox ("Отправить сообщение", "", 20, TextField.ANY);
                textBox.addCommand(new Command ("Отправить", Command.OK, 0));
                textBox.addCommand(new Command ("Назад", Command.BACK, 1));
            }
            else
            if (language == 1)
            {
                textBox = new TextBox ("Send message", "", 20, TextField.ANY);
                textBox.addCommand(new Command ("Send", Command.OK, 0));
                textBox.addCommand(new Command ("Back", Command.BACK, 1));
            }
            
            textBox.setCommandListener(this);
            
            // Each RecordStorage is given its store name here.
            saveItem = new RecordStorage("Save");
            scoreItem = new RecordStorage ("Score");
            playerItem = new RecordStorage ("Player");
            nameIdItem = new RecordStorage ("NameID");
            
            replyState = 0;
            replyPending = 0;
            // The sync thread object is always created and is given this MIDlet so it can call
            // back; Bluetooth games instead use the queues in run().
            connection = new GameSyncThread (this);
            splash = new SplashCanvas ();
            
            if (splash.sizeReady == false)
            {
                connection.turnCounter = 1;
            }

            // The splash canvas takes over from here; its timer thread later builds the GameScreen
            // and the main menu.
            display.setCurrent(splash);
            
        }
    }

    public void pauseApp ()
    {
    }

    public void destroyApp (boolean unconditional)
    {
    }
    
    /**
     * Clears the Bluetooth reference and the loop flag before destroying, so threads polling
     * running can stop during the 100 ms pause. Any exception during shutdown is swallowed.
     */
    public final void exitApp()
    {
        
        try
        {
            if (bluetooth != null)
            {
                bluetooth = null;
            }
            
            running = false;
            
// this is for waiting connection-relative threads to quit
            try
            {
                Thread.sleep (100L);
            }
            catch (Exception e){}
            
            gameScreen = null;
            instance.destroyApp (true);
            instance.notifyDestroyed();
            // Clearing instance lets a later startApp run the full setup again.
            instance = null;
        }
        catch (Exception e)
        {
        }
        
    }
    
    /**
     * Dispatches on the command label: exit, send a chat line, or go back to the game screen.
     */
    public void commandAction (Command c, Displayable s)
    {
        if (c.getLabel() == "Завершить")
        {
            exitApp();
        }
        else
        if (c.getLabel() == "Отправить" || c.getLabel() == "Send")
        {
            String name = null;
            // The chat line is the player's name, a colon and the typed text; for example, player
            // name "P1" and text "hi" give "P1: hi".
            String message = new String (gameScreen.playerName + ": " + textBox.getString());
            String messageToSend;
            
            try
            {
                // Both strings are round-tripped through UTF-8 bytes; if the encoding throws, name
                // stays null.
                name = new String (message.getBytes("UTF-8"), "UTF-8");
                message = new String (message.getBytes("UTF-8"), "UTF-8");
            }
            catch (Exception e)
            {
            }
            
            // The sender's own copy goes straight into the local chat log, with a trailing space.
            gameScreen.chatLog.addMessage(name+" ");
            
            // Bluetooth (type 2) prefixes the line with the character '0', which the peer's
            // handlePacket reads as byte 48 and treats as chat. Type 3 puts the same bytes on the
            // sync thread's outgoing queue.
            if (gameScreen.connectionType == 2)
            {
                messageToSend = new String("0"+message);
                try
                {
                    queueOutgoing(messageToSend.getBytes("UTF-8"));
                }
                catch (Exception e){}
            }
            else
            if (gameScreen.connectionType == 3)
            {
                try
                {
                    messageToSend = new String("0"+message);
                    connection.outgoingQueue.addElement(messageToSend.getBytes ("UTF-8"));
                }
                catch (Exception e){}
            }
            
            // The box is emptied for the next message before control returns to the game screen.
            textBox.setString("");
            display.setCurrent(gameScreen);
            gameScreen.returnFromChat();
        }
        else
        if (c.getLabel() == "Назад" || c.getLabel() == "Back")
        {
            // Back restores the state the chat interrupted: the turn state 3 when it is this
            // player's turn, otherwise the waiting state 4 with its message.
            display.setCurrent(gameScreen);
            
            if (gameScreen.myTurn)
            {
                gameScreen.turnStarted = true;
                gameScreen.screenState = 3;
                gameScreen.needsRepaint = true;
            }
            else
            {
                gameScreen.screenState = 4;
                gameScreen.showMessage(Strings.WAIT_OPPONENT_SHOT[language]);
            }
        }
    }
    
    /**
     * Creates both queues itself, so queueOutgoing must not run before this thread has started.
     * Each pass takes at most one element from each queue. A loop ends once a newer thread has made
     * its own queues, so only one runs.
     */
    public void run ()
    {
        byte[] bData;
        
        running = true;
        sendQueue = new Vector ();
        receiveQueue = new Vector ();
        // This loop keeps a reference to its own receive queue, so the while condition ends it
        // once a newer run() has replaced the field.
        Vector queue = receiveQueue;
        
        do
        {
            // The 30 ms or 20 ms sleep happens while the sendQueue lock is held, so queueOutgoing
            // waits for it.
            synchronized (sendQueue)
            {
                if (sendQueue.size() > 0)
                {
                    try
                    {
                        // The packet is removed only after send returns, so a packet whose send
                        // throws stays at the head and is tried again on the next pass.
                        bluetooth.send((byte[])sendQueue.firstElement());
                        sendQueue.removeElementAt(0);
                    }
                    catch (Exception e)
                    {
                    }
                    
                    try
                    {
                        Thread.sleep (30L);
                    }
                    catch (Exception e){}
                }
                else
                {
                    try
                    {
                        Thread.sleep (20L);
                    }
                    catch (Exception e){}
                }
            }
            
            synchronized (receiveQueue)
            {
                if (receiveQueue.size() > 0)
                {
                    try
                    {
                        bData = (byte[])receiveQueue.firstElement(); 
                        // Removal comes before handling, so a packet whose handler throws is
                        // dropped and does not hold up the packets behind it.
                        receiveQueue.removeElementAt(0);
                        handlePacket (bData);
                    }
                    catch (Exception e)
                    {
                    }
                    
                    try
                    {
                        // Each handled packet is followed by a 100 ms pause, so incoming packets
                        // are processed at most about ten per second.
                        Thread.sleep (100L);
                    }
                    catch (Exception e){}
                }
                else
                {
                    try
                    {
                        Thread.sleep (20L);
                    }
                    catch (Exception e){}
                }
            }
        }
        while (running && receiveQueue == queue);
    }
    
    public final void giveUp()
    {
        byte[] bytes;
        
        running = false;
        
        if (gameScreen.connectionType == 2)
        {
            try
            {
                bytes = new byte[2];
                
                // Bluetooth notifies the peer with the two-byte packet {1, 1}, sent at once, since
                // the packet loop stops with running. Other connections stop the sync thread in
                // state 9 instead.
                bytes[0] = 1;
                bytes[1] = 1;
                
                bluetooth.send (bytes);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // For the sync connection, state 9 is set before its running flag is cleared, and then
            // the screen handles event 0 itself.
            connection.state = 9;
            connection.running = false;
            gameScreen.handleEvent(0);
        }
    }
    
    /**
     * Decodes one received packet by its first byte and updates the game screen; packets too short
     * for their declared kind are ignored.
     */
    public final void handlePacket (byte[] bData)
    {
        if (bData == null || bData.length == 0) return;
        
        // Every non-empty packet vibrates, including cursor and mark updates.
        if (instance.vibrateEnabled) display.vibrate(vibrateMillis);
        
        // Type 1 carries game events, with the subtype in the second byte.
        if (bData[0] == 1)
        {
            if (bData.length < 2) return;
            
            if (bData[1] == 0)
            {
                // ход
                byte[] bPosition = new byte[bData.length-2];
                
                // The move payload is everything after the two header bytes; for example, {1, 0,
                // a, b, c} passes {a, b, c} to applyMove.
                for (int i=0; i<bPosition.length; i++)
                {
                    bPosition[i] = bData[i+2];
                }
                
                gameScreen.applyMove(bPosition);
                
                // States 0 and 1 keep their current screen; any other state moves on to this
                // player's turn or to waiting.
                if (gameScreen.screenState != 0 && gameScreen.screenState != 1)
                {
                    // Both halves reduce to turnOrder 0 on a Bluetooth (2) or sync (3) connection.
                    // In that case the local player gets the turn in state 3; otherwise state 4
                    // shows the wait message.
                    if ((gameScreen.turnOrder == 0 && gameScreen.connectionType == 2) || (gameScreen.connectionType == 3 && gameScreen.turnOrder == 0))
                    {
                        display.setCurrent(gameScreen);
                        gameScreen.turnStarted = true;
                        gameScreen.screenState = 3;
                        gameScreen.needsRepaint = true;
                    }
                    else
                    {
                        display.setCurrent(gameScreen);
                        gameScreen.screenState = 4;
                        gameScreen.showMessage(Strings.WAIT_OPPONENT_SHOT[language]);
                    }
                }
            }
            else
            if (bData[1] == 1)
            {
                // позиция
                if (bData.length < 3) return;
                // The layout is {1, 1, n, x0, y0, x1, y1, ...}. n pairs need 3 + 2n bytes, so n =
                // 2 needs at least 7, and a negative n is rejected.
                byte n = bData[2];
                if (n < 0 || 3 + n * 2 > bData.length) return;
                
                int[] results = new int[n];
                
                int i = 0;
                int bestResult = -1;
                byte shotX = 0;
                byte shotY = 0;
                
                n = (byte)results.length;
                for (i=0; i<n; i++)
                {
                    shotX = bData[3+i*2];
                    shotY = bData[4+i*2];
                    
                    // Each shot is applied to the local board, and bestResult keeps the highest
                    // value returned, starting from -1.
                    results[i] =
                    gameScreen.ownBoard.attack (shotX, shotY);
                    
                    if (results[i] > bestResult)
                    {
                        bestResult = results[i];
                    }
                }
                
                // hitCount grows by the number of results that are 0 or more, and shotCount grows
                // by all n shots.
                for (i=0; i<results.length; i++)
                {
                    if (results[i] >= 0) gameScreen.hitCount++;
                }
                gameScreen.shotCount += results.length;
                
                // A best result below 0 means every result was negative. This also covers n = 0,
                // since bestResult then stays -1.
                if (bestResult < 0)
                {
                    // In mode 1, such a round uses up one of shotsLeft while more than one
                    // remains; once it is down to one, each round adds to missCount, and the fifth
                    // switches to state 13 with resultCode 4.
                    if (gameScreen.gameMode == 1)
                    {
                        if (gameScreen.shotsLeft > 1)
                        {
                            gameScreen.shotsLeft--;
                        }
                        else
                        {
                            gameScreen.missCount++;
                        }
                        
                        if (gameScreen.missCount == 5)
                        {
                            display.setCurrent(gameScreen);
                            gameScreen.resultCode = 4;
                            gameScreen.screenState = 13;
                        }
                        else
                        {
                            // Otherwise control passes to the local turn in state 3 after a 100 ms
                            // pause.
                            display.setCurrent(gameScreen);
                            try{Thread.sleep(100L);}catch(Exception e){}
                            gameScreen.turnStarted = true;
                            gameScreen.screenState = 3;
                            gameScreen.needsRepaint = true;
                         }
                    }
                    else
                    if (gameScreen.gameMode == 2)
                    {
                        // Mode 2 calls eraseCells(22) on the own board, moves to state 18 and
                        // starts a turn through beginTurn(true).
                        display.setCurrent(gameScreen);
                        try{Thread.sleep(100L);}catch(Exception e){}
                        gameScreen.ownBoard.eraseCells(22);
                        gameScreen.screenState = 18;
                        gameScreen.beginTurn(true);
                    }
                    else
                    {
                        display.setCurrent(gameScreen);
                        try{Thread.sleep(100L);}catch(Exception e){}
                        gameScreen.turnStarted = true;
                        gameScreen.screenState = 3;
                        gameScreen.needsRepaint = true;
                    }
                }
                else
                {
                    // In mode 2, a best result of 1 restores the matching piece with
                    // restorePiece(i, 21) and redraws the own board.
                    if (gameScreen.gameMode == 2 && bestResult == 1)
                    {
                        for (i=0; i<gameScreen.ownBoard.pieces.size(); i++)
                        {
                            // After the loop, shotX and shotY hold the last pair only. Each is
                            // compared with the ship's other coordinate, so only the piece at the
                            // last shot position is restored.
                            if (((Ship)gameScreen.ownBoard.pieces.elementAt(i)).x == shotY && ((Ship)gameScreen.ownBoard.pieces.elementAt(i)).y == shotX)
                            {
                                gameScreen.ownBoard.restorePiece (i, 21);
                            }
                        }
                        
                        gameScreen.ownBoard.draw();
                    }
                    
                    // Any result of 0 or more resets missCount.
                    gameScreen.missCount = 0;
                    
                    // A best result of 1 clears the marks and moves to state 13, with resultCode 5
                    // when allSunk() is true for the own board and 3 otherwise.
                    if (bestResult == 1)
                    {
                        gameScreen.markedCells = null;
                        
                        if (gameScreen.ownBoard.allSunk())
                        {
                            gameScreen.resultCode = 5;
                        }
                        else
                        {
                            gameScreen.resultCode = 3;
                        }
                        
                        gameScreen.screenState = 13;
                    }
                    else
                    {
                        // Other non-negative results give mode 1 the local turn again; other modes
                        // keep waiting and only repaint the own field while in state 4.
                        if (gameScreen.gameMode == 1)
                        {
                            gameScreen.markedCells = null;

                            display.setCurrent(gameScreen);
                            try{Thread.sleep(100L);}catch(Exception e){}
                            gameScreen.turnStarted = true;
                            gameScreen.screenState = 3;
                            gameScreen.needsRepaint = true;
                        }
                        else
                        {
                            gameScreen.ownBoard.draw();
                            if (gameScreen.screenState == 4)
                            {
                                // The field image is copied into the back buffer first, and
                                // Bluetooth games then redraw the field on top before the repaint.
                                gameScreen.bufferGraphics.drawImage (gameScreen.fieldImage, gameScreen.fieldX, gameScreen.fieldY, Graphics.TOP | Graphics.LEFT);
                                if (gameScreen.connectionType == 2) gameScreen.redrawField(false);
                                gameScreen.repaint();
                            }
                            
                            return;
                        }
                    }
                }
            }
            else
            if (bData[1] == 2)
            {
                // смена x,y
                if (bData.length < 4) return;
                // Subtype 2 copies the peer's cursor position from {1, 2, x, y}; the field is
                // redrawn only while this side is waiting in state 4.
                gameScreen.cursorX = bData[2];
                gameScreen.cursorY = bData[3];
                
                if (gameScreen.screenState == 4)
                {
                    gameScreen.redrawField(true);
                }
            }
            else
            if (bData[1] == 3)
            {
                // добавление или удаление отметки
                if (bData.length < 3) return;
                // Subtype 3 edits the shared marks. {1, 3, 0, y, x} adds a Point, with y sent
                // before x, and {1, 3, 1, k} removes mark k when 0 <= k < size.
                byte method = bData[2];
                byte pieceID;
                
                if (method == 0)
                {
                    if (bData.length < 5) return;
                    byte y = bData[3];
                    byte x = bData[4];
                    gameScreen.markedCells.addElement(new Point(x, y));
                }
                else
                if (method == 1)
                {
                    if (bData.length < 4) return;
                    pieceID = bData[3];
                    if (pieceID < 0 || pieceID >= gameScreen.markedCells.size()) return;
                    gameScreen.markedCells.removeElementAt(pieceID);
                }
                
                
                // Any other method value changes nothing but still redraws in state 4.
                if (gameScreen.screenState == 4)
                {
                    gameScreen.redrawField(true);
                }
                
            }
        }
        else
        if (bData[0] == 2)
        {
            // Type 2 carries the enemy pieces and is read only in mode 2; other modes ignore it.
            if (gameScreen.gameMode == 2)
            {
                // Each enemy piece takes 5 bytes after the type byte. With 3 pieces the packet
                // needs at least 16 bytes, and bytes 1 to 15 go to readEnemyPieces.
                byte[] piecesData = new byte[gameScreen.enemyBoard.pieces.size()*5];
                
                if (bData.length < piecesData.length + 1) return;
                
                for (int i=0; i<piecesData.length; i++)
                {
                    piecesData[i] = bData[i+1];
                }
                
                gameScreen.readEnemyPieces(piecesData);
                
                // Bytes past the piece data, if any, go to readExtraData; for 3 pieces and a
                // 20-byte packet, that is the last 4 bytes.
                if (bData.length > piecesData.length+1)
                {
                    byte[] extraData = new byte[bData.length-1-piecesData.length];
                    System.arraycopy(bData, 1+gameScreen.enemyBoard.pieces.size()*5, extraData, 0, extraData.length);
                    gameScreen.readExtraData(extraData);
                }
            }
        }
        else
        if ((bData[0] - 48) == 0)
        {
            String message = null;
            try
            {
                // The text after the '0' prefix is decoded as UTF-8; if decoding throws, message
                // stays null.
                message = new String (bData, 1, bData.length-1, "UTF-8");
            }
            catch (Exception e)
            {
            }
            gameScreen.chatLog.addMessage(message);
            
            // The chat area is redrawn at once only in the turn (3) and waiting (4) states.
            if (gameScreen.screenState == 4 || gameScreen.screenState == 3)
            {
                gameScreen.drawChat();
                gameScreen.repaint();
            }
        }
    }
    
    /**
     * Adds a packet for run() to send. Packets leave in the order they were added, one per pass of
     * the loop.
     */
    public final void queueOutgoing (byte[] bData)
    {
        synchronized (sendQueue)
        {
            sendQueue.addElement(bData);
        }
    }
    
    /**
     * @param request
     * <br>2 - отказаться от повторной игры
     * <br>3 - согласиться на повторную игру
     * <br>50 и выше - режим игры (значение минус 50)
     */
    
    public final void handleAction (int request)
    {
        // Bluetooth callers send values 50 higher, so 53 becomes 3, and a mode request arrives as
        // 100 + mode; for example, 101 becomes 51 and selects mode 1.
        if (gameScreen.connectionType == 2) request -= 50;
        
        // A refusal counts only on the rematch screen, state 15, and it gives up and shows state
        // 16 only while replyState is 0.
        if (request == 2 && gameScreen.screenState == 15)
        {
            replyPending = 0;
            
            if (replyState == 0)
            {
                giveUp();
                gameScreen.screenState = 16;
                if (language == 0) gameScreen.showMessage("Игрок отказался играть еще");
                else if (language == 1) gameScreen.showMessage("Other player don't want to play again");
                gameScreen.needsRepaint = true;
            }
        }
        else
        if (request == 3)
        {
            // An accepted rematch marks the reply as pending. It starts a new placement straight
            // away only when replyState is 1, and then clears replyPending again.
            replyPending = 1;
            
            if (replyState == 1)
            {
                // The sync thread is asked to resend and the screen schedules cleanup, and then a
                // fresh own board is placed from state 0.
                instance.connection.resendRequested = true;
                gameScreen.scheduleCleanup();
                gameScreen.ownBoard = new Board (true, gameScreen.gameMode);
                gameScreen.screenState = 0;
                gameScreen.startPlacement (0, true);
                replyPending = 0;
            }
        }
        else
        if (request >= 50)
        {
            // The mode is request minus 50, written to the screen and to each board that exists;
            // for example, 52 selects mode 2.
            gameScreen.gameMode = request-50;
            if (gameScreen.ownBoard != null) gameScreen.ownBoard.mode = request-50;
            
            if (gameScreen.enemyBoard != null) gameScreen.enemyBoard.mode = request-50;
        }
    }
  
    public final String[] getDeviceNames ()
    {
        // Builds one label per discovered service record in bluetooth.vectors.second. It reads the
        // rank from attribute 0x4321 and the pairing flag from attribute 0x4312.
        String[] s = new String[bluetooth.vectors.second.size()];
        ServiceRecord sr = null;
        DataElement rank = null;
        paired = new boolean[s.length];
        
        for (int i=0; i<s.length; i++)
        {
            sr = (ServiceRecord)bluetooth.vectors.second.elementAt(i);
            
            try
            {
                rank = sr.getAttributeValue (0x4321);
                
                DataElement unpaired = sr.getAttributeValue (0x4312);
                // A value of 0 marks the record as paired; if either lookup throws, paired[i]
                // keeps its default false.
                if (unpaired.getLong() == 0) paired[i] = true;
                else paired[i] = false;
            }
            catch (Exception e)
            {
            }
            
            try
            {
                // getFriendlyName(false) lets the Bluetooth stack answer from its cache instead of
                // asking the remote device again.
                s[i] = ((ServiceRecord)bluetooth.vectors.second.elementAt(i)).getHostDevice().getFriendlyName (false);
                
                String t = "";
                // If the attribute lookup above failed, rank is null and the exception below
                // drops this entry. The values 0, 1 and 2 pick the rank suffix.
                if (rank.getLong() == 0)
                {
                    if (language == 0) t += "ЮНГА"; else if (language == 1) t += "SEA BOY";
                }
                else if (rank.getLong() == 1)
                {
                    if (language == 0) t += "КАП."; else if (language == 1) t += "CAP.";
                }
                else if (rank.getLong() == 2)
                {
                    if (language == 0) t += "АДМ."; else if (language == 1) t += "ADM.";
                }
                
                // The label is the device name with the rank in parentheses; for example, name "X"
                // with rank 1 in English gives "X (CAP.)". Any other rank value leaves empty
                // parentheses.
                s[i] = new String(s[i]+" ("+t+")");
            }
            catch (Exception e)
            {
                s[i] = null;
           } 
        }
        
        int kept = 0;
        
        // Records that produced no label are removed from both first and second, which keeps the
        // two vectors index-aligned with the returned names.
        for (int i=0; i<s.length; i++)
        {
            if (s[i] == null)
            {
                // kept counts the entries kept so far, which equals the current index after
                // earlier removals. For example, with [A, null, B], index 1 is removed and B moves
                // to index 1.
                bluetooth.vectors.first.removeElementAt(kept);
                bluetooth.vectors.second.removeElementAt(kept);
            }
            else
            {
                kept++;
            }
        }
        
        // The second pass copies the surviving labels in order, so names[k] belongs to element k
        // of the trimmed vectors.
        String[] names = new String[kept];
        kept = 0;
        
        for (int i=0; i<s.length; i++)
        {
            if (s[i] != null)
            {
                names[kept] = s[i];
                kept++;
            }
        }
        
        return names;
    }
    
    /**
     * Обработка событий соединения: смена экрана и завершение сеанса связи.
     */
    
    public final void switchScreen (int request)
    {
        // Every request first clears running, which stops the Bluetooth loop; only request 2
        // starts a new one.
        running = false;
        switch (request)
        {
            case 0:
                // Requests 0 and 1 end the link first, through giveUp over Bluetooth or
                // scheduleCleanup on the sync thread. Then the screen handles the event, unless it
                // is in state 23.
                if (gameScreen.connectionType == 2)
                {
                    giveUp();
                }
                else
                {
                    connection.scheduleCleanup();
                }
                
                if (gameScreen.screenState == 23) return;
                display.setCurrent(gameScreen);
                gameScreen.handleEvent(request);
            break;
            
            case 1:
                if (gameScreen.connectionType == 2)
                {
                    giveUp();
                }
                else
                {
                    connection.scheduleCleanup();
                }
                
                if (gameScreen.screenState == 23) return;
                display.setCurrent(gameScreen);
                gameScreen.handleEvent(request);
            break;
            
            case 2:
                // Request 2 starts a new round: a new own board and placement from state 0. For
                // Bluetooth it also starts a new run() thread, whose fresh queues end any older
                // loop.
                System.gc();
                gameScreen.ownBoard = new Board (true, gameScreen.gameMode);
                display.setCurrent(gameScreen);
                gameScreen.screenState = 0;
                gameScreen.startPlacement(0, true);
                
                if (gameScreen.connectionType == 2) running = true;
                
                if (gameScreen.connectionType == 0 && gameScreen.connectionType == 2)
                {
                }
                
                if (gameScreen.connectionType == 2) new Thread(this).start();
                break;
            
            case 3:
                // Requests 3, 4, 5, 7 and 12 let the screen handle the event before dropping the
                // Bluetooth context or scheduling sync cleanup; in state 23 they return before
                // either step.
                if (gameScreen.screenState == 23) return;
                display.setCurrent(gameScreen);
                gameScreen.handleEvent(request);
                if (gameScreen.connectionType == 2)
                {
                    bluetooth.context = null;
                }
                else
                {
                    connection.scheduleCleanup();
                }
                break;
            
            case 6:
                
                // Request 6 does nothing beyond clearing running.
                break;
                
            case 4:
                if (gameScreen.screenState == 23) return;
                display.setCurrent(gameScreen);
                gameScreen.handleEvent(request);
                if (gameScreen.connectionType == 2)
                {
                    bluetooth.context = null;
                }
                else
                {
                    connection.scheduleCleanup();
                }
            break;
            
            case 5:
                if (gameScreen.screenState == 23) return;
                display.setCurrent(gameScreen);
                gameScreen.handleEvent(request);
                if (gameScreen.connectionType == 2)
                {
                    bluetooth.context = null;
                }
                else
                {
                    connection.scheduleCleanup();
                }
            break;
            
            case 7:
                if (gameScreen.screenState == 23) return;
                display.setCurrent(gameScreen);
                gameScreen.handleEvent(request);
                if (gameScreen.connectionType == 2)
                    bluetooth.context = null;
                else
                    connection.scheduleCleanup();
            break;
            
            case 9:
                // Request 9 is acted on only in state 9: the discovered devices become the list
                // shown in state 12, with the first entry selected.
                if (gameScreen.screenState == 9)
                {
                    labels = getDeviceNames();
                    gameScreen.screenState = 12;
                    gameScreen.selectedIndex = 0;
                    gameScreen.listItems = labels;
                    gameScreen.showList(labels, 0, 0, true);
                }
            break;
            
            case 11:
                
                // Request 11 does nothing beyond clearing running.
                break;
                
            case 12:
                if (gameScreen.screenState == 23) return;
                display.setCurrent(gameScreen);
                gameScreen.handleEvent(request);
                
                if (gameScreen.connectionType == 2)
                {
                    bluetooth.context = null;
                }
                else
                {
                    connection.scheduleCleanup();
                }
            break;
            
            case 13:
                // Request 13 only shows the game screen and passes the event on, leaving the
                // connection untouched.
                display.setCurrent(gameScreen);
                gameScreen.handleEvent(request);
            break;
        }
    }
}
