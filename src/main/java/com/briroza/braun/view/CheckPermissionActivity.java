/*
 * Dialog-style screen with one checkbox each for network, camera and audio-recording permission,
 * checked when granted. If any is missing, a settings link appears that opens the app's system
 * details page and closes the dialog, and the confirm button closes it with RESULT_OK. The
 * checkboxes are set once in initView and are never refreshed.
 */
package com.briroza.braun.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briroza.braun.R;

public class CheckPermissionActivity extends Activity {

    private CheckBox network_check, camera_check, record_check;
    private TextView setting, dialog_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_dialog_for_permission);
        // Taps outside the window are ignored, so a stray tap cannot dismiss the dialog.
        setFinishOnTouchOutside(false);
        initView();
    }

    private void initView() {
        network_check = (CheckBox) findViewById(R.id.network_check);
        camera_check = (CheckBox) findViewById(R.id.camera_check);
        record_check = (CheckBox) findViewById(R.id.record_check);
        checkSelfPermission(Manifest.permission.INTERNET, network_check);
        checkSelfPermission(Manifest.permission.CAMERA, camera_check);
        checkSelfPermission(Manifest.permission.RECORD_AUDIO, record_check);

        setting = (TextView) findViewById(R.id.setting);
        //权限不全时显示设置入口
        if (!network_check.isChecked() || !camera_check.isChecked() || !record_check.isChecked()) {
            setting.setVisibility(View.VISIBLE);
        }
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPermission();
            }
        });

        dialog_btn = (TextView) findViewById(R.id.dialog_btn);
        dialog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void checkSelfPermission(String permission, CheckBox checkBox) {
        // Only reads the current grant state; nothing here requests a permission.
        checkBox.setChecked(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }

    private void setPermission() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        // Finishing without setResult leaves the caller with RESULT_CANCELED, which tells this
        // path apart from the confirm button's RESULT_OK.
        finish();
    }
}
