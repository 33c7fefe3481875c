/*
 * Acts as the SDK entry point: a singleton created on first use that hands out the device and
 * barcode manager singletons and wires up the SDK in initialize. initialize must run first,
 * because enableAutoLaunchApp does nothing until a Context has been stored. The log methods record
 * their own call through SDKLog, then pass the setting on to SDKLog.
 */
package jp.co.brinelin.asreader.a24d.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import jp.co.brinelin.asreader.barcodemanager.BarcodeManager;
import jp.co.brinelin.asreader.communicationmanager.CommunicationManager;
import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionType;
import jp.co.brinelin.asreader.devicemanager.DeviceManager;
import jp.co.brinelin.asreader.utility.LogLevel;
import jp.co.brinelin.asreader.utility.SDKLog;
import jp.co.brinelin.asreader.utility.SDKSharedData;

public class AsReader {

	private static final String VERSION_NAME = "3.0.0";
	private static AsReader instance;
	/**
	 * Tag prefix shared by the SDKLog calls and the Log.d calls below.
	 */
	private final String TAG = "【" + "AsReaderSDK" + "】" + AsReader.class.getSimpleName();
	private Context mContext = null;

	private AsReader() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AsReader getInstance(){
		if( instance == null ) {
			instance = new AsReader();
		}
		return instance;
	}

	public DeviceManager getDeviceManager() {
		return DeviceManager.getInstance();
	}

	public BarcodeManager getBarcodeManager() {
		return BarcodeManager.getInstance();
	}

	/*** 初期化 ***/
	public void initialize(Context context, ConnectionType type) {
		// Kept only for enableAutoLaunchApp, which needs it to reach the PackageManager.
		mContext = context;
		// Sets up shared data under a fixed name, then the communication, device and barcode
		// managers, then SDKLog, all from this one Context; both connection-aware managers get the
		// same type.
		SDKSharedData.getInstance().initialize("A24D_SDK_DATA",
				context);
		CommunicationManager.getInstance().initialize(context, type);
		DeviceManager.getInstance().initialize(context, type);
		BarcodeManager.getInstance().initialize(context);
		SDKLog.getInstance().initialize(context);
	}

	/*** ログレベル設定 ***/
	public void setLogLevel( LogLevel logLevel) {
		// The API call is logged through SDKLog before the new level is passed on.
		SDKLog.getInstance().Log( TAG, LogLevel.Information, "API:setLogLevel ");
		SDKLog.getInstance().setLogLevel( logLevel );
	}

	/*** ログレベル取得 ***/
	public LogLevel getLogLevel() {
		SDKLog.getInstance().Log( TAG, LogLevel.Information, "API:getLogLevel ");
		return SDKLog.getInstance().getLogLevel();
	}

	/*** ログ出力設定 true:SDKからログを出力する false:ログを出力しない ***/
	public void setLog(boolean logEnable) {
		SDKLog.getInstance().Log( TAG, LogLevel.Information, "API:setLog ");
		SDKLog.getInstance().setLogEnable(logEnable);
	}

	/*** ログファイル削除 ***/
	public void removeSDKLog() {
		SDKLog.getInstance().Log( TAG, LogLevel.Information, "API:removeSDKLog ");
		SDKLog.getInstance().removeAllLog();
	}

	/*** 自動起動アプリのコンポーネントの有効・無効化を行う ***/
	public void enableAutoLaunchApp(boolean enable, String activitiName) {
		// Before initialize there is no Context, so the request is dropped without notice.
		if( mContext == null ) {
			return;
		}
		String packageName = mContext.getPackageName();
		final int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		// Written with Android's Log directly, so setLog and setLogLevel do not control these
		// lines.
		Log.d(TAG, "----- enableAutoLaunchApp -----");
		Log.d(TAG, "Enable = " + (enable ? "True" : "False"));
		Log.d(TAG, packageName);
		// The class name is the app package plus "." plus activitiName, so the name must be
		// relative to the package: package "a.b" with "ScanActivity" gives "a.b.ScanActivity".
		// DONT_KILL_APP keeps the app process alive after the change.
		mContext.getPackageManager().setComponentEnabledSetting(new ComponentName( packageName, packageName + "." + activitiName ), state, PackageManager.DONT_KILL_APP );
	}

	/*** バージョン取得 ***/
	public String getVersion() {
		return VERSION_NAME;
	}

}
