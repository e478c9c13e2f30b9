/*
 * Covers what the board screen's menus do: bt2's list swaps sides or, in a Korean locale, also
 * opens the terms page; the menu key's third item enters replay, where bt1, bt3 and bt4 step and
 * play and bt2's list jumps or leaves; back asks before finishing. Each test starts the app anew
 * through Program.
 */
package com.dalmelia.janggi3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.dalmelia.janggi_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The board screen's menus: swap sides, terms of use, replay and its menu, exit. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void swapSidesTurnsTheBoard() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 0, 2, false);
		Game g = a.gameview.game;
		Program.move(a, 0, 6, 0, 5);
		a.bt2.performClick();
		Program.idle();
		assertEquals("no terms outside Korea", 1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		Program.choose(0);
		assertTrue(g.exchf);
		// Turning the board maps row r, column c to row 9 - r, column 8 - c. Worked: cho's soldier
		// at column 0 row 5 lands on column 8 row 4, and the last-move mark lmove follows it.
		assertEquals(Game.CHA, g.pan[9][0]);
		assertEquals(Game.ZOL + 10, g.pan[4][8]);
		assertEquals(8, g.lmove[0]);
		assertEquals(4, g.lmove[1]);
		assertFalse(a.gameview.dialf);
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void theTermsOfUseOpenInKorea() throws Exception {
		JanggiActivity a = Program.start();
		a.bt2.performClick();
		Program.idle();
		// In that locale the second item opens Terms, which loads the bundled asset page.
		Program.choose(1);
		Terms t = Program.open(Terms.class, a);
		assertEquals("file:///android_asset/terms.htm", shadowOf(t.wv).getLastLoadedUrl());
	}

	@Test
	public void replayStepsBackAndForthPlaysOnItsOwnAndEnds() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 1, 3, 0, 2, false);
		Game g = a.gameview.game;
		int[][] start = Program.board(g);
		Program.move(a, 0, 6, 0, 5);
		Program.move(a, 8, 3, 8, 4);
		Program.move(a, 2, 6, 2, 5);
		int[][] end = Program.board(g);
		Program.menuKey(a);
		Program.choose(2);
		assertEquals(GameView.SCREEN.REPLAY, a.gameview.scnf);
		assertEquals(0, g.histn);
		assertArrayEquals(start, g.pan);

		a.bt3.performClick();
		Program.frames(a, 3);
		// One bt3 press with three frames advances exactly one ply; bt1 takes it back without
		// frames.
		assertEquals(1, g.histn);
		a.bt1.performClick();
		Program.idle();
		assertEquals(0, g.histn);
		a.bt4.performClick();
		// Twenty frames are enough for bt4's auto play to run all three plies and stop with its
		// timer flag off.
		Program.frames(a, 20);
		assertEquals(3, g.histn);
		assertFalse("auto play stops at the end", a.gameview.timef);
		assertArrayEquals(end, g.pan);

		a.bt2.performClick();
		// In replay, bt2's list jumps to the start (0), to the end (1), or leaves replay (2),
		// which resets lhist and gives bt1 back its new-game label.
		Program.choose(0);
		assertEquals(0, g.histn);
		assertArrayEquals(start, g.pan);
		a.bt2.performClick();
		Program.choose(1);
		assertEquals(3, g.histn);
		assertArrayEquals(end, g.pan);
		a.bt2.performClick();
		Program.choose(2);
		assertEquals(GameView.SCREEN.GAME, a.gameview.scnf);
		assertEquals(Game.STATE.READY, g.gamesf);
		assertEquals(0, a.gameview.lhist);
		assertEquals(a.getString(R.string.str_new), a.bt1.getText().toString());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		JanggiActivity a = Program.start();
		// Back opens the exit question; the negative button dismisses it and clears dialf, while
		// the positive one finishes the board screen.
		a.onBackPressed();
		assertEquals(a.getString(R.string.qexit), Program.message());
		Program.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		assertFalse(a.gameview.dialf);
		a.onBackPressed();
		Program.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}
}
