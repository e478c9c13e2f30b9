/*
 * Runs the main screen of a janggi board game: it sizes the board view, loads saved options,
 * places a banner ad, and maps four buttons and several list dialogs onto game, replay and file
 * actions. Actions that lead to another screen (open, replay, new game) first store an action
 * index in adan and show a full-screen ad. Whichever ad callback finishes, whether by dismissal or
 * failure, then calls adaf to run that action. Options and the current game's move history are
 * written to private files in onPause and read back in onCreate and when resuming from the backup.
 * Results from the new-game and file screens return through onActivityResult and are passed
 * through the shared Singleton.
 */
package com.dalmelia.janggi3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyCloseAdListener;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.dalmelia.janggi_free.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JanggiActivity extends Activity implements OnClickListener,
		CaulyInterstitialAdListener, CaulyCloseAdListener
{
	Context ctx;
	AdView mAdView;
	InterstitialAd mInterstitialAd;
	Button bt1,bt2,bt3,bt4;
	TextView tv1,tv2,tv3;
	GameView gameview;
	CaulyCloseAd mCloseAd;
	/**
	 * Pending action for adaf once an interstitial closes or fails: 0 open, 1 save, 2 replay, 3
	 * new game.
	 */
	int adan;
	CaulyInterstitialAd interstitialAd;
	ProgressBar pdialog;
	Singleton sing;
	/**
	 * isKorea is false unless the default locale's country is KR; inNew blocks a second new-game
	 * request until onActivityResult clears it.
	 */
	Boolean isKorea=true,inNew=false;
	int dpi;
	
	/**
	 * Disabled buttons are drawn gray and enabled ones take the btext colour, so enabled state and
	 * colour always change together.
	 */
	void btnEnable(Button btn,boolean flag)
	{
		btn.setEnabled(flag);
		btn.setTextColor(!flag? Color.GRAY: getResources().getColor(R.color.btext));
	}
	
	/**
	 * Builds the screen, restores options from pref5.txt, and sets up the banner, both
	 * interstitial networks and the close ad; the first full-screen ad is preloaded at the end.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		sing=Singleton.CreateInstance();
		ctx = this;

		// An empty bgtx in the singleton sends the user to the Logo screen first, and this
		// activity finishes.
		if(sing.bgtx== null){
			Intent i=new Intent(this,Logo.class);
			this.startActivity(i);
			finish();
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		sing.firstf=true;
		setContentView(R.layout.main);

		gameview=findViewById(R.id.surf);
		ViewGroup.LayoutParams lp=gameview.getLayoutParams();

		DisplayMetrics metrics=getResources().getDisplayMetrics();
		float ratio=(float)metrics.widthPixels/(float)metrics.heightPixels;
		dpi=metrics.densityDpi;
		// The board is a square sized from the screen width, e.g. 1080x2340 gives ratio 0.46, mul
		// 1 and a 1080-pixel board; 1536x2048 gives ratio 0.75, mul 0.85 and 1305 pixels.
		float mul=ratio>0.7f? 0.85f: 1f;
		lp.height=(int)(metrics.widthPixels*mul);
		lp.width=lp.height;
		gameview.setLayoutParams(lp);

		bt1 = findViewById(R.id.button1);
		bt2 = findViewById(R.id.button2);
		bt3 = findViewById(R.id.button3);
		bt4 = findViewById(R.id.button4);
		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);
		bt3.setOnClickListener(this);
		bt4.setOnClickListener(this);

		// Resume (bt3 in game mode) needs the backup written by onPause, so it starts disabled
		// without that file; undo (bt4) always starts disabled.
		File file=getBaseContext().getFileStreamPath("backup.jsg");
		if (!file.exists()) btnEnable(bt3,false);
		btnEnable(bt4,false);

		tv1 = findViewById(R.id.textView1m);
		tv2 = findViewById(R.id.textView2m);
		tv3 = findViewById(R.id.textView3m);
		
        //옵션파일 읽기
		try
		{
			FileInputStream fis = openFileInput("pref5.txt");
			InputStreamReader isr = new InputStreamReader(fis);
			char[] inputBuffer = new char[1024];
			StringBuilder sb= new StringBuilder();

			int nRead;
			while ((nRead = isr.read(inputBuffer)) > 0){
				sb.append(String.copyValueOf(inputBuffer, 0, nRead));
				inputBuffer = new char[1024];
			}

			isr.close();

			// Tokens are space-separated in the order onPause writes them. A missing file or a
			// short or malformed file is caught, leaving the fields read so far and defaults for
			// the rest.
			String tokens[] = sb.toString().split(" ");

			gameview.game.complay[0]	=	tokens[0].equals("true");
			gameview.game.complay[1]	=	tokens[1].equals("true");
			sing.sangp[0]=Integer.parseInt(tokens[2]);
			sing.sangp[1]=Integer.parseInt(tokens[3]);
			gameview.game.dffc =	Integer.parseInt(tokens[4]);
			gameview.game.soundf=tokens[5].equals("true");
			gameview.game.exchf=tokens[6].equals("true");
			gameview.elimf	= tokens[7].equals("true");
			// A saved swapped-sides flag must be applied to the board layout too, not just stored.
			if(gameview.game.exchf) gameview.game.expan();
			sing.openbf			= tokens[8].equals("true");
			sing.bikjang		= tokens[9].equals("true");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			//Do nothing
		}

		// Difficulty must be 0 to 19; anything else, including a parse failure default, falls back
		// to 2.
		if (gameview.game.dffc < 0 || gameview.game.dffc > 19) gameview.game.dffc= 2;

		String str = Locale.getDefault().getCountry();
		if(str.compareTo("KR")!=0) isKorea=false;

		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(this);
		
		mAdView=new AdView(this);
		// Tablets with ratio 0.66 or less get an adaptive banner sized to the width in dp. Other
		// screens get BANNER above ratio 0.62 and LARGE_BANNER otherwise, e.g. a 1080x2340 phone
		// (0.46) gets LARGE_BANNER.
		if(isTablet() && ratio <= 0.66){
			AdSize adSize =
					AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
							this,(int)(metrics.widthPixels/metrics.density));
			mAdView.setAdSize(adSize);
		}else if(ratio>0.62){
			mAdView.setAdSize(AdSize.BANNER);
		}else {
			mAdView.setAdSize(AdSize.LARGE_BANNER);
		}

		mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
		
		RelativeLayout layout=findViewById(R.id.rlayout);
		RelativeLayout.LayoutParams rp =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(mAdView, rp);

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// The Cauly interstitial is the fallback when no Google interstitial is loaded; its
		// callbacks are the listener methods at the end of this class.
		CaulyAdInfo adInfo = new CaulyAdInfoBuilder(sing.cauly_id).build();
		interstitialAd=new CaulyInterstitialAd();
		interstitialAd.setAdInfo(adInfo);
		interstitialAd.setInterstialAdListener(this);

		pdialog= findViewById(R.id.ProgressBar01);	
		
		// 1.  CaulyAdInfo 객체를 생성합니다.
		CaulyAdInfo closeAdInfo = new CaulyAdInfoBuilder(sing.cauly_id).build();

		// 2-1. 이미지형 Close 광고 객체를 생성합니다.
		mCloseAd = new CaulyCloseAd();
		// 2-2. Close 광고에 나타낼 description을 입력합니다.
		mCloseAd.setDescriptionText("종료하시겠습니까?") ;

		// 2-3. 생성한 CaulyAdInfo 객체를 CaulyCloseAd 객체에 세팅합니다.
		mCloseAd.setAdInfo(closeAdInfo);
		// 2-4. CaulyCloseAdListener 리스너를 CaulyCloseAd 객체에 세팅합니다.
		mCloseAd.setCloseAdListener(this);

		// Preloading here lets the first open, replay or new-game request show a Google ad without
		// waiting.
		loadAdmobFull();
	}
	
	/**
	 * Preloads one full-screen ad. Showing it clears the reference so it is never shown twice.
	 * Dismissal, or a failure to show, runs the pending action in adan and preloads the next ad. A
	 * failed load leaves the reference null, so callers fall back to the other network.
	 */
	private void loadAdmobFull() {
		InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000002", new AdRequest.Builder().build(),
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// The mInterstitialAd reference will be null until
						// an ad is loaded.
						mInterstitialAd = interstitialAd;
						mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
							@Override
							public void onAdDismissedFullScreenContent() {
								// Called when fullscreen content is dismissed.
								adaf(adan);
								loadAdmobFull();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Called when fullscreen content failed to show: the ad is
								// dropped and the pending action runs as on dismissal.
								mInterstitialAd = null;
								adaf(adan);
								loadAdmobFull();
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// Called when fullscreen content is shown.
								// Make sure to set your reference to null so you don't
								// show it a second time.
								mInterstitialAd = null;
							}
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Handle the error
						mInterstitialAd = null;
					}
				});

	}
	
	/**
	 * True when the configuration's screen-size bucket is large or xlarge.
	 */
	public boolean isTablet()
	{
		boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * With b_clear true all three labels are emptied. Otherwise tv3 shows the ply count and side
	 * to move in game mode, e.g. 12 gives an even ply and the cho side, or "histn / lhist" during
	 * replay.
	 */
	void textu(boolean b_clear)
	{
		String str="";
		
		if(!b_clear)
			if(gameview.scnf==GameView.SCREEN.GAME)
				str=gameview.game.histn+getString(R.string.ply)+"  :  "+(gameview.game.histn%2==0?getString(R.string.cho):getString(R.string.han));
			else	str=gameview.game.histn+" / "+gameview.lhist;
		
		tv3.setText(str);
		
		for(int i=0;i<2;i++)
		{
			if(!b_clear)
			{
				// Han's score keeps one decimal and cho's is rounded, e.g. pnt 1.5 for han gives "
				// 1.5" after the under-10 padding.
				String ch=String.format(i==0?"%2.1f":"%2.0f",gameview.game.pnt[i]);
				str=(i==0?getString(R.string.han):getString(R.string.cho))+" : "+(gameview.game.pnt[i]<10?" ":"")+(i==1?" ":"")+ch+getString(R.string.point);
			}
			
			// Index 0 is han and goes to tv2; index 1 is cho and goes to tv1.
			if(i<1) tv2.setText(str);
			else tv1.setText(str);
		}
	}
	 
	/**
	 * Copies current settings into the singleton so Newg can show them; the result comes back in
	 * onActivityResult with request code 0.
	 */
	void newGame()
	{
		sing.diffc=gameview.game.dffc;
		sing.soundf=gameview.game.soundf;
		sing.elimf	= gameview.elimf;
		// Computer sides pack into two bits: han computer adds 1 and cho computer adds 2, so both
		// give 3; onActivityResult unpacks with masks 0x01 and 0x02.
		sing.player=(gameview.game.complay[0]?1:0)+(gameview.game.complay[1]?2:0);
		
		Intent i=new Intent(this,Newg.class);
		this.startActivityForResult(i, 0);
	}
	
	/**
	 * Switches to replay mode from the start position and relabels the buttons as previous, next
	 * and autoplay.
	 */
	void replay()
	{
		gameview.scnf=GameView.SCREEN.REPLAY;
		gameview.game.NewGame(false);
		textu(false);
		gameview.drawf=true;
		bt1.setText("이전 수로");
		bt3.setText("다음 수로");
		bt4.setText("자동 진행");
		btnEnable(bt3,true);
		btnEnable(bt4,true);
	}
	
	/**
	 * Runs the action chosen before an ad: 0 and 1 open the file screen (1 first copies history
	 * and removed stones into the singleton for saving), 2 starts replay, 3 opens new-game
	 * settings.
	 */
	void adaf(int index)
	{
		if(index==0 || index==1)
		{
			Intent i=new Intent(ctx,fileV.class);
			if(index==1)
			{
				sing.lhist=gameview.lhist;
				for(int j=0;j<sing.lhist;j++)
				for(int k=0;k<4;k++) sing.hist[j][k]=gameview.game.hist[j][k];
				
				sing.elimf  = gameview.elimf;
				if(sing.elimf)
				{
					sing.estonen = gameview.estonen;
					for(int j=0;j<sing.estonen;j++) sing.estone[j] = gameview.estone[j];
				}
				
			}
			sing.exchf =	gameview.game.exchf;
			sing.itemn= index;
			startActivityForResult(i,1);
		}
		else if(index==2)
		{
			replay();
			for(int i=0;i<gameview.estonen;i++)
			{
				int tm=gameview.estone[i];
				// Removed-stone indices are stored for the swapped layout, so an unswapped board
				// mirrors them, e.g. 23 becomes 66 and clears pan[6][6].
				if(!gameview.game.exchf) tm=89-tm;
				// A board value's tens digit picks the owner's score and its ones digit indexes
				// point, e.g. 13 subtracts point[3] from pnt[1].
				gameview.game.pnt[gameview.game.pan[tm%10][tm/10]/10]-=gameview.game.point[gameview.game.pan[tm%10][tm/10]%10];
				gameview.game.pan[tm%10][tm/10]=0;
			}
		}
		else if(index==3)
			newGame();
	}
		
	/**
	 * Builds one dialog per kind: 0 file menu, 1 no-game notice, 2 exit confirmation, 3 replay
	 * menu, 4 options menu. Callers set gameview.dialf true, and the item or cancel handlers clear
	 * it.
	 */
	void showDialog2(int kind)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if(kind==0)
		{
			final String[] list=new String[] { " 열기", " 저장", " 복기",  " 진영 바꾸기"};
		
			builder.setItems(list, (dialog, which) -> {
				dialog.dismiss();
				// Save and replay need at least one recorded move; without one the notice dialog
				// is shown instead. Open and swap sides are always allowed.
				if(which!=1 && which!=2 || gameview.lhist>0)
				{
					if(which==0 || which==2)
					{
						adan=which;
						// A loaded Google ad is shown directly; otherwise the progress bar appears
						// while a Cauly ad is requested, and its callbacks run the action either
						// way.
						if(mInterstitialAd!=null)
							mInterstitialAd.show(JanggiActivity.this);
						else{
							pdialog.setVisibility(View.VISIBLE);
							interstitialAd.requestInterstitialAd((Activity)ctx);
						}
					}
					else if(which==1) adaf(1);
					else if(which==3)
					{
						// Swapping sides flips the flag, rebuilds the board layout with expan and
						// requests a redraw.
						gameview.game.exchf=!gameview.game.exchf;
						gameview.game.expan();
						gameview.drawf=true;
					}
				}
				else showDialog2(1);
				gameview.dialf=false;
			});
			builder.setOnCancelListener(dialog -> {
				gameview.dialf=false;
			});

		}
		else if(kind==1)
		{
			builder.setTitle("").setMessage(
				"진행된 게임이 없습니다.").setPositiveButton("OK", (dialog, which) -> {
				dialog.dismiss();
			});
		}
		else if(kind==2)
		{
			builder.setTitle("").setMessage(
				getString(R.string.qexit)).setPositiveButton(
				getString(R.string.yes),  (dialog, which) -> {
					finish();
		  }).setNegativeButton(getString(R.string.no),  (dialog, which) -> {
			gameview.dialf=false;
			dialog.dismiss();
		  });
			builder.setOnCancelListener(dialog -> {
				gameview.dialf=false;
			});

		}
		else if(kind==3)
		{
			final String[] list = new String[] {" 처음 수로"," 끝 수로"," 복기 종료"};
			
			builder.setItems(list, (dialog, which) -> {
				// Taps are ignored while a move animation is showing; the list closes either way.
				if(!gameview.game.showf)
				{
					dialog.dismiss();
					if(gameview.timef)
					{
						gameview.timef=false;
						btnEnable(bt4,true);
					}
					// Steps back one ply at a time until none remain.
					if(which==0)
						while(gameview.game.histn>0) gameview.game.back(2);
					else if(which==1)
					{
						// Sound is muted while every recorded move is replayed to the end and
						// restored afterwards; entries with a negative first field are passes.
						boolean sndf=gameview.game.soundf;
						gameview.game.soundf=false;
						while(gameview.game.histn<gameview.lhist)
							if(gameview.game.hist[gameview.game.histn][0]>=0)
							{
								gameview.game.moves[0]=gameview.game.hist[gameview.game.histn][0];
								gameview.game.moves[1]=gameview.game.hist[gameview.game.histn][1];
								gameview.game.mstone(gameview.game.hist[gameview.game.histn][2],gameview.game.hist[gameview.game.histn][3]);
							}
							else gameview.game.mstone(-1,0);
						gameview.game.soundf=sndf;
					}
					else
					{
						// Ends replay: returns to game mode in READY state, restores the button
						// labels and clears history and labels.
						gameview.scnf=GameView.SCREEN.GAME;
						gameview.game.gamesf= Game.STATE.READY;
						gameview.drawf=true;
						bt1.setText(R.string.str_new);
						bt3.setText(R.string.str_pass);
						bt4.setText(R.string.str_back);
						btnEnable(bt3,false);
						btnEnable(bt4,false);
						gameview.lhist=0;
						textu(true);
					}
				}
				gameview.dialf = false;
			});
			builder.setOnCancelListener(dialog -> {
				gameview.dialf = false;
			});

		}
		else if(kind==4)
		{
			List<String> items=new ArrayList<String>();
			items.add(" "+getString(R.string.cside));
			// The terms item exists only for a KR locale, so which==1 can only arrive there.
			if(isKorea) items.add(" 이용 약관");
			
			final String[] list = items.toArray(new String[0]);
			
			builder.setItems(list, (dialog, which) -> {
				dialog.dismiss();
				if(which==0)
				{
					gameview.game.exchf=!gameview.game.exchf;
					gameview.game.expan();
					gameview.drawf=true;
				}
				else if(which==1)
				{
					Intent i=new Intent(ctx, Terms.class);
					startActivity(i);
				}
					
				gameview.dialf = false;
			});
			builder.setOnCancelListener(dialog -> {
				gameview.dialf = false;
			});

		}

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key opens the file menu (open, save, replay, swap sides).
		if(keyCode==KeyEvent.KEYCODE_MENU)
		{
			gameview.dialf=true;
			showDialog2(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the Cauly close ad when its module is loaded; otherwise the app's own exit
	 * confirmation is shown.
	 */
	@Override
	public void onBackPressed()
	{
		gameview.dialf=true;
		if(mCloseAd.isModuleLoaded()) mCloseAd.show(this);
		else showDialog2(2);
	}
		
	/**
	 * Request 0 returns from Newg (result 1 starts a game, 2 only applies settings); request 1
	 * returns from the file screen, where result 1 means a game was loaded into the singleton.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0)
		{
			// A new game takes the settings back from the singleton. With stone removal on, the
			// state becomes SELS, and the pass button then confirms the selection.
			if (resultCode == 1)
			{
				if(gameview.game.gamesf== Game.STATE.READY) bt3.setText(R.string.str_pass);
				gameview.game.complay[0]=(sing.player&0x01)>0;
				gameview.game.complay[1]=(sing.player&0x02)>0;
				gameview.game.dffc= sing.diffc;
				gameview.elimf= sing.elimf;
				gameview.game.soundf=sing.soundf;
				gameview.game.NewGame();
				btnEnable(bt3,true);
				btnEnable(bt4,false);
				if(gameview.elimf) gameview.game.gamesf= Game.STATE.SELS;
				gameview.estonen = 0;
				textu(false);
				// The bikjang option is sent to the engine as a text command each time settings
				// return.
				gameview.game.javan.Ndkinput("setoption bikjang "+(sing.bikjang?"true":"false"));
				gameview.drawf=true;
				gameview.game.rfrsf=2;
				// When any side is computer-played, the chosen difficulty is POSTed as the "name"
				// field on a background thread; the response body is read and dropped, and errors
				// are only logged.
				if(sing.player>0)
				{
					new Thread(() -> {
						HttpURLConnection conn = null;
						try
						{
							URL url = new URL("http://server.example/janggi.php");
							conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("POST");
							OutputStream os=conn.getOutputStream();
							BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
							HashMap<String,String> params=new HashMap<>();
							params.put("name",""+sing.diffc);
							writer.write(getPostDataString(params));
							writer.flush();
							writer.close();
							os.close();
							int responseCode=conn.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_OK)
							{
								BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
								while (reader.readLine() != null) { }
								reader.close();
							}
						}
						catch (Exception e) { e.printStackTrace(); }
						finally { if (conn != null) conn.disconnect(); }
				  }).start();
				}
			}
			else if (resultCode == 2)
			{
				// Settings-only return: the game keeps its position but picks up new computer
				// sides, difficulty, sound and engine option.
				gameview.game.complay[0]=(sing.player&0x01)>0;
				gameview.game.complay[1]=(sing.player&0x02)>0;
				gameview.game.dffc= sing.diffc;
				gameview.game.soundf=sing.soundf;
				gameview.game.javan.Ndkinput("setoption bikjang "+(sing.bikjang?"true":"false"));
				gameview.drawf=true;
				gameview.game.rfrsf=2;
				gameview.game.ponderhf=false;
			}
			// Cleared on every return from Newg so the new-game button works again.
			inNew=false;
		}
		else if (requestCode == 1)
		{
			// The loaded moves are copied in, replay restarts from the initial position, and
			// removed stones are taken off with the same index mirroring as in adaf.
			if (resultCode == 1)
			{
				gameview.lhist=sing.lhist;
				for(int j=0;j<sing.lhist;j++)
				for(int k=0;k<4;k++) gameview.game.hist[j][k]=sing.hist[j][k];
				
				replay();

				gameview.estonen = sing.estonen;
				for(int i=0;i<sing.estonen;i++)
				{
					int tm = sing.estone[i];
					gameview.estone[i]=tm;
					if(!gameview.game.exchf) tm = 89 - tm;
					gameview.game.pnt[gameview.game.pan[tm % 10][tm / 10] / 10] -= gameview.game.point[gameview.game.pan[tm%10][tm/10]%10];
					gameview.game.pan[tm % 10][tm / 10] = 0;
				}
			}
		}
	}

	/**
	 * Resumes the banner, keeps the screen on while playing, restarts the game view and forces a
	 * redraw.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		mAdView.resume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		gameview.resume();
		gameview.drawf=true;
		if(mCloseAd!=null) mCloseAd.resume(this);		
	}

	/**
	 * Saves options first, then the current game when any move exists, and pauses the game view
	 * last.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		mAdView.pause();		

		// Ten space-separated tokens whose order must match the parsing in onCreate.
		String str = gameview.game.complay[0]+" "+gameview.game.complay[1]+" "
		+sing.sangp[0]+" "+sing.sangp[1]+" "+gameview.game.dffc+" "
		+gameview.game.soundf+" "+gameview.game.exchf+" "+gameview.elimf+" "
		+sing.openbf+" "+sing.bikjang;
				
		try
		{
			FileOutputStream fos = openFileOutput("pref5.txt", Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
				
			osw.write(str);
			osw.flush();
			osw.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		// The backup starts "(;HAN[a]CHO[b]", optionally adds "S{n-n]" with removed stones, and
		// adds one record per ply. A move is ";C[x-y-0]" or ";H[...]" with a newline, a pass is
		// ";C[p-0]", and a closing ")" ends it.
		if(gameview.lhist>0)
		{
			StringBuilder strb= new StringBuilder("(;HAN["+sing.sangpi[0]+"]CHO["+sing.sangpi[1]+"]");		
			if(gameview.elimf && gameview.estonen > 0 )
			{
				strb.append("S{");
				for(int i = 0 ; i < gameview.estonen ; i++)
				{
					strb.append(i==0?"":"-");
					strb.append(gameview.estone[i]);
				}	
				strb.append("]");
			}
			
			for(int i=0;i<gameview.lhist;i++)
				if(gameview.game.hist[i][0]>=0)
				{
					// Squares are written as first*10+second+1 and mirrored with 91-x on an
					// unswapped board, e.g. hist {2,3,5,4} gives 24-55, or 67-36 unswapped.
					int x1=gameview.game.hist[i][0]*10+gameview.game.hist[i][1]+1;
					int y1=gameview.game.hist[i][2]*10+gameview.game.hist[i][3]+1;
				
					if(!gameview.game.exchf){ x1=91-x1; y1=91-y1;}
					strb.append(";"+(i%2==0? "C":"H")+"["+x1+"-"+y1+"-"+0+"]\n");
				}
				else strb.append(";"+(i%2==0?"C":"H")+"[p-0]");
			strb.append(")");
		
			try
			{
				FileOutputStream fos = openFileOutput("backup.jsg", Context.MODE_PRIVATE);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
			
				osw.write(strb.toString());
				osw.flush();
				osw.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		gameview.pause();
	}
	
	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	    mAdView.destroy();
	}
	
	/**
	 * Index below 1 selects bt3; any other selects bt4.
	 */
	void bute(int no,boolean flag)
	{
		btnEnable(no<1?bt3:bt4,flag);
	}
	
	/**
	 * In game mode bt1 starts a new game via an ad, bt2 opens options, bt3 resumes, confirms or
	 * passes by state, and bt4 undoes. In replay mode they step back, open the replay menu, step
	 * forward and toggle autoplay.
	 */
	@Override
	public void onClick(View v)
	{
		if(gameview.scnf==GameView.SCREEN.GAME)
		{
			if(v == bt1)
			{
				// inNew stops repeated taps from queuing several ads and Newg screens before the
				// first returns.
				if(!inNew){
					adan=3;
					inNew=true;
					if(mInterstitialAd!=null)
						mInterstitialAd.show(JanggiActivity.this);
					else{
						pdialog.setVisibility(View.VISIBLE);
						interstitialAd.requestInterstitialAd((Activity)ctx);
					}
				}
			}
			else if(v == bt2)
			{
				gameview.dialf = true;
				showDialog2(4);
			}
			else if(v == bt3)
			{
				// In READY state the pass button resumes the backup: the file is read and each
				// move is re-applied to rebuild the position.
				if(gameview.game.gamesf== Game.STATE.READY)
				{
					StringBuilder sb = new StringBuilder();
						int pos;
						try
						{
							FileInputStream fis = openFileInput("backup.jsg");
							InputStreamReader isr = new InputStreamReader(fis);
							char[] inputBuffer = new char[1024];

							int nRead;
							while ((nRead = isr.read(inputBuffer)) > 0){
								sb.append(String.copyValueOf(inputBuffer, 0, nRead));
								inputBuffer = new char[1024];
							}

							isr.close();
						}
						catch(IOException e)
						{}

						// Skips to the first ';'. An optional E block after it is skipped to its
						// ']', ignoring escaped "\]", and then to the next ';'.
						for(pos=0;sb.charAt(pos)!=';';pos++);
						// skip an optional 'E' block; "\]" does not end it
						if(sb.charAt(pos+1)=='E') {
							while(sb.charAt(pos)!=']'){
								if(sb.charAt(pos)=='\\' && sb.charAt(pos+1)==']'){
									pos+=2;
									continue;
								}
								pos++;
							}
							while(sb.charAt(pos)!=';') pos++;
						}
						bt3.setText(R.string.str_pass);
						boolean savedComplay[]=new boolean[2];
						int i,p1,p2;
						for(i=0;i<2;i++)
						{
							savedComplay[i]=gameview.game.complay[i];
							gameview.game.complay[i]=false;
						}
						// Offsets from the ';' of ";HAN[a]CHO[b]" pick single digits: pos+5 is a
						// and pos+11 is b, and pos+13 is 'S' or the next record's ';'.
						sing.sangpi[0]=Integer.parseInt(sb.substring(pos+5,pos+6));
						sing.sangpi[1]=Integer.parseInt(sb.substring(pos+11,pos+12));

						gameview.estonen=0;
						gameview.game.NewGame(false);
						// Removed-stone numbers start at pos+15 after "S{" and are '-'-separated
						// up to ']', where pos is left. Without a block, pos+12 is the ']' before
						// the first move.
						if(sb.charAt(pos+13)=='S')
						{
							// removed stones: S{n-n-...]
							pos+=15;
							int fst=sb.toString().indexOf(']',pos);
							for(i=0;pos<fst;pos=p2+1)
							{
								if(i<1) { gameview.game.aitn[0]=gameview.game.aitn[1]=1; }
								p2=sb.toString().indexOf('-',pos);
								gameview.estone[i]=Integer.parseInt(sb.substring(pos,p2<0 || p2>=fst?fst:p2));
								p1=gameview.estone[i];
								if(!gameview.game.exchf) p1=89-p1;
	
								gameview.game.pnt[gameview.game.pan[p1%10][p1/10]/10]-=
								gameview.game.point[gameview.game.pan[p1%10][p1/10]%10];
								gameview.game.pan[p1%10][p1/10]=0;
								i++;
								if(p2<0) break;
							}
							gameview.estonen=i;
							pos=fst;
						}
						else	pos=pos+12;
						// Scans until ')' and treats each position followed by ';' as a record
						// start; move digits begin at pos+4, after ";C[".
						while(sb.charAt(pos)!=')')
						{
							if(sb.charAt(pos+1)==';')
							{
								p2=sb.toString().indexOf('-',pos+1);
								// A digit before the first '-' marks a move; a pass record has 'p'
								// there, which sorts above '9'.
								if(sb.charAt(p2-1)<='9')
								{
									p1=Integer.parseInt(sb.substring(pos+4,p2));
									pos=sb.toString().indexOf('-',p2+1);
									p2=Integer.parseInt(sb.substring(p2+1,pos));
		
									// Undoes the save encoding, e.g. stored 67 unswapped gives 24
									// then 23, back to hist 2 and 3.
									if(!gameview.game.exchf) { p1=91-p1; p2=91-p2; }
									p1--; p2--;
									gameview.game.hist[gameview.lhist][0]=p1/10;
									gameview.game.hist[gameview.lhist][1]=p1%10;
									gameview.game.hist[gameview.lhist][2]=p2/10;
									gameview.game.hist[gameview.lhist][3]=p2%10;
									gameview.game.mready(gameview.game.hist[gameview.lhist][0],gameview.game.hist[gameview.lhist][1]);
									gameview.game.mstone(gameview.game.hist[gameview.lhist][2],gameview.game.hist[gameview.lhist][3]);
									gameview.aitreeUpdate(gameview.game.hist[gameview.lhist][2],gameview.game.hist[gameview.lhist][3]);
									gameview.onlyf=(gameview.game.gamesf== Game.STATE.HANR) ? 1:0;
									// pos now sits on the second '-', so the scan resumes from
									// there without the extra increment.
									continue;
								}
								else
								{
									gameview.game.hist[gameview.lhist][0]=-1;
									gameview.game.mstone(-1,0);
									gameview.aitreeUpdate(-1, 0);
								}
							}
							pos++;
						}
						textu(false);
						for(i=0;i<2;i++) gameview.game.complay[i]=savedComplay[i];
						sing.firstf=false;
					}
					else if(gameview.game.gamesf== Game.STATE.SELS)
					{
						// Confirms removed-stone selection and hands play to cho. When stones were
						// removed, a pass is recorded first.
						gameview.game.gamesf= Game.STATE.CHOR;
						if(gameview.estonen > 0)
						{
							gameview.game.aitn[0] = gameview.game.aitn[1] = 1;
							gameview.game.mstone(-1,0);
							gameview.aitreeUpdate(-1,0);
						}
					}
					else if(((gameview.game.gamesf== Game.STATE.CHOR || gameview.game.gamesf== Game.STATE.CHOM) && !gameview.game.complay[1]) ||
							((gameview.game.gamesf== Game.STATE.HANR || gameview.game.gamesf== Game.STATE.HANM) && !gameview.game.complay[0]))
					{
						// Passing is allowed only on a human side's turn: cho turns need
						// complay[1] false, han turns complay[0] false.
						gameview.game.mstone(-1,0);
						gameview.aitreeUpdate(-1,0);
						gameview.game.ponderhf = false;            
						if(gameview.game.ponderf==1) gameview.game.ponderf=2;
					}
				}
				else if(v == bt4 && (((gameview.game.gamesf== Game.STATE.CHOR || gameview.game.gamesf== Game.STATE.CHOM) && !gameview.game.complay[1]
					   || (gameview.game.gamesf== Game.STATE.HANR || gameview.game.gamesf== Game.STATE.HANM) && !gameview.game.complay[0]
					   || gameview.game.gamesf== Game.STATE.FINISH)))
				{
					// Undo steps back two plies and re-enables pass; it is also allowed once the
					// game has finished.
					gameview.game.back(2);
					gameview.jangn=0;
					if(!bt3.isEnabled()) btnEnable(bt3,true);
					if(gameview.game.ponderf==1) gameview.game.ponderf=2;
				}
		}
		else if(v == bt1 && !gameview.game.showf && !gameview.timef) gameview.game.back(1);
		else if(v == bt2)
		{
			gameview.dialf = true;
			showDialog2(3);
		}
		else if(v == bt3 && !gameview.game.showf && !gameview.timef)
		{
			// At the end of the record this only enables autoplay; otherwise the next move, or a
			// pass, is applied.
			if(gameview.game.histn >= gameview.lhist) btnEnable(bt4,true);
			else {
				if (gameview.game.hist[gameview.game.histn][0] >= 0)
					gameview.game.fmove(gameview.game.hist[gameview.game.histn][0], gameview.game.hist[gameview.game.histn][1],
							gameview.game.hist[gameview.game.histn][2], gameview.game.hist[gameview.game.histn][3]);
				else gameview.game.mstone(-1, 0);
			}
		}
		else if(v == bt4)
		{
			// Toggles autoplay, shown by a blue label, and resets autot against the view's
			// timeAccum when it starts.
			gameview.timef=!gameview.timef;
			bt4.setTextColor(!gameview.timef? getResources().getColor(R.color.btext): Color.BLUE);
			if(gameview.timef) gameview.autot = gameview.timeAccum - 9; 
		}		
	}
	
	@Override
	public void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode,
			String errorMessage) {
		// Close 광고 수신 실패 callback
	}

	/**
	 * Leaving the close ad, or its right button, exits the app.
	 */
	@Override
	public void onLeaveCloseAd(CaulyCloseAd ad) {
		// Close 광고 닫혔을 때 callback
		finish();
	}

	@Override
	public void onLeftClicked(CaulyCloseAd ad) {
		// 종료하기 클릭 시 callback
	}

	@Override
	public void onReceiveCloseAd(CaulyCloseAd ad, boolean flag) {
		// Close 광고 수신 성공 callback
	}

	@Override
	public void onRightClicked(CaulyCloseAd ad) {
		// 더하기 클릭 시 callback
		finish();
	}

	@Override
	public void onShowedCloseAd(CaulyCloseAd ad, boolean flag) {
		// Close 광고 show callback
	}

	/**
	 * The closed Cauly interstitial runs the pending action, as Google ad dismissal does.
	 */
	@Override
	public void onClosedInterstitialAd( CaulyInterstitialAd ad)
	{
		adaf(adan);
	}

	/**
	 * A failed Cauly request hides the progress bar and still runs the pending action, so the user
	 * is not blocked.
	 */
	@Override
	public void onFailedToReceiveInterstitialAd(
			CaulyInterstitialAd ad, int errorCode, String errorMessage)
	{
		pdialog.setVisibility(View.INVISIBLE);
		adaf(adan);
	}

	@Override
	public void onLeaveInterstitialAd(CaulyInterstitialAd ad)
	{
	}

	/**
	 * The ad is shown as soon as it arrives; the action runs later in onClosedInterstitialAd.
	 */
	@Override
	public void onReceiveInterstitialAd( CaulyInterstitialAd ad, boolean flag)
	{
		pdialog.setVisibility(View.INVISIBLE);
		ad.show();
	}

	/**
	 * Joins URL-encoded key=value pairs with '&', e.g. {"name":"5"} gives "name=5"; an empty map
	 * gives an empty string.
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for(Map.Entry<String, String> entry : params.entrySet()){
			if (first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}
}
