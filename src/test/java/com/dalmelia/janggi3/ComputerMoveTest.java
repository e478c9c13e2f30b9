/*
 * Checks the computer player on a started app: a human ply is answered by the computer's own ply,
 * a king within reach is taken by aimove directly, and ai2 lists a capture first while banning the
 * shuttle step that would repeat. Boards are either a fresh game or an emptied one set square by
 * square.
 */
package com.dalmelia.janggi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComputerMoveTest {
	@Test
	public void theComputerPlaysTheEnginesAnswerAndHandsTheTurnBack() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 1, 2, false);
		Game g = a.gameview.game;
		Program.move(a, 0, 6, 0, 5);
		assertEquals(1, g.histn);
		// Six frames give the computer's turn time to pick and play its answer; histn reaching 2
		// shows exactly one ply was added after the human's.
		Program.frames(a, 6);
		assertEquals("the computer moved", 2, g.histn);
		assertEquals(Game.STATE.CHOR, g.gamesf);
		// the engine stand-in answers with the first of ai2's candidates
		int[] h = g.hist[1];
		// hist rows hold column, row, target column, target row, so column * 10 + row repacks them
		// in am's form.
		assertEquals(g.am[0][0], h[0] * 10 + h[1]);
		assertEquals(g.am[0][1], h[2] * 10 + h[3]);
		assertEquals(0, g.pan[h[1]][h[0]]);
		assertTrue(g.pan[h[3]][h[2]] > 0 && g.pan[h[3]][h[2]] < 10);
		assertEquals(h[2], g.lmove[0]);
		assertEquals(h[3], g.lmove[1]);
		assertTrue(a.tv3.getText().toString().startsWith("2"));
	}

	@Test
	public void aKingWithinReachIsTakenWithoutAskingTheEngine() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 1, 2, false);
		Game g = a.gameview.game;
		g.pan[6][4] = 0;          // cho's middle soldier leaves the file
		g.pan[3][4] = 0;          // and so does han's
		g.pan[5][4] = Game.CHA;   // a han chariot faces cho's king at row 8
		g.gamesf = Game.STATE.HANR;
		g.javan.Ndkinputi(0, new int[0]);
		// aimove(0) answers from the board alone: showf marks the chosen move, with moves holding
		// the chariot's square 4,5 and shown the king's square 4,8.
		g.aimove(0);
		assertTrue(g.showf);
		assertEquals(4, g.moves[0]);
		assertEquals(5, g.moves[1]);
		assertEquals(4, g.shown[0]);
		assertEquals(8, g.shown[1]);
	}

	@Test
	public void candidatesStartWithCapturesAndLeaveOutARepeatingShuttle() throws Exception {
		Game g = Program.start().gameview.game;
		Program.clear(g);
		g.pan[0][0] = Game.CHA;
		g.pan[1][4] = Game.KING;
		g.pan[8][0] = Game.MA + 10;
		g.pan[9][8] = Game.CHA + 10;
		g.pan[8][3] = Game.KING + 10;
		// Both chariots shuttle a step and back, four plies stored at hist[3..6] with histn 7, so
		// han's next 0,0 to 0,1 is banned. Worked: han's chariot at column 0 row 0 slides down the
		// empty file to cho's horse at row 8, packed 0 * 10 + 8 = 8, which becomes the first
		// candidate.
		int[][] plies = {{0, 0, 0, 1}, {8, 9, 8, 8}, {0, 1, 0, 0}, {8, 8, 8, 9}};
		for (int i = 0; i < 4; i++) g.hist[3 + i] = new int[] {plies[i][0], plies[i][1], plies[i][2], plies[i][3], 0};
		g.histn = 7;
		int an = g.ai2(0, true);
		// squares are packed row + column * 10
		assertEquals(8, g.am[0][1]);
		assertEquals(1, g.bann);
		assertEquals(0, g.banm[0][0]);
		assertEquals(1, g.banm[0][1]);
		for (int k = 0; k < an; k++) assertTrue(g.am[k][0] != 0 || g.am[k][1] != 1);
	}
}
