/*
 * Holds game settings, move history and the loaded bitmaps, AI trees and sound, all shared between
 * activities through one lazily created instance. Logo fills the resources, and other screens read
 * and write the fields directly.
 */
package com.dalmelia.janggi3;

import android.graphics.Bitmap;
import android.media.SoundPool;

import java.util.ArrayList;

//===================================================//
//=== Class for passing parameters and resources ====//
//===================================================//
public class Singleton {
public Singleton() {}
private static Singleton s_instance;
public int[] sangp = {0, 0};
public int[] sangpi = {0, 0};
/**
 * Room for 300 history entries of four ints each; lhist tells how many are in use.
 */
public int[][] hist = new int[300][4];
public int lhist;	// # of items in hist[]
public int player;
public int diffc;
public int itemn = -1;
public boolean elimf;
public boolean firstf;
public boolean bikjang;
public boolean soundf;
public int woodId;
public int[] estone = new int[49];
public int estonen;
/**
 * One flag per AI tree slot. Each is true only when loadData parsed a non-empty tree for that
 * slot.
 */
public boolean[] aitreef = new boolean[16];
public boolean openbf = true;
public boolean exchf;
Bitmap[] altx = new Bitmap[17];
Bitmap bgtx;
/**
 * Only indices 0 to 4 and 6 are loaded by Logo.
 */
Bitmap[] msgtx = new Bitmap[9];
Bitmap marktx, mark1tx;
ArrayList<Tree<String>> tree = new ArrayList<>();
SoundPool soundPool;
String cauly_id = "CAULY_APP_ID";

public static Singleton CreateInstance(){
    // The first call creates the instance and later calls return it, so a null bgtx on it means
    // the resources have not been loaded.
    if (s_instance == null){
        s_instance = new Singleton();
    }
    return s_instance;
	}
}
