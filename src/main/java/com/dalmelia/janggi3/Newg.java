/*
 * Settings dialog that reads its initial values from the Singleton and writes the chosen values
 * back to it. Done saves every setting, clears firstf and returns result 1. Apply saves only the
 * player, difficulty, sound and bikjang settings and returns result 2, which leaves the piece
 * setups, the elim option and the opening option unchanged. Apply is disabled while firstf is set,
 * so the first game can only be confirmed with Done.
 */
package com.dalmelia.janggi3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmelia.janggi_free.R;

//-- set parameters (NEW game dialog box) ----------//
public class Newg extends Activity implements View.OnClickListener {
	Spinner spin1, spin2, spin3, spin4;
	CheckBox ck1, ck2, ck3, ck4;
	Singleton sing;
	TextView tv;
	private Button mDoneButton;
	private Button mApplyButton;

//-- dialog setup -----------//
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// get instance
	sing = Singleton.CreateInstance();
	//-- re-startup if instance destroyed --//
	if (sing.bgtx == null) {
		Intent in = new Intent(this, Logo.class); startActivity(in); finish();
	}
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.newg);
	tv = findViewById(R.id.textView2);
	DisplayMetrics dm = getResources().getDisplayMetrics();
	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
	// The left margin places the view 90 dp left of screen centre, so a 1080-px-wide screen at
	// density 3 gives 540 - 270 = 270 px.
	params.setMargins((int)(dm.widthPixels/2 - 90 * dm.density), params.topMargin, params.rightMargin, params.bottomMargin);
	tv.setLayoutParams(params);
    mApplyButton = findViewById(R.id.button1);
    mDoneButton = findViewById(R.id.button2);
	params = (RelativeLayout.LayoutParams) mApplyButton.getLayoutParams();
	params.setMargins((int)(dm.widthPixels/2 - 90 * dm.density), params.topMargin, params.rightMargin, params.bottomMargin);
	mApplyButton.setLayoutParams(params);
	params = (RelativeLayout.LayoutParams) mDoneButton.getLayoutParams();
	// Done mirrors this with a right margin of the same size, so the two buttons sit symmetrically
	// about the centre.
	params.setMargins(params.leftMargin, params.topMargin, (int)(dm.widthPixels/2 - 90 * dm.density), params.bottomMargin);
	mDoneButton.setLayoutParams(params);
    spin1 = findViewById(R.id.spinner1);
    spin2 = findViewById(R.id.spinner2);
    spin3 = findViewById(R.id.spinner3);
    spin4 = findViewById(R.id.spinner4);
    ck1 = findViewById(R.id.checkBox1);
    ck2 = findViewById(R.id.checkBox2);
    ck3 = findViewById(R.id.checkBox3);
    ck3.setChecked(sing.openbf);
   	ck4 = findViewById(R.id.checkBox4);
   	ck4.setChecked(sing.bikjang);
    mDoneButton.setOnClickListener(this);
    mApplyButton.setOnClickListener(this);
    //-- Set default --//
	if (sing.firstf) {mApplyButton.setEnabled(false); mApplyButton.setTextColor(Color.GRAY);}
	// spin1 maps to sangp[1] and spin2 to sangp[0]. onClick keeps the same crossed mapping, so a
	// round trip preserves each value.
	spin1.setSelection(sing.sangp[1]);
	spin2.setSelection(sing.sangp[0]);
    spin3.setSelection(sing.player);
    spin4.setSelection(sing.diffc);
	ck1.setChecked(sing.elimf);
	ck2.setChecked(sing.soundf);
}

//-- event handlers ----------//
@Override
public void onClick(View v) {
	//-- press Done button --//
	if (v == mDoneButton) {
		sing.sangp[1] = spin1.getSelectedItemPosition();
		sing.sangp[0] = spin2.getSelectedItemPosition();
		sing.elimf = ck1.isChecked();
		// Once firstf is cleared, later dialogs enable Apply.
		if (sing.firstf) sing.firstf = false;
		sing.player = spin3.getSelectedItemPosition();
		sing.diffc = spin4.getSelectedItemPosition();
		sing.soundf = ck2.isChecked();
		sing.openbf = ck3.isChecked();
		sing.bikjang = ck4.isChecked();
		setResult(1);
		finish();
	}
	//-- press Apply button --//
	else if (v == mApplyButton) {
		// Apply skips the sangp, elimf and openbf fields, so settings that need a fresh board take
		// effect only through Done.
		sing.player = spin3.getSelectedItemPosition();
		sing.diffc = spin4.getSelectedItemPosition();
		sing.soundf = ck2.isChecked();
		sing.bikjang = ck4.isChecked();
		setResult(2);
		finish();
	}
}

}
