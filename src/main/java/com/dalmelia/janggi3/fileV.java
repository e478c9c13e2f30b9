/*
 * Lists the app's private ".jsgf" files with their modification times, then either loads a game
 * record from the named file into the shared Singleton or writes the Singleton's record to a new
 * file, depending on sing.itemn (0 opens, 1 saves). Tapping a row copies its name into the text
 * field, and the done button acts on that name. The delete button confirms, deletes the file and
 * restarts the activity to rebuild the list. A record is "(;HAN[d]CHO[d]", an optional "S{a-b]"
 * list of removed stones, then ";C[..]" and ";H[..]" entries, closed by ")".
 */
package com.dalmelia.janggi3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalmelia.janggi_free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class fileV extends Activity implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener 
{
	private Button mDoneButton;
    private Button mDelButton;
    Singleton sing;
    private EditText textF;	
    ListView  list;
    /**
     * Sorted ".jsgf" names only; index i matches adapter row i, and the open, save and delete
     * checks test existence against this list.
     */
    List<String> stringList=new ArrayList<String>();
	   
    public void onCreate(Bundle savedInstanceState) 
    {
	   super.onCreate(savedInstanceState);
       setContentView(R.layout.filel);
       int i,n;
	   sing=Singleton.CreateInstance();
	   mDoneButton = findViewById(R.id.button1);
	   mDelButton = findViewById(R.id.button3);
       textF = findViewById(R.id.editText1);

	   mDoneButton.setOnClickListener(this);
	   mDelButton.setOnClickListener(this);
	 
	   list = findViewById(R.id.list); 
	   String[] fstring=fileList();   
    
	   // Sorting happens before filtering, so rows appear alphabetically and positions in itemList
	   // line up with stringList.
	   Arrays.sort(fstring);
	   for (n=0;n<fstring.length;n++)
	   {
	      if (fstring[n].endsWith(".jsgf"))	stringList.add(fstring[n]);
	   }
	   List<Map<String, String>> itemList = new ArrayList<Map<String,String>>();
	   // The pattern uses a 12-hour clock with an AM/PM marker, and the single Calendar is reset
	   // for each file.
	   DateFormat sdf = new SimpleDateFormat("yyyy년 MM월 dd일 a hh:mm");
	   Calendar cal = Calendar.getInstance();
	   
	   for (i = 0; i < stringList.size(); i++) 
       {
         HashMap<String, String> hash = new HashMap<String, String>();
         hash.put("file_name", stringList.get(i));
 	     File fspath=getFileStreamPath(stringList.get(i));
 	     cal.setTimeInMillis(fspath.lastModified());
         hash.put("created_at", sdf.format(cal.getTime()));
         itemList.add(hash);  
       }
       SimpleAdapter sa = new SimpleAdapter (
               getApplicationContext(), 
               itemList, 
               R.layout.cell, 
               new String[] {"file_name", "created_at"}, 
               new int[] {R.id.textView3, R.id.textView2}
       	   );
          
    	list.setAdapter(sa);
    	list.setOnItemClickListener(this); 
		// Any nonzero itemn shows the save label, though onClick acts only on 0 and 1.
		mDoneButton.setText((sing.itemn==0 ? "열기":"저장")); 
    } 
    
    public void onClick(View v) 
    {
		FileOutputStream fos;
		FileInputStream fis;
		int i,j,x,y,sx,sy,tpn,tpv,pm;
        if (v==mDoneButton)
        {
            try
            {  
		       String smen=textF.getText().toString();
		       // Entering "game" or "game.jsgf" refers to the same file, because the extension is
		       // appended when it is missing.
		       if (smen.length()==0) 
		       {
		    	   showDialog2(0);
		    	   return;
		       }
	           else if (!smen.endsWith(".jsgf"))
		       {
		           smen=smen + ".jsgf";
		       }
		       if (sing.itemn==0)   // 기보 열기
		       {
		    	   if (!stringList.contains(smen)) 
		    	   {
		    		   showDialog2(1);
		    		   return;
		    	   }
                   fis = openFileInput(smen); 		    	   
		    	   InputStreamReader fReader=new InputStreamReader(fis);
		    	   char[] buffer=new char[1024];
		    	   StringBuilder strBuf = new StringBuilder();
		    	   tpv=0;
		           while(true)
		           {
	            	  // read returns -1 at end of stream, which ends the chunked copy into strBuf.
	            	  tpn=fReader.read(buffer);
	                  if (tpn<=0) break;
	 	              strBuf.append(String.copyValueOf(buffer, 0, tpn));
		              buffer=new char[1024];
		           }
		           fis.close();
		           pm=0;
		           while(tpv<strBuf.length() && strBuf.charAt(tpv)!=';') tpv++;
		           if (strBuf.charAt(tpv+1)=='E')  // 'E' 항목은 ']'까지 건너뜀
		           {
		        	   while(strBuf.charAt(tpv)!=']')
		        	   {
		        		   if (strBuf.charAt(tpv)=='\\' && strBuf.charAt(tpv+1)==']') tpv++;
		        		   tpv++;
		        	   }
		           }
		           while (strBuf.charAt(tpv)!=';')  tpv++;
		           // Offsets from ';' in ";HAN[3]CHO[5]" are: the digit at +5, the digit at +11,
		           // and the char after CHO's ']' at +13. Only one digit is read for each value.
		           sing.sangpi[pm++]=Integer.parseInt(strBuf.substring(tpv+5, tpv+6));
		           sing.sangpi[pm++]=Integer.parseInt(strBuf.substring(tpv+11, tpv+12));
		           sing.lhist=0;
		           sing.estonen=0;
		           
		           if (strBuf.charAt(tpv+13)=='S')  // 제거한 돌 목록
		           {
		        	   // "S{" sits at +13 and +14, so +15 is the first number. For "S{3-7]" estone
		        	   // becomes {3,7} and estonen 2. For the last number, a '-' past ']' (or none
		        	   // at all) makes the substring stop at y.
		        	   tpv=tpv+15;
		        	   i=0;
		        	   y=strBuf.toString().indexOf(']',tpv);
		               while (tpv<y)
		               {
		            	   x=strBuf.toString().indexOf('-',tpv);
		            	   sing.estone[i++]=Integer.parseInt(strBuf.substring(tpv, ((x<0||x>=y) ? y : x)));
		                   if (x<0) break;
		                   tpv=x+1;
		               }
		               sing.estonen=i;
		               tpv=y;
		           }
		           else
		           {
		        	   // The index moves to CHO's closing ']' so that the scan below starts after
		        	   // the header.
		        	   tpv+=12;
		           }
		           while (strBuf.charAt(tpv)!=')')  // ';'로 시작하지 않는 주석 때문에 처리
		           {
		        	   // Text is only parsed where the next char is ';', so newlines and comment
		        	   // text between entries are stepped over one char at a time.
		        	   if (strBuf.charAt(tpv+1)!=';')
		        	   {
		        		   tpv++;
		        	   }
		        	   else
		        	   {
		        	       y=strBuf.toString().indexOf('-',tpv+1); 
		        	       if (strBuf.charAt(y-1)>'9')   // 좌표 없는 기록 (p)
		        	       {
		        	    	   sing.hist[sing.lhist][0]=-1;
		        	    	   tpv++;
		        	    	   sing.lhist++;
		        	    	   continue;
		        	       }   		    
		        	       else   // 수기록
		        	       { 
		                       // ';' is at tpv+1, the side letter at +2 and '[' at +3, so the
		                       // first number starts at tpv+4 and ends at the first '-'.
		                       i=Integer.parseInt(strBuf.substring(tpv+4,y));
		                       x=strBuf.toString().indexOf('-', y+1);
		                       j=Integer.parseInt(strBuf.substring(y+1,x));  
		                       tpv=x;
		                       sx=i;
		                       sy=j;
		                       // When exchf is false, 91-v mirrors the value; the decrement then
		                       // makes it 0-based, split into tens and units. For "C[12-34-0]":
		                       // 91-12-1=78 gives 7,8, and 91-34-1=56 gives 5,6.
		                       if (!sing.exchf)
		                       {
		                    	   sx=91-sx;
		                    	   sy=91-sy;
		                       }
		                       sx--;
		                       sy--;

		                       sing.hist[sing.lhist][0]=sx/10;
		                       sing.hist[sing.lhist][1]=sx%10;
		                       sing.hist[sing.lhist][2]=sy/10;
		                       sing.hist[sing.lhist][3]=sy%10;
		                       sing.lhist++;
		        	       }
		        	   }
		           }   // end of while  
		           // Result 1 tells the caller that a record was loaded; finish() below closes the
		           // screen for both modes.
		           setResult(1);
		       }    
		       else if (sing.itemn==1) // 기보 쓰기
		       {
	   	           // An existing name is refused, so saving never overwrites; the user must delete
	   	           // the file first.
	   	           if (stringList.contains(smen)) 
	    	       {
	    		       showDialog2(2);
	    		       return;
	    	       }
		           fos = openFileOutput(smen, MODE_PRIVATE);
		           OutputStreamWriter fWrite = new OutputStreamWriter(fos);
		           StringBuilder strBuf = new StringBuilder("(;HAN["+sing.sangpi[0]+"]CHO["+sing.sangpi[1]+"]");
		           // The removed-stone list is written only when elimf is set and the list is
		           // non-empty, with '-' separators and a closing ']' that the reader expects.
		           if (sing.elimf && sing.estonen>0)
		           {
		        	   strBuf.append("S{");
		        	   for (i=0;i<sing.estonen;i++) strBuf.append((i==0 ? "" : "-")+sing.estone[i]);
		        	   strBuf.append("]");
		           }   
		           for (i=0;i<sing.lhist;i++)
		           {
		        	   // Even indices are written as C and odd ones as H; an entry with no
		        	   // coordinates becomes "[p-0]", which the reader recognises by the letter
		        	   // before '-'.
		        	   if (sing.hist[i][0]<0) // 좌표 없는 기록 (p)
		        	   {  
		        	       strBuf.append(";"+((i%2)==0 ? "C" : "H")+"[p-0]");
                           continue;
		        	   }
		        	   // This inverts the reader's mapping: 7,8 becomes 79, and with exchf false,
		        	   // 91-79=12.
		        	   sx=sing.hist[i][0]*10+sing.hist[i][1]+1;
		        	   sy=sing.hist[i][2]*10+sing.hist[i][3]+1;
	                   if (!sing.exchf)
	                   {
	                       sx=91-sx;
	                       sy=91-sy;
	                   }
	                   strBuf.append(";"+(((i%2)==0) ? "C[" : "H[")+sx+"-"+sy+"-0]\n");
	               }
                   fWrite.write(strBuf.append(")").toString()); 
               	   fWrite.flush();
               	   fWrite.close();
               	   setResult(0); 
		       }
		       finish();  
		   } 
		   catch (IOException e) 
		   {
		       // On an I/O failure the trace is printed and finish() is skipped, so the screen
		       // stays open.
		       e.printStackTrace();
		   }
        }
        else if (v==mDelButton)
        {
	        String smen=textF.getText().toString();
	        if (smen.length()==0) 
	        {
	    	    showDialog2(0);
	    	    return;
	        }
	        else if (!smen.endsWith(".jsgf"))
	        {
	           smen=smen + ".jsgf";
	        }
	        if (!stringList.contains(smen)) 
	        {
	    	   showDialog2(1);
	    	   return;
	        }
	        // A final copy is needed because the name is used inside the lambda.
	        final String fname=smen;
	        AlertDialog ad = new AlertDialog.Builder(this).create();
	        ad.setMessage("선택한 파일을 삭제하시겠습니까?");
	        // "Yes" is on the negative button. After deleting, the activity is relaunched with its
	        // own intent and this instance finishes, so onCreate rebuilds the list.
	        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "예", (dialog, which)->
	        {
	     		   dialog.dismiss();
			       deleteFile(fname);
	    	       startActivity(getIntent());
	    	       finish();	
	        });
	        ad.setButton(DialogInterface.BUTTON_POSITIVE, "아니오", (dialog, which)->
		    {
			      dialog.dismiss();
		    });
	        ad.show();
        }
    } 
    
    /**
     * i selects a message: 0 for an empty name, 1 for a file not found, 2 for a file that already
     * exists; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void showDialog2(int i) 
    {
	   String[] mstr={
 		   "파일 이름을 입력하십시오.", 
		   "지정한 파일이 없습니다.",
		   "지정한 파일이 이미 있습니다."
       };
       AlertDialog.Builder dialog = new AlertDialog.Builder(this);

       dialog.setTitle("").setMessage(mstr[i])
		   .setPositiveButton("OK",(dialogInterface, which)->
		   {
			   dialogInterface.dismiss();
		   });
	   dialog.create().show();
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
    {
    	textF.setText(stringList.get(position));
    }

}
