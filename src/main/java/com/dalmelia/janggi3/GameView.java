/*
 * Draws a Janggi board on a SurfaceView and drives it from its own render thread. run() loops
 * while running, adding each frame's elapsed seconds to timeAccum and calling update() for timed
 * logic: message timeouts, mate detection, finishing animated moves, computer moves and replay
 * stepping. It calls draw() only when drawf is set; draw() paints into the square off-screen
 * bitmap backb, which is then copied to the surface. Touches arrive on the UI thread in
 * onTouchEvent, which selects and plays moves on the shared Game, and draw(), onTouchEvent and the
 * mate test all synchronize on this view. Board squares in game.pan hold values read as side =
 * value / 10 and kind = value % 10, with 0 for empty, and resume() must start the thread before
 * pause() can join it.
 */
package com.dalmelia.janggi3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalmelia.janggi_free.R;

public class GameView extends SurfaceView implements Runnable {
    /**
     * LOGO is only the starting value, since the first update() switches to GAME; REPLAY turns on
     * the timed history stepping in update().
     */
    enum SCREEN {LOGO, GAME, REPLAY}

    SCREEN scnf = SCREEN.LOGO;
    /**
     * Cast from the constructor context and used for strings, toasts, dpi, the replay button and
     * the window flags.
     */
    JanggiActivity jAct;
    Singleton sing;
    Game game;
    SurfaceHolder holder;
    /**
     * Created by resume() and joined by pause().
     */
    Thread renderThread = null;
    /**
     * Volatile because pause() and resume() write it on the UI thread while run() reads it on the
     * render thread.
     */
    volatile boolean running = false;
    /**
     * Square bwidth by bwidth frame buffer, created on the first draw(); DrawImage and DrawAl
     * paint through canvas, so they only work after that.
     */
    Bitmap backb = null;
    Canvas canvas;
    /**
     * Set by whatever needs a new frame; run() clears it just before calling draw().
     */
    boolean drawf;
    /**
     * View width taken at the first draw(); cells are bwidth / 9 wide and bwidth / 10 tall, so the
     * whole board fits this one square.
     */
    int bwidth;
    /**
     * Per-side random child index picked in aitreeUpdate, kept unchanged while ponf is set.
     */
    int[] ponsn = new int[2];
    /**
     * Seconds since the render thread started; every timer in this class compares against it.
     */
    float timeAccum = 0;
    float starttime;
    /**
     * 1 means the next update() switches to GAME; it then becomes 2.
     */
    int startf = 1;
    /**
     * -1 asks update() to stamp the current time; the starting -9 never matches that test.
     */
    float msgtime = -9;
    /**
     * Index into sing.msgtx; only values below 9 are drawn, 19 hides the message, and 9 makes the
     * end of a refresh pick a result message.
     */
    int msgk;
    /**
     * While true, computer moves and replay steps are held back.
     */
    boolean dialf = false;
    /**
     * While true, aitreeUpdate reuses ponsn instead of drawing a new random branch.
     */
    boolean ponf = false;
    /**
     * Side whose check is tested for mate on the next update(); -1 means no test is pending.
     */
    int onlyf = -1;
    /**
     * Set to 2 when a human move gives check and counted down once per finished refresh, so
     * message 4 can fire after the computer's reply.
     */
    int jangn = 0;

    /**
     * Replay stops stepping once game.histn reaches this count.
     */
    int lhist = 0;
    /**
     * Time of the last automatic replay step.
     */
    float autot;
    /**
     * True while the replay steps on its own.
     */
    boolean timef;

