/*
 * Splash screen that loads the shared game resources into the Singleton and then waits for a tap.
 * onCreate runs one background task that loads the board and piece bitmaps, the locale-dependent
 * message bitmaps, the AI trees from loadData and a sound effect, in that order. When loading
 * ends, the task posts to the main thread to show the image view. That visibility is the only
 * readiness signal, so onTouchEvent starts JanggiActivity only after it is set.
 */
package com.dalmelia.janggi3;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dalmelia.janggi_free.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//-- 앱 기동 (셋업) ----------//
public class Logo extends Activity {
	Singleton sing;
	ImageView iv;
	AssetManager assetManager;

	
//-- 앱 기동 셋업 -----------//
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.logo);
	// get layout
	iv = findViewById(R.id.imageView);
	// The image stays hidden until the background load finishes, so a tap cannot start the game
	// early.
	iv.setVisibility(View.INVISIBLE);
	assetManager = getAssets();
	// get instance
	sing = Singleton.CreateInstance();
	//-- load resources in background --//
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());
	executor.execute(()-> {
		// Index 5 is skipped by the loop below, so msgtx[5] is never loaded and stays null.
		String msgname[] = {"han_seung", "cho_seung", "vig", "jang", "mung", "repeat", "passm" };
	    sing.bgtx = loadBitmap("pan.jpg");
	    //-- load piece images --//
	    for (int i = 0; i < 17; i++) sing.altx[i] = loadBitmap( "3-" + (char)('a'+i) + ".png" );
	    //-- load messages --//
	    String lang = Locale.getDefault().getLanguage();
	    for (int i = 0; i < 7; i++) {
	    	if (i == 5  ) continue;
	    	// Korean locales load the base name and all others add "_en", so "jang" becomes
	    	// jang_en.png outside Korean.
	    	sing.msgtx[i] = loadBitmap(msgname[i] + (lang.equals("ko") ? "" : "_en") + ".png");
	    }
	    sing.marktx = loadBitmap("mark.png");
	    sing.mark1tx = loadBitmap("mark1.png");
	    //-- load AI tree --//
	    loadData();
	    //-- load effect sound --//
	    sing.soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC,0);
	    // Any asset failure here or in loadBitmap or loadData throws on the worker thread, so the
	    // image is never shown.
	    try { sing.woodId = sing.soundPool.load(assetManager.openFd("stone.mp3"),1); }
	    catch (IOException e) { 
	    	throw new RuntimeException("Couldn't load sound effect from asset, " + e.getMessage());
	    }
	    // View changes must happen on the main thread, so this goes through the main-looper
	    // handler.
	    handler.post(()-> iv.setVisibility(View.VISIBLE));
	});
	// The load above still runs; the worker thread ends after it.
	executor.shutdown();
}

//-- 이벤트 처리 --//
@Override
public boolean onTouchEvent(MotionEvent ev) {
	if (iv.getVisibility() == View.VISIBLE) {
		// Hiding the view first means a second touch before finish() cannot launch the game twice.
		iv.setVisibility(View.INVISIBLE);
		Intent in = new Intent(this, JanggiActivity.class);
		startActivity(in);
		finish();
	}
	return super.onTouchEvent(ev);
}

//-- disable back key --//
@Override
public void onBackPressed() {}

//-- load bitmap files from asset --//
Bitmap loadBitmap(String fn) {
	Bitmap b;
	InputStream is = null;
	try {
		is = assetManager.open(fn);
		// decodeStream signals an undecodable image with null rather than an exception, so null is
		// turned into the same failure as an IOException.
		b = BitmapFactory.decodeStream(is);
		if (b == null) throw new RuntimeException("Couldn't load bitmap from asset '" + fn + "'");
	} catch (IOException e) {
		throw new RuntimeException("Couldn't load bitmap from asset '" + fn + "'");
	} finally {
		if (is != null)
			try { is.close(); }
			catch (IOException e) {}
	}
	return b;
}

//-- Load AI tree from asset --//
void loadData() {
	InputStream is = null;
	byte[] b;
	int i, j, k, cn, nd, pos, lch, rch, end;
	int[] child = new int[999];
	try {
		is = assetManager.open("janggi.dab");
		// The mark lets reset() return to the start after the skip loop has measured the length by
		// skipping 1024 bytes at a time.
		is.mark(90000);
		//-- skip --//
		for (i = 0; (j = (int)is.skip(1024)) > 0; i += j);
		if (i != 0) b = new byte[i];
		else throw new RuntimeException("Couldn't load data from asset");
		is.reset();
		is.read(b);
		//-- decryption (256-entry substitution table) --//
		int[] crypt = new int[256]; // placeholder table
		// Each byte is used as an unsigned index into the 256-entry table, and the result is
		// folded back into signed byte range.
		for (i = 0; i < b.length; i++) {
			j = b[i];
			if (j < 0) j += 256;
			j = crypt[j];
			if (j >= 128) j -= 256;
			b[i] = (byte)j;
		}
		//-- Load tree --//
		pos = 0;
		// The file holds 16 slots in order, 4 values of cn by 4 of nd, and slot cn*4+nd fills both
		// sing.tree and aitreef, so cn=2, nd=1 is slot 9.
		for (cn = 0; cn < 4; cn++) {
			for (nd = 0; nd < 4; nd++) {
				lch = b[pos]; if (lch < 0) lch += 256;
				// Each slot begins with a two-byte little-endian length, so bytes 16 and 2 give
				// 2*256+16 = 528. A length of zero or less marks an empty slot.
				rch = b[pos + 1] * 256 + lch;
				for (i = 0; i < child.length; i++) child[i] = 0;
				j = pos + 2;
				sing.tree.add(new Tree<>());
				Tree<String> tr = sing.tree.get(cn * 4 + nd);
				if (rch > 0) {
					end = j + rch;
					//-- Root --//
					k = 1;
					// The root label is taken from the bytes at pos+3 and pos+4, and parsing of
					// children starts at pos+5.
					Node<String> nd1 = new Node<>("HAN[" + b[pos + 3] + "]CHO[" + b[pos + 4] + "]");
					Node<String> parent = nd1;
					tr.setRootElement(parent);
					pos += 5;
					do {
						i = parent.getDepth();
						j = b[pos];
						//-- count branches --//
						while (j == '[') { child[i]++; k++; j = b[++pos]; }
						//-- add child --//
						lch = b[pos + 1];
						rch = b[pos + 2] - 93;
						// A child is three bytes, with the third offset by 93. Odd parent depth
						// gives an "H" label and even depth gives "C".
						nd1 = parent.addChild(new Node<>(((i%2 == 1) ? "H" : "C") + "[" + j + "-" + lch + "-" + rch + "]"));
						parent = nd1;
						pos += 3;
						//-- get lowest paternal generation --//
						for ( ; b[pos] == 92; pos++) {
							if (--k == 0) break;
							do {
								parent = parent.getParent();
								i = parent.getDepth();
							} while (child[i] == 0 && i > 0);
							child[i]--;
						}
					} while (k != 0);
					sing.aitreef[cn * 4 + nd] = true;
					// Jumping to end skips any bytes the node walk did not consume, so the next
					// slot always starts after this record's declared length.
					pos = end;
					continue;
				}
				sing.aitreef[cn * 4 + nd] = false;
				// An empty slot still gets a Tree with no root, so list indices keep matching
				// cn*4+nd.
				pos = j;
			}
		}
	} catch (IOException e) {
		throw new RuntimeException("Couldn't load data from asset");
	} finally {
		if (is != null)
			try { is.close(); }
			catch (IOException e) {}
	}
}

}
