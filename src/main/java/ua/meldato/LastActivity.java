/*
 * Shows a results screen for three timed tables, read from the preference files time1, time2 and
 * time3. The average time per table sets a one-to-five star rating and a label. The three times
 * are summed into a minutes-and-seconds total and compared with the best total stored in best1. A
 * smaller total is saved as the new best. One button returns to MainActivity and the other opens
 * the app's store page.
 */
package ua.meldato;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.IOException;

public class LastActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "Land";
	
	private TextView text;
	private TextView text2;
	private TextView text3;
	private TextView text4;
	private TextView text5;
	private TextView text6;
	
	private RatingBar raiting;
	
	SharedPreferences sPref;
	
	/**
	 * Minutes and seconds for each of the three tables. They start at 0 and stay 0 when a
	 * preference file lacks the key, because each reader passes the current field value as the
	 * default.
	 */
	private int min1 = 0;
	private int second1 = 0;
	private int min2 = 0;
	private int second2 = 0;
	private int min3 = 0;
    private int second3 = 0;
    private int bestMin = 0;
    private int bestSec = 0;
	/**
	 * The combined total of the three times, with secOb kept below 60 by carrying whole minutes
	 * into minOb.
	 */
	private int minOb = 0;
    private int secOb = 0;
    /**
     * The stored best total from best1. When nothing is stored, the 555 defaults stand and give
     * 555*60+555 = 33855 seconds, so any smaller total is saved as the new best.
     */
    private int minOb2 = 555;
    private int secOb2 = 555;
    private int er = 0;
    private String nameFile = "time1";
    private String p = "min";
    private String p1 = "sec";
    private String nameBest = "best1";
	
	private Button button;
    private Button button2;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        this.setContentView(R.layout.last_activity);
        
        text = (TextView)findViewById(R.id.textView1);
        text2 = (TextView)findViewById(R.id.textView2);
        text3 = (TextView)findViewById(R.id.textView3);
        text4 = (TextView)findViewById(R.id.textView4);
        text5 = (TextView)findViewById(R.id.textView5);
        text6 = (TextView)findViewById(R.id.textView6);
        
        raiting = (RatingBar)findViewById(R.id.ratingBar1);
        
        button = (Button) findViewById(R.id.button23_1);
        button2 = (Button) findViewById(R.id.button23_2);
        
        button.setOnClickListener(this);
        button2.setOnClickListener(this);
        
        // Each reader has its own try block, so one failure does not skip the others.
        try 
    	  {
    		readFileXML(nameFile,p, p1);
    	  }
    	  catch (IOException e) 
    	  {
    	   e.printStackTrace();
    	  } 
    	  try 
    	  {
    		 readFile2XML(p, p1);
    	  }
    	  catch (IOException e) 
    	  {
    	    e.printStackTrace();
    	  }
    	  try 
    	  {
    		 readFile3XML(p, p1);
    	  }
    	  catch (IOException e) 
    	  {
    	    e.printStackTrace();
    	  }
    	  try 
    	  {
    		 readFile4XML(p, p1);
    	  }
    	  catch (IOException e) 
    	  {
    	    e.printStackTrace();
    	  }
    	
    	// Average seconds per table, truncated by integer division. For example, 0:25, 0:40 and
    	// 0:31 give 96/3 = 32, which lands in the four-star band.
    	int er = ((min1*60)+(min2*60)+(min3*60)+
    			(second1)+(second2)+(second3))/3;
    	
    	Log.d(TAG,"er="+er);
    	
    	// The bands below cover every value: up to 30 gives 5 stars, 31 to 35 gives four, 36 to 45
    	// gives three, 46 to 55 gives two, and above 55 gives one.
    	raiting.setNumStars(5);
    	if (er <=30) {
    		raiting.setRating(5);
    		text4.setText("Очень Хорошо");}
    	
    	if (er >30 && er <=35){
    		raiting.setRating(4);
    		text4.setText("Отлично");
    	}
    	
    	
    	if (er >35 && er <=45){
    		raiting.setRating(3);
    		text4.setText("Неплохо");
    	}
    	if (er >45 && er <=55){
    		raiting.setRating(2);
    		text4.setText("Плохо");
    	}

    	if (er > 55) {raiting.setRating(1);
    	text4.setText("Ужасно");}
    	
    	minOb = min1+min2+min3;
    	secOb = second1+second2+second3;
    	
    	// Carries whole minutes out of the summed seconds. For example, 50+40+20 = 110 seconds
    	// becomes 1 added minute and 50 seconds.
    	while (secOb>=60) {
    		secOb = secOb - 60;
    		minOb = minOb + 1;
    	}
    	
    	// Both totals are compared in seconds, and a smaller erS1 is the better result.
    	int erS1=(minOb*60)+ (secOb);
    	int erS2=(minOb2*60)+ (secOb2);
    	if (secOb2>=60) {
    		secOb2 = secOb2-60;
    		minOb2 = minOb2+1;
    	}
    	
    	//Расчет результата и сохранение лучшего в файл
    	text5.setText("Общее время: "+" "+minOb+":"+String.format("%02d", secOb));
    	
    	// Only a strictly smaller total is written. A tie keeps the stored best and displays it.
    	if (erS1<erS2){
    		try 
        	  {
        		 createFileXML(p, p1);
        	  } 
        	  catch (IOException e) 
        	  {
        	   e.printStackTrace();
        	  }
    	text6.setText("Лучший результат: "+" "+minOb+":"+String.format("%02d", secOb));	 
    	}else text6.setText("Лучший результат: "+" "+minOb2+":"+String.format("%02d", secOb2));
	
	}
    
    
    private void readFile4XML(String p, String p1) throws IOException 
     {
     
      // This must run before the comparison, which reads minOb2 and secOb2.
      sPref = getSharedPreferences(nameBest, MODE_PRIVATE);
      minOb2 = sPref.getInt(p, minOb2);
      secOb2 = sPref.getInt(p1, secOb2);
     }
    
    /**
     * Overwrites the best1 keys with the current total. commit writes synchronously, so the value
     * is stored before the text is set.
     */
    private void createFileXML(String p, String p1) throws IOException 
    {
     sPref = getSharedPreferences(nameBest, MODE_PRIVATE);
     SharedPreferences.Editor ed = sPref.edit(); 
     ed.putInt(p,minOb);
     ed.putInt(p1,secOb);
     ed.commit();
     
    }
   
    private void readFile3XML(String p, String p1) throws IOException 
    {
    
     sPref = getSharedPreferences("time3", MODE_PRIVATE);
     min3 = sPref.getInt(p, min3);
     second3= sPref.getInt(p1, second3);
     text3.setText("Время работы с 3-ей таблицей:  "+min3+":"+String.format("%02d", second3));
    }
    
    private void readFile2XML(String p, String p1) throws IOException 
    {
    
     sPref = getSharedPreferences("time2", MODE_PRIVATE);
     min2 = sPref.getInt(p, min2);
     second2= sPref.getInt(p1, second2);
     text2.setText("Время работы с 2-ой таблицей:  "+min2+":"+String.format("%02d", second2));
    }
    
    
     /**
      * Unlike the second and third readers, which use fixed file names, this one takes the file
      * name as a parameter.
      */
     private void readFileXML(String nameFile,String p, String p1) throws IOException 
     {
     
      sPref = getSharedPreferences(nameFile, MODE_PRIVATE);
      min1 = sPref.getInt(p, min1);
      second1= sPref.getInt(p1, second1);
      text.setText("Время работы с 1-ой таблицей:  "+min1+":"+String.format("%02d", second1));
     }
    
    
    /**
     * Finishing first takes this screen off the back stack, so pressing Back from MainActivity
     * does not return to these results.
     */
    private void mIntent() {
     	Intent intent = new Intent(this, MainActivity.class);
     	this.finish();
 	    startActivity(intent);
 	    } 
    
    @Override
    public void onClick(View v) {

    	switch (v.getId()) {
    	case R.id.button23_1:
    		mIntent();
    		break;
    	case R.id.button23_2:
    		mOzenka();
    		break;
    	
    	   }
    	
    }
    
    
    /**
     * Opens this app's page through the market scheme, which needs an installed store app to
     * handle it.
     */
    private void mOzenka() {
      	
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=ua.meldato"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app: the screen stays as it is.
        }
    }

}
