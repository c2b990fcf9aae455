/*
 * Plays whole games against the phone through its keys and checks boards, result codes, stored
 * scores and drawn pixels. Every test starts in state 10, which @Before reaches in at most ten
 * steps: from the result screen, 13, it presses 0; from play, 3, it leaves with L88885; otherwise
 * it waits for play. sinkTheFleet reads the enemy board, where cell values below 20 are ship
 * cells, and fires at each one through Phone.fireAt until resultCode 6. Some tests set GameScreen
 * fields directly to stage a case, such as the last shot of a salvo.
 */
package ru.zennovia.seabattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Games against the phone, played from the main menu with the phone's keys.
 */
public class GameTest
{
    private GameScreen screen;

    @Before
    public void toMainMenu()
    {
        screen = Phone.start();
        // The ten rounds bound the loop; waitForState also fails on its own after ten seconds if
        // play never starts.
        for (int i = 0; i < 10 && screen.screenState != 10; i++)
        {
            if (screen.screenState == 13) Phone.press(screen, "0");
            else if (screen.screenState == 3) Phone.press(screen, "L88885");
            else Phone.waitForState(screen, 3);
        }
        assertEquals(10, screen.screenState);
    }

    /**
     * Shoots every ship cell of the phone's fleet; each hit shoots again, so the phone never gets a turn.
     */
    private void sinkTheFleet()
    {
        for (int row = 0; row < 10; row++)
        {
            for (int col = 0; col < 10; col++)
            {
                // Values under 20 are ship cells; cells already shot are skipped, so a ship hit
                // earlier is not shot again.
                if (screen.enemyBoard.cells[row][col] < 20 && !screen.enemyBoard.isShot(row, col))
                {
                    Phone.fireAt(screen, row, col);
                    assertEquals(13, screen.screenState);
                    // 6 comes with the last hit; the result screen stays up for the caller, which
                    // presses 0.
                    if (screen.resultCode == 6) return;
                    assertTrue(screen.resultCode == 1 || screen.resultCode == 2);
                    // 0 closes the result screen and returns to play, state 3.
                    Phone.press(screen, "0");
                    assertEquals(3, screen.screenState);
                }
            }
        }
    }

    /**
     * The five ints stored in scoreItem, in order; when no record exists yet, all five read 0.
     */
    private static int[] score() throws Exception
    {
        int[] score = new int[5];
        byte[] data = Main.instance.scoreItem.loadRecord();
        if (data == null) return score;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for (int i = 0; i < score.length; i++) score[i] = in.readInt();
        return score;
    }

    @Test
    public void gameAgainstThePhoneIsPlacedPlayedAndWon()
    {
        Phone.press(screen, "555");
        assertEquals(0, screen.screenState);
        assertEquals(10, screen.ownBoard.pieces.size());
        assertEquals(10, screen.enemyBoard.pieces.size());

        Phone.press(screen, "L");
        assertEquals(3, screen.screenState);
        sinkTheFleet();
        assertEquals(6, screen.resultCode);
        assertTrue(screen.enemyBoard.allSunk());

        Phone.press(screen, "0");
        assertEquals(10, screen.screenState);
    }

    @Test
    public void finishedGameCountsInTheRecords() throws Exception
    {
        int[] before = score();
        // Since sinkTheFleet never misses, every shot of both games is a hit; the asserts expect 2
        // more in each of the first two fields and 40 more in each of the next two.
        for (int game = 0; game < 2; game++)
        {
            Phone.press(screen, "555L");
            sinkTheFleet();
            Phone.press(screen, "0");
        }

        int[] after = score();
        assertEquals(before[0] + 2, after[0]);
        assertEquals(before[1] + 2, after[1]);
        assertEquals(before[2] + 40, after[2]);
        assertEquals(before[3] + 40, after[3]);
        assertEquals(100, after[4]);
        assertEquals(after[1], screen.level);

        // 885 from the menu opens state 20, and 0 goes back to the menu.
        Phone.press(screen, "885");
        assertEquals(20, screen.screenState);
        Phone.press(screen, "0");
        assertEquals(10, screen.screenState);
    }

