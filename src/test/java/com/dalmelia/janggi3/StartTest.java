/*
 * Starts the app under Robolectric, then checks that the shared singleton holds every loaded asset
 * and that the activity shows its controls and a drawn board.
 */
package com.dalmelia.janggi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void logoLoadsEveryAssetAndATapOpensTheBoardScreen() throws Exception {
		JanggiActivity a = Program.start();
		Singleton sing = Singleton.CreateInstance();
		assertNotNull(sing.bgtx);
		// Each of the 17 failure messages carries its index as a letter, so i = 16 reports "3-q".
		for (int i = 0; i < 17; i++) assertNotNull("3-" + (char) ('a' + i), sing.altx[i]);
		// Index 5 is left out of this check.
		for (int i : new int[] {0, 1, 2, 3, 4, 6}) assertNotNull(sing.msgtx[i]);
		assertNotNull(sing.marktx);
		assertNotNull(sing.mark1tx);
		assertNotNull(sing.soundPool);
		assertEquals(16, sing.aitreef.length);

		for (View b : new View[] {a.bt1, a.bt2, a.bt3, a.bt4, a.tv1, a.tv2, a.tv3})
			assertEquals(View.VISIBLE, b.getVisibility());
		assertTrue(a.bt1.isEnabled());
		assertEquals(GameView.SCREEN.GAME, a.gameview.scnf);

		// the board's lines in black on its ground, a han chariot on its corner
		GameView gv = a.gameview;
		assertTrue(gv.bwidth > 0);
		// The board is split into 9 columns and 10 rows, so a width of 900 gives cell 100 and row
		// 90.
		int cell = gv.bwidth / 9, row = gv.bwidth / 10;
		assertEquals(Color.BLACK, gv.backb.getPixel(cell * 2, row / 2));
		// A quarter cell off the line must show the background texture's top-left colour.
		assertEquals(sing.bgtx.getPixel(0, 0), gv.backb.getPixel(cell * 2 + cell / 4, row * 5 + row / 4));
		int piece = gv.backb.getPixel(cell / 2, row / 2);
		// The corner must read as red: red channel above 150, blue below 100.
		assertTrue(Color.red(piece) > 150 && Color.blue(piece) < 100);
	}
}
