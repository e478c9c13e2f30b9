/*
 * Tests the new-game screen that bt1 opens: Done (button2) starts a game with every chosen
 * setting, while Apply (button1), enabled only once a game exists, changes just players,
 * difficulty, sound and bikjang. The second test hands the board screen's ad load callback an ad
 * whose show fails, and checks that the new-game screen still opens and the failed ad is dropped.
 */
package com.dalmelia.janggi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalmelia.janggi_free.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
	@Test
	public void doneStartsTheChosenGameAndApplyChangesOnlyPlayersDifficultySoundAndBikjang() throws Exception {
		JanggiActivity a = Program.start();
		Singleton sing = Singleton.CreateInstance();
		a.bt1.performClick();
		Program.idle();
		Newg n = Program.open(Newg.class, a);
		assertFalse("Apply is off before the first game", n.findViewById(R.id.button1).isEnabled());
		// Controls map as the assertions below show: spin1 cho's layout, spin2 han's, spin3
		// players, spin4 difficulty (dffc), ck1 handicap, ck2 sound, ck3 book (openbf), ck4
		// bikjang.
		n.spin1.setSelection(2);
		n.spin2.setSelection(3);
		n.spin3.setSelection(2);
		n.spin4.setSelection(5);
		n.ck1.setChecked(true);
		n.ck2.setChecked(false);
		n.ck3.setChecked(false);
		n.ck4.setChecked(true);
		n.findViewById(R.id.button2).performClick();
		assertTrue(n.isFinishing());
		Program.result(a, n);

		Game g = a.gameview.game;
		// cho's layout 2 on row 9: ma, sang | sang, ma; han's layout 3 on row 0: sang, ma | ma, sang
		assertEquals(Game.MA + 10, g.pan[9][1]);
		assertEquals(Game.SANG + 10, g.pan[9][2]);
		assertEquals(Game.SANG + 10, g.pan[9][6]);
		assertEquals(Game.MA + 10, g.pan[9][7]);
		assertEquals(Game.SANG, g.pan[0][1]);
		assertEquals(Game.MA, g.pan[0][2]);
		assertEquals(Game.MA, g.pan[0][6]);
		assertEquals(Game.SANG, g.pan[0][7]);
		// Players position 2 leaves cho to the human and gives han to the computer through
		// complay[1].
		assertFalse(g.complay[0]);
		assertTrue(g.complay[1]);
		assertEquals(5, g.dffc);
		assertFalse(g.soundf);
		assertFalse(sing.openbf);
		assertTrue(sing.bikjang);
		assertEquals("handicap: pieces are picked first", Game.STATE.SELS, g.gamesf);
		assertEquals(0, g.histn);
		// A new game starts with empty history and both aitn counters at zero.
		assertEquals(0, g.aitn[0] + g.aitn[1]);

		a.bt1.performClick();
		Program.idle();
		n = Program.open(Newg.class, a);
		assertTrue(n.findViewById(R.id.button1).isEnabled());
		n.spin1.setSelection(0);
		n.spin3.setSelection(0);
		// Worked: in this second round players 0 makes both sides human, and Apply writes dffc 7,
		// sound on and bikjang off, while spin1 0, ck1 off and ck3 on are ignored.
		n.spin4.setSelection(7);
		n.ck1.setChecked(false);
		n.ck2.setChecked(true);
		n.ck3.setChecked(true);
		n.ck4.setChecked(false);
		n.findViewById(R.id.button1).performClick();
		Program.result(a, n);
		assertFalse(g.complay[0] || g.complay[1]);
		assertEquals(7, g.dffc);
		assertTrue(g.soundf);
		assertFalse(sing.bikjang);
		// layouts, handicap and book stay as they were, and so does the game
		assertEquals(Game.MA + 10, g.pan[9][1]);
		// sangp[1] still holds cho's layout index 2 from the first round.
		assertEquals(2, sing.sangp[1]);
		assertTrue(a.gameview.elimf);
		assertFalse(sing.openbf);
		assertEquals(Game.STATE.SELS, g.gamesf);
	}

	/** A full-screen ad that has loaded but fails to show, as the ad SDK may report. */
	static class AdThatFailsToShow extends InterstitialAd {
		/**
		 * Holds the callback the board screen registers so show() can answer through it.
		 */
		FullScreenContentCallback callback;

		@Override
		public void setFullScreenContentCallback(FullScreenContentCallback callback) {
			this.callback = callback;
		}

		@Override
		public void show(Activity activity) {
			// Fails at once through that callback, so the board screen sees the failure during the
			// bt1 click itself.
			callback.onAdFailedToShowFullScreenContent(new AdError());
		}
	}

	@Test
	public void anAdThatFailsToShowStillOpensTheNewGameScreen() throws Exception {
		JanggiActivity a = Program.start();
		// the stand-in SDK loads no ad, so the board screen's own load callback is handed one
		for (int i = 1; ; i++) {
			// Class.forName throws once a name is missing, so the loop ends at the first nested
			// class of JanggiActivity that is an InterstitialAdLoadCallback or fails the test;
			// newInstance(a) supplies the board screen as the enclosing instance.
			Class<?> c = Class.forName(JanggiActivity.class.getName() + "$" + i);
			if (InterstitialAdLoadCallback.class.isAssignableFrom(c)) {
				Constructor<?> k = c.getDeclaredConstructors()[0];
				k.setAccessible(true);
				((InterstitialAdLoadCallback) k.newInstance(a)).onAdLoaded(new AdThatFailsToShow());
				break;
			}
		}
		a.bt1.performClick();
		Program.idle();
		// After the failed show, bt1 has cleared mInterstitialAd and still started the new-game
		// screen.
		assertNull("the ad that failed is not shown again", a.mInterstitialAd);
		Newg n = Program.open(Newg.class, a);
		n.findViewById(R.id.button2).performClick();
		Program.result(a, n);
		// A second bt1 press, with no ad held, opens the new-game screen again; open() fails the
		// test if any other activity was started.
		a.bt1.performClick();
		Program.idle();
		Program.open(Newg.class, a);
	}
}
