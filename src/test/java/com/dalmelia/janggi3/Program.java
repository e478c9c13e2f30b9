package com.dalmelia.janggi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dalmelia.janggi_free.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * Drives the app as its user does, from its launcher Logo, and does the render thread's part
 * (Robolectric's SurfaceView has no surface, so GameView.run() draws no frame here).
 */
final class Program {
	static final float DT = 0.6f;
	/** The controller of the board screen that open() built last. */
	static ActivityController<JanggiActivity> boardScreen;

	/**
	 * Starts the app as a new process would (its shared Singleton anew), waits for Logo's loader,
	 * taps Logo and opens the board screen it starts.
	 */
	static JanggiActivity start() throws Exception {
		Field instance = Singleton.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
		for (int i = 0; i < 2000 && logo.iv.getVisibility() != View.VISIBLE; i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(View.VISIBLE, logo.iv.getVisibility());
		logo.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(logo.isFinishing());
		return open(JanggiActivity.class, logo);
	}

	/** Builds the activity that `from` started last, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Class<T> type, Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
		T a = c.get();
		idle();
		if (a instanceof JanggiActivity) {
			boardScreen = (ActivityController<JanggiActivity>) c;
			frame((JanggiActivity) a);
		}
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One turn of GameView.run(): the clock, update(dt), draw() when asked; then the UI's posts. */
	static void frame(JanggiActivity a) {
		GameView gv = a.gameview;
		gv.timeAccum += DT;
		gv.update(DT);
		if (gv.drawf) {
			gv.drawf = false;
			gv.draw();
		}
		idle();
	}

	static void frames(JanggiActivity a, int n) {
		for (int i = 0; i < n; i++) frame(a);
	}

	/** A finger lifted over the square at column col, row row of the board. */
	static void tap(JanggiActivity a, int col, int row) {
		GameView gv = a.gameview;
		gv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				gv.getsp(0, col), gv.getsp(1, row), 0));
		idle();
	}

	/** Taps a piece, then its target, and lets the frames run. */
	static void move(JanggiActivity a, int col, int row, int col2, int row2) {
		tap(a, col, row);
		tap(a, col2, row2);
		frames(a, 3);
	}

	/** Presses the menu key on the board screen. */
	static void menuKey(JanggiActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
	}

	static int[][] board(Game g) {
		int[][] copy = new int[10][];
		for (int i = 0; i < 10; i++) copy[i] = g.pan[i].clone();
		return copy;
	}

	/** Empties the board of a running game. */
	static void clear(Game g) {
		for (int[] row : g.pan) java.util.Arrays.fill(row, 0);
	}

	/** The message of the dialog on screen. */
	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Picks item `which` of the list dialog on screen. */
	static void choose(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		shadowOf(dialog).clickOnItem(which);
		idle();
	}

	/** Presses one of the dialog's buttons (DialogInterface.BUTTON_*). */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * bt1, then Done on the new-game screen with these layouts (spinner positions), players,
	 * difficulty and handicap; sound, book and bikjang as the screen shows them.
	 */
	static void newGame(JanggiActivity a, int cho, int han, int players, int level, boolean handicap) {
		a.bt1.performClick();
		idle();
		Newg n = open(Newg.class, a);
		n.spin1.setSelection(cho);
		n.spin2.setSelection(han);
		n.spin3.setSelection(players);
		n.spin4.setSelection(level);
		n.ck1.setChecked(handicap);
		n.findViewById(R.id.button2).performClick();
		result(a, n);
		frame(a);
	}

	/** Hands the result of `child`, which `parent` started for a result, back to `parent`. */
	static void result(Activity parent, Activity child) {
		Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), null);
		idle();
	}
}
