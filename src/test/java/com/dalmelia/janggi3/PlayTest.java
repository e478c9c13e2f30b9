/*
 * Plays a running game through taps on board squares and hand-run frames, then reads Game's
 * fields, the labels and the back buffer's pixels. It covers selecting and cancelling, a capture
 * and its score, a move into check and a repeated shuttle refused, pass and take back, taking the
 * king, a mate, and the handicap opening in which cho removes han's pieces. pixel maps a board
 * column and row to screen points through getsp before reading backb.
 */
package com.dalmelia.janggi3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.dalmelia.janggi_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs of a running game: a player's move, pass and take back, game end, handicap. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private static int pixel(GameView gv, float col, float row) {
		// Fractional rows are allowed, so a point between two board rows can be sampled, as the
		// winner check does at row 4.5.
		return gv.backb.getPixel((int) gv.getsp(0, col), (int) gv.getsp(1, row));
	}

	@Test
	public void aMoveMarksItsTargetsCancelsElsewhereAndACaptureLowersTheScore() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 0, 0, false);
		GameView gv = a.gameview;
		Game g = gv.game;
		Program.tap(a, 0, 6);
		assertEquals(Game.STATE.CHOM, g.gamesf);
		// The soldier at column 0 row 6 has two targets, forward to row 5 and sideways to column
		// 1, as the left edge cuts off the other side.
		assertEquals(2, g.amoven);
		Program.frame(a);
		for (int[] target : new int[][] {{0, 5}, {1, 6}}) {
			int p = pixel(gv, target[0], target[1]);
			assertTrue("target marked", Color.green(p) > Color.red(p));
		}
		// Tapping a square that is no target cancels the selection: back to CHOR with no targets.
		Program.tap(a, 4, 4);
		assertEquals(Game.STATE.CHOR, g.gamesf);
		assertEquals(0, g.amoven);

		Program.move(a, 0, 6, 0, 5);
		Program.move(a, 0, 3, 0, 4);
		Program.move(a, 0, 5, 0, 4);
		assertEquals(Game.ZOL + 10, g.pan[4][0]);
		assertEquals(0, g.pan[5][0]);
		// Worked: the capture takes han's soldier, so han's score drops from 73.5 by 2 to 71.5
		// while cho's stays 72; tv2 shows 71.5 and tv3 starts with 3, the number of plies.
		assertEquals(73.5f - 2, g.pnt[0], 0);
		assertEquals(72f, g.pnt[1], 0);
		assertEquals(Game.STATE.HANR, g.gamesf);
		assertTrue(a.tv2.getText().toString().contains("71.5"));
		assertTrue(a.tv3.getText().toString().startsWith("3"));
	}

	@Test
	public void aMoveIntoCheckAndARepeatedShuttleAreRefused() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 0, 2, false);
		Game g = a.gameview.game;
		// cho's guard shields its king from a han chariot; at this difficulty it may not step aside
		g.pan[6][4] = 0;
		g.pan[5][4] = Game.CHA;
		g.pan[7][4] = Game.SA + 10;
		// The guard stepping aside would open the file to the chariot, so the move is refused: the
		// guard stays, histn stays 0 and msgk becomes 3.
		Program.move(a, 4, 7, 3, 7);
		assertEquals(Game.SA + 10, g.pan[7][4]);
		assertEquals(0, g.histn);
		assertEquals(3, a.gameview.msgk);
		g.pan[5][4] = 0;

		// Three opening plies, then both chariots shuttle a step and back; with seven plies
		// recorded, han stepping its chariot from 0,0 to 0,1 again is refused with the repeat
		// toast.
		Program.move(a, 2, 6, 2, 5);
		Program.move(a, 6, 3, 6, 4);
		Program.move(a, 6, 6, 5, 6);
		Program.move(a, 0, 0, 0, 1);
		Program.move(a, 0, 9, 0, 8);
		Program.move(a, 0, 1, 0, 0);
		Program.move(a, 0, 8, 0, 9);
		assertEquals(7, g.histn);
		Program.move(a, 0, 0, 0, 1);
		assertEquals(7, g.histn);
		assertEquals(Game.CHA, g.pan[0][0]);
		assertEquals(a.getString(R.string.repeat), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passThenTakeBackTwoPlies() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 0, 2, false);
		Game g = a.gameview.game;
		int[][] start = Program.board(g);
		assertFalse(a.bt4.isEnabled());
		Program.move(a, 0, 6, 0, 5);
		assertTrue(a.bt4.isEnabled());
		// bt3 passes for han after cho's ply; the pass is stored as a ply whose first entry is -1.
		a.bt3.performClick();
		Program.idle();
		assertEquals(2, g.histn);
		assertEquals(-1, g.hist[1][0]);
		assertEquals(Game.STATE.CHOR, g.gamesf);
		// bt4 takes back both the pass and cho's move, restoring the start board and disabling
		// itself once histn is 0.
		a.bt4.performClick();
		Program.idle();
		assertEquals(0, g.histn);
		assertArrayEquals(start, g.pan);
		assertEquals(Game.STATE.CHOR, g.gamesf);
		assertFalse(a.bt4.isEnabled());
	}

	@Test
	public void takingTheKingEndsTheGameAndShowsTheWinner() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 0, 5, false);
		GameView gv = a.gameview;
		Game g = gv.game;
		Program.clear(g);
		g.pan[1][4] = Game.KING;
		g.pan[8][3] = Game.KING + 10;
		g.pan[5][4] = Game.CHA + 10;
		// Cho's chariot runs up the empty file and takes han's king at 4,1; that ends the game,
		// disables bt3, sets msgk to 1 and draws the winner message near the board's middle in a
		// blue shade.
		Program.move(a, 4, 5, 4, 1);
		assertEquals(Game.STATE.FINISH, g.gamesf);
		assertFalse(a.bt3.isEnabled());
		assertEquals("cho_seung", 1, gv.msgk);
		int p = pixel(gv, 4, 4.5f);
		assertTrue(Color.blue(p) > 150 && Color.red(p) < 100);
	}

	@Test
	public void aMateGetsAToast() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 0, 2, false);
		Game g = a.gameview.game;
		Program.clear(g);
		g.pan[0][4] = Game.KING;
		g.pan[8][4] = Game.KING + 10;
		// Cho's chariots on columns 3 and 5 cover every palace square beside han's king, and the
		// chariot moving to column 4 row 4 checks it down the empty file, which the game reports
		// as mate.
		g.pan[5][3] = Game.CHA + 10;
		g.pan[5][5] = Game.CHA + 10;
		g.pan[4][6] = Game.CHA + 10;
		Program.move(a, 6, 4, 4, 4);
		assertEquals(a.getString(R.string.mate), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aHandicapGameStartsByRemovingPieces() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 0, 2, true);
		GameView gv = a.gameview;
		Game g = gv.game;
		assertEquals(Game.STATE.SELS, g.gamesf);
		// In SELS a tapped han piece is removed but the king is not: the chariot at 0,0 goes and
		// lowers han's score by 13, while tapping the king at 4,1 leaves it standing.
		Program.tap(a, 0, 0);
		Program.tap(a, 4, 1);
		assertEquals(0, g.pan[0][0]);
		assertEquals(Game.KING, g.pan[1][4]);
		assertEquals(73.5f - 13, g.pnt[0], 0);
		assertEquals(1, gv.estonen);
		// bt3 ends the picking with a ply of its own, histn 1, so han moves first; estonen counted
		// the one removed piece.
		a.bt3.performClick();
		Program.idle();
		assertEquals(1, g.histn);
		assertEquals(Game.STATE.HANR, g.gamesf);
		Program.move(a, 8, 3, 8, 4);
		assertEquals(Game.ZOL, g.pan[4][8]);
		assertEquals(Game.STATE.CHOR, g.gamesf);
	}
}
