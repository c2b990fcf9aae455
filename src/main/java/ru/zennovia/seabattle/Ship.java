/*
 * Models one ship on a player's grid and tracks the state of each of its cells as empty, hit or
 * marked. Field x is the grid row and y is the column, since paint turns y into the screen x and x
 * into the screen y. A horizontal ship runs along y and a vertical one along x. shoot hits one
 * cell and sinks the ship once no empty cell remains, and paint reads that state to pick sprites
 * from Main.instance.gameScreen.
 */
package ru.zennovia.seabattle;

import javax.microedition.lcdui.Graphics;

/**
 * Корабль. В качестве привязки к игровому полю используется левый верхний угол
 */
public final class Ship {

    /**
     * Координаты корабля на поле
     */
    public int x, y;
    /**
     * Список клеток занимаемых кораблем
     */
    public int[] cells;
    /**
     * Количество клеток = размер корабля
     */
    public int length;
    /**
     * Ориентация корабля. true - горизонтальная
     */
    public boolean horizontal;
    /**
     * Корабль не утоплен
     */
    public boolean alive;
    /**
     * Номер спрайта для изображения корабля
     */
    public int imageIndex;
    /**
     * Флаг видимости корабля
     */
    public boolean visible = true;
    /**
     * Владелец корабля
     */
    public int owner;
    /**
     * Пустая клетка
     */
    private static int CELL_EMPTY = 0;
    /**
     * Подбитая клетка
     */
    private static int CELL_HIT = 1;
    /**
     * Клетка утопленного корабля
     */
    private static int CELL_MARKED = 2;

    /**
     * Конструктор корабля
     */
    public Ship(int x, int y, int length, boolean horizontal, int owner) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.length = length;
        this.horizontal = horizontal;
        // The frame depends on length and orientation: a length of 1 gives 0, a horizontal length
        // of 3 gives 4, and a vertical length of 3 gives 3.
        if (this.length == 1) {
            imageIndex = 0;
        } else if (this.horizontal) {
            imageIndex = 2 * (this.length - 1);
        } else {
            imageIndex = 2 * (this.length - 1) - 1;
        }
        // Each cell starts empty and the ship starts afloat; shoot later changes both.
        cells = new int[length];
        for (int i = 0; i < length; i++) {
            cells[i] = CELL_EMPTY;
        }
        alive = true;
    }

    /**
     * Пустая ли клетка
     */
    public final boolean isEmptyAt(int x, int y) {
        // The caller must pass a cell that lies on the ship, or the index falls outside cells.
        if (horizontal) {
            return cells[y - this.y] == CELL_EMPTY;
        } else {
            return cells[x - this.x] == CELL_EMPTY;
        }
    }

    /**
     * Утоплен ли корабль или подбита ли хотя бы одна его клетка
     */
    public final boolean hasHit() {
        // A sunk ship counts as hit even though its cells are marked rather than hit.
        if (!alive) {
            return true;
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == CELL_HIT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Отрисовка корабля
     */
    public final void paint(Graphics g, boolean shipsVisible) {
        if (visible) {
            if (!alive) {
                // The sunk sprite is centred within the ship's pixel box, one pixel in from the
                // grid edge, and is drawn even when shipsVisible is false.
                Main.instance.gameScreen.sunkSprite.drawFrame(g, imageIndex, 1 + y * GameScreen.cellSize + (GameScreen.cellSize * (horizontal ? length : 1) - Main.instance.gameScreen.sunkSprite.getWidth(imageIndex)) / 2, 1 + x * GameScreen.cellSize + (GameScreen.cellSize * (horizontal ? 1 : length) - Main.instance.gameScreen.sunkSprite.getHeight(imageIndex)) / 2);
                return;
            }
            if (shipsVisible) {
                Main.instance.gameScreen.markSprite.drawFrame(g, imageIndex, 1 + y * GameScreen.cellSize + (GameScreen.cellSize * (horizontal ? length : 1) - Main.instance.gameScreen.markSprite.getWidth(imageIndex)) / 2, 1 + x * GameScreen.cellSize + (GameScreen.cellSize * (horizontal ? 1 : length) - Main.instance.gameScreen.markSprite.getHeight(imageIndex)) / 2);
            }
            // Hit cells are drawn even when the ship itself is hidden, with a new random frame
            // from 0 to 2 on each repaint.
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == CELL_HIT) {
                    if (horizontal) {
                        Main.instance.gameScreen.pieceSprite.drawFrame(g, Main.instance.gameScreen.random.nextInt(3), 1 + (y + i) * GameScreen.cellSize, 1 + x * GameScreen.cellSize);
                    } else {
                        Main.instance.gameScreen.pieceSprite.drawFrame(g, Main.instance.gameScreen.random.nextInt(3), 1 + y * GameScreen.cellSize, 1 + (x + i) * GameScreen.cellSize);
                    }
                }
            }
        }
    }

    /**
     * Выстрел по кораблю
     *
     * @return -1 клетка уже подбита, 0 - подбит, 1 - убит
     */
    public final int shoot(int x, int y) {
        // The coordinates become offsets from the ship's origin, so only one of them can be
        // nonzero.
        x -= this.x;
        y -= this.y;

        // On a vertical ship the x offset is 0 only at its first cell, where the y offset is also
        // 0, so both branches then use cells[0].
        if (x > 0) {
            if (cells[x] != CELL_EMPTY) {
                return -1;
            }
            cells[x] = CELL_HIT;
        } else {
            if (cells[y] != CELL_EMPTY) {
                return -1;
            }
            cells[y] = CELL_HIT;
        }


        boolean hasEmptyCell = false;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == CELL_EMPTY) {
                hasEmptyCell = true;
                break;
            }
        }

        //убит
        if (!hasEmptyCell) {
            // Every cell becomes marked, so a further shot at a sunk ship returns -1.
            for (int i = 0; i < cells.length; i++) {
                cells[i] = CELL_MARKED;
            }
            alive = false;
            return 1;
        }

        return 0;
    }
}
