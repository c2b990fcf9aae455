/*
 * Holds every piece of user-visible text as static string arrays, with no methods or state of its
 * own. Two-element arrays pair a Russian and an English form of the same message, so a caller
 * picks the text by language index, e.g. YES[1] gives "Yes". Menu arrays instead list their items
 * in display order, so a caller's selection index picks the entry. The two-dimensional arrays
 * combine both kinds, in the nesting order noted on each.
 */
package ru.zennovia.seabattle;

/**
 * Структура данных для хранения строк
 */
public final class Strings {

    /**
     * Paired arrays are indexed by language: 0 holds Russian and 1 English.
     */
    public static final String[] MODE_UNAVAILABLE = {"Режим не доступен", "Mode is unavailable"};
    /**
     * Status and result messages from here to OPPONENT_LEFT are plain two-language pairs, so a
     * language index of 0 or 1 is the only valid subscript.
     */
    public static final String[] LOADING = {"ЗАГРУЗКА...", "LOADING..."};
    public static final String[] GREAT_SHOT = {"Отличный выстрел!", "Great shot!"};
    public static final String[] SHOOT_AGAIN = {"Стреляйте еще!", "Shoot again!"};
    public static final String[] MISSED = {"Вы промазали!!!", "You missed!!!"};
    public static final String[] SHIP_SUNK = {"Ваш корабль уничтожен!", "Your ship went down!"};
    public static final String[] VICTORY = {"Победа! Вы выиграли!", "Victory! You win!"};
    public static final String[] DEFEAT = {"Вы проиграли!", "You loose!"};
    public static final String[] ENEMY_SHIP_SUNK = {"Корабль потоплен!", "Ship went down!"};
    public static final String[] HOLD_ON = {"Так держать!", "So to hold!"};
    public static final String[] ENABLE_SOUND_PROMPT = {"Включить звук?", "Enable sound?"};
    public static final String[] YES = {"Да", "Yes"};
    public static final String[] NO = {"Нет", "No"};
    /**
     * The trailing spaces in these labels keep a gap before a value placed after them.
     */
    public static final String[] BEST_ACCURACY = {"Лучшая меткость:   ", "Best accuracy:   "};
    /**
     * The padding differs between labels, three spaces here and four for WINS and SHOTS, so values
     * appended after them start at different offsets in the string.
     */
    public static final String[] MIDDLE_ACCURACY = {"Средняя меткость:   ", "Middle accuracy:   "};
    public static final String[] GAMES_PLAYED = {"Сыграно игр:   ", "Games played:   "};
    public static final String[] WINS = {"Выиграно:    ", "Wins:    "};
    public static final String[] SHOTS = {"Выстрелов:    ", "Shots:    "};
    public static final String[] ACCURACY_SHOTS = {"Попаданий:    ", "Accuracy shots:   "};
    /**
     * The menu arrays below hold Russian text only and have no language index.
     */
    public static final String[] MAIN_MENU_ITEMS = {"ИГРА", "НАСТРОЙКИ", "РЕКОРДЫ", "ПОМОЩЬ", "ВЫХОД"};
    /**
     * Six items, so a selection index runs from 0 to 5. Index 4 is the load-game entry and index 5
     * is the back entry.
     */
    public static final String[] MODE_ITEMS = {"ОДИНОЧНАЯ", "ПОШАГОВАЯ", "BLUETOOTH", "ИГРОВОЙ СЕРВЕР", "ЗАГРУЗИТЬ ИГРУ", "НАЗАД"};
    /**
     * Unlike the other menus these items are in mixed case. Index 2 is the back entry.
     */
    public static final String[] CREATE_MENU_ITEMS = {"Создать игру", "Подключиться", "Назад"};
    /**
     * The fourth entry is a back item. RANK_NAMES_BILINGUAL holds only the three ranks.
     */
    public static final String[] RANK_NAMES = {"ЮНГА", "КАПИТАН", "АДМИРАЛ", "Назад"};

    /**
     * Six items: index 4 is exit and index 5 is cancel, so cancel is the last entry and not the
     * exit one.
     */
    public static final String[] GAME_MENU_ITEMS = {"НАПИСАТЬ(СОХРАНИТЬ)", "СВОЕ ПОЛЕ", "ОПЦИИ", "ПОМОЩЬ", "ВЫХОД", "ОТМЕНА"};

