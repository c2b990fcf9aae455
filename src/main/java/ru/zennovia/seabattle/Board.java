/*
 * Keeps one player's ten-by-ten sea-battle grid, places and optionally shifts ships on it,
 * resolves shots, runs the computer's targeting, and paints the grid into a shared off-screen
 * image. The int grid cells is the hub: a value below 20 is an index into pieces, 20 is open
 * water, 21 marks a miss or a cell beside a sunk ship, and 22 and 25 are drawn with overlay tiles.
 * Placement, movement and attacks write cells through addPiece, movePiece, restorePiece and
 * attack. The AI methods read cells and keep selected, the running list of hits on a ship not yet
 * sunk. The constructor needs Main.instance.gameScreen and its random generator to exist, and
 * markers must be allocated before movePiece or shiftPieces runs.
 */
package ru.zennovia.seabattle;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {

    /* ── rendering data ──────────────────────────────────────────────── */
    public  Graphics     graphics;
    /**
     * placePieces folds corner coordinates with 11 - x, which lands on rows and columns 8 and 9
     * only while this is 10.
     */
    public  int          size        = 10;   // grid dimension (10 × 10)
    /**
     * Indexed [row][column], so horizontal ships run along the second index. Each cell holds a
     * piece index below 20, 20 for water, 21 for misses and the ring around sunk ships, or 22 or
     * 25 for cells drawn with overlays.
     */
    public  int[][]      cells;
    /**
     * Scratch copy of cells that bestCell rebuilds on every call. In it, living ship cells read as
     * water, so hidden ships do not steer the search.
     */
    public  int[][]      scores;
    /**
     * Taken from GameScreen.cellSize. The field image is cellSize * size + 2 pixels square, so
     * 16-pixel cells give 162.
     */
    public  int          cellSize;            // pixels per cell
    public  boolean      shipsVisible;

    /* ── game type ──────────────────────────────────────────────────── */
    public  int          mode;

    /* ── tile‑map indices for overlays ──────────────────────────────── */
    int tileBlocked = 8;
    /**
     * Frame indices into markTiles: tileBlocked overlays cells holding 21, tileDot overlays cells
     * holding 22 and movement markers, and tileCross overlays cells holding 25.
     */
    int tileDot     = 9;
    int tileCross   = 10;

    /* ── state ──────────────────────────────────────────────────────── */
    public Vector  pieces;
    /**
     * Hits, as Point(row, column), on a ship the AI has struck but not yet sunk. chooseMove and
     * suggestCells extend the search from these points, then empty or prune the list once the ship
     * sinks.
     */
    public Vector  selected;
    /**
     * One entry per piece index. movePiece sets it to a cell on the side a shifted ship left, or
     * to null when the ship did not move, and draw paints a dot on each non-null entry. It is not
     * allocated in this class.
     */
    public Point[] markers;

    /** Random number generator shared with the game screen. */
    public  Random random;

    /**
     * Reused by bestCell to collect every cell that ties for the highest placement count.
     */
    Vector candidates;           // scratch list for bestCell
    /**
     * Sunk ships, appended by attack in the order they sink.
     */
    public Vector removed;

    public Board(boolean shipsVisible, int type) {
        this.mode      = type;
        this.shipsVisible  = shipsVisible;

        pieces    = new Vector();
        cellSize  = GameScreen.cellSize;

        // Only the first board creates the field image; later boards reuse it, so every board
        // draws into the same image. Both grids below start all 20, which is open water.
        if (Main.instance.gameScreen.fieldImage == null) {
            int pixels = GameScreen.cellSize * size + 2;
            Main.instance.gameScreen.fieldImage = Image.createImage(pixels, pixels);
        }
        graphics = Main.instance.gameScreen.fieldImage.getGraphics();

        removed = new Vector();

        /* ── allocate grid ─────────────────────────────────────────── */
        cells     = new int[size][size];
        scores    = new int[size][size];
        selected  = new Vector();
        candidates = new Vector();

        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                cells[x][y] = 20;
            }
        }
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                scores[x][y] = 20;
            }
        }

        /* ── draw grid lines ───────────────────────────────────────── */
        for (int i = 0; i < size + 1; i++) {
            // Lines start at pixel 1 and step by cellSize, so eleven lines in each direction close
            // the outer border of a 10-cell grid.
            graphics.drawLine(1,               1 + cellSize * i,  1 + cellSize * size, 1 + cellSize * i);
            graphics.drawLine(1 + cellSize * i, 1,                1 + cellSize * i,   1 + cellSize * size);
        }

        /* ── take the shared RNG, then skip a random number of values ── */
        random = Main.instance.gameScreen.random;
        // Math.abs and % 2000 give a count from 0 to 1999. Skipping that many values shifts where
        // placement starts reading the shared generator.
        int burn = Math.abs(random.nextInt()) % 2000;
        for (int i = 0; i < burn; i++) {
            random.nextInt();
        }
    }

    /**
     * The remainder is taken before Math.abs, so the result is 0 to n - 1 even for negative draws:
     * nextInt() = -7 with n = 4 gives -7 % 4 = -3, then 3. If n is zero or less, it returns 0
     * without consuming a value.
     */
    public final int randomBelow(int n) {
        return (n > 0) ? Math.abs(random.nextInt() % n) : 0;
    }

    /**
     * Place all pieces on the board.
     * sizes[t] is the number of ships of length t + 1; if sizes is null,
     * four 1‑cell, three 2‑cell, two 3‑cell and one 4‑cell ship are used.
     */
    public final void placePieces(int[] sizes) {
        // Each entry is counted down to zero as ships are placed, so an array passed in by a
        // caller is left all zeros.
        if (sizes == null) sizes = new int[]{4, 3, 2, 1};

        int total = 0;
        // Places the longest ships first, while the grid is emptiest; the ship length is t + 1.
        for (int t = 3; t >= 0; t--) {
            while (sizes[t] > 0) {
                int x, y, vert;
                // Redraws until isClear accepts the spot, with no limit on attempts. With overlap
                // true, any contact with another ship, diagonals included, is rejected, so the
                // sizes given must leave room on the board.
                do {
                    // For lengths 3 and 4, draws of 0 to 40 (41 in 100) pick a corner block.
                    // randomBelow(4) gives 0 to 3, and 11 - x folds 2 and 3 onto 9 and 8, so the
                    // first cell lands on row and column 0, 1, 8 or 9. The other 59 draws may use
                    // any cell.
                    if (t >= 2) {
                        int r = randomBelow(100);
                        if (r > 40) {
                            x    = randomBelow(size);
                            y    = randomBelow(size);
                            vert = randomBelow(2);
                        } else {
                            x    = randomBelow(4);
                            y    = randomBelow(4);
                            vert = randomBelow(2);
                            if (x >= 2) x = 11 - x;
                            if (y >= 2) y = 11 - y;
                        }
                    } else {
                        x    = randomBelow(size);
                        y    = randomBelow(size);
                        vert = randomBelow(2);
                    }
                } while (!isClear(cells, x, y, t + 1, vert <= 0, true));

                // vert <= 0 means horizontal, so randomBelow(2) gives each orientation half the
                // draws.
                addPiece(x, y, t + 1, vert <= 0);
                sizes[t]--;
            }
        }
    }

    /**
     * Tests ship s at a new first cell using its own length and orientation; check is passed to
     * isClear as overlap.
     */
    public final boolean canPlace(Ship s, int x, int y, boolean check) {
        return isClear(cells, x, y, s.length, s.horizontal, check);
    }

    /**
     * Scans the ship's span plus one cell at each end, along its own line and along the two lines
     * beside it. Index errors from off-board cells beside the ship are caught and ignored. On the
     * ship's own line, only the end caps (t == -1 or t == y + length) may fall off the board; any
     * other off-board cell, including a whole line off the board, returns false. With overlap
     * true, any cell holding a ship index fails; otherwise it fails only where that ship's
     * isEmptyAt is false.
     */
    public final boolean isClear(int[][] g, int x, int y, int length, boolean horz, boolean overlap) {
        boolean ok = true;

        if (horz) {
            for (int t = y - 1; t <= y + length; t++) {
                /* row above */
                try {
                    if (g[x - 1][t] < 20) {
                        if (overlap) return false;
                        if (!((Ship) pieces.elementAt(g[x - 1][t])).isEmptyAt(x - 1, t)) return false;
                    }
                } catch (Exception ignored) {}

                /* ship's row */
                try {
                    // A 21 on the ship's own line is allowed only at the end caps; a 21 on the
                    // side lines never blocks.
                    if (g[x][t] == 21) {
                        if (t != y - 1 && t != y + length) return false;
                    } else if (g[x][t] < 20) {
                        if (overlap) return false;
                        if (!((Ship) pieces.elementAt(g[x][t])).isEmptyAt(x, t)) return false;
                    }
                } catch (Exception ignored) {
                    // Example: y = 7 and length 3 scan t = 6 to 10. The cell at t = 10 is off the
                    // board but is the end cap, so it is tolerated and the ship may touch the
                    // right edge.
                    if (t != y + length && t != -1) return false;
                }

                /* row below */
                try {
                    if (g[x + 1][t] < 20) {
                        if (overlap) return false;
                        if (!((Ship) pieces.elementAt(g[x + 1][t])).isEmptyAt(x + 1, t)) return false;
                    }
                } catch (Exception ignored) {}
            }
        } else {
            // The same scan transposed for a vertical ship: t walks rows, and the side checks use
            // columns y - 1 and y + 1.
            for (int t = x - 1; t <= x + length; t++) {
                /* column to the left */
                try {
                    if (g[t][y - 1] < 20) {
                        if (overlap) return false;
                        if (!((Ship) pieces.elementAt(g[t][y - 1])).isEmptyAt(t, y - 1)) return false;
                    }
                } catch (Exception ignored) {}

                /* ship's column */
                try {
                    if (g[t][y] == 21) {
                        if (t != x - 1 && t != x + length) return false;
                    } else if (g[t][y] < 20) {
                        if (overlap) return false;
                        if (!((Ship) pieces.elementAt(g[t][y])).isEmptyAt(t, y)) return false;
                    }
                } catch (Exception ignored) {
                    if (t != x + length && t != -1) return false;
                }

                /* column to the right */
                try {
                    if (g[t][y + 1] < 20) {
                        if (overlap) return false;
                        if (!((Ship) pieces.elementAt(g[t][y + 1])).isEmptyAt(t, y + 1)) return false;
                    }
                } catch (Exception ignored) {}
            }
        }
        // ok is never cleared, so reaching this line means no check failed.
        return ok;
    }

    /**
     * The ship's index is pieces.size() before it is added, and the same number is written into
     * each of its cells, so cells values and pieces indices stay in step.
     */
    public final void addPiece(int x, int y, int length, boolean horz) {
        Ship ship = new Ship(x, y, length, horz, pieces.size());
        pieces.addElement(ship);

        for (int i = 0; i < length; i++) {
            if (horz) cells[x][y + i] = pieces.size() - 1;
            else        cells[x + i][y] = pieces.size() - 1;
        }
    }

    /**
     * Clears only the cells that match id; markers such as 21 stay in place.
     */
    public final void eraseCells(int id) {
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (cells[x][y] == id) cells[x][y] = 20;
            }
        }
    }

    /**
     * Move a ship and mark a cell on the side it came from.
     * @param idx index in pieces
     * @param x   row    of the ship’s first cell
     * @param y   column of the ship’s first cell
     * @param dir 1 = moved to y−1, 2 = to y+1, 3 = to x−1, 4 = to x+1, other = no marker
     */
    public final void movePiece(int idx, int x, int y, int dir) {
        // Does not clear the ship's old cells, which is why shiftPieces calls restorePiece(id, 20)
        // first. Example: a horizontal ship of length 3 moved from (4, 5) to (4, 4) with dir 1
        // gets its marker at (4, 7), the cell its old tail left. A dir outside 1 to 4 stores null
        // and erases any earlier marker.
        Ship s = (Ship) pieces.elementAt(idx);
        ((Ship) pieces.elementAt(idx)).visible = true;
        ((Ship) pieces.elementAt(idx)).y = y;
        ((Ship) pieces.elementAt(idx)).x = x;

        Point target = null;

        if (s.horizontal) {
            switch (dir) {
                case 1: target = new Point(x, y + s.length);           break;
                case 2: target = new Point(x, y - 1);                  break;
                // Sideways moves mark a random cell along the vacated side; for example, a move up
                // (dir 3) marks row x + 1 at a column within the ship's span.
                case 3: target = new Point(x + 1, y + randomBelow(s.length)); break;
                case 4: target = new Point(x - 1, y + randomBelow(s.length)); break;
            }
        } else {
            switch (dir) {
                case 1: target = new Point(x + randomBelow(s.length), y + 1); break;
                case 2: target = new Point(x + randomBelow(s.length), y - 1); break;
                case 3: target = new Point(x + s.length, y);           break;
                case 4: target = new Point(x - 1, y);                  break;
            }
        }

        for (int i = 0; i < s.length; i++) {
            if (s.horizontal) cells[x][y + i] = idx;
            else              cells[x + i][y] = idx;
        }

        markers[idx] = target;
    }

    /**
     * Writes id over the ship's current cells: 20 lifts the ship off the grid, and its own index
     * puts it back. removePiece uses this to renumber every ship.
     */
    public final void restorePiece(int idx, int id) {
        Ship s = (Ship) pieces.elementAt(idx);
        for (int t = 0; t < s.length; t++) {
            if (s.horizontal) cells[s.x][s.y + t] = id;
            else                cells[s.x + t][s.y] = id;
        }
    }

    /** Mark the cells around a ship (p = x, y, length, 0 if horizontal) with value. */
    public final void fillSurround(int[] p, int value) {
        // p[3] == 0 means horizontal. This loop covers the two lines alongside the ship, then six
        // writes cover the cap cell and its two diagonals at each end. Off-board writes throw and
        // are swallowed, and any value already in a cell is overwritten.
        for (int t = 0; t < p[2]; t++) {
            if (p[3] == 0) {
                try { cells[p[0] - 1][p[1] + t] = value; } catch (Exception ignored) {}
                try { cells[p[0] + 1][p[1] + t] = value; } catch (Exception ignored) {}
            } else {
                try { cells[p[0] + t][p[1] - 1] = value; } catch (Exception ignored) {}
                try { cells[p[0] + t][p[1] + 1] = value; } catch (Exception ignored) {}
            }
        }
        if (p[3] == 0) {
            try { cells[p[0]][p[1] - 1]     = value; } catch (Exception ignored) {}
            try { cells[p[0] - 1][p[1] - 1] = value; } catch (Exception ignored) {}
            try { cells[p[0] + 1][p[1] - 1] = value; } catch (Exception ignored) {}
            try { cells[p[0]][p[1] + p[2]]  = value; } catch (Exception ignored) {}
            try { cells[p[0] - 1][p[1] + p[2]] = value; } catch (Exception ignored) {}
            try { cells[p[0] + 1][p[1] + p[2]] = value; } catch (Exception ignored) {}
        } else {
            try { cells[p[0] - 1][p[1]]     = value; } catch (Exception ignored) {}
            try { cells[p[0] - 1][p[1] - 1] = value; } catch (Exception ignored) {}
            try { cells[p[0] - 1][p[1] + 1] = value; } catch (Exception ignored) {}
            try { cells[p[0] + p[2]][p[1]]  = value; } catch (Exception ignored) {}
            try { cells[p[0] + p[2]][p[1] - 1] = value; } catch (Exception ignored) {}
            try { cells[p[0] + p[2]][p[1] + 1] = value; } catch (Exception ignored) {}
        }
    }

    /* ──────────────────────────── AI (sea‑battle) ──────────────────────── */
    public final int chooseMove() {

        int choice = 0, row = 0, col = 0;

        // Chooses its target mode by selected.size(): one hit tries the four orthogonal
        // neighbours, two hits extend the line at both ends, and three hits extend past the lowest
        // and highest. Any other count hunts, and the chosen cell is then attacked.
        if (selected.size() == 1) {
            Vector path = new Vector();

            int x = ((Point) selected.elementAt(0)).x;
            int y = ((Point) selected.elementAt(0)).y;

            // Neighbours holding 21 are skipped; off-board neighbours throw and are skipped too.
            try { if (cells[x - 1][y] != 21) path.addElement(new Point(x - 1, y)); } catch (Exception ignored) {}
            try { if (cells[x + 1][y] != 21) path.addElement(new Point(x + 1, y)); } catch (Exception ignored) {}
            try { if (cells[x][y - 1] != 21) path.addElement(new Point(x, y - 1)); } catch (Exception ignored) {}
            try { if (cells[x][y + 1] != 21) path.addElement(new Point(x, y + 1)); } catch (Exception ignored) {}

            int idx = randomBelow(path.size());
            row = ((Point) path.elementAt(idx)).x;
            col = ((Point) path.elementAt(idx)).y;

        } else if (selected.size() == 2) {
            Vector path = new Vector();
            int x1 = ((Point) selected.elementAt(0)).x, y1 = ((Point) selected.elementAt(0)).y;
            int x2 = ((Point) selected.elementAt(1)).x, y2 = ((Point) selected.elementAt(1)).y;

            // dx > 0 means the first hit has the larger row, so the line extends to x1 + 1 and x2
            // - 1. Example: hits (5,3) then (4,3) give dx = 1 and candidates (6,3) and (3,3).
            int dx = x1 - x2;
            int dy = y1 - y2;

            if (dx > 0) {
                try { if (cells[x1 + 1][y1] != 21) path.addElement(new Point(x1 + 1, y1)); } catch (Exception ignored) {}
                try { if (cells[x2 - 1][y2] != 21) path.addElement(new Point(x2 - 1, y2)); } catch (Exception ignored) {}
            } else if (dx < 0) {
                try { if (cells[x1 - 1][y1] != 21) path.addElement(new Point(x1 - 1, y1)); } catch (Exception ignored) {}
                try { if (cells[x2 + 1][y2] != 21) path.addElement(new Point(x2 + 1, y2)); } catch (Exception ignored) {}
            } else if (dy > 0) {
                try { if (cells[x1][y1 + 1] != 21) path.addElement(new Point(x1, y1 + 1)); } catch (Exception ignored) {}
                try { if (cells[x2][y2 - 1] != 21) path.addElement(new Point(x2, y2 - 1)); } catch (Exception ignored) {}
            } else if (dy < 0) {
                try { if (cells[x1][y1 - 1] != 21) path.addElement(new Point(x1, y1 - 1)); } catch (Exception ignored) {}
                try { if (cells[x2][y2 + 1] != 21) path.addElement(new Point(x2, y2 + 1)); } catch (Exception ignored) {}
            }

            int idx = randomBelow(path.size());
            row = ((Point) path.elementAt(idx)).x;
            col = ((Point) path.elementAt(idx)).y;

        } else if (selected.size() == 3) {
            Vector path = new Vector();

            int x1 = ((Point) selected.elementAt(0)).x, y1 = ((Point) selected.elementAt(0)).y;
            int x2 = ((Point) selected.elementAt(1)).x, y2 = ((Point) selected.elementAt(1)).y;
            int x3 = ((Point) selected.elementAt(2)).x, y3 = ((Point) selected.elementAt(2)).y;

            // The axis comes from the first two hits only; the minimum and maximum of all three
            // then give both ends. Example: rows 6, 4 and 5 in column 2 give lowX 4, highX 6, and
            // candidates (3,2) and (7,2).
            int dx = x1 - x2;
            int dy = y1 - y2;

            int lowX = 0, highX = 0, lowY = 0, highY = 0;

            if (dx != 0) {
                lowX  = minOfThree(x1, x2, x3);
                highX = maxOfThree(x1, x2, x3);
            } else if (dy != 0) {
                lowY  = minOfThree(y1, y2, y3);
                highY = maxOfThree(y1, y2, y3);
            }

            int offX = lowX - highX;
            int offY = lowY - highY;

            if (offX != 0) {
                try { if (cells[lowX - 1][y1] != 21) path.addElement(new Point(lowX - 1, y1)); } catch (Exception ignored) {}
                try { if (cells[highX + 1][y1] != 21) path.addElement(new Point(highX + 1, y1)); } catch (Exception ignored) {}
            } else if (offY != 0) {
                try { if (cells[x1][lowY - 1] != 21) path.addElement(new Point(x1, lowY - 1)); } catch (Exception ignored) {}
                try { if (cells[x1][highY + 1] != 21) path.addElement(new Point(x1, highY + 1)); } catch (Exception ignored) {}
            }

            int idx = randomBelow(path.size());
            row = ((Point) path.elementAt(idx)).x;
            col = ((Point) path.elementAt(idx)).y;

        } else {
            boolean legal = false;

            do {
                int r   = randomBelow(100);
                // Sets the chance of aiming with bestCell instead of picking a uniform cell: 20 in
                // 100 below level 10, 50 from level 10, 60 from 20 and 80 from 30 up. Aiming is
                // skipped when the longest living ship has length 1 or no ship remains.
                int thr = 20;
                if (Main.instance.gameScreen.level >= 10) thr = 50;
                if (Main.instance.gameScreen.level >= 20) thr = 60;
                if (Main.instance.gameScreen.level >= 30) thr = 80;

                int maxSize = longestPiece();

                if (r < thr && maxSize > 1) {
                    Point best = bestCell(maxSize);
                    row = best.x;
                    col = best.y;
                } else {
                    row = randomBelow(size);
                    col = randomBelow(size);
                }

                // A ship cell is legal only while isEmptyAt holds. A 21 jumps to the loop test
                // with legal still false, so the cell is redrawn. Cells holding 20, 22 or 25 are
                // legal.
                if (cells[row][col] < 10) legal = ((Ship) pieces.elementAt(cells[row][col])).isEmptyAt(row, col);
                else if (cells[row][col] == 21) continue;
                else legal = true;

            } while (!legal);
        }

        /* ── perform the attack ─────────────────────────────────────── */
        choice = attack(row, col);

        // attack returns -1 for water and the Ship.shoot result otherwise, so choice >= 0 means a
        // ship was struck. In mode 2, a sinking (1) has already removed the ship and rebuilt
        // cells. The mode test comes first, so cells[row][col] is not used as an index after the
        // ship is gone.
        if (choice >= 0) {
            if ((choice == 1 && mode == 2) || !((Ship) pieces.elementAt(cells[row][col])).alive) {
                selected.removeAllElements();
            } else {
                selected.addElement(new Point(row, col));
            }
        }

        return choice;
    }

    public final int pickMove() { return chooseMove(); }

    /** Optional “shuffle” of the opponent’s fleet. */
    public final void shiftPieces() {
        // On 30 in 100 turns, no ship moves. Otherwise, draws of 30 to 59 move up to half the
        // unhit ships and draws of 60 to 99 up to all of them. Example: with 6 unhit ships, a draw
        // of 45 gives 1 + randomBelow(3), so 1 to 3 moves.
        int chance = randomBelow(100);
        int alive  = 0;
        // Only ships with no hit are counted here, and only those ships are moved below.
        for (int t = 0; t < pieces.size(); t++) {
            if (!((Ship) pieces.elementAt(t)).hasHit()) alive++;
        }
        if (chance < 30) return; // no movement this turn

        int move = 1 + ((chance < 60) ? randomBelow(alive >> 1) : randomBelow(alive));
        int id = 0, used = 0, rounds = 0;
        boolean already = false;
        boolean[] moved = new boolean[pieces.size()];
        for (int x = 0; x < moved.length; x++) moved[x] = false;

        // Walks pieces round-robin, giving each unhit ship not yet moved in this call a coin toss.
        // The pass counter ends the loop after eight full sweeps, which bounds it when fewer ships
        // can move than move asks for.
        while (used < move) {
            chance = randomBelow(2);
            if (!((Ship) pieces.elementAt(id)).hasHit() && chance == 0 && !moved[id]) {
                int dir = 1 + randomBelow(4);
                // The ship is lifted off the grid first, so isClear, with overlap true, does not
                // mistake the ship's own cells for a neighbour.
                restorePiece(id, 20);

                Ship s = (Ship) pieces.elementAt(id);
                switch (dir) {
                    case 1: if (isClear(cells, s.x, s.y - 1, s.length, s.horizontal, true)) { movePiece(id, s.x, s.y - 1, dir); already = true; } break;
                    case 2: if (isClear(cells, s.x, s.y + 1, s.length, s.horizontal, true)) { movePiece(id, s.x, s.y + 1, dir); already = true; } break;
                    case 3: if (isClear(cells, s.x - 1, s.y, s.length, s.horizontal, true)) { movePiece(id, s.x - 1, s.y, dir); already = true; } break;
                    case 4: if (isClear(cells, s.x + 1, s.y, s.length, s.horizontal, true)) { movePiece(id, s.x + 1, s.y, dir); already = true; } break;
                }

                // A blocked move puts the ship back in place with dir 0, which rewrites its cells
                // and sets its marker to null. movePiece also makes the ship visible either way.
                if (!already) movePiece(id, s.x, s.y, 0);
                else { already = false; moved[id] = true; used++; }
            }
            id++;
            if (id == pieces.size()) {
                id = 0;
                if (++rounds == 8) break;
            }
        }
    }

    /* ────────────────────────── helper: longest live ship ─────────────────── */
    private int longestPiece() {
        // Returns 0 when no ship is alive, which turns off aiming in chooseMove.
        int largest = 0;
        for (int t = 0; t < pieces.size(); t++) {
            if (((Ship) pieces.elementAt(t)).alive && ((Ship) pieces.elementAt(t)).length > largest)
                largest = ((Ship) pieces.elementAt(t)).length;
        }
        return largest;
    }

    /**
     * Compares only the first limit entries, which are the cells already chosen in the current
     * batch.
     */
    private static boolean containsCell(int x, int y, int limit, int[] xs, int[] ys) {
        boolean found = false;
        for (int t = 0; t < limit; t++) {
            if (xs[t] == x && ys[t] == y) { found = true; break; }
        }
        return found;
    }

    /* half of n, at least 1 */
    private static int halfOrOne(int n) {
        // Integer halving: 5 gives 2, while 1 and 0 both give 1.
        int h = 1;
        if (n > 1) h = n / 2;
        return h;
    }

    /**
     * Unshot cells next to (x,y); if exactly one neighbour is a hit ship part,
     * only the cell on the opposite side; none if two neighbours are hits.
     */
    private Vector freeNeighbors(int x, int y) {
        // horz turns false when the hit neighbour is at x ± 1, meaning the ship runs along the
        // first index; dir is -1 or +1 for the side the hit is on. Example: a hit at (x - 1, y)
        // gives horz false and dir -1, so only (x + 1, y) is returned. Three or four hit
        // neighbours fall through and return the full list.
        Vector neighbors = new Vector();
        int count = 0, dir = 0;

        boolean horz = true;

        try {
            if (cells[x - 1][y] != 21) {
                if (cells[x - 1][y] < 10 && !((Ship) pieces.elementAt(cells[x - 1][y])).isEmptyAt(x - 1, y)) {
                    count++; horz = false; dir = -1;
                }
                neighbors.addElement(new Point(x - 1, y));
            }
        } catch (Exception ignored) {}

        try {
            if (cells[x + 1][y] != 21) {
                if (cells[x + 1][y] < 10 && !((Ship) pieces.elementAt(cells[x + 1][y])).isEmptyAt(x + 1, y)) {
                    count++; horz = false; dir = 1;
                }
                neighbors.addElement(new Point(x + 1, y));
            }
        } catch (Exception ignored) {}

        try {
            if (cells[x][y - 1] != 21) {
                if (cells[x][y - 1] < 10 && !((Ship) pieces.elementAt(cells[x][y - 1])).isEmptyAt(x, y - 1)) {
                    count++; dir = -1;
                }
                neighbors.addElement(new Point(x, y - 1));
            }
        } catch (Exception ignored) {}

        try {
            if (cells[x][y + 1] != 21) {
                if (cells[x][y + 1] < 10 && !((Ship) pieces.elementAt(cells[x][y + 1])).isEmptyAt(x, y + 1)) {
                    count++; dir = 1;
                }
                neighbors.addElement(new Point(x, y + 1));
            }
        } catch (Exception ignored) {}

        if (count == 2) return new Vector();

        if (count == 1) {
            neighbors.removeAllElements();
            int nx = horz ? x : x - dir;
            int ny = horz ? y - dir : y;
            try {
                if (cells[nx][ny] != 21) neighbors.addElement(new Point(nx, ny));
            } catch (Exception ignored) {}
        }

        return neighbors;
    }

    /**
     * Fires a salvo of maxN shots and returns each attack result in order. With no open hits,
     * every shot hunts; otherwise about half follow up on one hit and the rest hunt. Afterwards,
     * selected gains every struck cell and loses the cells of sunk ships.
     */
    public final int[] suggestCells(int maxN) {
        int  move;
        int[] xs = new int[maxN];
        int[] ys = new int[maxN];
        int[] hit = new int[maxN];

        if (selected.size() == 0) {
            // Each shot redraws until it finds a cell not yet fired on and not already in the
            // batch; 35 in 100 draws are aimed by bestCell for the longest living ship.
            for (int t = 0; t < maxN; t++) {
                int x, y;
                boolean free = false;
                do {
                    int r = randomBelow(100);
                    if (r < 35) { Point p = bestCell(longestPiece()); x = p.x; y = p.y; }
                    else        { x = randomBelow(size); y = randomBelow(size); }

                    // Ship cells already hit, cells marked 21, and cells already chosen in this
                    // batch are redrawn.
                    if (cells[x][y] < 10) free = ((Ship) pieces.elementAt(cells[x][y])).isEmptyAt(x, y) && !containsCell(x, y, t, xs, ys);
                    else if (cells[x][y] == 21 || containsCell(x, y, t, xs, ys)) continue;
                    else free = true;
                } while (!free);
                xs[t] = x; ys[t] = y;
            }
        } else {
            // Each hit with any open neighbour contributes its freeNeighbors list. The shortest
            // list is used, and the first one wins a tie.
            Vector pool = new Vector();
            for (int i = 0; i < selected.size(); i++) {
                Vector cand = freeNeighbors(((Point) selected.elementAt(i)).x, ((Point) selected.elementAt(i)).y);
                if (cand.size() > 0) pool.addElement(cand);
            }

            int minIdx = 0, minSize = ((Vector) pool.elementAt(0)).size();
            for (int i = 1; i < pool.size(); i++)
                if (((Vector) pool.elementAt(i)).size() < minSize) {
                    minIdx = i;
                    minSize = ((Vector) pool.elementAt(i)).size();
                }

            Vector best = (Vector) pool.elementAt(minIdx);
            // Follow-up shots take at most half of maxN and no more than the list holds: maxN = 5
            // gives 2, and a one-cell list cuts that to 1, leaving 4 hunted shots.
            move = halfOrOne(maxN);
            if (move > best.size()) move = best.size();

            for (int i = 0; i < move; i++) {
                xs[i] = ((Point) best.elementAt(i)).x;
                ys[i] = ((Point) best.elementAt(i)).y;
            }

            for (int t = move; t < maxN; t++) {
                int x, y;
                boolean free = false;
                do {
                    int r = randomBelow(100);
                    if (r < 35) { Point p = bestCell(longestPiece()); x = p.x; y = p.y; }
                    else        { x = randomBelow(size); y = randomBelow(size); }

                    // Here a water cell is also redrawn when it lies next to or diagonal to any
                    // open hit (isNearSelected). Ship cells take only the already-hit and
                    // duplicate tests.
                    if (cells[x][y] < 10) free = ((Ship) pieces.elementAt(cells[x][y])).isEmptyAt(x, y) && !containsCell(x, y, t, xs, ys);
                    else if (cells[x][y] == 21 || containsCell(x, y, t, xs, ys) || isNearSelected(x, y)) continue;
                    else free = true;
                } while (!free);
                xs[t] = x; ys[t] = y;
            }
        }

        /* ── attack the suggested cells ─────────────────────────────── */
        for (int t = 0; t < hit.length; t++) hit[t] = -1;
        // All targets are chosen before any shot is fired, so hits earlier in the batch do not
        // change the later targets.
        for (int t = 0; t < hit.length; t++) hit[t] = attack(xs[t], ys[t]);
        for (int t = 0; t < hit.length; t++) if (hit[t] >= 0) selected.addElement(new Point(xs[t], ys[t]));
        // Points of sunk ships are dropped; in mode 2 a sunk ship has left the board, so its cells
        // are open water again. t-- keeps the next element from being skipped after a removal.
        for (int t = 0; t < selected.size(); t++) if (cells[((Point) selected.elementAt(t)).x][((Point) selected.elementAt(t)).y] >= 20 || !((Ship) pieces.elementAt(cells[((Point) selected.elementAt(t)).x][((Point) selected.elementAt(t)).y])).alive) { selected.removeElementAt(t); t--; }
        return hit;
    }

    /**
     * Counts the placements of a ship of length size that cover (x, y) and lie wholly on cells
     * equal to 20 in g, first along the column and then along the row. Example for length 3: an
     * all-water centre cell gives 3 + 3 = 6, while the corner (0,0) gives only 1 + 1 = 2.
     */
    private int countFits(int[][] g, int x, int y, int size) {
        int count = 0;
        for (int t = x - size + 1; t <= x; t++) if (isEmptyRun(g, t, y, size, false)) count++;
        for (int t = y - size + 1; t <= y; t++) if (isEmptyRun(g, x, t, size, true))  count++;
        return count;
    }

    /**
     * A run that leaves the board throws and counts as not free.
     */
    private static boolean isEmptyRun(int[][] g, int x, int y, int size, boolean horz) {
        boolean free = true;
        try {
            for (int t = 0; t < size; t++) {
                if (( horz) && g[x][y + t] != 20) return false;
                if ((!horz) && g[x + t][y] != 20) return false;
            }
        } catch (Exception ignored) { free = false; }
        return free;
    }

    /**
     * Living-ship cells are copied as 20, so the count treats an unseen ship as water. Misses,
     * rings and sunk-ship cells stay non-20 and block runs. The first pass finds the highest
     * count, the second gathers every cell that reaches it, and one of those is picked at random;
     * with length 0 every count is 0, so every cell ties.
     */
    private Point bestCell(int length) {
        int best = 0;
        candidates.removeAllElements();

        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                scores[x][y] = (cells[x][y] < 20 && ((Ship) pieces.elementAt(cells[x][y])).alive) ? 20 : cells[x][y];
            }
        }

        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) {
            int n = countFits(scores, x, y, length);
            if (n > best) best = n;
        }

        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) {
            int n = countFits(scores, x, y, length);
            if (n == best) candidates.addElement(new Point(x, y));
        }

        int idx = randomBelow(candidates.size());
        return (Point) candidates.elementAt(idx);
    }

    /**
     * Uses isAdjacent, so the cell itself and all eight cells around each hit count as near.
     */
    private boolean isNearSelected(int x, int y) {
        Point p = new Point(x, y);
        boolean near = false;
        for (int t = 0; t < selected.size(); t++) {
            if (isAdjacent(p, (Point) selected.elementAt(t))) { near = true; break; }
        }
        return near;
    }

    private static boolean isAdjacent(Point a, Point b) {
        int dx = abs(a.x - b.x);
        int dy = abs(a.y - b.y);
        return dx <= 1 && dy <= 1;
    }

    private static int minOfThree(int a, int b, int c) {
        int m = a;
        if (b < m) m = b;
        if (c < m) m = c;
        return m;
    }

    private static int maxOfThree(int a, int b, int c) {
        int m = a;
        if (b > m) m = b;
        if (c > m) m = c;
        return m;
    }

    /**
     * Rebuilds cells from scratch. Every cell returns to 20, which also drops misses and rings,
     * and the ship leaves pieces. The rest are rewritten under their new indices, each one lower
     * than before if it came after idx.
     */
    private void removePiece(int idx) {
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) cells[x][y] = 20;
        pieces.removeElementAt(idx);
        for (int t = 0; t < pieces.size(); t++) restorePiece(t, t);
    }

    /**
     * Any value of 10 or more counts as water and becomes 21, including an earlier miss. On a ship
     * cell, the result of shoot is returned. A result of 1 rings the ship with 21 through
     * fillSurround, records it in removed, and in mode 2 removes it.
     */
    public final int attack(int x, int y) {
        Ship sunk = null;
        int hit = -1;

        if (cells[x][y] < 10) {
            hit = ((Ship) pieces.elementAt(cells[x][y])).shoot(x, y);
            if (hit == 1) {
                int[] info = new int[4];
                info[0] = ((Ship) pieces.elementAt(cells[x][y])).x;
                info[1] = ((Ship) pieces.elementAt(cells[x][y])).y;
                info[2] = ((Ship) pieces.elementAt(cells[x][y])).length;
                info[3] = ((Ship) pieces.elementAt(cells[x][y])).horizontal ? 0 : 1;
                fillSurround(info, 21);
                // The ship is read before removePiece renumbers cells, because cells[x][y] no
                // longer points at it afterwards.
                sunk = (Ship) pieces.elementAt(cells[x][y]);
                if (mode == 2) removePiece(cells[x][y]);
            }
        } else {
            cells[x][y] = 21; // miss marker
        }

        if (hit == 1) removed.addElement(sunk);
        return hit;
    }

    /**
     * An empty fleet also counts as sunk.
     */
    public final boolean allSunk() {
        boolean dead = true;
        for (int t = 0; t < pieces.size(); t++)
            if (((Ship) pieces.elementAt(t)).alive) { dead = false; break; }
        return dead;
    }

    /** true if the cell at (x,y) is marked 21 or 22 or holds a hit part of a ship. */
    public final boolean isShot(int x, int y) {
        return (cells[x][y] == 21 || cells[x][y] == 22) ||
               (cells[x][y] < 10 && !((Ship) pieces.elementAt(cells[x][y])).isEmptyAt(x, y));
    }

    /* ────────────────────────────── rendering ────────────────────────────── */

    private static int abs(int v) { return (v < 0) ? -v : v; }

    /**
     * Every cell except 22 gets a sea frame first, and (col % 3 + tilePhase) % 3 cycles through
     * three sea frames. A 21 adds the blocked overlay, a 25 adds the cross, and a 22 shows only
     * the dot. Cells are placed at 1 + cellSize times the column across and the row down.
     */
    private void drawCell(int row, int col) {
        try {
            if (cells[row][col] == 21) {
                Main.instance.gameScreen.seaTiles.drawFrame(graphics, (col % 3 + Main.instance.gameScreen.tilePhase) % 3,
                                   1 + cellSize * col, 1 + cellSize * row);
                Main.instance.gameScreen.markTiles.drawFrame(graphics, tileBlocked,
                                   1 + cellSize * col, 1 + cellSize * row);
            } else if (cells[row][col] == 22) {
                Main.instance.gameScreen.markTiles.drawFrame(graphics, tileDot,
                                   1 + cellSize * col, 1 + cellSize * row);
            } else if (cells[row][col] == 25) {
                Main.instance.gameScreen.seaTiles.drawFrame(graphics, (col % 3 + Main.instance.gameScreen.tilePhase) % 3,
                                   1 + cellSize * col, 1 + cellSize * row);
                Main.instance.gameScreen.markTiles.drawFrame(graphics, tileCross,
                                   1 + cellSize * col, 1 + cellSize * row);
            } else {
                Main.instance.gameScreen.seaTiles.drawFrame(graphics, (col % 3 + Main.instance.gameScreen.tilePhase) % 3,
                                   1 + cellSize * col, 1 + cellSize * row);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void drawPiece(int idx) {
        Ship p = (Ship) pieces.elementAt(idx);
        // In mode 2, sunk ships are not painted; shipsVisible is passed on to Ship.paint.
        if (mode == 2 && !p.alive) return;
        p.paint(graphics, shipsVisible);
    }

    public final void draw() {
        // Refetches graphics from the current field image on each draw. The background is then
        // shifted by the field's screen offset, so the image shows the part of the background
        // behind the field.
        graphics = Main.instance.gameScreen.fieldImage.getGraphics();

        /* background */
        graphics.drawImage(Main.instance.gameScreen.background,
                            -Main.instance.gameScreen.fieldX, -Main.instance.gameScreen.fieldY, Graphics.TOP | Graphics.LEFT);

        // This step back cancels the ten per-column steps below (10 mod 3 = 1). In screen states 0
        // and 1, each draw therefore starts from the same phase, while in other states the phase
        // moves on by one per draw. With q as the phase after this step, column c is drawn with
        // phase q + c, giving sea frame (2c + q) % 3.
        if (Main.instance.gameScreen.screenState == 0 || Main.instance.gameScreen.screenState == 1) {
            Main.instance.gameScreen.tilePhase = (Main.instance.gameScreen.tilePhase == 0) ? 2 : (Main.instance.gameScreen.tilePhase - 1);
        }

        for (int col = 0; col < size; col++) {
            for (int row = 0; row < size; row++) drawCell(row, col);
            Main.instance.gameScreen.tilePhase = (Main.instance.gameScreen.tilePhase != 2) ? (Main.instance.gameScreen.tilePhase + 1) : 0;
        }

        /* ── grid lines ─────────────────────────────────────────────── */
        graphics.setClip(0, 0, Main.instance.gameScreen.fieldImage.getWidth(), Main.instance.gameScreen.fieldImage.getHeight());
        graphics.setColor(0x2C26A4);

        for (int i = 0; i < size + 1; i++) {
            graphics.drawLine(0,             cellSize * i, cellSize * size, cellSize * i);
            graphics.drawLine(cellSize * i, 0,             cellSize * i,   cellSize * size);
        }

        // Ships are painted over the cells, and markers over the ships.
        for (int k = 0; k < pieces.size(); k++) drawPiece(k);
        Point mark = null;
        if (markers != null) {
            for (int i = 0; i < markers.length; i++) {
                mark = markers[i];
                if (mark != null) {
                    // A marker stores its row in x and its column in y, so mark.y gives the
                    // horizontal pixel position.
                    Main.instance.gameScreen.markTiles.drawFrame(graphics, tileDot,
                                       1 + cellSize * mark.y, 1 + cellSize * mark.x);
                }
            }
        }
    }
}
