/*
 * Shows the pause layout for PAUSA (1500 ms), then opens ResultActivity with every extra of this
 * intent and finishes, so Back skips the pause. If the user left during the wait, the isFinishing
 * check skips the hand-off.
 */
package com.selmetec.android;

import android.content.Intent;
import android.os.Handler;

/**
 * Shows the wait text briefly after a measurement, then the result with the same extras.
 */
public class PauseActivity extends SelmetecBaseActivity {

    private static final long PAUSA = 1500;

    @Override
    protected int getContentView() {
        return R.layout.activity_pause;
    }

    @Override
    protected void startMyActivity() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    Intent intent = new Intent(PauseActivity.this, ResultActivity.class);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    finish();
                }
            }
        }, PAUSA);
    }
}
