/*
 * Runs a two-player sea battle on a MIDP canvas: menus, fleet placement, the battle against the
 * phone or a remote opponent, records and settings. keyPressed and the run loop both take the lock
 * on this object. keyPressed turns a key into changes of screenState, needsRepaint and the game
 * fields. run draws the current state into an off-screen buffer whenever the state changes or a
 * redraw is asked for, and it makes the phone's moves once turnTime has passed. Network moves go
 * out through send, to Bluetooth or to the game-server thread. Saved games, records, settings and
 * the nickname live in record stores as DataOutputStream byte layouts.
 */
package ru.zennovia.seabattle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.elem.ListBox;
import ru.zennovia.elem.TextInput;
import ru.zennovia.elem.ToggleIcon;
import ru.zennovia.file.FileExplorer;
import ru.zennovia.file.PhotoCapture;
import ru.zennovia.file.SiemensFileExplorer;
import ru.zennovia.gcanvas.GameCanvas;
import ru.zennovia.gprs.GameSyncThread;
import ru.zennovia.image.ImageStore;
import ru.zennovia.magic.SpriteSheet;

/**
 * Главный экран игры: меню, расстановка, бой. Всё рисуется в буфер buffer, paint выводит его на
 * экран. run перерисовывает экран по needsRepaint и ведёт ход телефона.
 * <p/>
 * Состояния экрана: 0 и 1 расстановка, 2 ждём расстановки противника, 3 свой ход, 4 ход противника,
 * 6 ждём ответа сервера о нике, 7 ждём соединения, 8 меню создания игры, 9 поиск Bluetooth, 10 главное
 * меню, 11 меню режима, 12 список, 13 итог выстрела (resultCode), 14 меню звания, 15 ждём ответа на
 * новую игру, 16 противник отказался, 17 меню игры, 18 ход движущегося флота, 19 своё поле,
 * 20 рекорды, 21 сообщение до нажатия клавиши, 22 настройки, 24 выбор аватара, 25 ввод ника, 26 помощь,
 * 28 вопрос о новой игре; 36–39 и 45 выставляет GameSyncThread.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Pixel side of one cell. The constructor derives fieldX and messageY from it once, so
     * changing it later does not move the field.
     */
    public static int cellSize = 16;

    // буфер экрана
    public Image buffer;
    /**
     * Every drawing path resets this clip to the full screen before drawing, so a clip left
     * narrowed by an earlier draw cannot cut off the new picture.
     */
    public Graphics bufferGraphics;
    /**
     * A solid fill in Main.instance.backgroundColor. clearScreen copies it over the buffer, and
     * the language ListBox is given it as well.
     */
    public Image background;
    /**
     * Image of the board that redrawField copies to (fieldX, fieldY). In every field state
     * drawScreen calls the board's draw just before redrawField.
     */
    public Image fieldImage;
    /**
     * Left edge of the field, chosen so the 10-cell grid plus 2 pixels is centred horizontally.
     */
    public int fieldX;
    public int fieldY = 2;
    /**
     * Top of the message strip, 4 pixels below the field. Messages and the chat log are drawn from
     * here down to the bottom of the screen.
     */
    public int messageY;

    // спрайты поля
    public SpriteSheet seaTiles;
    /**
     * redrawField draws frame 10 of this sheet over each cell marked for a captain's salvo.
     */
    public SpriteSheet markTiles;
    public SpriteSheet sunkSprite;
    public SpriteSheet markSprite;
    public SpriteSheet pieceSprite;
    public int tilePhase = 0;
    public Random random = new Random();

    // состояние экрана
    public int screenState = 10;
    /**
     * Set by the key handlers and the game logic, then cleared by run just before it redraws.
     */
    public boolean needsRepaint = false;
    /**
     * While true, keyPressed drops every key before translating it.
     */
    public boolean menuLoading = false;
    /**
     * Current menu lines. The menu states wrap the selection modulo their length, so the array has
     * to be non-null whenever screenState is a menu state.
     */
    public String[] menuItems;
    public String[] listItems;
    /**
     * Avatar keys that run parallel to listItems. showList uses them only on the game server
     * (connectionType 3).
     */
    public String[] itemUrls;
    /**
     * Shared selection index. It holds the menu item, the list row or the settings row, and during
     * placement state 1 it holds the index of the ship being moved.
     */
    public int selectedIndex = 0;
    /**
     * Outcome of the last shot: 0 miss, 1 hit, 2 enemy ship sunk, 3 own ship sunk, 4 fifth empty
     * salvo, 5 own fleet sunk, 6 enemy fleet sunk. Any value of 4 or more ends the game.
     */
    public int resultCode;
    /**
     * Deadline in milliseconds. After it passes, run makes the phone's move in state 4 or leaves
     * the result screen in state 13.
     */
    public long turnTime;
    /**
     * State drawn last. The initial -1 differs from every real state, so the first pass of run
     * always draws.
     */
    public int shownState = -1;
    /**
     * Kept so that a redraw of state 28 or 45 shows the same question again.
     */
    public String question;
    /**
     * Kept so that a redraw of any message state shows the same text again.
     */
    public String message;
    /**
     * Пункт меню создания игры: 0 создать, 1 подключиться.
     */
    public int createChoice;

    // игра
    public Board ownBoard;
    /**
     * Stays null in a network game until the opponent's fleet has been applied. backToGame and
     * placementKey test for that to choose the waiting state 2.
     */
    public Board enemyBoard;
    /**
     * 0 одиночная, 1 пошаговая, 2 Bluetooth, 3 игровой сервер
     */
    public int connectionType = 0;
    /**
     * 0 юнга, 1 капитан, 2 адмирал
     */
    public int gameMode = 0;
    public int gameType = 0;
    /**
     * 0 when this side moves first after both fleets are placed; join sets 1 for the side that
     * joins.
     */
    public int turnOrder = 0;
    /**
     * Says whose move it is. It chooses the board drawn in state 13 and whether result 4 reads as
     * defeat or victory.
     */
    public boolean myTurn = true;
    /**
     * When true, the next redraw of state 3 clears the salvo marks once and sets myTurn, so a new
     * turn starts with no marks.
     */
    public boolean turnStarted = false;
    /**
     * Column of the cursor; redrawField multiplies it by cellSize for the horizontal offset.
     */
    public int cursorX = 0;
    /**
     * Row of the cursor. Shots and ownBoard.cells are indexed by it first.
     */
    public int cursorY = 0;
    /**
     * Points with x as the row and y as the column, marked for the captain's salvo and not yet
     * fired.
     */
    public Vector markedCells = new Vector();
    /**
     * Size of a captain's salvo. It starts at 5 and drops by one after each empty salvo until it
     * reaches 1. The player and the phone share it.
     */
    public int shotsLeft = 5;
    /**
     * Counts empty salvos once shotsLeft is down to 1; any hit sets it back to 0. When it reaches
     * 5, salvoMissed reports the end of the game.
     */
    public int missCount = 0;
    /**
     * Hits and shots (next field) of the player's own shots in this game. updateScore adds them to
     * the records.
     */
    public int hitCount = 0;
    public int shotCount = 0;
    /**
     * Number of wins, read from the records in the constructor and refreshed by updateScore.
     */
    public int level = 0;

    // игрок
    public String playerName;
    /**
     * Record store "Nick", which holds the player's name as UTF-8.
     */
    public RecordStorage nameStore;
    /**
     * Chat log sized to the strip under the field, so drawChat can copy its buffer at messageY
     * unchanged.
     */
    public MessageLog chatLog;
    /**
     * Image store whose keys are the UTF-8 bytes of avatar names and list keys.
     */
    public ImageStore images;
    /**
     * 0..5 — встроенные картинки Strings.AVATAR_PATHS, 6 — своя картинка avatarName в images.
     */
    public int avatarIndex = 0;
    public String avatarName = "";
    public Image avatar;

    // настройки и помощь
    public int returnState = 10;
    public ToggleIcon vibrateIcon;
    public ListBox languageBox;
    /**
     * While true, settingsKey sends the keys to languageBox instead of moving between settings
     * rows.
     */
    public boolean languageOpen;
    public TextInput nameInput;
    public TextFlow help;
    /**
     * Zero-based help page, kept between 0 and help.pageCount - 1 by the key handler.
     */
    public int helpPage;

    /**
     * Main.instance must already exist, because the constructor reads its colour, record stores
     * and language. Steps that depend on each other are ordered: messageY before the chat log, and
     * images before loadSettings, which may load a stored avatar from it.
     */
    public GameScreen()
    {
        // For example, a 176-pixel wide screen gives (176 - 160 - 2) / 2 = 7.
        fieldX = (width - cellSize * 10 - 2) / 2;
        // With cellSize 16 this is 2 + 160 + 4 = 166.
        messageY = fieldY + cellSize * 10 + 4;

        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        background = Image.createImage(width, height);
        Graphics g = background.getGraphics();
        g.setColor(Main.instance.backgroundColor);
        g.fillRect(0, 0, width, height);

        seaTiles = new SpriteSheet("sea");
        markTiles = new SpriteSheet("marks");
        sunkSprite = new SpriteSheet("sunk");
        markSprite = new SpriteSheet("ships");
        pieceSprite = new SpriteSheet("pieces");

        chatLog = new MessageLog(width, height - messageY);

        nameStore = new RecordStorage("Nick");
        // loadRecord gives null when no name is stored, and a failed decode also leaves playerName
        // null. In both cases the settings screen shows no name.
        byte[] name = nameStore.loadRecord();
        try
        {
            if (name != null) playerName = new String(name, "UTF-8");
        }
        catch (Exception e) {}

        // Index 1 of the records is the number of wins.
        level = readScore()[1];
        images = new ImageStore();
        loadSettings();
    }

    /**
     * Only copies the finished buffer. All drawing is done into the buffer by drawScreen and the
     * show methods.
     */
    protected final void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Перерисовывает экран по needsRepaint и делает ход телефона в одиночной и пошаговой игре.
     * Заканчивается, когда экран больше не главный экран мидлета.
     */
    public final void run()
    {
        // Polls every 50 ms instead of waiting on a signal. Key handlers only set fields, and this
        // loop picks the changes up.
        while (true)
        {
            synchronized (this)
            {
                // Ends the thread once another screen has replaced this one or the midlet has
                // gone.
                if (Main.instance == null || Main.instance.gameScreen != this) return;

                // The phone moves only in the single and turn-based modes (connectionType below
                // 2); in network modes the opponent's moves come over the connection.
                if (screenState == 4 && connectionType < 2 && System.currentTimeMillis() > turnTime)
                {
                    phoneTurn();
                }
                else
                if (screenState == 13 && !gameOver() && System.currentTimeMillis() > turnTime)
                {
                    // A shown result moves on by itself after its delay. A result that ends the
                    // game waits for a key, which then calls afterResult.
                    afterResult();
                }

                // Redraws only on request or after a state change, so an idle screen costs one
                // check every 50 ms.
                if (needsRepaint || screenState != shownState)
                {
                    needsRepaint = false;
                    shownState = screenState;
                    drawScreen();
                }
            }
            // Sleeps outside the lock, so keyPressed can take it between passes.
            try {Thread.sleep(50L);} catch (Exception e) {}
        }
    }

    /**
     * Рисует текущее состояние в буфер и выводит его на экран.
     */
    private void drawScreen()
    {
        switch (screenState)
        {
            // Placement states show the player's fleet with the cursor. State 19 only views the
            // player's own field during the game, so it shows no cursor.
            case 0:
            case 1:
            case 19:
                clearScreen();
                ownBoard.draw();
                redrawField(screenState != 19);
                break;

            case 2:
                clearScreen();
                ownBoard.draw();
                redrawField(false);
                showMessage(Strings.WAIT_PLACING_SHIPS[Main.language]);
                break;

            case 3:
                // Runs once per turn, on the first redraw after beginTurn or afterResult set
                // turnStarted.
                if (turnStarted)
                {
                    turnStarted = false;
                    myTurn = true;
                    markedCells = new Vector();
                }
                clearScreen();
                enemyBoard.draw();
                redrawField(true);
                // Shows how many shots are left to mark: with shotsLeft 5 and two cells marked it
                // shows 3.
                if (gameMode == 1) showMessage(Strings.SHOTS[Main.language] + (shotsLeft - markedCells.size()));
                // In network games the chat covers the message strip once there are messages.
                if (connectionType >= 2 && chatLog.count > 0) drawChat();
                break;

            case 4:
                // The opponent's turn is shown on the player's own board, where the opponent's
                // shots land.
                myTurn = false;
                clearScreen();
                ownBoard.draw();
                redrawField(false);
                showMessage(Strings.WAIT_OPPONENT_SHOT[Main.language]);
                if (connectionType >= 2 && chatLog.count > 0) drawChat();
                break;

            case 8:
            case 10:
            case 11:
            case 14:
            case 17:
            case 24:
                // Each menu state redraws from menuItems and selectedIndex, with the list centred.
                showMenu(menuItems, selectedIndex, 0, true);
                break;

            case 12:
                showList(listItems, selectedIndex, 0, true);
                break;

            case 13:
                // The deadline restarts on every redraw of the result, so a repaint request during
                // state 13 puts off the automatic step by another 1200 ms.
                turnTime = System.currentTimeMillis() + 1200L;
                clearScreen();
                (myTurn ? enemyBoard : ownBoard).draw();
                redrawField(false);
                showMessage(resultText());
                break;

            case 28:
            case 45:
                showQuestion(question);
                break;

            case 6:
            case 7:
            case 9:
            case 15:
            case 16:
            case 21:
                clearScreen();
                showMessage(message);
                break;

            case 36:
            case 37:
                clearScreen();
                // State 36 shows the nickname received from the server; state 37 shows the
                // connection error.
                showMessage((screenState == 36) ? Strings.NICK_PREFIX[Main.language] + Main.instance.connection.nickname : Strings.SERVER_CONNECT_ERROR[Main.language]);
                break;

            case 38:
                clearScreen();
                showMessage(Strings.SERVER_CREATED[Main.language] + Strings.RANK_NAMES_BILINGUAL[Main.language][gameMode] + "\r" + Strings.WAITING_CLIENT[Main.language]);
                break;

            case 39:
                clearScreen();
                // Shows the server error through the code version, which also switches to state
                // 21, where any key leads to the main menu.
                showMessage(12);
                break;

            case 20:
                showScore();
                break;

            case 22:
                drawSettings();
                break;

            case 25:
                clearScreen();
                // Nickname entry: the heading at y 70, then the text field paints itself.
                Main.instance.textRenderer.drawLabel(Strings.NICK_MENU[1][Main.language], buffer, 70, width, 0x2C26A4);
                nameInput.paint(bufferGraphics);
                repaint();
                break;

            case 26:
                clearScreen();
                help.drawLines(buffer, bufferGraphics, helpPage);
                // Page counter at the bottom left, one-based: the second of five pages reads
                // "2/5".
                Main.instance.textRenderer.drawText((helpPage + 1) + "/" + help.pageCount, buffer, 1, height - Main.instance.font.height - 2);
                repaint();
                break;

            default:
                // States without a picture of their own (18 among them) leave the buffer as it is
                // and only repaint.
                repaint();
        }
    }

    private void clearScreen()
    {
        bufferGraphics.setClip(0, 0, width, height);
        bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Выводит поле (fieldImage) в буфер; с курсором — ещё курсор и отмеченные клетки.
     */
    public final void redrawField(boolean cursor)
    {
        // The field image is copied first, so the marks and the cursor drawn next appear on top of
        // it.
        bufferGraphics.setClip(0, 0, width, height);
        bufferGraphics.drawImage(fieldImage, fieldX, fieldY, Graphics.TOP | Graphics.LEFT);

        if (cursor)
        {
            if (markedCells != null)
            {
                for (int i = 0; i < markedCells.size(); i++)
                {
                    Point p = (Point)markedCells.elementAt(i);
                    // Points hold (row, column), so p.y gives the horizontal offset and p.x the
                    // vertical one. The extra pixel places the mark inside the cell border.
                    markTiles.drawFrame(bufferGraphics, 10, fieldX + 1 + cellSize * p.y, fieldY + 1 + cellSize * p.x);
                }
            }
            bufferGraphics.setColor(0xFFFF00);
            // Yellow cursor frame around the cell.
            bufferGraphics.drawRect(fieldX + cellSize * cursorX, fieldY + cellSize * cursorY, cellSize, cellSize);
        }
        repaint();
    }

    /**
     * Меню по центру экрана: выбранный пункт на красном фоне.
     */
    public final void showMenu(String[] items, int selected, int top, boolean clear)
    {
        // Stores the items and selection, so later redraws of the same state show the same menu.
        menuItems = items;
        selectedIndex = selected;
        if (clear)
        {
            clearScreen();
        }

        // For example, with a 12-pixel font and five items, step is 20, the block is 100 pixels
        // high and on a 208-pixel screen the first line sits at y 54.
        int step = Main.instance.font.height + 8;
        // Items before top are left out of both the drawing and the height used for centring.
        int y = (height - step * (items.length - top)) / 2;
        for (int i = top; i < items.length; i++)
        {
            Main.instance.textRenderer.drawLabel(items[i], buffer, y, width, (i == selected) ? 0xC03020 : 0x2C26A4);
            y += step;
        }
        repaint();
    }

    /**
     * Список с левого края: устройства Bluetooth, игры на сервере.
     */
    public final void showList(String[] items, int selected, int top, boolean clear)
    {
        selectedIndex = selected;
        if (clear)
        {
            clearScreen();
        }

        // На игровом сервере рядом с игрой её создатель: аватар по ключу itemUrls из images.
        boolean avatars = connectionType == 3 && itemUrls != null;
        // Rows with avatars are 36 pixels high, so the pictures fit; other rows are one font line
        // plus 8.
        int step = avatars ? 36 : Main.instance.font.height + 8;
        int y = 4;
        // Only rows that fit above the bottom edge are drawn, so later items are not shown even
        // when selected.
        for (int i = top; i < items.length && y + step < height; i++)
        {
            Main.instance.textRenderer.drawFramedLabel(items[i], buffer, 0, 2, y, width, (i == selected) ? 0xC03020 : 0x2C26A4);
            Image picture = null;
            try
            {
                // A missing key, an encoding error or an image that is not in the store all leave
                // the row without a picture.
                if (avatars) picture = images.getImage(itemUrls[i].getBytes("UTF-8"));
            }
            catch (Exception e) {}
            if (picture != null) bufferGraphics.drawImage(picture, width - 2, y, Graphics.TOP | Graphics.RIGHT);
            y += step;
        }
        repaint();
    }

    /**
     * Сообщение в полосе под полем.
     */
    public final void showMessage(String text)
    {
        // Stored so that a later redraw of a message state shows this text again.
        message = text;
        bufferGraphics.setClip(0, 0, width, height);
        bufferGraphics.setColor(Main.instance.backgroundColor);
        // Clears the strip from messageY to the bottom before the new text is drawn, so no longer
        // text shows through.
        bufferGraphics.fillRect(0, messageY, width, height - messageY);
        Main.instance.textRenderer.drawWrapped(text, buffer, 1, messageY, (byte)0, 0, width, 0);
        repaint();
    }

    /**
     * Сообщение о событии соединения по его коду; клавиша ведёт в главное меню.
     */
    public final void showMessage(int code)
    {
        // State 21 makes the next key lead to the main menu.
        screenState = 21;
        // The default covers codes that have no case of their own.
        String[] text = Strings.SERVER_ERROR;
        switch (code)
        {
            case 0: text = Strings.YOU_LEFT_WAIT; break;
            case 1: text = Strings.OPPONENT_LEFT; break;
            case 3: text = Strings.DEVICE_SEARCH_ERROR; break;
            case 4: text = Strings.TURN_ON_BLUETOOTH; break;
            case 5: text = Strings.SERVER_CONNECT_ERROR; break;
            case 7: text = Strings.GAME_SERVERS_NOT_FOUND; break;
            case 12: text = Strings.SERVER_ERROR; break;
            case 13: text = Strings.YOU_LEFT; break;
        }
        showMessage(text[Main.language]);
    }

    /**
     * Событие соединения: сообщение, затем по клавише главное меню.
     */
    public final void handleEvent(int request)
    {
        // Routes connection events through the code version of showMessage, so each one ends in
        // state 21.
        showMessage(request);
    }

    /**
     * Вопрос с ответами Да (левая софт-клавиша или 1) и Нет (правая или 3).
     */
    public final void showQuestion(String text)
    {
        // Stored for the redraws of states 28 and 45.
        question = text;
        showMessage(text);
        int y = height - Main.instance.font.height - 3;
        // Yes sits at the left of the bottom line, No is placed by alignment 2 on the same line.
        Main.instance.textRenderer.drawFramedLabel(Strings.YES[Main.language], buffer, 0, 0, y, width, 0x2C26A4);
        Main.instance.textRenderer.drawFramedLabel(Strings.NO[Main.language], buffer, 2, 0, y, width, 0x2C26A4);
        repaint();
    }

    protected final void keyPressed(int keyCode)
    {
        // Keys pressed while a menu is loading are dropped completely, not queued.
        if (menuLoading) return;
        // translateKey turns the device key into a code that matchKey compares. Codes 100 to 400
        // move, 1000 and 2000 are the soft keys, 10000 fires and 10 is the '0' key.
        int key = translateKey(keyCode);

        // Same lock as run, so a state change never happens in the middle of a drawing pass.
        synchronized (this)
        {
            switch (screenState)
            {
                case 0:
                case 1:
                    placementKey(key);
                    break;

                case 3:
                    if (matchKey(key, 1000) || matchKey(key, 2000)) openGameMenu();
                    else if (matchKey(key, 10000)) fire();
                    else
                    {
                        moveCursor(key);
                        // In network games every cursor step goes to the opponent as {1, 2,
                        // column, row}.
                        if (connectionType >= 2) send(new byte[] {1, 2, (byte)cursorX, (byte)cursorY});
                    }
                    break;

                case 2:
                case 4:
                    if (matchKey(key, 1000) || matchKey(key, 2000)) openGameMenu();
                    break;

                case 6:
                case 36:
                case 37:
                    // Ник, полученный потоком сервера, становится ником игрока, когда игрок его увидел.
                    if (screenState == 36) playerName = Main.instance.connection.nickname;
                    // In states 36 and 37 any key returns to settings. Waiting state 6 is left
                    // only with a soft key.
                    if (screenState != 6 || matchKey(key, 1000) || matchKey(key, 2000)) openSettings(returnState);
                    break;

                case 7:
                case 15:
                case 38:
                    // Cancelling any of these waits leaves the network game.
                    if (matchKey(key, 1000) || matchKey(key, 2000)) leave();
                    break;

                case 45:
                    // Left soft key switches the midlet to screen 2. The right soft key sets the
                    // connection thread to state 13 and shows the waiting-for-client screen 38.
                    if (matchKey(key, 1000)) Main.instance.switchScreen(2);
                    else if (matchKey(key, 2000))
                    {
                        Main.instance.connection.state = 13;
                        screenState = 38;
                    }
                    break;

                case 12:
                    if (matchKey(key, 1000) || matchKey(key, 2000))
                    {
                        // The break skips the needsRepaint below, which is fine because openMenu
                        // sets it.
                        openMenu(10, Strings.MAIN_MENU_ITEMS);
                        break;
                    }
                    else if (matchKey(key, 10000)) join();
                    else if (matchKey(key, 100) && selectedIndex > 0) selectedIndex--;
                    else if (matchKey(key, 200) && selectedIndex < listItems.length - 1) selectedIndex++;
                    needsRepaint = true;
                    break;

                case 16:
                    // After the opponent refuses, any key leads to the main menu.
                    openMenu(10, Strings.MAIN_MENU_ITEMS);
                    break;

                case 28:
                    if (matchKey(key, 1000)) playAgain();
                    else if (matchKey(key, 2000))
                    {
                        // Declining a new game sends answer 2 before leaving.
                        reply(2);
                        leave();
                    }
                    break;

                case 8:
                case 10:
                case 11:
                case 14:
                case 17:
                case 24:
                    if (matchKey(key, 10000))
                    {
                        // The break skips needsRepaint, because menuSelect sets up whatever it
                        // needs.
                        menuSelect();
                        break;
                    }
                    // Wraps around: with five items, moving up from 0 gives (0 + 5 - 1) % 5 = 4.
                    if (matchKey(key, 100)) selectedIndex = (selectedIndex + menuItems.length - 1) % menuItems.length;
                    else if (matchKey(key, 200)) selectedIndex = (selectedIndex + 1) % menuItems.length;
                    needsRepaint = true;
                    break;

                case 13:
                    // Any key skips the remaining delay of the result screen. At the end of a game
                    // it is the only way on.
                    afterResult();
                    break;

                case 19:
                    // Any key closes the view of the player's own field.
                    backToGame();
                    break;

                case 20:
                case 21:
                    openMenu(10, Strings.MAIN_MENU_ITEMS);
                    break;

                case 22:
                    settingsKey(key);
                    break;

                case 25:
                    // Цифры 1 и 3 пишут буквы, поэтому ник подтверждают только софт-клавиши.
                    if (key >= 11000)
                    {
                        // Saves the name, makes sure the server thread exists, hands it the avatar
                        // as the request body and waits in state 6 for the answer. avatarBytes may
                        // give null.
                        playerName = nameInput.getText();
                        try
                        {
                            nameStore.saveRecord(playerName.getBytes("UTF-8"));
                        }
                        catch (Exception e) {}
                        ensureConnection();
                        Main.instance.connection.requestBody = avatarBytes();
                        Main.instance.connection.enterSyncState();
                        screenState = 6;
                        message = Strings.CONNECTING_INTERNET[Main.language];
                    }
                    else nameInput.handleKey(keyCode, key);
                    needsRepaint = true;
                    break;

                case 26:
                    if (matchKey(key, 1000) || matchKey(key, 2000)) goBack();
                    else if ((matchKey(key, 10000) || matchKey(key, 200) || matchKey(key, 400)) && helpPage < help.pageCount - 1) helpPage++;
                    else if ((matchKey(key, 100) || matchKey(key, 300)) && helpPage > 0) helpPage--;
                    needsRepaint = true;
                    break;
            }
        }
    }

    private void openMenu(int state, String[] items)
    {
        // Resets the selection to the first item. Non-menu states 19, 20 and 22 pass null items.
        screenState = state;
        menuItems = items;
        selectedIndex = 0;
        needsRepaint = true;
    }

    private void menuSelect()
    {
        int item = selectedIndex;
        switch (screenState)
        {
            // Main menu: 0 new game, 1 settings, 2 records, 3 help; any other item exits the
            // midlet.
            case 10:
                if (item == 0) openMenu(11, Strings.MODE_ITEMS);
                else if (item == 1) openSettings(10);
                else if (item == 2) openMenu(20, null);
                else if (item == 3) openHelp(10);
                else Main.instance.exitApp();
                break;

            // Mode menu: items 0 and 1 are the modes against the phone and go straight to the rank
            // menu. 2 is Bluetooth, 3 the game server, 4 loads a saved game, and any other item
            // goes back.
            case 11:
                if (item < 2)
                {
                    connectionType = item;
                    openMenu(14, Strings.RANK_NAMES);
                }
                else if (item == 2 && Main.instance.bluetooth == null) showMessage(Strings.TURN_ON_BLUETOOTH[Main.language]);
                else if (item == 2 || item == 3)
                {
                    connectionType = item;
                    // The server game needs a live server thread before anything is created or
                    // searched.
                    if (item == 3) ensureConnection();
                    openMenu(8, Strings.CREATE_MENU_ITEMS);
                }
                else if (item == 4) loadGame();
                else openMenu(10, Strings.MAIN_MENU_ITEMS);
                break;

            case 8:
                // Remembered for createGame: 0 creates a game, 1 joins one, and 2 goes back.
                createChoice = item;
                if (item == 2) openMenu(11, Strings.MODE_ITEMS);
                else if (item == 0 || connectionType == 3) openMenu(14, Strings.RANK_NAMES);
                else
                {
                    screenState = 9;
                    showMessage(Strings.TRYING_CONNECT[Main.language]);
                    Main.instance.bluetooth.search();
                }
                break;

            case 14:
                // Rank item 3 goes back. Other ranks start a game against the phone or create a
                // network game.
                if (item == 3) openMenu(11, Strings.MODE_ITEMS);
                else if (connectionType < 2) startGame(item);
                else createGame(item);
                break;

            case 17:
                // In network games item 0 opens the chat text box and leaves this screen.
                if (item == 0 && connectionType >= 2)
                {
                    Main.instance.display.setCurrent(Main.instance.textBox);
                    return;
                }
                // Local save. Item 0 matches none of the branches below, so after saving the game
                // continues through backToGame.
                if (item == 0) saveGame();
                // In network games item 4 leaves the match. In local games item 4 only returns to
                // the main menu.
                if (item == 4 && connectionType >= 2)
                {
                    leave();
                    return;
                }
                if (item == 1) openMenu(19, null);
                else if (item == 2) openSettings(17);
                else if (item == 3) openHelp(17);
                else if (item == 4) openMenu(10, Strings.MAIN_MENU_ITEMS);
                else backToGame();
                break;

            case 24:
                avatarSelect();
                break;
        }
    }

    // ────────────────────────────── игра с телефоном ──────────────────────────────

    /**
     * Новая игра против телефона в звании rank: флот телефона расставлен, свой — на расстановке.
     */
    private void startGame(int rank)
    {
        // gameMode and gameType both become the chosen rank; counters are reset before the boards
        // are created.
        gameMode = rank;
        gameType = rank;
        turnOrder = 0;
        scheduleCleanup();
        ownBoard = new Board(true, gameMode);
        enemyBoard = new Board(false, gameMode);
        // The phone's fleet is placed at random at once, and the player's fleet is then placed at
        // random as a starting layout.
        enemyBoard.placePieces(null);
        startPlacement(0, true);
    }

    /**
     * Расстановка своего флота; с autoPlace корабли сначала расставляются случайно.
     */
    public final void startPlacement(int state, boolean autoPlace)
    {
        // In network games any earlier enemy fleet is dropped, so the game waits in state 2 until
        // the opponent's new fleet is applied.
        if (connectionType >= 2)
        {
            scheduleCleanup();
            enemyBoard = null;
        }
        if (autoPlace) ownBoard.placePieces(null);
        screenState = state;
        cursorX = 0;
        cursorY = 0;
        markedCells = new Vector();
        needsRepaint = true;
    }

    /**
     * Состояние 0: курсор по своему полю, огонь берёт корабль, '0' расставляет заново, софт-клавиша
     * начинает бой. Состояние 1: стрелки двигают взятый корабль, огонь ставит его, если можно.
     */
    private void placementKey(int key)
    {
        if (screenState == 0)
        {
            // Against the phone, a soft key ends placement and the player fires first.
            if ((matchKey(key, 1000) || matchKey(key, 2000)) && connectionType < 2)
            {
                myTurn = true;
                beginTurn(true);
            }
            else if (matchKey(key, 1000) || matchKey(key, 2000))
            {
                // Свой флот уходит противнику; бой начинается, когда расставлены оба флота.
                send(concat(new byte[] {1, 0}, fleetBytes(ownBoard)));
                // An idle server connection (state 0) is moved to state 8.
                if (connectionType == 3 && Main.instance.connection.state == 0) Main.instance.connection.state = 8;
                // With no enemy fleet yet, the game waits in state 2. Otherwise the side with
                // turnOrder 0 fires first.
                if (enemyBoard == null) screenState = 2;
                else
                {
                    turnStarted = turnOrder == 0;
                    screenState = (turnOrder == 0) ? 3 : 4;
                }
            }
            else if (matchKey(key, 10000))
            {
                // Only a cell value below 20 is taken as a ship index into pieces. The ship is
                // lifted off the grid and the game enters moving state 1.
                int id = ownBoard.cells[cursorY][cursorX];
                if (id < 20)
                {
                    selectedIndex = id;
                    ownBoard.eraseCells(id);
                    screenState = 1;
                }
            }
            else if (matchKey(key, 10))
            {
                // Только свой флот заново: флот противника, если уже пришёл, остаётся.
                ownBoard = new Board(true, gameMode);
                ownBoard.placePieces(null);
            }
            else moveCursor(key);
        }
        else
        {
            // The ship being moved; its x is the row and y the column of its first cell.
            Ship ship = (Ship)ownBoard.pieces.elementAt(selectedIndex);
            if (matchKey(key, 10000))
            {
                // A ship that cannot stand here stays picked up, and state 1 goes on.
                if (ownBoard.canPlace(ship, ship.x, ship.y, true))
                {
                    ownBoard.restorePiece(selectedIndex, selectedIndex);
                    screenState = 0;
                }
            }
            else
            {
                // Codes 200 and 100 change the row by one, codes 400 and 300 change the column.
                int x = ship.x + (matchKey(key, 200) ? 1 : matchKey(key, 100) ? -1 : 0);
                int y = ship.y + (matchKey(key, 400) ? 1 : matchKey(key, 300) ? -1 : 0);
                // Keeps the whole ship on the grid. A horizontal ship of length 4 may start at
                // column 6 (6 + 4 = 10) but not at column 7.
                if (x >= 0 && y >= 0 && x + (ship.horizontal ? 1 : ship.length) <= 10 && y + (ship.horizontal ? ship.length : 1) <= 10)
                {
                    ship.x = x;
                    ship.y = y;
                    // The cursor follows the ship's first cell; the column goes to cursorX and the
                    // row to cursorY.
                    cursorX = y;
                    cursorY = x;
                }
            }
        }
        needsRepaint = true;
    }

    private void moveCursor(int key)
    {
        // One step per key, clamped to 0..9 on each axis.
        if (matchKey(key, 100) && cursorY > 0) cursorY--;
        else if (matchKey(key, 200) && cursorY < 9) cursorY++;
        else if (matchKey(key, 300) && cursorX > 0) cursorX--;
        else if (matchKey(key, 400) && cursorX < 9) cursorX++;
        needsRepaint = true;
    }

    /**
     * Начало хода. В звании адмирала флот того, кто ходит, сначала сдвигается, и на поле остаются
     * отметки, откуда ушли корабли.
     */
    public final void beginTurn(boolean mine)
    {
        // The fleet of the side that is about to move.
        Board fleet = mine ? ownBoard : enemyBoard;
        // Admiral rank only. Against the phone either fleet shifts here; in network games only the
        // player's own fleet does.
        if (gameMode == 2 && (mine || connectionType < 2))
        {
            // One slot per ship. A slot left null means that ship did not move.
            fleet.markers = new Point[fleet.pieces.size()];
            fleet.shiftPieces();
            if (connectionType >= 2)
            {
                // Two bytes per ship, row then column of the old place, or -1 for a ship that did
                // not move.
                byte[] moves = new byte[fleet.markers.length * 2];
                for (int i = 0; i < fleet.markers.length; i++)
                {
                    moves[2 * i] = (byte)((fleet.markers[i] == null) ? -1 : fleet.markers[i].x);
                    moves[2 * i + 1] = (byte)((fleet.markers[i] == null) ? -1 : fleet.markers[i].y);
                }
                // With n ships the packet is 1 + 5n + 2n bytes, so four ships give 29.
                send(concat(new byte[] {2}, concat(fleetBytes(fleet), moves)));
            }
        }
        myTurn = mine;
        turnStarted = mine;
        screenState = mine ? 3 : 4;
        // The next move (the phone's, or the player's first redraw) waits 700 ms.
        turnTime = System.currentTimeMillis() + 700L;
        needsRepaint = true;
    }

    /**
     * Выстрел игрока по клетке под курсором. В звании капитана клетка только отмечается, а залп
     * уходит, когда отмечено shotsLeft клеток.
     */
    private void fire()
    {
        int row = cursorY;
        int col = cursorX;
        // Cells already shot are ignored, so the same cell cannot be fired at twice.
        if (enemyBoard.isShot(row, col)) return;

        int best;
        int hits = 0;
        if (gameMode == 1)
        {
            for (int i = 0; i < markedCells.size(); i++)
            {
                Point p = (Point)markedCells.elementAt(i);
                if (p.x == row && p.y == col)
                {
                    // Pressing fire on a cell already marked removes the mark. The opponent is
                    // told the index that was removed.
                    markedCells.removeElementAt(i);
                    if (connectionType >= 2) send(new byte[] {1, 3, 1, (byte)i});
                    needsRepaint = true;
                    return;
                }
            }
            markedCells.addElement(new Point(row, col));
            // The new mark goes to the opponent with the column first.
            if (connectionType >= 2) send(new byte[] {1, 3, 0, (byte)col, (byte)row});
            needsRepaint = true;
            // Nothing is fired until the marks reach shotsLeft.
            if (markedCells.size() < shotsLeft) return;

            // best keeps the highest attack result. Results from 0 up count as hits, and 1 is
            // treated as a sunk ship.
            best = -1;
            // Packet layout {1, 1, count, row, column, ...}: three marks give 9 bytes.
            byte[] shots = new byte[3 + 2 * markedCells.size()];
            for (int i = 0; i < markedCells.size(); i++)
            {
                Point p = (Point)markedCells.elementAt(i);
                shots[3 + 2 * i] = (byte)p.x;
                shots[4 + 2 * i] = (byte)p.y;
                int r = enemyBoard.attack(p.x, p.y);
                if (r >= 0) hits++;
                if (r > best) best = r;
            }
            shotCount += markedCells.size();
            markedCells = new Vector();
            shots[0] = 1;
            shots[1] = 1;
            // For 9 bytes the count is (9 - 3) / 2 = 3.
            shots[2] = (byte)((shots.length - 3) / 2);
            if (connectionType >= 2) send(shots);
        }
        else
        {
            // Ranks without salvos fire one shot at the cursor cell.
            best = enemyBoard.attack(row, col);
            if (best >= 0) hits++;
            shotCount++;
            if (connectionType >= 2) send(new byte[] {1, 1, 1, (byte)row, (byte)col});
        }
        hitCount += hits;
        if (connectionType == 3)
        {
            // Ход для сервера: клетка под курсором, попадания, выстрелы хода, лучший итог.
            Main.instance.connection.moveArgs = new int[] {row, col, hits, (gameMode == 1) ? shotsLeft : 1, best};
            Main.instance.connection.moveReady = true;
        }

        // A miss. For a captain an empty salvo may also end the game, which gives code 4.
        if (best < 0)
        {
            resultCode = 0;
            if (gameMode == 1 && salvoMissed()) resultCode = 4;
        }
        else
        {
            missCount = 0;
            // A sunk ship gives 2, or 6 when every enemy ship is sunk; any other hit gives 1.
            resultCode = (best == 1) ? (enemyBoard.allSunk() ? 6 : 2) : 1;
        }
        showResult();
    }

    /**
     * Залп без попаданий стоит выстрела, а при одном выстреле считается промахом; пятый такой
     * залп подряд заканчивает игру.
     */
    private boolean salvoMissed()
    {
        // Starting from 5, four empty salvos bring shotsLeft to 1, and five more then end the
        // game. A hit resets only missCount.
        if (shotsLeft > 1) shotsLeft--;
        else missCount++;
        return missCount == 5;
    }

    /**
     * Ход телефона по своему полю, по тем же правилам, что Main.handlePacket применяет к выстрелам
     * противника.
     */
    private void phoneTurn()
    {
        // Against the phone, the phone fires at the player's board under the same rules.
        int best = -1;
        if (gameMode == 1)
        {
            // The phone fires a full salvo of shotsLeft cells, and best keeps the highest result.
            int[] hit = ownBoard.suggestCells(shotsLeft);
            for (int i = 0; i < hit.length; i++)
            {
                if (hit[i] > best) best = hit[i];
            }
        }
        else
        {
            best = ownBoard.pickMove();
        }
        // Игрок видит выстрел телефона на своём поле, прежде чем ход перейдёт.
        ownBoard.draw();
        redrawField(false);
        try {Thread.sleep(600L);} catch (Exception e) {}

        if (best < 0)
        {
            // The phone ran out of empty salvos. With myTurn false, code 4 reads as the player's
            // victory.
            if (gameMode == 1 && salvoMissed())
            {
                resultCode = 4;
                showResult();
                return;
            }
            if (gameMode == 2)
            {
                ownBoard.eraseCells(22);
                screenState = 18;
            }
            beginTurn(true);
        }
        else
        {
            missCount = 0;
            // A sunk ship of the player's gives 3, or 5 when the whole fleet is lost.
            if (best == 1)
            {
                resultCode = ownBoard.allSunk() ? 5 : 3;
                showResult();
            }
            else if (gameMode == 1 || connectionType == 1)
            {
                beginTurn(true);
            }
            else
            {
                // Otherwise the phone keeps the turn. State 4 stays, so run fires again after 700
                // ms.
                turnTime = System.currentTimeMillis() + 700L;
                needsRepaint = true;
            }
        }
    }

    private void showResult()
    {
        // The result screen stays 1200 ms before run moves on.
        screenState = 13;
        turnTime = System.currentTimeMillis() + 1200L;
        needsRepaint = true;
    }

    private boolean gameOver()
    {
        // Codes 4, 5 and 6 end the game.
        return resultCode >= 4;
    }

    private String resultText()
    {
        int l = Main.language;
        switch (resultCode)
        {
            case 0: return Strings.MISSED[l];
            // The "shoot again" line is added only where shootsAgain allows another shot.
            case 1: return Strings.GREAT_SHOT[l] + (shootsAgain() ? "\r" + Strings.SHOOT_AGAIN[l] : "");
            case 2: return Strings.ENEMY_SHIP_SUNK[l] + "\r" + Strings.HOLD_ON[l];
            case 3: return Strings.SHIP_SUNK[l];
            // Code 4 belongs to whoever just fired: if the player ran out of salvos it is a
            // defeat, if the phone did it is a victory.
            case 4: return myTurn ? Strings.DEFEAT[l] : Strings.VICTORY[l];
            case 5: return Strings.DEFEAT[l];
            default: return Strings.VICTORY[l];
        }
    }

    /**
     * Попавший стреляет ещё, кроме залпов капитана и пошаговой игры.
     */
    private boolean shootsAgain()
    {
        // A captain's salvo or a turn-based game always passes the turn after firing.
        return gameMode != 1 && connectionType != 1;
    }

    /**
     * После итога выстрела: конец игры записывается в рекорды и ведёт в главное меню; попавший
     * стреляет ещё, иначе ход переходит.
     */
    private void afterResult()
    {
        if (gameOver())
        {
            // The player wins by sinking the enemy fleet or when the opponent runs out of salvos.
            updateScore(resultCode == 6 || (resultCode == 4 && !myTurn));
            // A local game ends in the main menu. A network game asks about a new game, showing
            // the result as the question.
            if (connectionType < 2) openMenu(10, Strings.MAIN_MENU_ITEMS);
            else
            {
                screenState = 28;
                question = resultText();
                needsRepaint = true;
            }
        }
        else if (resultCode != 0 && shootsAgain())
        {
            // The same side fires again; turnStarted makes the player's turn start with no marks.
            turnStarted = myTurn;
            screenState = myTurn ? 3 : 4;
            turnTime = System.currentTimeMillis() + 700L;
            needsRepaint = true;
        }
        else
        {
            // The turn passes to the other side, which in admiral rank also shifts that side's
            // fleet.
            beginTurn(!myTurn);
        }
    }

    private void openGameMenu()
    {
        openMenu(17, Strings.GAME_MENU_ITEMS);
    }

    private void backToGame()
    {
        // No enemy fleet yet means the game is still waiting for the opponent's placement.
        screenState = (enemyBoard == null) ? 2 : myTurn ? 3 : 4;
        needsRepaint = true;
    }

    // ────────────────────────────── сохранение и рекорды ──────────────────────────────

    /**
     * Сохраняет игру против телефона в Main.saveItem: оба поля с кораблями и отметками, чей ход,
     * звание и счётчики.
     */
    private void saveGame()
    {
        // The field order must match loadGame exactly. Any failure leaves the previous save in
        // place.
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(gameMode);
            out.writeInt(connectionType);
            out.writeBoolean(myTurn);
            out.writeInt(shotsLeft);
            out.writeInt(missCount);
            out.writeInt(hitCount);
            out.writeInt(shotCount);
            writeBoard(out, ownBoard);
            writeBoard(out, enemyBoard);
            Main.instance.saveItem.saveRecord(bytes.toByteArray());
        }
        catch (Exception e) {}
    }

    private static void writeBoard(DataOutputStream out, Board board) throws Exception
    {
        // Writes cells[x][y] for all size × size cells, then the ships, then the selected points.
        // Counts take one byte each, and since readBoard reads them back signed they round-trip
        // only up to 127.
        for (int x = 0; x < board.size; x++)
        {
            for (int y = 0; y < board.size; y++) out.writeByte(board.cells[x][y]);
        }
        out.writeByte(board.pieces.size());
        for (int i = 0; i < board.pieces.size(); i++)
        {
            Ship s = (Ship)board.pieces.elementAt(i);
            out.writeByte(s.x);
            out.writeByte(s.y);
            out.writeByte(s.length);
            out.writeBoolean(s.horizontal);
            out.writeBoolean(s.alive);
            for (int c = 0; c < s.length; c++) out.writeByte(s.cells[c]);
        }
        out.writeByte(board.selected.size());
        for (int i = 0; i < board.selected.size(); i++)
        {
            Point p = (Point)board.selected.elementAt(i);
            out.writeByte(p.x);
            out.writeByte(p.y);
        }
    }

    /**
     * Reads the layout of writeBoard into a freshly created board, appending ships and points to
     * what the board already holds.
     */
    private static void readBoard(DataInputStream in, Board board) throws Exception
    {
        for (int x = 0; x < board.size; x++)
        {
            for (int y = 0; y < board.size; y++) board.cells[x][y] = in.readByte();
        }
        int count = in.readByte();
        for (int i = 0; i < count; i++)
        {
            // Java evaluates the constructor arguments from left to right, so the bytes are read
            // in the order writeBoard wrote them. The loop index becomes the ship's id.
            Ship s = new Ship(in.readByte(), in.readByte(), in.readByte(), in.readBoolean(), i);
            s.alive = in.readBoolean();
            for (int c = 0; c < s.length; c++) s.cells[c] = in.readByte();
            board.pieces.addElement(s);
        }
        count = in.readByte();
        for (int i = 0; i < count; i++) board.selected.addElement(new Point(in.readByte(), in.readByte()));
    }

    /**
     * ЗАГРУЗИТЬ ИГРУ: продолжает сохранённую игру с того места, где она была сохранена.
     */
    private void loadGame()
    {
        byte[] data = Main.instance.saveItem.loadRecord();
        // With no saved game the player only gets a message and stays in the mode menu.
        if (data == null)
        {
            showMessage(Strings.MODE_UNAVAILABLE[Main.language]);
            return;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            gameMode = in.readInt();
            connectionType = in.readInt();
            myTurn = in.readBoolean();
            shotsLeft = in.readInt();
            missCount = in.readInt();
            hitCount = in.readInt();
            shotCount = in.readInt();
            ownBoard = new Board(true, gameMode);
            readBoard(in, ownBoard);
            enemyBoard = new Board(false, gameMode);
            readBoard(in, enemyBoard);
        }
        catch (Exception e)
        {
            showMessage(Strings.MODE_UNAVAILABLE[Main.language]);
            return;
        }
        // The game resumes where it was saved: the player's turn in state 3, or the phone's in
        // state 4 after 700 ms.
        markedCells = new Vector();
        turnStarted = myTurn;
        turnTime = System.currentTimeMillis() + 700L;
        backToGame();
    }

    /**
     * Рекорды из Main.scoreItem: сыграно, выиграно, выстрелов, попаданий, лучшая меткость в
     * процентах.
     */
    private int[] readScore()
    {
        // Five ints; a missing record gives all zeros, and a truncated one keeps what was read,
        // leaving the rest at zero.
        int[] score = new int[5];
        byte[] data = Main.instance.scoreItem.loadRecord();
        if (data == null) return score;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < score.length; i++) score[i] = in.readInt();
        }
        catch (Exception e) {}
        return score;
    }

    private void updateScore(boolean won)
    {
        int[] score = readScore();
        score[0]++;
        if (won) score[1]++;
        score[2] += shotCount;
        score[3] += hitCount;
        // Best accuracy is a whole percentage: 17 hits from 50 shots give 34.
        if (shotCount > 0 && hitCount * 100 / shotCount > score[4]) score[4] = hitCount * 100 / shotCount;
        level = score[1];
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < score.length; i++) out.writeInt(score[i]);
            Main.instance.scoreItem.saveRecord(bytes.toByteArray());
        }
        catch (Exception e) {}
    }

    private void showScore()
    {
        int[] score = readScore();
        int l = Main.language;
        // Average accuracy is computed over all games and shows 0 when nothing has been fired yet.
        String text = Strings.BEST_ACCURACY[l] + score[4] + "%\r"
            + Strings.MIDDLE_ACCURACY[l] + (score[2] > 0 ? score[3] * 100 / score[2] : 0) + "%\r"
            + Strings.GAMES_PLAYED[l] + score[0] + "\r"
            + Strings.WINS[l] + score[1] + "\r"
            + Strings.SHOTS[l] + score[2] + "\r"
            + Strings.ACCURACY_SHOTS[l] + score[3];
        clearScreen();
        Main.instance.textRenderer.drawWrapped(text, buffer, 0, 20, (byte)0, 4, width, 4);
        repaint();
    }

    // ────────────────────────────── связь ──────────────────────────────

    private static byte[] concat(byte[] head, byte[] tail)
    {
        byte[] data = new byte[head.length + tail.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(tail, 0, data, head.length, tail.length);
        return data;
    }

    /**
     * Флот по 5 байт на корабль: строка, столбец, длина, 1 — горизонтальный, 1 — на плаву.
     */
    private static byte[] fleetBytes(Board board)
    {
        // A ship at row 2, column 5, length 3, horizontal and afloat gives {2, 5, 3, 1, 1}.
        byte[] data = new byte[board.pieces.size() * 5];
        for (int i = 0; i < board.pieces.size(); i++)
        {
            Ship s = (Ship)board.pieces.elementAt(i);
            data[5 * i] = (byte)s.x;
            data[5 * i + 1] = (byte)s.y;
            data[5 * i + 2] = (byte)s.length;
            data[5 * i + 3] = (byte)(s.horizontal ? 1 : 0);
            data[5 * i + 4] = (byte)(s.alive ? 1 : 0);
        }
        return data;
    }

    /**
     * Пакет противнику: по Bluetooth через Main.queueOutgoing, на игровой сервер через GameSyncThread.
     */
    private void send(byte[] data)
    {
        // Bluetooth is type 2; every other type goes to the server thread, so callers send only
        // when connectionType is 2 or more.
        if (connectionType == 2) Main.instance.queueOutgoing(data);
        else Main.instance.connection.queueOutgoing(data);
    }

    /**
     * Ответ на вопрос о новой игре (2 — нет, 3 — да); по Bluetooth он идёт на 50 больше и сразу,
     * потому что после отказа связь закрывается.
     */
    private void reply(int request)
    {
        // On Bluetooth the answer skips the queue and goes out at once, plus 50: yes (3) is sent
        // as 53.
        if (connectionType == 2)
        {
            try
            {
                Main.instance.bluetooth.send(new byte[] {0, (byte)(request + 50)});
            }
            catch (Exception e) {}
        }
        else send(new byte[] {0, (byte)request});
    }

    /**
     * Да на вопрос о новой игре: если противник уже согласился, начинается новая партия, иначе
     * ждём его ответа.
     */
    private void playAgain()
    {
        // replyState 1 records the player's yes. A replyPending of 1 means the opponent has
        // already agreed, so the new game starts at once.
        Main.instance.replyState = 1;
        reply(3);
        if (Main.instance.replyPending == 1)
        {
            Main.instance.handleAction((connectionType == 2) ? 53 : 3);
        }
        else
        {
            screenState = 15;
            showMessage(Strings.WAIT_ANSWER[Main.language]);
        }
    }

    /**
     * Уход из сетевой игры: противнику сообщается, связь закрывается.
     */
    private void leave()
    {
        // On Bluetooth the link is closed here and message 13 is shown. On the server only giveUp
        // is called.
        if (connectionType == 2)
        {
            Main.instance.giveUp();
            Main.instance.bluetooth.close();
            handleEvent(13);
        }
        else Main.instance.giveUp();
    }

    /**
     * Создать игру в звании rank: по Bluetooth телефон предлагает игру и ждёт второго; на игровом
     * сервере игра создаётся там или ищутся игры этого звания.
     */
    private void createGame(int rank)
    {
        gameMode = rank;
        gameType = rank;
        // State 7 shows the wait until the game is set up.
        screenState = 7;
        turnOrder = 0;
        if (connectionType == 2)
        {
            showMessage(Strings.SERVER_CREATED[Main.language] + Strings.RANK_NAMES_BILINGUAL[Main.language][rank] + "\r" + Strings.WAITING_CLIENT[Main.language]);
            Main.instance.bluetooth.createGame(rank);
        }
        else if (createChoice == 0)
        {
            showMessage(Strings.CONNECTING_INTERNET[Main.language] + "\r" + Strings.CREATE_INTERNET_GAME[Main.language]);
            // Server thread state 2 creates a game and state 3 searches for games.
            Main.instance.connection.state = 2;
        }
        else
        {
            showMessage(Strings.FINDING_SERVERS[Main.language]);
            Main.instance.connection.state = 3;
        }
    }

    /**
     * Подключиться к выбранной в списке игре.
     */
    private void join()
    {
        screenState = 7;
        // The joining side fires second.
        turnOrder = 1;
        showMessage(Strings.TRYING_CONNECT[Main.language]);
        // On Bluetooth the list row picks the game; on the server the thread is put into state 5.
        if (connectionType == 2) Main.instance.bluetooth.join(selectedIndex);
        else Main.instance.connection.state = 5;
    }

    /**
     * Поток игрового сервера заканчивается, когда игрок уходит из игры; для новой игры нужен новый,
     * с тем же игроком.
     */
    private void ensureConnection()
    {
        GameSyncThread old = Main.instance.connection;
        // A finished thread is replaced by a new one that keeps the client id and the nickname, so
        // the server still knows the player.
        if (!old.running)
        {
            Main.instance.connection = new GameSyncThread(Main.instance);
            Main.instance.connection.clientId = old.clientId;
            Main.instance.connection.nickname = old.nickname;
        }
        try
        {
            // A client id not yet known is taken from the nameIdItem record, when there is one.
            if (Main.instance.connection.clientId == null && Main.instance.nameIdItem.getRecordCount() > 0)
                Main.instance.connection.clientId = new String(Main.instance.nameIdItem.loadRecord(), "UTF-8");
        }
        catch (Exception e) {}
    }

    /**
     * Флот противника после расстановки: {1, 0, флот}.
     */
    public final void applyMove(byte[] data)
    {
        // A new enemy board gets one ship per complete five-byte group. Leftover bytes are
        // ignored, so 12 bytes give two ships.
        enemyBoard = new Board(false, gameMode);
        for (int i = 0; i + 4 < data.length; i += 5)
        {
            enemyBoard.addPiece(data[i], data[i + 1], data[i + 2], data[i + 3] == 1);
        }
    }

    /**
     * Новые места кораблей противника в звании адмирала.
     */
    public final void readEnemyPieces(byte[] data)
    {
        // Every ship's old cells are first filled with 20, a value placementKey does not treat as
        // a ship. Only then is each ship written at its new place, so a ship moving into a cell
        // another ship just left is not overwritten.
        for (int i = 0; i < enemyBoard.pieces.size(); i++) enemyBoard.restorePiece(i, 20);
        for (int i = 0; i < enemyBoard.pieces.size(); i++)
        {
            Ship s = (Ship)enemyBoard.pieces.elementAt(i);
            // Only row and column are read from each five-byte record. Length and direction stay
            // as they were, and record i belongs to ship i.
            s.x = data[5 * i];
            s.y = data[5 * i + 1];
            enemyBoard.restorePiece(i, i);
        }
    }

    /**
     * Отметки, откуда ушли корабли противника: по два байта на корабль, -1 — не двигался.
     */
    public final void readExtraData(byte[] data)
    {
        // For example, {3, 4, -1, -1} means ship 0 left cell (3, 4) and ship 1 did not move. Only
        // the first byte of each pair is tested.
        enemyBoard.markers = new Point[data.length / 2];
        for (int i = 0; i < enemyBoard.markers.length; i++)
        {
            if (data[2 * i] >= 0) enemyBoard.markers[i] = new Point(data[2 * i], data[2 * i + 1]);
        }
    }

    /**
     * Переписка в полосе под полем.
     */
    public final void drawChat()
    {
        // Copies the chat buffer over the message strip under the field.
        bufferGraphics.setClip(0, 0, width, height);
        bufferGraphics.drawImage(chatLog.buffer, 0, messageY, Graphics.TOP | Graphics.LEFT);
    }

    public final void returnFromChat()
    {
        backToGame();
    }

    /**
     * Сброс счётчиков и отметок перед новой партией.
     */
    public final void scheduleCleanup()
    {
        // Also resets replyState, so an answer about a new game left from the previous game does
        // not carry over.
        shotsLeft = 5;
        missCount = 0;
        hitCount = 0;
        shotCount = 0;
        resultCode = 0;
        markedCells = new Vector();
        Main.instance.replyState = 0;
    }

    // ────────────────────────────── настройки и аватары ──────────────────────────────

    /**
     * Настройки в Main.playerItem: язык, вибрация, аватар.
     */
    public final void saveSettings()
    {
        // The field order must match loadSettings.
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Main.language);
            out.writeBoolean(Main.instance.vibrateEnabled);
            out.writeInt(avatarIndex);
            out.writeUTF(avatarName);
            Main.instance.playerItem.saveRecord(bytes.toByteArray());
        }
        catch (Exception e) {}
    }

    private void loadSettings()
    {
        byte[] data = Main.instance.playerItem.loadRecord();
        if (data != null)
        {
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // If reading stops part-way, the values read before the failure stay.
                Main.language = in.readInt();
                Main.instance.vibrateEnabled = in.readBoolean();
                avatarIndex = in.readInt();
                avatarName = in.readUTF();
            }
            catch (Exception e) {}
        }
        loadAvatar();
    }

    private void loadAvatar()
    {
        avatar = null;
        try
        {
            // An index below the number of built-in pictures loads a resource; a higher one loads
            // avatarName from images. A failure leaves no avatar, and nothing is drawn for it.
            if (avatarIndex < Strings.AVATAR_PATHS.length) avatar = Image.createImage(Strings.AVATAR_PATHS[avatarIndex]);
            else avatar = images.getImage(avatarName.getBytes("UTF-8"));
        }
        catch (Exception e) {}
    }

    private void openSettings(int from)
    {
        returnState = from;
        // Made fresh each time, so the controls show the current vibration and language.
        vibrateIcon = new ToggleIcon("/on.png", "/off.png", Main.instance.vibrateEnabled, 130, 10);
        languageBox = new ListBox(background, "/up.png", "/down.png", "/thumb.png", "/track.png", Strings.LANGUAGE_ITEMS, Main.language, 90, 34, width, false);
        openMenu(22, null);
    }

    /**
     * Строки настроек: 0 вибрация, 1 язык, 2..4 пункты Strings.NICK_MENU; аватар и ник внизу.
     */
    private void drawSettings()
    {
        int l = Main.language;
        clearScreen();
        // Rows sit at y 10 and 34, and the NICK_MENU rows at 58 + 22 × i.
        Main.instance.textRenderer.drawFramedLabel(Strings.VIBRATION[l], buffer, 0, 2, 10, width, (selectedIndex == 0) ? 0xC03020 : 0x2C26A4);
        vibrateIcon.draw(bufferGraphics);
        Main.instance.textRenderer.drawFramedLabel(Strings.LANGUAGE[l], buffer, 0, 2, 34, width, (selectedIndex == 1) ? 0xC03020 : 0x2C26A4);
        // Свёрнутый список стирает фон и под собой, поэтому строки ниже рисуются после него.
        languageBox.paint(buffer, Main.language, Main.language);
        for (int i = 0; i < Strings.NICK_MENU.length; i++)
        {
            Main.instance.textRenderer.drawFramedLabel(Strings.NICK_MENU[i][l], buffer, 0, 2, 58 + 22 * i, width, (selectedIndex == 2 + i) ? 0xC03020 : 0x2C26A4);
        }
        // The avatar is centred at y 150, with the player's name below it at 186.
        if (avatar != null) bufferGraphics.drawImage(avatar, width / 2, 150, Graphics.TOP | Graphics.HCENTER);
        if (playerName != null) Main.instance.textRenderer.drawText(playerName, buffer, 1, 186);
        repaint();
    }

    /**
     * Вверх и вниз выбирают строку, огонь меняет её значение, софт-клавиша сохраняет настройки и
     * возвращает назад. Раскрытый список языков ловит клавиши сам.
     */
    private void settingsKey(int key)
    {
        if (languageOpen)
        {
            if (matchKey(key, 10000))
            {
                languageOpen = false;
                languageBox.collapse(buffer);
                // The list counts from one and languages from zero: display index 1 gives language
                // 0.
                Main.language = languageBox.getDisplayIndex() - 1;
                needsRepaint = true;
            }
            else if (matchKey(key, 100)) languageBox.moveSelection(buffer, 0);
            else if (matchKey(key, 200)) languageBox.moveSelection(buffer, 1);
            // The list draws straight into the buffer, so a repaint is enough here.
            repaint();
            return;
        }

        if (matchKey(key, 1000) || matchKey(key, 2000))
        {
            saveSettings();
            goBack();
        }
        else if (matchKey(key, 10000))
        {
            if (selectedIndex == 0)
            {
                vibrateIcon.toggle();
                Main.instance.vibrateEnabled = vibrateIcon.isSelected();
            }
            else if (selectedIndex == 1)
            {
                languageOpen = true;
                languageBox.expand(buffer);
                repaint();
                return;
            }
            else if (selectedIndex == 3)
            {
                // The text field starts with the current name, so it can be edited.
                nameInput = new TextInput(new byte[0], (playerName == null) ? null : playerName.getBytes(), width - 20, 10, 100);
                nameInput.setShowCursor(true);
                screenState = 25;
            }
            else if (selectedIndex == 4)
            {
                openMenu(24, Strings.AVATAR_NAMES);
                return;
            }
            else
            {
                // Row 2 starts a quick sync with the server and waits in state 6.
                ensureConnection();
                Main.instance.connection.beginQuickSync();
                screenState = 6;
                message = Strings.CONNECTING_INTERNET[Main.language];
            }
        }
        else if (matchKey(key, 100)) selectedIndex = (selectedIndex + 4) % 5;
        else if (matchKey(key, 200)) selectedIndex = (selectedIndex + 1) % 5;
        else return;
        needsRepaint = true;
    }

    /**
     * Назад из настроек или помощи: в главное меню или в игру, откуда они открыты.
     */
    private void goBack()
    {
        if (returnState == 17) backToGame();
        else openMenu(10, Strings.MAIN_MENU_ITEMS);
    }

    private void openHelp(int from)
    {
        returnState = from;
        // The help text is loaded on first use and kept afterwards; each opening starts at page 0.
        if (help == null) help = new TextFlow("/help.dat", width, height, 4, 20, 4, 4);
        helpPage = 0;
        screenState = 26;
        needsRepaint = true;
    }

    /**
     * Текущий оставляет аватар, встроенная картинка становится аватаром, Новое фото открывает
     * камеру, Загрузить — файлы телефона (JSR-75, иначе файловый API Siemens).
     */
    private void avatarSelect()
    {
        int item = selectedIndex;
        // Item 0 keeps the current avatar. Items 1 to n pick built-in picture n - 1, item n + 1
        // opens the camera and item n + 2 opens the file browser.
        if (item >= 1 && item <= Strings.AVATAR_PATHS.length)
        {
            setAvatar(item - 1, null);
            saveSettings();
        }
        else if (item == Strings.AVATAR_PATHS.length + 1)
        {
            PhotoCapture photo = new PhotoCapture(Main.instance.display, this);
            if (photo.form != null) Main.instance.display.setCurrent(photo.form);
        }
        else if (item == Strings.AVATAR_PATHS.length + 2)
        {
            // The property is present only where the JSR-75 file API exists.
            if (System.getProperty("microedition.io.file.FileConnection.version") != null)
                Main.instance.display.setCurrent(new FileExplorer(Main.instance.display, this));
            else
                Main.instance.display.setCurrent(new SiemensFileExplorer(Main.instance.display, this));
        }
        // Always returns to settings row 4. The camera or file screen shown above sends its
        // picture back through addImage.
        openMenu(22, null);
        selectedIndex = 4;
    }

    /**
     * Картинка из камеры или файла становится аватаром и хранится в images.
     */
    public final synchronized void addImage(byte[] data)
    {
        // Takes the same lock as run. A null picture changes nothing.
        if (data == null) return;
        setAvatar(Strings.AVATAR_PATHS.length, data);
        saveSettings();
        screenState = 22;
        needsRepaint = true;
    }

    /**
     * index меньше числа встроенных картинок выбирает встроенную; иначе data сохраняется в images
     * под новым именем и становится аватаром.
     */
    public final void setAvatar(int index, byte[] data)
    {
        if (index >= Strings.AVATAR_PATHS.length)
        {
            // The key is made from the current time, so each new picture gets its own entry in
            // images.
            avatarName = "a" + System.currentTimeMillis();
            try
            {
                images.putImage(data, avatarName.getBytes("UTF-8"));
            }
            catch (Exception e) {}
        }
        avatarIndex = index;
        loadAvatar();
    }

    /**
     * Картинка аватара для сервера: встроенная из ресурсов или своя из images.
     */
    private byte[] avatarBytes()
    {
        try
        {
            // A picture of the player's own comes straight from images. A built-in one is read
            // from the jar resource byte by byte.
            if (avatarIndex >= Strings.AVATAR_PATHS.length) return images.getData(avatarName.getBytes("UTF-8"));
            java.io.InputStream in = getClass().getResourceAsStream(Strings.AVATAR_PATHS[avatarIndex]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) bytes.write(b);
            in.close();
            return bytes.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Аватар другого игрока из списка игр хранится в images под его ключом.
     */
    public final void setImage(String name, byte[] data)
    {
        try
        {
            // Stores the picture under the player's key, so showList can draw it next to that
            // player's game.
            images.putImage(data, name.getBytes("UTF-8"));
        }
        catch (Exception e) {}
    }

    /**
     * Аватары, которых ещё нет в images: парами ключ (из urls) и игрок (из labels), у которого
     * его взять.
     */
    public final Vector collectImageRequests(String[] urls, String[] labels)
    {
        // Flat vector of alternating key and label. labels must be at least as long as urls, and
        // empty keys or keys already in images are skipped.
        Vector requests = new Vector();
        for (int i = 0; i < urls.length; i++)
        {
            try
            {
                if (urls[i] != null && urls[i].length() > 0 && images.indexOf(urls[i].getBytes("UTF-8")) < 0)
                {
                    requests.addElement(urls[i]);
                    requests.addElement(labels[i]);
                }
            }
            catch (Exception e) {}
        }
        return requests;
    }
}
