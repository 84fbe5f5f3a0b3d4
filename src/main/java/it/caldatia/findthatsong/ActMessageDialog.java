/*
 * Shows a confirmation screen with a message and two buttons. The caller passes the text and
 * callbacks through static fields, which showMessageDialog fills before starting the activity and
 * onCreate reads. Each button runs its callback, if any, and then closes the screen.
 */
package it.caldatia.findthatsong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class ActMessageDialog extends Activity {

	static Runnable runnableOk = null;
	static Runnable runnableCancel = null;
	static String msg = "";
	
	/**
	 * Sets the static fields before starting the activity, because onCreate reads them. A second
	 * call before the first screen is created replaces the first call's message and callbacks.
	 */
	public static void showMessageDialog(String st, Runnable runnableOk, Runnable runnableCancel, Context context) {
		ActMessageDialog.msg = st;
		ActMessageDialog.runnableOk = runnableOk;
		ActMessageDialog.runnableCancel = runnableCancel;
		context.startActivity(new Intent(context, ActMessageDialog.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dialog);
		
		((TextView)findViewById(R.id.txtMsg)).setText(msg);
		
		findViewById(R.id.btnAccept).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs before finish, so it can start another activity from this one;
				// a null callback just closes the screen.
				if(runnableOk!=null) {
					runnableOk.run();
				}
				finish();
			}
		});
		
		findViewById(R.id.btnDecline).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(runnableCancel!=null) {
					runnableCancel.run();
				}
				finish();
			}
		});
	}
	
}