    /**
     * Indexed [item][language], the opposite order to RANK_NAMES_BILINGUAL.
     */
    public static final String[][] NICK_MENU = {{"Получить ник", "Get nickname"}, {"Ввести ник", "Enter nick"}, {"Аватар", "Image"}};
    /**
     * Six entries, indexes 0 to 5, each beginning with a slash and numbered one to six in the same
     * order.
     */
    public static final String[] AVATAR_PATHS = {"/a1.png", "/a2.png", "/a3.png", "/a4.png", "/a5.png", "/a6.png"};
    /**
     * Nine labels against six paths, so these two arrays do not share one index.
     */
    public static final String[] AVATAR_NAMES = {"Текущий", "Парень", "Девушка", "Профи", "Догси", "Эльк", "Пиг", "Новое фото", "Загрузить"};
    public static final String[] VIBRATION = {"Вибрация", "Vibration"};
    public static final String[] LANGUAGE = {"Язык", "Language"};
    /**
     * Indexed by Main.language, in the same language order as the paired arrays.
     */
    public static final String[] LANGUAGE_ITEMS = {"Русский", "English"};
    public static final String[] PRESS_ANY_KEY = {"Нажмите любую клавишу...", "Press any button..."};
    public static final String[] TRYING_CONNECT = {"Пытаемся подключиться...", "Trying to connect..."};
    public static final String[] WAIT_OPPONENT_SHOT = {"Ожидаем выстрела другого игрока", "Wait for other player shooting"};
    /**
     * The Russian text ends with a space and the English one does not, so the two forms differ in
     * length by more than their words.
     */
    public static final String[] PRESS_BUTTON_3_TIMES = {"Нажмите 3 раза кнопку * ", "Press button * 3 times"};
    public static final String[] OPPONENT_LEFT = {"Другой игрок покинул игру", "Other player left game"};
    /**
     * \r separates the two parts of each message.
     */
    public static final String[] DEVICE_SEARCH_ERROR = {"Ошибка при поиске устройств!!!\rПопытайтесь еще раз", "Error in searching devices!!!\rTry again"};
    public static final String[] SERVER_CONNECT_ERROR = {"Ошибка в соединении с сервером!\rПопытайтесь еще раз", "Error in connection with server!!!\rTry again"};
    public static final String[] GAME_SERVERS_NOT_FOUND = {"Серверы игры не найдены!!!\rПопытайтесь еще раз", "Game servers not found!!!\rTry again"};
    public static final String[] SERVER_ERROR = {"Ошибка сервера!!!\rПопытайтесь еще раз", "Server error!!!\rTry again"};
    public static final String[] YOU_LEFT = {"Вы покинули игру", "You left game"};
    public static final String[] YOU_LEFT_WAIT = {"Вы покинули игру. Сейчас вы вернетесь в главное меню", "You left game. Wait"};
    public static final String[] TURN_ON_BLUETOOTH = {"Включите Bluetooth и повторите попытку", "Turn ON bluetooth and restart game"};
    public static final String[] WAIT_PLACING_SHIPS = {"Ждем, пока другой игрок расставит корабли", "Wait, while other player placing ships"};
    public static final String[] CONNECTING_INTERNET = {"Идет подключение к серверу интернет", "Connecting to Internet server"};
    public static final String[] CREATE_INTERNET_GAME = {"Создаем сервер игры в интернете", "Create Game on Internet"};
    public static final String[] FINDING_SERVERS = {"Идет поиск серверов игры в интернете", "Finding game servers on Internet"};
    public static final String[] WAITING_CLIENT = {"Ожидаем подключения клиента", "Waiting for client connect"};
    public static final String[] WAIT_ANSWER = {"Ожидаем согласия другого игрока", "Wait for answer of other player"};
    public static final String[] GAME_SITE = {"Сайт игры navalgame.example", "Game site navalgame.example"};
    /**
     * The trailing space separates the prefix from a nickname appended after it, e.g. "Your nick
     * is " followed by the name.
     */
    public static final String[] NICK_PREFIX = {"Ваш ник ", "Your nick is "};
    public static final String[] NEW_LABEL = {"Новый", "New"};
    /**
     * Also ends with a space, so a mode name appended after it reads as a separate word in both
     * languages.
     */
    public static final String[] SERVER_CREATED = {"Создан сервер для игры в режиме ", "The server game created in mode "};
    /**
     * Indexed [language][rank], with the ranks in the same order as RANK_NAMES.
     */
    public static final String[][] RANK_NAMES_BILINGUAL = {{"ЮНГА", "КАПИТАН", "АДМИРАЛ"}, {"JUNGA", "CAPTAIN", "ADMIRAL"}};
}
