/*
 * The record button toggles the recorder service. When no recording runs, it asks the system for
 * screen-capture consent and passes the granted result code and data in the intent that starts the
 * foreground service; when one runs, it stops the service. The static
 * MediaRecorderService.isRecording flag is set here at once and is also cleared by the service.
 * The button label follows that flag on each resume, so it shows a recording that ended while this
 * screen was away. The other buttons open the recordings grid and the settings.
 */
package com.simple.apps.recorder.screen.activity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.service.MediaRecorderService;
import com.simple.apps.recorder.screen.util.AdmobUtil;

/**
 * The launcher: record or stop, the recordings and the settings, with the banner below.
 */
public class MainActivity extends CommonActivity {

    /**
     * Matches the consent result in onActivityResult. It only has to differ from the other request
     * codes this screen receives, such as DocumentUtil.WRITE_REQUEST_CODE, which the superclass
     * handles.
     */
    public static final int REQUEST_SCREEN_CAPTURE = 200;

    private Button recordButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        recordButton = findViewById(R.id.btn_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MediaRecorderService.isRecording) {
                    stopService(new Intent(MainActivity.this, MediaRecorderService.class));
                    // Cleared at once so the label flips without waiting for the service's
                    // onDestroy, which also clears it.
                    MediaRecorderService.isRecording = false;
                    updateRecordButton();
                } else {
                    // The system asks the user to allow the capture; the grant comes back in
                    // onActivityResult.
                    MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
                }
            }
        });
        findViewById(R.id.btn_recordings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MediaMultiSelectorActivity.class));
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
            }
        });

        AdmobUtil.connect(this, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdmobUtil.makeAdver(this);
        updateRecordButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, MediaRecorderService.class);
            intent.putExtra(MediaRecorderService.EXTRA_RESULT_CODE, resultCode);
            intent.putExtra(MediaRecorderService.EXTRA_RESULT_DATA, data);
            // Set before the service starts, so updateRecordButton below shows the stop label
            // straight away.
            MediaRecorderService.isRecording = true;
            ContextCompat.startForegroundService(this, intent);
            updateRecordButton();
        }
    }

    private void updateRecordButton() {
        recordButton.setText(MediaRecorderService.isRecording ? R.string.btn_name_stop : R.string.btn_name_record);
    }
}