    /**
     * The centre of every cell of every ship shows the same picture as a one-cell ship, across and
     * down alike.
     */
    private void assertShipsCoverTheirCells(Board board)
    {
        // Drawing and every pixel read happen under the screen's lock, as one step for any other
        // code that locks the screen.
        synchronized (screen)
        {
            board.draw();
            Ship single = firstSingle(board);
            int ship = centre(single.x, single.y);
            int[] water = Phone.firstCell(board, false);
            // The one-cell ship's pixel must differ from water's, or the loop below would also
            // pass on a board drawn with no ships.
            assertTrue(ship != centre(water[0], water[1]));
            for (int i = 0; i < board.pieces.size(); i++)
            {
                Ship s = (Ship)board.pieces.elementAt(i);
                for (int c = 0; c < s.length; c++)
                {
                    // x is the row and y the column: a horizontal ship of length 3 at x=2, y=4
                    // covers columns 4 to 6 of row 2, and a vertical one runs down the rows.
                    assertEquals(ship, s.horizontal ? centre(s.x, s.y + c) : centre(s.x + c, s.y));
                }
            }
        }
    }

    /**
     * The board's first one-cell ship.
     */
    private static Ship firstSingle(Board board)
    {
        // The loop has no end test; it returns at the first ship of length 1, and elementAt throws
        // if the board has none.
        for (int i = 0; ; i++)
        {
            if (((Ship)board.pieces.elementAt(i)).length == 1) return (Ship)board.pieces.elementAt(i);
        }
    }

    private int centre(int row, int col)
    {
        // Reads one pixel at the middle of a cell, allowing for a one-pixel border; with a
        // cellSize of 10, row 2, column 3 reads x = 1 + 30 + 5 = 36 and y = 1 + 20 + 5 = 26.
        int[] pixel = new int[1];
        screen.fieldImage.getRGB(pixel, 0, 1, 1 + GameScreen.cellSize * col + GameScreen.cellSize / 2, 1 + GameScreen.cellSize * row + GameScreen.cellSize / 2, 1, 1);
        return pixel[0];
    }

    @Test
    public void shipsAndSunkShipsAreDrawnOverTheirOwnCells()
    {
        // The own fleet is checked as soon as it is placed, and the phone's fleet once every ship
        // is sunk.
        Phone.press(screen, "555");
        assertShipsCoverTheirCells(screen.ownBoard);
        Phone.press(screen, "L");
        sinkTheFleet();
        assertShipsCoverTheirCells(screen.enemyBoard);
        Phone.press(screen, "0");
    }

    @Test
    public void savedGameComesBackWithLoad()
    {
        // One sure hit; every row of the enemy board is then cloned on its own, so that later
        // shots cannot change the copy.
        Phone.press(screen, "555L");
        int[] cell = Phone.firstCell(screen.enemyBoard, true);
        int row = cell[0], col = cell[1];
        Phone.fireAt(screen, row, col);
        Phone.press(screen, "0");
        int[][] cells = new int[10][];
        for (int i = 0; i < 10; i++) cells[i] = (int[])screen.enemyBoard.cells[i].clone();

        // L5 leaves the game in play, state 3, and L88885 returns to the menu; 588885 from the
        // menu brings the game back, and the shot cell, every cell value and hitCount must match.
        Phone.press(screen, "L5");
        assertEquals(3, screen.screenState);
        Phone.press(screen, "L88885");
        assertEquals(10, screen.screenState);

        Phone.press(screen, "588885");
        assertEquals(3, screen.screenState);
        assertTrue(screen.enemyBoard.isShot(row, col));
        for (int i = 0; i < 10; i++)
        {
            for (int j = 0; j < 10; j++) assertEquals(cells[i][j], screen.enemyBoard.cells[i][j]);
        }
        assertEquals(1, screen.hitCount);
    }

