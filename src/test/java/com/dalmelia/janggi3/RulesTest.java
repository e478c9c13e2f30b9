/*
 * Checks Game's move rules one piece at a time on an emptied board: decav's targets for king,
 * guard, chariot, cannon, horse, elephant and soldier, including palace diagonals and bikjang,
 * then chkjang's check test, repeatn's shuttle rule, and back and expan on a short game. Han's
 * pieces are the bare constants and cho's add 10; put and targets take column then row while pan
 * is indexed row then column.
 */
package com.dalmelia.janggi3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Game's rules on boards set up square by square; squares are written "column,row". */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Game g;

	@Before
	public void emptyBoard() throws Exception {
		g = Program.start().gameview.game;
		Program.clear(g);
	}

	private void put(int col, int row, int piece) {
		g.pan[row][col] = piece;
	}

	private Set<String> targets(int col, int row) {
		// decav writes packed squares, row * 9 + column, into m and returns how many; the largest
		// list here has nine. Worked: 76 decodes as column 4, row 8.
		int[] m = new int[30];
		int n = g.decav(row, col, m);
		Set<String> s = new TreeSet<>();
		for (int i = 0; i < n; i++) s.add(m[i] % 9 + "," + m[i] / 9);
		return s;
	}

	private static Set<String> squares(String... s) {
		return new TreeSet<>(Arrays.asList(s));
	}

	@Test
	public void kingAndGuardKeepToThePalaceAndItsDiagonals() {
		put(4, 8, Game.KING + 10);
		put(3, 8, Game.SA + 10);
		put(5, 8, Game.ZOL);
		// The own guard at 3,8 is left out and the han soldier at 5,8 can be taken, leaving seven
		// of the palace centre's eight neighbours.
		assertEquals(squares("3,7", "4,7", "5,7", "5,8", "3,9", "4,9", "5,9"), targets(4, 8));
		Program.clear(g);
		put(3, 9, Game.SA + 10);
		// From the corner 3,9 the guard may also go diagonally to the centre 4,8.
		assertEquals(squares("3,8", "4,9", "4,8"), targets(3, 9));
		put(4, 9, Game.KING + 10);
		assertEquals("no diagonal from the edge's middle", squares("5,9", "4,8"), targets(4, 9));
	}

	@Test
	public void bikjangLetsTheKingFaceTheKingOnlyWhenOn() {
		put(4, 1, Game.KING);
		put(4, 8, Game.KING + 10);
		Singleton.CreateInstance().bikjang = false;
		// With bikjang off the king may not step onto the facing king and the facing counts as no
		// check; with it on the move opens, until a piece between them closes it again.
		assertFalse(targets(4, 8).contains("4,1"));
		assertFalse("kings facing are no check", g.chkjang(0) || g.chkjang(1));
		Singleton.CreateInstance().bikjang = true;
		assertTrue(targets(4, 8).contains("4,1"));
		put(4, 4, Game.ZOL);
		assertFalse(targets(4, 8).contains("4,1"));
	}

	@Test
	public void theChariotStopsAtThe1stPieceAndCrossesThePalaceThroughAnEmptyCentre() {
		put(0, 5, Game.CHA + 10);
		put(0, 2, Game.MA);
		put(3, 5, Game.ZOL + 10);
		// The chariot stops on han's horse at 0,2 and may take it, halts before its own soldier at
		// 3,5, and runs down to the edge at 0,9.
		assertEquals(squares("0,4", "0,3", "0,2", "1,5", "2,5", "0,6", "0,7", "0,8", "0,9"), targets(0, 5));
		put(3, 9, Game.CHA + 10);
		assertTrue(targets(3, 9).containsAll(squares("4,8", "5,7")));
		put(4, 8, Game.SA);
		Set<String> t = targets(3, 9);
		assertTrue(t.contains("4,8"));
		// With han's guard on the centre the chariot can take it but no longer pass through to
		// 5,7.
		assertFalse(t.contains("5,7"));
	}

	@Test
	public void theCannonNeedsAScreenThatIsNoCannonAndTakesNoCannon() {
		put(0, 5, Game.PO + 10);
		put(2, 5, Game.ZOL);
		put(5, 5, Game.MA);
		put(0, 4, Game.PO);
		put(0, 8, Game.ZOL + 10);
		put(0, 9, Game.PO);
		// Worked: the han soldier at 2,5 screens the cannon over the empty 3,5 and 4,5 onto the
		// horse at 5,5; han's cannon at 0,4 is no screen, and the own soldier at 0,8 screens only
		// onto han's cannon at 0,9, which may not be taken.
		assertEquals(squares("3,5", "4,5", "5,5"), targets(0, 5));
		Program.clear(g);
		put(3, 9, Game.PO + 10);
		put(4, 8, Game.SA);
		assertEquals("over the palace centre", squares("5,7"), targets(3, 9));
		put(4, 8, Game.PO);
		// A cannon on the palace centre may not serve as a screen either.
		assertEquals(squares(), targets(3, 9));
	}

	@Test
	public void horseAndElephantAreBlockedOnTheirWay() {
		put(4, 4, Game.MA + 10);
		put(4, 3, Game.ZOL);
		// Han's soldier at 4,3 blocks the horse's first step upward, removing 3,2 and 5,2 from its
		// eight squares.
		assertEquals(squares("6,3", "6,5", "5,6", "3,6", "2,3", "2,5"), targets(4, 4));
		Program.clear(g);
		put(4, 4, Game.SANG + 10);
		put(5, 2, Game.ZOL);
		// The elephant's path to 6,1 runs through 4,3 and 5,2; the soldier at 5,2 blocks just that
		// one, leaving seven.
		assertEquals(squares("2,1", "7,2", "7,6", "6,7", "2,7", "1,6", "1,2"), targets(4, 4));
	}

	@Test
	public void soldiersGoForwardOrSidewaysAndDiagonallyInThePalace() {
		put(4, 5, Game.ZOL + 10);
		put(2, 4, Game.ZOL);
		assertEquals(squares("3,5", "5,5", "4,4"), targets(4, 5));
		assertEquals(squares("1,4", "3,4", "2,5"), targets(2, 4));
		g.exchf = true;
		// With exchf set cho's forward direction flips, so its soldier moves to 4,6 instead of
		// 4,4.
		assertEquals(squares("3,5", "5,5", "4,6"), targets(4, 5));
		g.exchf = false;
		Program.clear(g);
		put(3, 2, Game.ZOL + 10);
		// In han's palace a cho soldier may also move forward along the palace diagonals: from the
		// corner 3,2 to 4,1, and from the centre 4,1 to 3,0 and 5,0.
		assertEquals(squares("2,2", "4,2", "3,1", "4,1"), targets(3, 2));
		put(4, 1, Game.ZOL + 10);
		assertEquals(squares("3,1", "5,1", "4,0", "3,0", "5,0"), targets(4, 1));
	}

	@Test
	public void chkjangTellsWhetherASideChecksTheOtherKing() {
		put(3, 0, Game.KING);
		put(4, 8, Game.KING + 10);
		put(4, 5, Game.CHA);
		assertTrue(g.chkjang(0));
		// chkjang(0) tells whether han checks cho's king: the han chariot at 4,5 sees the king at
		// 4,8 along the empty file until cho's guard at 4,7 stands between.
		assertFalse(g.chkjang(1));
		put(4, 7, Game.SA + 10);
		assertFalse(g.chkjang(0));
	}

	@Test
	public void aShuttleRepeatsUnlessACaptureOrACheckCameBetween() {
		put(0, 0, Game.CHA);
		put(0, 9, Game.CHA + 10);
		put(4, 1, Game.KING);
		put(3, 8, Game.KING + 10);
		int[][] plies = {{0, 0, 0, 1}, {0, 9, 0, 8}, {0, 1, 0, 0}, {0, 8, 0, 9}};
		for (int i = 0; i < 4; i++) g.hist[3 + i] = new int[] {plies[i][0], plies[i][1], plies[i][2], plies[i][3], 0};
		int[] again = {0, 0, 1, 0};
		g.histn = 6;
		assertFalse("not before seven plies", g.repeatn(again));
		g.histn = 7;
		// Worked: hist[3..6] shuttle both chariots a step and back, so with histn 7 han's chariot
		// step matches again; a different target does not, a capture recorded in hist[5][4] breaks
		// the repeat, and so does cho's chariot at 4,5 checking han's king along the empty file.
		assertTrue(g.repeatn(again));
		assertFalse(g.repeatn(new int[] {0, 0, 2, 0}));
		g.hist[5][4] = Game.ZOL;
		assertFalse(g.repeatn(again));
		g.hist[5][4] = 0;
		put(4, 5, Game.CHA + 10);
		assertFalse("the mover stands in check", g.repeatn(again));
	}

	@Test
	public void backUndoesMovesAndCapturesAndExpanTurnsEverything() {
		g.NewGame();
		int[][] start = Program.board(g);
		int[][] plies = {{0, 6, 0, 5}, {0, 3, 0, 4}, {0, 5, 0, 4}};
		for (int[] p : plies) {
			g.mready(p[0], p[1]);
			g.mstone(p[2], p[3]);
		}
		// Worked: cho's soldier takes han's at 0,4, so han's score falls from 73.5 to 71.5.
		assertEquals(71.5f, g.pnt[0], 0);
		int[][] after = Program.board(g);
		int[] hist2 = g.hist[2].clone();

		g.expan();
		for (int r = 0; r < 10; r++)
			for (int c = 0; c < 9; c++) assertEquals(after[r][c], g.pan[9 - r][8 - c]);
		// expan turns each history ply too, columns by 8 - c and rows by 9 - r: {0,5,0,4} becomes
		// {8,4,8,5}, keeping the captured piece in the fifth slot; applying it twice restores
		// board and history.
		assertArrayEquals(new int[] {8, 4, 8, 5, Game.ZOL}, g.hist[2]);
		assertEquals(8, g.lmove[0]);
		assertEquals(5, g.lmove[1]);
		g.expan();
		assertArrayEquals(after, g.pan);
		assertArrayEquals(hist2, g.hist[2]);

		// back(1) undoes the capture: han's soldier returns to 0,4 with its score, cho's soldier
		// to 0,5, and lmove points at the previous ply's target 0,4.
		g.back(1);
		assertEquals(Game.ZOL, g.pan[4][0]);
		assertEquals(Game.ZOL + 10, g.pan[5][0]);
		assertEquals(73.5f, g.pnt[0], 0);
		assertEquals(Game.STATE.CHOR, g.gamesf);
		assertEquals(0, g.lmove[0]);
		assertEquals(4, g.lmove[1]);
		// Asking for more plies than histn holds stops at the empty history, the start board and
		// lmove -1.
		g.back(5);
		assertEquals(0, g.histn);
		assertArrayEquals(start, g.pan);
		assertEquals(-1, g.lmove[0]);
	}
}
