/*
 * Inflates activity_main, looks up the two buttons and registers this activity as the click
 * listener for both. onClick then reads the clicked view's id and starts Test2Activity for
 * buttonStart or LastActivity for buttonResults.
 */
package ua.meldato;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Launcher screen: one button opens the drill, the other the results.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	private Button button;
	private Button button2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById lookups below, or they find no views.
        this.setContentView(R.layout.activity_main);

        button = (Button) findViewById(R.id.buttonStart);
        button2 = (Button) findViewById(R.id.buttonResults);

        button.setOnClickListener(this);
        button2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

    	// Any other id matches no case and does nothing.
    	switch (v.getId()) {
    	case R.id.buttonStart:
    		// The launcher does not finish here, so it stays under the started screen.
    		startActivity(new Intent(this, Test2Activity.class));
    		break;
    	case R.id.buttonResults:
    		startActivity(new Intent(this, LastActivity.class));
    		break;
    	}
    }
}
