/*
 * Gets storage write permission for callers that are not activities, and lets them wait for the
 * outcome. startPermissionRequest closes the shared static ConditionVariable. If the permission is
 * already held it opens the condition at once; otherwise it launches this activity, which asks the
 * user and opens the condition when the answer arrives. waitForPermissionRequested polls every 100
 * ms and returns only when that condition opens or the permission turns up. It must run off the
 * main thread: blocking the main thread would keep this activity from ever running.
 */
package jp.co.galmemex.biz.util.extensions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ConditionVariable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * パーミッションを要求するアクティビティ.
 */
public class RequestPermissionActivity extends AppCompatActivity {

	/** 要求するパーミッション */
	private static final String[] REQUIRED_PERMISSIONS = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/** リクエストコード(適当な値) */
	private static final int PERMISSION_REQUEST_CODE = 2000;

	/** パーミッション要求の完了を通知する */
	private static final ConditionVariable sPermissionRequested = new ConditionVariable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Covers a launch after the permission was granted elsewhere: it reports RESULT_OK,
		// releases waiters and closes without showing a dialog.
		if (isAllPermissionGranted()) {
			setResult(Activity.RESULT_OK);
			sPermissionRequested.open();
			finish();
			return;
		}

		// パーミッションがなければ申請する
		ActivityCompat.requestPermissions(RequestPermissionActivity.this, REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored, which leaves the activity open and the
        // condition closed.
        if (requestCode != PERMISSION_REQUEST_CODE) return;
        // 結果を判定する
        if (isAllPermissionGranted()) {
            // The outcome is read again from the package manager rather than from grantResults.
            setResult(Activity.RESULT_OK);
        }else
        {
            setResult(Activity.RESULT_CANCELED);
        }
        // Opened on denial too, so a waiting thread returns and its own permission check decides
        // what happens next.
        sPermissionRequested.open();
        finish();
	}

    /**
     * 必要な権限がすべて許可されているか判定する.
     *
     * @param context コンテキスト
     */
    public static boolean isAllPermissionGranted(Context context) {
        // Returns false at the first permission not granted; with the single entry in
        // REQUIRED_PERMISSIONS this is one check.
        for (String permission : REQUIRED_PERMISSIONS) {
            int result = ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;

    }

    private boolean isAllPermissionGranted() {
        return isAllPermissionGranted(RequestPermissionActivity.this);
    }

    /**
     * パーミッションの要求が完了するか、許可が取れるまでブロックする
     *
     * @param context コンテキスト
     */
    public static void waitForPermissionRequested(Context context) {
        // パーミッションリクエストの完了まで待機する
        for (;;) {
            // ConditionVariableをチェックする
            if (sPermissionRequested.block(100)) break;

            // 現在のパーミッション状態を再チェックする
            if (isAllPermissionGranted(context)) break;
        }
    }
    /**
     * パーミッションをリクエストする
     *
     * @param context コンテキスト
     */
    public static void startPermissionRequest(Context context) {
        // Closed first so an open left over from an earlier request cannot let the next wait
        // return before this request finishes.
        sPermissionRequested.close();

        // パーミッションを持っているか確認する
        if (isAllPermissionGranted(context)) {
            sPermissionRequested.open();
            return;
        }

        // パーミッション申請ダイアログを起動させる
        final Intent intent = new Intent(context, RequestPermissionActivity.class);
        // Required because context may be a service or application context, and Android needs a
        // new task to start an activity from one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }


    /**
     * Closes the condition without launching anything; a later wait then blocks until another
     * request opens it or the permission is granted.
     */
    public static void resetPermissionRequestFinished() {
        sPermissionRequested.close();
    }

}
