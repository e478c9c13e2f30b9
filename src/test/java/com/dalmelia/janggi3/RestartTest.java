/*
 * Checks that settings and the running game outlive the board screen: a game is played, sides
 * swapped, the screen destroyed and the app started again with a fresh Singleton, then players,
 * difficulty, layouts, swap, book and bikjang flags and the resumed game are compared.
 */
package com.dalmelia.janggi3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmelia.janggi_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
	@Test
	public void settingsAndTheRunningGameSurviveARestart() throws Exception {
		JanggiActivity a = Program.start();
		Singleton sing = Singleton.CreateInstance();
		sing.openbf = false;   // as the new-game screen's book and bikjang boxes show them
		sing.bikjang = true;
		Program.newGame(a, 1, 2, 0, 3, false);
		Game g = a.gameview.game;
		Program.move(a, 0, 6, 0, 5);
		Program.move(a, 8, 3, 8, 4);
		// The board is copied before the swap, so after resuming it matches only once expan has
		// turned it back.
		int[][] saved = Program.board(g);
		a.bt2.performClick();
		Program.choose(0);
		Program.boardScreen.pause().stop().destroy();

		JanggiActivity b = Program.start();
		sing = Singleton.CreateInstance();
		Game h = b.gameview.game;
		assertFalse(h.complay[0] || h.complay[1]);
		assertEquals(3, h.dffc);
		// sangp[0] holds han's layout (2) and sangp[1] cho's (1), as passed to newGame.
		assertEquals(2, sing.sangp[0]);
		assertEquals(1, sing.sangp[1]);
		assertTrue(h.exchf);
		assertFalse(sing.openbf);
		assertTrue(sing.bikjang);
		assertTrue(b.bt3.isEnabled());
		b.bt3.performClick();
		Program.frames(b, 2);
		assertEquals(2, h.histn);
		h.expan();
		assertArrayEquals(saved, h.pan);
		assertEquals(b.getString(R.string.str_pass), b.bt3.getText().toString());
		assertEquals(Game.STATE.CHOR, h.gamesf);
	}
}