    @Test
    public void captainSalvoCostsAShotWhenItMissesAndFiveEmptySalvosEndTheGame()
    {
        // 5585L starts gameMode 1, where a salvo has five shots.
        Phone.press(screen, "5585L");
        assertEquals(1, screen.gameMode);
        assertEquals(5, screen.shotsLeft);

        // a cell marked twice is unmarked, and nothing is shot before the salvo is full
        int marked = 0;
        for (int row = 0; row < 10 && marked < 5; row++)
        {
            for (int col = 0; col < 10 && marked < 5; col++)
            {
                // Only untouched water, value 20, is marked, so every shot of the salvo misses.
                if (screen.enemyBoard.cells[row][col] != 20 || screen.enemyBoard.isShot(row, col)) continue;
                // The first cell is marked twice to check that the second mark clears it, then
                // marked once more like the others.
                if (marked == 0)
                {
                    Phone.fireAt(screen, row, col);
                    Phone.fireAt(screen, row, col);
                    assertEquals(0, screen.markedCells.size());
                }
                Phone.fireAt(screen, row, col);
                marked++;
                if (marked < 5) assertFalse(screen.enemyBoard.isShot(row, col));
            }
        }
        // The fifth mark fires the salvo: five misses give resultCode 0 and cost one shot, 5 down
        // to 4.
        assertEquals(13, screen.screenState);
        assertEquals(0, screen.resultCode);
        assertEquals(4, screen.shotsLeft);

        // the turn passes to the phone after every salvo
        Phone.press(screen, "0");
        assertFalse(screen.myTurn);
        Phone.waitForState(screen, 3);

        // Stages the last salvo, of one shot, with four empty salvos already counted; its miss
        // makes the fifth, resultCode 4 ends the game, and 0 returns to the menu.
        screen.shotsLeft = 1;
        screen.missCount = 4;
        int[] water = Phone.firstCell(screen.enemyBoard, false);
        Phone.fireAt(screen, water[0], water[1]);
        assertEquals(5, screen.missCount);
        assertEquals(4, screen.resultCode);
        Phone.press(screen, "0");
        assertEquals(10, screen.screenState);
    }

    @Test
    public void admiralFleetMovesEachTurnAndSunkShipsLeaveTheBoard()
    {
        // 55885L starts gameMode 2, in which the boards carry markers.
        Phone.press(screen, "55885L");
        assertEquals(2, screen.gameMode);
        assertNotNull(screen.ownBoard.markers);

        Board fleet = screen.enemyBoard;
        boolean moved = false;
        for (int turn = 0; turn < 30 && !moved; turn++)
        {
            synchronized (screen)
            {
                // Runs turns directly under the screen's lock, putting the state back to 3 each
                // time, for at most 30 turns or until a marker of the phone's fleet is set.
                screen.beginTurn(false);
                screen.screenState = 3;
                for (int i = 0; i < fleet.markers.length; i++) moved |= fleet.markers[i] != null;
            }
        }
        assertTrue(moved);
        // After moving, every cell of each ship must still hold that ship's index in pieces.
        for (int i = 0; i < fleet.pieces.size(); i++)
        {
            Ship ship = (Ship)fleet.pieces.elementAt(i);
            for (int c = 0; c < ship.length; c++)
            {
                assertEquals(i, ship.horizontal ? fleet.cells[ship.x][ship.y + c] : fleet.cells[ship.x + c][ship.y]);
            }
        }

        // Hitting a one-cell ship sinks it, and pieces drops from 10 to 9.
        Ship single = firstSingle(fleet);
        Phone.fireAt(screen, single.x, single.y);
        assertEquals(2, screen.resultCode);
        assertEquals(9, fleet.pieces.size());
    }

    @Test
    public void salvoThatSinksAnAdmiralsShipDropsItsHits()
    {
        // a ship of two cells, one hit; the cell under the hit is shot, so the salvo takes the other
        Board board = new Board(true, 2);
        board.addPiece(0, 0, 2, true);
        board.attack(0, 0);
        board.selected.addElement(new Point(0, 0));
        board.attack(1, 0);
        int[] hit = board.suggestCells(1);
        assertEquals(1, hit[0]);
        // Sinking the ship takes it out of pieces and its earlier hit out of selected.
        assertEquals(0, board.pieces.size());
        assertEquals(0, board.selected.size());
    }

    @Test
    public void stepModePassesTheTurnAfterAHit()
    {
        // 5855L selects connectionType 1; after a hit, 0 hands the turn to the phone, state 4,
        // instead of another shot, and play comes back in state 3.
        Phone.press(screen, "5855L");
        assertEquals(1, screen.connectionType);
        int[] cell = Phone.firstCell(screen.enemyBoard, true);
        int row = cell[0], col = cell[1];
        Phone.fireAt(screen, row, col);
        assertTrue(screen.resultCode >= 1);
        Phone.press(screen, "0");
        assertEquals(4, screen.screenState);
        Phone.waitForState(screen, 3);
    }
}