    /**
     * All three view constructors funnel into init().
     */
    public GameView(Context context) {
        super(context);
        init(context);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * In the layout editor nothing is created; otherwise the context must be a JanggiActivity or
     * the cast throws.
     */
    public void init(Context context) {
        if (!isInEditMode()) {
            holder = getHolder();
            game = new Game(this);
            jAct = (JanggiActivity) context;
            sing = Singleton.CreateInstance();
        }
    }

    /**
     * Runs on the render thread once per loop; dt is not used here because all timing goes through
     * timeAccum.
     */
    public void update(float dt) {
        if (startf==1) {
        	scnf = SCREEN.GAME;
        	startf = 2;
        }
        else {
	        // A pending message gets its start time here, then it is hidden by switching msgk to
	        // 19 after 2 seconds.
	        if (msgtime == -1.0f) {
	            msgtime = timeAccum;
	            drawf = true;
	        } else if ((msgk < 9) && (timeAccum - msgtime >= 2)) {
	            msgk = 19;
	            drawf = true;
	        }
	        // The candidate moves below are played on game.pan and undone in place, so this lock
	        // keeps draw() and onTouchEvent from seeing the trial positions.
	        if (onlyf >= 0) synchronized (this) {
	            // The loop reads chkjang(s) as side s giving check: mate is only tested when onlyf
	            // checks, the other side does not check back, and the game is not finished.
	            if (game.chkjang(onlyf) && (!game.chkjang(1 - onlyf))
	                    && (game.gamesf != Game.STATE.FINISH)) {
	                // mate unless some move of the checked side escapes the check
	                boolean matef = true;
	                outer:
	                for (int i = 0; i < 10; i++)
	                    for (int j = 0; j < 9; j++)
	                        if ((game.pan[i][j] > 0)
	                                && (game.pan[i][j] / 10 == 1 - onlyf)) {
	                            // decav fills canv with destination squares coded as row * 9 +
	                            // col, the same coding that is split with / 9 and % 9 below, and
	                            // returns how many it wrote.
	                            int[] canv = new int[30];
	                            int canl = game.decav(i, j, canv);
	                            int k;
	                            for (k = 0; k < canl; k++) {
	                                // Play the move, test it, then restore both squares exactly;
	                                // capturing a king also counts as an escape.
	                                int to = game.pan[canv[k] / 9][canv[k] % 9];
	                                game.pan[canv[k] / 9][canv[k] % 9] = game.pan[i][j];
	                                game.pan[i][j] = 0;
	                                if ((to % 10 == Game.KING) || (!game.chkjang(onlyf))) {
	                                    matef = false;
	                                }
	                                game.pan[i][j] = game.pan[canv[k] / 9][canv[k] % 9];
	                                game.pan[canv[k] / 9][canv[k] % 9] = to;
	                                if (!matef)
	                                    break;
	                            }
	                            // k stops short of canl only after a break, which means an escape
	                            // was found, so no later piece needs testing.
	                            if (k < canl)
	                                break outer;
	                        }
	                if (matef) {
	                	// Toasts must be shown on the UI thread, so this is posted from the render
	                	// thread.
	                	this.post(() -> Toast.makeText(jAct, jAct.getString(R.string.mate), Toast.LENGTH_SHORT).show());
	                }
	            }
	            // Cleared so each move is tested once.
	            onlyf = -1;
	        }
	        // An animated move starts its clock on the first tick and is committed with mstone
	        // after more than 1 second, the same span DrawAl's easing covers.
	        if (game.showf) {
	            if (game.showt < 0) {
	                game.showt = timeAccum;
	                drawf = true;
	            } else {
	                if (timeAccum - game.showt > 1) {
	                    game.mstone(game.shown[0], game.shown[1]);
	                    game.showf = false;
	                    // onlyf becomes 1 when the state after the move is HANR and 0 otherwise,
	                    // feeding the mate test on the next tick.
	                    onlyf = (game.gamesf == Game.STATE.HANR) ? 1 : 0;
	                }
	            }
	        }
	        // Side 0 is driven by the computer in HANR and side 1 in CHOR; the call waits for the
	        // refresh countdown rfrsf to reach 0, the GAME screen and no open dialog.
	        if ((((game.complay[0]) && (game.gamesf == Game.STATE.HANR)) || ((game.complay[1]) && (game.gamesf == Game.STATE.CHOR)))
	                && (game.rfrsf <= 0) && (scnf == SCREEN.GAME)
	                && (!dialf)) {
	            game.aimove((game.gamesf == Game.STATE.HANR) ? 0 : 1);
	        }
	        // Replay advances one recorded move every 3 seconds; reaching lhist stops it and
	        // resets the button colour on the UI thread.
	        if ((scnf == SCREEN.REPLAY) && (timef)
	                && (timeAccum - autot >= 3)) {
	            autot = timeAccum;
	            if (game.histn >= lhist) {
	                timef = false;
	                post(() -> jAct.bt4.setTextColor(getResources().getColor(R.color.btext)));
	            } else if (!dialf) {
	                int histn = game.histn;
	                // A negative first entry marks a pass, replayed as mstone(-1, 0).
	                if (game.hist[histn][0] >= 0) {
	                    game.fmove(game.hist[histn][0], game.hist[histn][1],
	                            game.hist[histn][2], game.hist[histn][3]);
	                } else {
	                    game.mstone(-1, 0);
	                }
	            }
	        }
        }
    }

    /**
     * Centres the image on the intersection (px, py) with half-extents width / zoom and height /
     * zoom; for bwidth 480, zoom is 2, so a 60 pixel image is drawn 60 wide, and it is drawn twice
     * that at bwidth 960.
     */
    void DrawImage(Bitmap image, int px, int py) {
        float zoom = 960f / bwidth;
        Rect rectImage = new Rect((int) (getsp(0, px) - image.getWidth() / zoom),
                (int) (getsp(1, py) - image.getHeight() / zoom), (int) (getsp(0, px) + image.getWidth() / zoom), (int) (getsp(1, py) + image.getHeight() / zoom));
        canvas.drawBitmap(image, null, rectImage, null);
    }

    /**
     * Maps a column (dn 0) or row (any other dn) to the pixel centre of that line, taking
     * fractions for animation; with bwidth 900, column 4 gives 900 * 4.5 / 9 = 450.
     */
    float getsp(int dn, float px) {
        float ret;
        if (dn == 0)
            ret = bwidth * (px + 0.5f) / 9.0f;
        else
            ret = bwidth * (px + 0.5f) / 10.0f;
        return ret;
    }

    /**
     * Draws the piece img at (row, col) over an underlay bitmap, sliding it toward game.shown when
     * it is the piece being moved by the computer or by replay.
     */
    void DrawAl(int img, int row, int col) {
        float px = col;
        float py = row;
        boolean moueff = false;
        if (((game.gamesf == Game.STATE.CHOM) || (game.gamesf == Game.STATE.HANM))
                && (row == game.moves[1]) && (col == game.moves[0])
                && ((game.complay[game.pan[row][col] / 10] || (scnf == SCREEN.REPLAY)))
                && (game.showt >= 0)) {
            // Easing from 0 to 1 over one second: elapsed 0 gives (sin(-pi/2) + 1) / 2 = 0, 0.5
            // gives 0.5, and 1 gives 1.
            float t = (float) (Math.sin(3.14159f * (timeAccum - game.showt - 0.5f)) + 1) / 2;
            drawf = true;
            moueff = true;
            // MA and SANG follow their real path: one straight step along the longer axis, then
            // diagonal steps; u is the distance along that path, so the speed stays even.
            if ((img % 10 == Game.MA) || (img % 10 == Game.SANG)) {
                boolean xdir = Math.abs(py - game.shown[1]) < Math.abs(px - game.shown[0]);
                float sx = Math.signum(px - game.shown[0]);
                float sy = Math.signum(py - game.shown[1]);
                // For a MA going 2 columns and 1 row, xdir is true and u runs to 1 * sqrt(2) + 1;
                // at the end dx = 2 and dy = 1 times the signs, so subtracting them from the
                // source lands on game.shown.
                float u = t * (Math.abs(xdir ? py - game.shown[1] : px - game.shown[0]) * (float) Math.sqrt(2) + 1);
                float dx = 0, dy = 0;
                if (u < 1) {
                    if (xdir)
                        dx = u * sx;
                    else
                        dy = u * sy;
                } else {
                    if (xdir) {
                        dx = (u - 1) / (float) Math.sqrt(2) + 1;
                        dy = (u - 1) / (float) Math.sqrt(2);
                        dx *= sx;
                        dy *= sy;
                    } else {
                        dx = (u - 1) / (float) Math.sqrt(2);
                        dy = (u - 1) / (float) Math.sqrt(2) + 1;
                        dx *= sx;
                        dy *= sy;
                    }
                }
                px -= dx;
                py -= dy;
            } else {
                // Other kinds move in a straight line from the source to game.shown.
                px += (game.shown[0] - px) * t;
                py += (game.shown[1] - py) * t;
            }
        }
        // Picks the underlay size class: 0 for the king, 1 for kinds below 6, 2 for kinds 6 and
        // up; bd holds the vertical offset for each class.
        int dn = 0;
        if (img % 10 < 6)
            dn = 1;
        if ((img % 10) == Game.KING)
            dn = 0;
        if ((img % 10) >= 6)
            dn = 2;
        int[] bd = {72, 60, 49};
        // The matrices scale by 2 * zoom, so bitmaps are drawn at bwidth * 0.62 / 768 of their
        // size.
        float zoom = bwidth * 0.31f / 768;
        int rot = 0;
        // ^ binds tighter than &&, so pieces are turned 180 degrees only in games with no computer
        // side, for the side picked by exchf.
        if (((!game.complay[0]) && (!game.complay[1])) && (game.exchf) ^ (game.pan[row][col] < 10))
            rot = 180;
        // Side 0 kinds use altx[0..6] and side 1 kinds altx[7..13]; img 13 gives 7 + 3 - 1 = 9.
        // altx[14 + dn] holds the underlays.
        Bitmap bmpAl = sing.altx[(img / 10) * 7 + img % 10 - 1];
        // Subtracting zoom * width centres the 2 * zoom scaled bitmap on the column.
        float sx = getsp(0, px) - zoom * bmpAl.getWidth();
        float sy;
        // The underlay's vertical offset changes when the piece is turned, because the rotation
        // about the bitmap centre flips where its base lies.
        int tp = 0;
        if (rot > 0)
            tp = bd[dn] * 2 - bmpAl.getHeight() + sing.altx[14 + dn].getHeight() * 2;
        else
            tp = bmpAl.getHeight() - bd[dn] * 2;
        sy = getsp(1, py) - tp * zoom;
        // A sliding piece is drawn without its underlay.
        if (!moueff) {
            Matrix matrix = new Matrix();
            // Rotation comes first, in unscaled bitmap space, then scale, then translation;
            // changing the order would shift the pivot.
            matrix.postRotate(rot, sing.altx[14 + dn].getWidth() / 2, sing.altx[14 + dn].getHeight() / 2);		//Canvas rotation
            matrix.postScale(zoom * 2, zoom * 2);
            matrix.postTranslate(sx, sy);		//Canvas translation
            canvas.drawBitmap(sing.altx[14 + dn], matrix, null);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rot, bmpAl.getWidth() / 2, bmpAl.getHeight() / 2);   //Canvas rotation
        matrix.postScale(2 * zoom, 2 * zoom);
        // The top edge at centre - height * zoom centres the scaled piece on the row.
        matrix.postTranslate(sx, getsp(1, py) - bmpAl.getHeight() * zoom);        //Canvas translation
        canvas.drawBitmap(bmpAl, matrix, null);
    }

    /**
     * Synchronized with onTouchEvent and the mate test so the board does not change mid-frame; on
     * the LOGO screen it only creates the buffer.
     */
    public synchronized void draw() {
        if (backb == null) {
            bwidth = this.getWidth();
            backb = Bitmap.createBitmap(bwidth, bwidth, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(backb);
            startf = 1;
            starttime = timeAccum;
        }
        float zsp, gsp;
        if ((scnf == SCREEN.GAME) || (scnf == SCREEN.REPLAY)) {
            Rect rectImage = new Rect(0, 0, bwidth, bwidth);
            canvas.drawBitmap(sing.bgtx, null, rectImage, null);
            gsp = bwidth / 9f;
            zsp = bwidth / 10f;
            Paint paint = new Paint();
            paint.setColor(0xFF000000);
            // Lines thicken with screen density.
            paint.setStrokeWidth(jAct.dpi / 160 + 1);
            for (int i = 0; i < 10; i++)
                canvas.drawLine(gsp / 2, zsp * (i + 0.5f), gsp * 8.5f, zsp * (i + 0.5f), paint);
            for (int i = 0; i < 9; i++)
                canvas.drawLine(gsp * (i + 0.5f), zsp / 2, gsp * (i + 0.5f), zsp * 9.5f, paint);
            // The four diagonals are the palace crosses on columns 3 to 5 of rows 0 to 2 and rows
            // 7 to 9.
            canvas.drawLine(gsp * 3.5f, zsp / 2, gsp * 5.5f, zsp * 2.5f, paint);
            canvas.drawLine(gsp * 5.5f, zsp / 2, gsp * 3.5f, zsp * 2.5f, paint);
            canvas.drawLine(gsp * 3.5f, zsp * 7.5f, gsp * 5.5f, zsp * 9.5f, paint);
            canvas.drawLine(gsp * 5.5f, zsp * 7.5f, gsp * 3.5f, zsp * 9.5f, paint);
            // Corner marks on rows 3 and 6 at even columns; the left arms are skipped at column 0
            // and the right arms at column 8 so nothing runs past the board edge.
            for (int j = 3; j < 7; j += 3)
                for (int i = 0; i < 9; i += 2) {
                    if (i > 0) {
                        canvas.drawLine(gsp * (i + 0.4f), zsp * (j + 0.4f), gsp * (i + 0.4f), zsp * (j + 0.3f), paint);
                        canvas.drawLine(gsp * (i + 0.4f), zsp * (j + 0.6f), gsp * (i + 0.4f), zsp * (j + 0.7f), paint);
                        canvas.drawLine(gsp * (i + 0.4f), zsp * (j + 0.4f), gsp * (i + 0.3f), zsp * (j + 0.4f), paint);
                        canvas.drawLine(gsp * (i + 0.4f), zsp * (j + 0.6f), gsp * (i + 0.3f), zsp * (j + 0.6f), paint);
                    }
                    if (i < 8) {
                        canvas.drawLine(gsp * (i + 0.6f), zsp * (j + 0.4f), gsp * (i + 0.6f), zsp * (j + 0.3f), paint);
                        canvas.drawLine(gsp * (i + 0.6f), zsp * (j + 0.6f), gsp * (i + 0.6f), zsp * (j + 0.7f), paint);
                        canvas.drawLine(gsp * (i + 0.6f), zsp * (j + 0.4f), gsp * (i + 0.7f), zsp * (j + 0.4f), paint);
                        canvas.drawLine(gsp * (i + 0.6f), zsp * (j + 0.6f), gsp * (i + 0.7f), zsp * (j + 0.6f), paint);
                    }
                }
            // Full four-corner marks on rows 2 and 7, columns 1 and 7.
            for (int j = 2; j < 8; j += 5)
                for (int i = 1; i < 8; i += 6) {
                    canvas.drawLine(gsp * (i + 0.4f), zsp * (j + 0.4f), gsp * (i + 0.4f), zsp * (j + 0.3f), paint);
                    canvas.drawLine(gsp * (i + 0.4f), zsp * (j + 0.6f), gsp * (i + 0.4f), zsp * (j + 0.7f), paint);
                    canvas.drawLine(gsp * (i + 0.6f), zsp * (j + 0.4f), gsp * (i + 0.6f), zsp * (j + 0.3f), paint);
                    canvas.drawLine(gsp * (i + 0.6f), zsp * (j + 0.6f), gsp * (i + 0.6f), zsp * (j + 0.7f), paint);
                    canvas.drawLine(gsp * (i + 0.4f), zsp * (j + 0.4f), gsp * (i + 0.3f), zsp * (j + 0.4f), paint);
                    canvas.drawLine(gsp * (i + 0.6f), zsp * (j + 0.4f), gsp * (i + 0.7f), zsp * (j + 0.4f), paint);
                    canvas.drawLine(gsp * (i + 0.4f), zsp * (j + 0.6f), gsp * (i + 0.3f), zsp * (j + 0.6f), paint);
                    canvas.drawLine(gsp * (i + 0.6f), zsp * (j + 0.6f), gsp * (i + 0.7f), zsp * (j + 0.6f), paint);
                }
            // The piece being slid by the computer or replay is left out here and drawn last, so
            // it passes over the other pieces.
            for (int j = 0; j < 10; j++)
                for (int i = 0; i < 9; i++)
                    if ((game.pan[j][i] > 0) && (!(((game.gamesf == Game.STATE.CHOM) || (game.gamesf == Game.STATE.HANM)) && (j == game.moves[1]) && (i == game.moves[0]) && ((game.complay[game.pan[j][i] / 10]) || (scnf == SCREEN.REPLAY)))))
                        DrawAl(game.pan[j][i], j, i);
            final int moving = game.pan[game.moves[1]][game.moves[0]];
            if (((game.gamesf == Game.STATE.CHOM) || (game.gamesf == Game.STATE.HANM)) && (moving > 0) && ((game.complay[moving / 10]) || (scnf == SCREEN.REPLAY)))
                DrawAl(moving, game.moves[1], game.moves[0]);
            if (game.gamesf != Game.STATE.READY) {
                // While a human picks a destination, levels with dffc below 2 mark every square in
                // moven (coded row * 9 + col); otherwise only the selected piece is marked. The
                // else binds to the inner if.
                if (((game.gamesf == Game.STATE.CHOM) || (game.gamesf == Game.STATE.HANM)) && (!game.complay[game.pan[game.moves[1]][game.moves[0]] / 10]) && (scnf == SCREEN.GAME))
                    if (game.dffc < 2)
                        for (int i = 0; i < game.amoven; i++)
                            DrawImage(sing.marktx, game.moven[i] % 9, game.moven[i] / 9);
                    else
                        DrawImage(sing.marktx, game.moves[0], game.moves[1]);
                if (game.lmove[0] >= 0)
                    DrawImage(sing.mark1tx, game.lmove[0], game.lmove[1]);
                if (msgk < 9) {
                    // The message fills the middle 60 percent of the board.
                    rectImage = new Rect((int) (bwidth * 0.2f), (int) (bwidth * 0.2f), (int) (bwidth * 0.8f), (int) (bwidth * 0.8f));
                    canvas.drawBitmap(sing.msgtx[msgk], null, rectImage, null);
                }
                if (game.gamesf == Game.STATE.SELS) {
                    paint = new Paint();
                    // Integer arithmetic scaled to a 768 pixel reference: bwidth 768 gives size
                    // 40.
                    paint.setTextSize(bwidth * 40 / 768);
                    paint.setColor(0xFF0000FF);
                    canvas.drawText(jAct.getString(R.string.handi1), bwidth * 44 / 768, bwidth * 335 / 768, paint);
                    canvas.drawText(jAct.getString(R.string.handi2), bwidth * 44 / 768, bwidth * 385 / 768, paint);
                }
            }
            // rfrsf counts further frames to draw; the frame that brings it to 0 judges the last
            // move, and computer moves wait for that in update().
            if (game.rfrsf > 0) {
                game.rfrsf--;
                drawf = true;
                if (game.rfrsf == 0) {
                    if (jangn > 0)
                        jangn--;
                    if (game.lmove[0] >= 0)
                        if (msgk == 9) {
                            msgtime = timeAccum;
                            int kings = 0;
                            for (int i = 0; i < 10; i++)
                                for (int j = 0; j < 9; j++)
                                    if (game.pan[i][j] % 10 == Game.KING)
                                        kings++;
                            if (kings > 1)
                                msgk = (game.pnt[0] > game.pnt[1]) ? 0 : 1;
                            else if (game.pan[game.lmove[1]][game.lmove[0]] % 10 == Game.KING)
                                msgk = 2;
                            else
                                msgk = game.pan[game.lmove[1]][game.lmove[0]] / 10;
                        } else {
                            // Trace: a human check sets jangn to 2; the computer's reply finishes
                            // a refresh, jangn drops to 1, and if that reply left the human side
                            // no longer giving check, message 4 is shown. A computer move that
                            // gives check shows message 3 when dffc is below 4.
                            if ((game.dffc < 4) && (game.complay[game.pan[game.lmove[1]][game.lmove[0]] / 10])
                                    && (game.chkjang(game.pan[game.lmove[1]][game.lmove[0]] / 10))) {
                                msgtime = timeAccum;
                                msgk = 3;
                            } else if ((game.dffc < 4) && (!game.complay[game.pan[game.lmove[1]][game.lmove[0]] / 10])
                                    && (game.chkjang(game.pan[game.lmove[1]][game.lmove[0]] / 10))) {
                                jangn = 2;
                            } else if ((jangn == 1) && (game.complay[game.pan[game.lmove[1]][game.lmove[0]] / 10])
                                    && (!game.chkjang(1 - game.pan[game.lmove[1]][game.lmove[0]] / 10))) {
                                msgtime = timeAccum;
                                msgk = 4;
                            }
                        }
                }
            }
        }
    }

    /**
     * Called after a human move has been played, so game.histn is at least 1; it saves each side's
     * tree state in history slot histn - 1, then walks each side's opening tree one step.
     */
    void aitreeUpdate(int col, int row) {
        for (int i = 0; i < 2; i++) {
            game.histtn[i][game.histn - 1] = game.aitn[i];
            game.histp[i][game.histn - 1] = game.treep[i];
        }
        String[] pattern = new String[2];
        if (col >= 0) {
            // Squares are coded col * 10 + row; when exchf is false, 89 - v turns the board half a
            // turn, so col 2 row 3 (23) becomes col 6 row 6 (66).
            int pv0 = game.moves[0] * 10 + game.moves[1];
            int pv1 = col * 10 + row;
            if (!game.exchf) {
                pv0 = 89 - pv0;
                pv1 = 89 - pv1;
            }
            pattern[0] = (pv0 + 1) + "-" + (pv1 + 1);
            // Side 1's label mirrors only the column, (8 - col) * 10 + row + 1: 23 becomes 64.
            // Labels are 1-based, and a pass is written p for both sides.
            pattern[1] = (80 - (pv0 / 10) * 10 + pv0 % 10 + 1) + "-" + (80 - (pv1 / 10) * 10 + pv1 % 10 + 1);
        } else {
            pattern[0] = "p";
            pattern[1] = pattern[0];
        }
        // follow the played move in each side's opening tree, or pick a random branch when it is not there
        for (int c = 0; c < 2; c++)
            if (game.aitn[c] > 0) {
                int childNum = game.treep[c].getNumberOfChildren();
                int nd;
                for (nd = 0; nd < childNum; nd++) {
                    String label = game.treep[c].getChildAt(nd).getData();
                    // The move text runs from index 2 to two characters before the first ']', so a
                    // child label needs a ']' at index 4 or later.
                    String word = label.substring(2, label.indexOf(']') - 2);
                    if (pattern[c].equals(word)) {
                        game.treep[c] = game.treep[c].getChildAt(nd);
                        break;
                    }
                }
                // With no match, a strict tree (aitn 2) drops to 1 and a random child is taken, or
                // the pondered one kept in ponsn when ponf is set; a leaf ends tree play for that
                // side.
                if ((nd >= childNum) && (childNum > 0)) {
                    if (game.aitn[c] == 2)
                        game.aitn[c] = 1;
                    if (!ponf)
                        ponsn[c] = game.rand.nextInt(childNum);
                    game.treep[c] = game.treep[c].getChildAt(ponsn[c]);
                } else if (childNum == 0)
                    game.aitn[c] = 0;
            }
    }

    /**
     * Stones removed during handicap setup, stored in estone as col * 10 + row, turned with 89 - v
     * when exchf is false, the same coding aitreeUpdate uses.
     */
    int estonen;
    boolean elimf;
    /**
     * Column and row of the last touch.
     */
    int[] cursorp = new int[2];
    int estone[] = new int[49];

    /**
     * Acts only on ACTION_UP in GAME; returning true for every event keeps the ACTION_UP events
     * coming.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (scnf == SCREEN.GAME) {
                // With bwidth 900, a touch at (460, 95) maps to column 4 and row 1; touches below
                // the board give row 10 or more and are ignored.
                cursorp[0] = (int) (event.getX() * 9f / bwidth);
                cursorp[1] = (int) (event.getY() * 10f / bwidth);
                if ((cursorp[0] >= 0) && (cursorp[0] < 9) && (cursorp[1] >= 0) && (cursorp[1] < 10)) {
                    int tp = game.pan[cursorp[1]][cursorp[0]];
                    // During handicap setup a tapped non-king piece is removed and its point value
                    // taken from its side's total.
                    if ((game.gamesf == Game.STATE.SELS) && (tp > 0) && (tp % 10 != Game.KING)) {
                        game.pnt[game.pan[cursorp[1]][cursorp[0]] / 10] -= game.point[game.pan[cursorp[1]][cursorp[0]] % 10];
                        game.pan[cursorp[1]][cursorp[0]] = 0;
                        estone[estonen] = cursorp[0] * 10 + cursorp[1];
                        if (!game.exchf)
                            estone[estonen] = 89 - estone[estonen];
                        estonen++;
                        drawf = true;
                    } else if (!((tp > 0) && (!game.complay[tp / 10])
                            && (((game.gamesf == Game.STATE.CHOR) && (tp / 10 == 1)) || ((game.gamesf == Game.STATE.HANR) && (tp / 10 == 0)))
                    )) {
                        // && binds tighter than ||, so a human side must be in its move state.
                        if ((!game.complay[1]) && (game.gamesf == Game.STATE.CHOM)
                                || (!game.complay[0]) && (game.gamesf == Game.STATE.HANM)) {
                            int i;
                            for (i = 0; i < game.amoven; i++)
                                if (cursorp[1] * 9 + cursorp[0] == game.moven[i]) {
                                    int[] move = {game.moves[1], game.moves[0], cursorp[1], cursorp[0]};
                                    boolean jang = false;
                                    int old = 0;
                                    // Below dffc 4 the move is tried in place and undone; if it
                                    // would let the other side give check, message 3 is shown and
                                    // nothing moves. The loop then runs out, so the selection is
                                    // also dropped.
                                    if (game.dffc < 4)
                                        if (game.pan[move[2]][move[3]] % 10 != Game.KING) {
                                            old = game.pan[move[2]][move[3]];
                                            game.pan[move[2]][move[3]] = game.pan[move[0]][move[1]];
                                            game.pan[move[0]][move[1]] = 0;
                                            jang = game.chkjang((game.gamesf == Game.STATE.HANM) ? 1 : 0);
                                            game.pan[move[0]][move[1]] = game.pan[move[2]][move[3]];
                                            game.pan[move[2]][move[3]] = old;
                                        }
                                    if (jang) {
                                        msgtime = timeAccum;
                                        msgk = 3;
                                    } else if (game.repeatn(move)) {
                                        this.post(() -> Toast.makeText(jAct, jAct.getString(R.string.repeat), Toast.LENGTH_SHORT).show());
                                    } else {
                                        // ponderm holds the expected source and destination as col
                                        // * 10 + row; ponf carries the match into aitreeUpdate so
                                        // the branch picked while pondering is kept.
                                        if (game.ponderf == 1) {
                                            game.ponderhf = (game.ponderm[0] == game.moves[0] * 10 + game.moves[1])
                                                    && (game.ponderm[1] == cursorp[0] * 10 + cursorp[1]);
                                            game.ponderf = 2;
                                        } else
                                            game.ponderhf = false;
                                        game.mstone(cursorp[0], cursorp[1]);
                                        onlyf = (game.gamesf == Game.STATE.HANR) ? 1 : 0;
                                        ponf = game.ponderhf;
                                        aitreeUpdate(cursorp[0], cursorp[1]);
                                        ponf = false;
                                        break;
                                    }
                                }
                            // A tap that is no legal destination cancels the selection and returns
                            // the same side to its ready state, reselecting at once if the tap hit
                            // another own piece.
                            if (i >= game.amoven) {
                                game.amoven = 0;
                                game.gamesf = ((game.gamesf == Game.STATE.CHOM) ? Game.STATE.CHOR : Game.STATE.HANR);
                                drawf = true;
                                if (((tp > 0) && (!game.complay[tp / 10])
                                        && (((game.gamesf == Game.STATE.CHOR) && (tp / 10 == 1)) || ((game.gamesf == Game.STATE.HANR) && (tp / 10 == 0))))) {
                                    game.mready(cursorp[0], cursorp[1]);
                                }
                                return true;
                            }
                        }
                    } else
                        game.mready(cursorp[0], cursorp[1]);
                }
            }
        }
        return true;
    }

    /**
     * Must run on a thread with a Looper because of new Handler(); the delayed drawf forces a
     * frame once the new thread is running.
     */
    public void resume() {
        running = true;
        renderThread = new Thread(this);
        renderThread.start();
        new Handler().postDelayed(() -> drawf = true, 100);
    }

    /**
     * Loops until pause() clears running, pacing itself at about 50 ms per pass.
     */
    public void run() {
        long endTime = System.nanoTime();
        boolean skipped = false;
        long skipStamp = endTime;
        while (running) {
            // While the surface is invalid, endTime is not advanced, so the next frame's delta
            // includes the wait.
            if (!holder.getSurface().isValid())
                continue;
            long startTime = System.nanoTime();
            float deltaTime = (startTime - endTime) / 1000000000.0f;
            timeAccum += deltaTime;
            update(deltaTime);
            if (!drawf) {
                // After 300 seconds (300 * 10^9 ns) with no frame drawn since the last one, the
                // keep-screen-on flag is cleared, once per idle stretch.
                if (skipped && ((startTime - skipStamp) > 300L * 1000000000L)) {
                    skipped = false;
                    jAct.runOnUiThread(() -> jAct.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                }
            } else {
                drawf = false;
                skipped = true;
                skipStamp = startTime;
                // The frame is drawn into backb under this view's lock, then copied to the locked
                // surface canvas.
                Canvas frameBuffer = holder.lockCanvas();
                draw();
                Rect rectImage = new Rect(0, 0, bwidth, bwidth);
                frameBuffer.drawBitmap(backb, null, rectImage, null);
                holder.unlockCanvasAndPost(frameBuffer);
            }
            endTime = startTime;
            // Sleeps for what is left of 50 ms: work taking 12 ms leads to a 38 ms sleep.
            int sleepTime = (int) ((System.nanoTime() - startTime) / 1000000);
            if (sleepTime < 50)
                try {
                    Thread.sleep(50 - sleepTime);
                } catch (InterruptedException e) {
                }
        }
    }

    /**
     * Must follow resume(), which assigns renderThread; it retries the join after any interrupt,
     * so the render thread has stopped when this returns.
     */
    public void pause() {
        running = false;
        while (true) {
            try {
                renderThread.join();
                break;
            } catch (InterruptedException e) {
            }
        }
    }
}
