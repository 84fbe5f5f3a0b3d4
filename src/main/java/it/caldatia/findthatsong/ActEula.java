package it.caldatia.findthatsong;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Shows the EULA. The actions travel through static fields, as in ActMessageDialog; either may be
 * null, and the screen then only closes.
 */
public class ActEula extends Activity {

	static Runnable acceptRunnable = null;
	static Runnable declineRunnable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);

		findViewById(R.id.btnAccept).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(acceptRunnable!=null) {
					acceptRunnable.run();
				}
				finish();
			}
		});

		findViewById(R.id.btnDecline).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(declineRunnable!=null) {
					declineRunnable.run();
				}
				finish();
			}
		});
	}

}
