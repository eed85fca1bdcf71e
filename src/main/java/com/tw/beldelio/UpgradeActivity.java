/*
 * A full-screen prompt that shows an upgrade message and, on confirm, hands the APK at the given
 * file path to the system installer. It reads three intent extras: message, apkUrl (a file path)
 * and isForce, which hides the cancel button. After starting the installer it sets the
 * application's finish flag and closes itself. Cancel only closes the prompt.
 */
package com.tw.beldelio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fqcx.goshboard.beldelio.R;

import java.io.File;

public class UpgradeActivity extends Activity {

	private TextView textViewMessage;
	private Button buttonSure, buttonCancel;
	private String apkUrl = "";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_upgrade);

		String message = getIntent().getStringExtra("message");
		apkUrl = getIntent().getStringExtra("apkUrl");
		boolean isForce = getIntent().getBooleanExtra("isForce", false);

		textViewMessage = findViewById(R.id.textview_message);
		buttonSure = findViewById(R.id.button_sure);
		buttonCancel = findViewById(R.id.button_cancel);

		buttonSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//版本在7.0以上是不能直接通过uri访问的
				Intent intent = new Intent();

		    	intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// setFlags replaces the NEW_TASK flag added above, leaving only read
					// permission on the intent in this branch.
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The authority is the package name plus ".fileprovider". getUriForFile throws
					// IllegalArgumentException if no provider with that authority covers the
					// file's location.
					Uri contentUri = FileProvider.getUriForFile(UpgradeActivity.this,
							getApplicationContext().getPackageName() + ".fileprovider",
							new File(apkUrl));
					intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
				} else {//兼容7.0以下版本，7.0以上版本直接调用会导致FileUriExposedException，所以会在上面用FileProvider来提供URI路径
					Uri uri = Uri.fromFile(new File(apkUrl));

					// setFlags leaves NEW_TASK as the only flag, the same flag that was added
					// above.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					//传进去一个Apk路径的Uri和apk的数据类型：apk
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
				}
				startActivity(intent);

				// The flag is set before this screen finishes, so code that checks is2Finish
				// afterwards sees it as true.
				TWApplication.enable2Finish();

				UpgradeActivity.this.finish();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeActivity.this.finish();
            }
        });

        textViewMessage.setText(message);
        // A forced upgrade removes the cancel button, leaving confirm as the only way out of the
        // prompt.
        if(isForce) {
            buttonCancel.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the first back press, so back does not dismiss the prompt.
        // Repeated events go to default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The release is consumed too, so default back handling never sees the first press and
        // release.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
