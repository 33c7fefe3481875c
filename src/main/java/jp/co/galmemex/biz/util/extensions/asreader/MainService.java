/*
 * Bound service that exposes the reader controller to an external client. Each onBind builds a new
 * ExternalServiceStub with this service as its handshake listener, puts a MainController on top of
 * it and returns the stub as the binder. Once the handshake completes, this object is added to the
 * stub's function store. The @Invocable methods each delegate straight to the controller,
 * converting arguments where needed. onUnbind disposes the stub and then the controller.
 */
package jp.co.galmemex.biz.util.extensions.asreader;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.OptionalInt;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.OnHandshakingListener;

public class MainService extends Service implements OnHandshakingListener {
    public static final String TAG = "EXTERNALEXTENSION_ASREADER";

    private ExternalServiceStub mStub = null;
    private MainController mController = null;

    public MainService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");

        // メインコントローラーを作成する
        mStub = new ExternalServiceStub.Builder(this)
                .setServiceName(MainService.class.getName())
                .setOnHandshakingListener(this)
                .build();
        // Building the controller opens the reader and registers its USB receiver, so the hardware
        // is claimed on bind rather than after the handshake.
        mController = new MainController(mStub);
        return mStub;
    }

    @Override
    public void onHandshaking() {
        // ハンドシェイクの完了後、FunctionStoreを有効にするために処理を追加
        mStub.getFunctionStore();
        mStub.getFunctionStore().add(this); // このエクステンションの関数等を登録する
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        // The stub is disposed before the controller, and both fields are nulled so a repeated
        // unbind skips them.
        if (mStub != null) {
            mStub.dispose();
            mStub = null;
        }
        if (mController != null) {
            mController.dispose();
            mController = null;
        }
        return false;
    }

    @Invocable
    public String __debugLogs() {
        return mController.getDebugLogs();
    }

    @Invocable
    public void startReadBarcode(@OptionalInt(-1) int intStartTimer, @OptionalInt(-1) int intStopTimer) {
        // Timers are passed unchanged; -1 is the controller's marker for an unset timer, and the
        // valid range is -1..255.
        mController.startReadBarcode(intStartTimer, intStopTimer);
    }

    @Invocable
    public void stopReadBarcode() {
        mController.stopReadBarcode();
    }

    @Invocable
    public void startReadTag() {
        mController.startReadTag();
    }

    @Invocable
    public boolean isOpened() {
        return mController.isOpened();
    }

    @Invocable
    public void setReaderPower() {
        mController.setReaderPower();
    }

    @Invocable
    public void setReaderSettings(int intExternalButton, int intContinuousMode, int intInternalBuzzer, int intInternalLED) {
        // Any non-zero int counts as true, e.g. 2 becomes true and 0 becomes false.
        mController.setReaderSettings((intExternalButton != 0), (intContinuousMode != 0), (intInternalBuzzer != 0), (intInternalLED != 0));
    }

    @Invocable
    public int getBattery() {
        return mController.getBattery();
    }

    @Invocable
    public void getReaderType() {
        mController.getReaderType();
    }

    @Invocable
    public void setTriggerMode(int intMode) {
        mController.setTriggerMode(intMode);
    }

    @Invocable
    public void setStopCondition(int intCondition, int intOption) {
        mController.setStopCondition(intCondition, intOption);
    }

    @Invocable
    public void setDecodeMode(int intMode) {
        mController.setDecodeMode(intMode);
    }


    /**
     * エクステンションのバージョンを返す.
     * @return APK単位のバージョン名
     */
    @Invocable
    public String getVersion() {
        final PackageManager pm = getPackageManager();
        // Stays "(unknown)" only when the package manager cannot find this package.
        String version = "(unknown)";
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 対処しない。バージョン不明として返す。
        }
        return version;
    }
}
