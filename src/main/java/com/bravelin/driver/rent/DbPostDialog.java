/*
 * Progress dialog with one message line and a dimmed theme. The back key can cancel it, but a
 * touch outside cannot.
 */
package com.bravelin.driver.rent;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class DbPostDialog extends Dialog {

    TextView messageTxt;
    public DbPostDialog(Context context) {
        super(context, R.style.KbTheme_dialog_Dim);
        setContentView(R.layout.dialog_post);

        messageTxt = (TextView) findViewById(R.id.tvLoad);

        setCancelable(true);
        setCanceledOnTouchOutside(false);

    }
	public DbPostDialog(Context context,String tip) {
		this(context);
		// A null or empty tip falls back to the default text.
		if(tip == null || tip.length() == 0)
			messageTxt.setText("请求中");
		else
			messageTxt.setText(tip);
	}
	
	public void setDialogMessage(String message) {
		messageTxt.setText(message);
	}

    public void setDialogMessage(int resid) {

        messageTxt.setText(resid);
    }
}
