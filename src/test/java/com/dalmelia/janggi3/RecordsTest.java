/*
 * Feeds one fixed record to both readers: written as backup.jsg it is restored by bt3 on the fresh
 * board, and written as rec.jsgf it is opened through the file menu into replay and jumped to its
 * end; both must give the same board, scores, history and turn.
 */
package com.dalmelia.janggi3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import com.dalmelia.janggi_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The two record readers: the saved game (bt3 on a new board) and fileV's open. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	// a note whose escaped bracket hides a ';', han's layout 1 and cho's 2, han's chariot (8,0) and
	// elephant (1,0) removed, cho's handicap pass, two soldiers' moves and han's pass
	private static final String RECORD =
			"(;E[note \\] with; semicolon];HAN[1]CHO[2]S{9-79];C[p-0];H[7-6-0]\n;C[84-85-0]\n;H[p-0])";

	private static void write(String name) throws Exception {
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(RECORD.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Worked: removing han's chariot (13) and elephant (3) from 73.5 leaves 57.5; the history
	 * holds four plies with passes at index 0 and 3 marked by -1, and cho is to move.
	 */
	private static void assertRecord(Game g) {
		assertEquals(Game.MA, g.pan[0][2]);
		assertEquals(Game.MA + 10, g.pan[9][1]);
		assertEquals(0, g.pan[0][8]);
		assertEquals(0, g.pan[0][1]);
		assertEquals(73.5f - 13 - 3, g.pnt[0], 0);
		assertEquals(0, g.pan[3][8]);
		assertEquals(Game.ZOL, g.pan[4][8]);
		assertEquals(0, g.pan[6][0]);
		assertEquals(Game.ZOL + 10, g.pan[5][0]);
		assertEquals(4, g.histn);
		assertEquals(-1, g.hist[0][0]);
		assertEquals(-1, g.hist[3][0]);
		assertEquals(Game.STATE.CHOR, g.gamesf);
	}

	@Test
	public void bothReadersTakeANoteRemovedPiecesAndPasses() throws Exception {
		write("backup.jsg");
		write("rec.jsgf");
		JanggiActivity a = Program.start();
		Game g = a.gameview.game;
		a.bt3.performClick();
		Program.frames(a, 2);
		assertRecord(g);
		int[][] loaded = Program.board(g);

		Program.newGame(a, 0, 0, 0, 2, false);
		Program.menuKey(a);
		Program.choose(0);
		fileV f = Program.open(fileV.class, a);
		((EditText) f.findViewById(R.id.editText1)).setText("rec");
		f.findViewById(R.id.button1).performClick();
		Program.result(a, f);
		// Replay holds all four plies in lhist; bt2's second item moves to the end so the board
		// can match the restored one.
		assertEquals(4, a.gameview.lhist);
		a.bt2.performClick();
		Program.choose(1);
		assertRecord(g);
		assertArrayEquals(loaded, g.pan);
	}
}
