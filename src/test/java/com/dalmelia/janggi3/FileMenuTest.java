/*
 * Drives the file menu end to end: a played game is saved under a typed name, the stored record is
 * read back from app storage, opened into the replay screen, stepped, and deleted; a second test
 * walks the refusals. fileScreen does the shared opening: menu key, item choice, the file screen
 * built from the started intent, and the name field filled.
 */
package com.dalmelia.janggi3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dalmelia.janggi_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileMenuTest {
	/** The file menu's item (0 open, 1 save), then the file screen it opens, with a name typed. */
	private static fileV fileScreen(JanggiActivity a, int item, String name) {
		Program.menuKey(a);
		Program.choose(item);
		fileV f = Program.open(fileV.class, a);
		((EditText) f.findViewById(R.id.editText1)).setText(name);
		return f;
	}

	@Test
	public void aGameIsSavedOpenedAgainAndDeleted() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 4, 4, 0, 2, false);
		Game g = a.gameview.game;
		Singleton sing = Singleton.CreateInstance();
		int[][] start = Program.board(g);
		Program.move(a, 0, 6, 0, 5);
		Program.move(a, 8, 3, 8, 4);
		Program.move(a, 2, 6, 2, 5);
		assertEquals(3, g.histn);

		fileV f = fileScreen(a, 1, "first");
		f.findViewById(R.id.button1).performClick();
		assertTrue(f.isFinishing());
		Program.result(a, f);
		// The typed name "first" is stored as first.jsgf, so the saver adds the extension.
		assertTrue(Arrays.asList(a.fileList()).contains("first.jsgf"));
		String record;
		try (FileInputStream in = a.openFileInput("first.jsgf")) {
			record = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Only the record's head is compared, the two layouts from Singleton's sangpi and then
		// cho's first ply, so the text of later plies is not pinned here.
		assertTrue(record, record.startsWith("(;HAN[" + sing.sangpi[0] + "]CHO[" + sing.sangpi[1] + "];C[84-85-0]"));

		f = fileScreen(a, 0, "");
		// Picking the only listed file at position 0 lets open work with the name field left
		// empty.
		f.list.performItemClick(null, 0, 0);
		f.findViewById(R.id.button1).performClick();
		Program.result(a, f);
		assertEquals(GameView.SCREEN.REPLAY, a.gameview.scnf);
		// Opening enters replay with the record's three plies in lhist while the board sits at the
		// start with histn 0; bt3 then steps forward one ply and bt1 back.
		assertEquals(3, a.gameview.lhist);
		assertEquals(0, g.histn);
		assertArrayEquals(start, g.pan);
		a.bt3.performClick();
		Program.frames(a, 3);
		assertEquals(1, g.histn);
		assertEquals(Game.ZOL + 10, g.pan[5][0]);
		a.bt1.performClick();
		Program.idle();
		assertEquals(0, g.histn);
		assertArrayEquals(start, g.pan);

		f = fileScreen(a, 0, "first");
		f.findViewById(R.id.button3).performClick();
		Program.idle();
		// In the delete question the negative button carries out the deletion, as the next
		// assertion shows.
		Program.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Arrays.asList(a.fileList()).contains("first.jsgf"));
	}

	@Test
	public void noGameNoNameAMissingFileAndAnExistingNameAreRefused() throws Exception {
		JanggiActivity a = Program.start();
		Program.newGame(a, 0, 0, 0, 2, false);
		Program.menuKey(a);
		Program.choose(1);
		assertEquals("진행된 게임이 없습니다.", Program.message());
		Program.move(a, 0, 6, 0, 5);
		fileV f = fileScreen(a, 1, "");
		f.findViewById(R.id.button1).performClick();
		assertEquals("파일 이름을 입력하십시오.", Program.message());
		((EditText) f.findViewById(R.id.editText1)).setText("kept");
		f.findViewById(R.id.button1).performClick();
		Program.result(a, f);

		// A name typed with the extension names the same file as "kept", so this save is refused
		// and the screen stays open; it is finished by hand so its result can be delivered.
		f = fileScreen(a, 1, "kept.jsgf");
		f.findViewById(R.id.button1).performClick();
		assertEquals("지정한 파일이 이미 있습니다.", Program.message());
		assertFalse(f.isFinishing());
		f.finish();
		Program.result(a, f);

		f = fileScreen(a, 0, "gone");
		f.findViewById(R.id.button1).performClick();
		assertEquals("지정한 파일이 없습니다.", Program.message());
		// Delete, like open, reports the missing file and leaves the screen open.
		f.findViewById(R.id.button3).performClick();
		assertEquals("지정한 파일이 없습니다.", Program.message());
		assertFalse(f.isFinishing());
	}
}
