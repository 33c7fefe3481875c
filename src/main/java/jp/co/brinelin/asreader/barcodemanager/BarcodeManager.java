/*
 * Turns barcode requests into packets, sends them through CommunicationManager, and routes the
 * replies back through BarcodePacketParser to one registered BarcodeManagerCallback, as a lazily
 * created single instance. SSI-style requests store the sent packet in mSSIPacket and the expected
 * reply kind in mSSICommandAction. While mSSIPacket is non-null, every incoming packet is parsed
 * as the answer to that request. It is cleared when a response is handled, a send fails or a
 * setting is refused. On connect, a small step machine first reads the code-ID character mode,
 * then the scan data transmission format, then reports readiness. Decoded bytes are turned into
 * text using the stored encode mode, and prefix, suffix and code-ID characters are split off into
 * a map.
 */
package jp.co.brinelin.asreader.barcodemanager;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeCommandAction;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeSettings;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.MemoryType;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.QREncodeMode;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.SystemBeepSoundType;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult.Result;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel.SSICommand;
import jp.co.brinelin.asreader.barcodemanager.define.Symbology;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParser;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParserCallback;
import jp.co.brinelin.asreader.communicationmanager.CommunicationBarcodeCallback;
import jp.co.brinelin.asreader.communicationmanager.CommunicationManager;
import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.utility.LogLevel;
import jp.co.brinelin.asreader.utility.SDKLog;
import jp.co.brinelin.asreader.utility.SDKSharedData;

/** クラス概要
 *  バーコードコマンドから生成されるパケットの送信を行うクラス
 */
public class BarcodeManager implements CommunicationBarcodeCallback, BarcodePacketParserCallback{

	//**************************************************
	// 固定数
	//**************************************************
	private final static String TAG        = "【AsReaderSDK】" + BarcodeManager.class.getSimpleName();	// タグ

	/* テスト用TAG */
	private final static String TAG_TEST 			= "【AsReaderSDKBarcodeManagerTEST】"			+ BarcodeManager.class.getSimpleName();
	private final static String TAG_SYMBOLDATA_TEST = "【AsReaderSDKBarcodeManagerSymbolTEST】" 	+ BarcodeManager.class.getSimpleName();

	/**
	 * Keys for values kept in SDKSharedData across sessions. Decode mode and beep are stored as
	 * enum names and encode mode as an ordinal, so renaming or reordering those enum constants
	 * changes what stored values map back to.
	 */
	private static final String KEY_DECODE_MODE 		 = "key_DecodeMode";
	private static final String KEY_ENCODE_MODE 		 = "key_EncodeMode";
	private static final String KEY_SAVE_SYSTEM_BEEP = "keySaveSystemBeep";

	//**************************************************
	// クラス構造
	//**************************************************
	private static BarcodeManager instance;												// instance
	private BarcodeManagerCallback mCallback;											// コールバック
	/**
	 * Transmission format last reported by the reader; trimPrefixAndSuffix uses it to decide which
	 * leading and trailing characters to split off. It drops back to UNKNOWN on disconnect, so no
	 * trimming happens until it is read again.
	 */
	private Result mScanDataFormatType 				= Result.UNKNOWN;     				// スキャンデータの形式の種類の状態
	/**
	 * Code-ID character mode. setBarcodeSettings sets it before any reply arrives, replies to
	 * GET_INFO_CODE_ID_ENABLE or GET_INFO_CHARACTER_STATUS overwrite it, and
	 * onParsedBarcodeDecodeData uses it to strip code-ID characters.
	 */
	private BarcodeSettings    mCharacterType 		= BarcodeSettings.CHARACTER_NONE;	// Symbol/AIM+文字列の状態 (Default : Non)
	/**
	 * Non-null only while an SSI request awaits its answer; onReceivedData picks SSI or ordinary
	 * parsing from this alone, so it has to be cleared after each reply or failure.
	 */
	private PacketModel        mSSIPacket		  	= null;                            	// 送信した際のSSIコマンド
	/**
	 * Passed to the parser with mSSIPacket so the reply is read as the right kind; each SSI sender
	 * sets it before calling sendSSIPacket.
	 */
	private BarcodeCommandAction mSSICommandAction = BarcodeCommandAction.UNSET;        // 送信したBarcodeCommandAction
	/**
	 * Set when a character-mode get or set is sent and cleared when its response is handled; here
	 * it is only read for logging.
	 */
	private boolean isSendCharacterAction 			= false;							// CHARACTER取得・設定送信したかどうかのフラグ

	// 初期化フラグ
	private InitializeProgress mInitProcess = InitializeProgress.UNTREATED;
	/**
	 * Connect-time steps: startInitializeProcess moves UNTREATED to GET_STATUS_CODE_ID to
	 * GET_STATUS_FORMAT to FINISH, one step per reply. No case in that switch assigns either
	 * SET_STATUS value.
	 */
	enum InitializeProgress {
		UNTREATED,
		GET_STATUS_CODE_ID,
		GET_STATUS_FORMAT,
		SET_STATUS_CODE_ID,
		SET_STATUS_FORMAT,
		FINISH
	}

	//**************************************************
	// 生成処理
	//**************************************************
	private BarcodeManager() {
		// Registering here means the parser's decode data, errors and responses all arrive at this
		// instance's callback methods.
		BarcodePacketParser.getInstance().setCallback(this); // パーサークラスのコールバックを設定
	}
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static BarcodeManager getInstance() {
		if (instance == null) {
			instance = new BarcodeManager();
		}
		return instance;
	}
	/**
	 * Returns the cached mode without asking the reader.
	 */
	public BarcodeSettings getCharacterStatus(){ return mCharacterType; }

	//**************************************************
	// Public メソッド
	//**************************************************
	/** コールバック設定
	 *
	 * 概要  : 通信後の応答を受け取るコールバックを設定
	 *
	 * params : mCallback (BarcodeManagerCallback) コールバック
	 *
	 * ret : なし
	 *
	 */
	public void setCallback(BarcodeManagerCallback mCallback) {
		this.mCallback = mCallback;
	}
	/**
	 * Stored as the enum name, which getDecodeMode turns back with valueOf.
	 */
	public void setDecodeMode(BarcodeSettings settingType) { // 読み取り方式をSharedDataに保存
		SDKSharedData.getInstance().putString(KEY_DECODE_MODE, settingType.toString());
	}
	/**
	 * Falls back to single-read mode when nothing is stored, or when the stored text no longer
	 * names a BarcodeSettings constant and valueOf throws.
	 */
	public BarcodeSettings getDecodeMode() { // 現在選択されている読み取り方式を取得
		BarcodeSettings settingType;
		try {
			String         strSettingType = SDKSharedData.getInstance().getString(KEY_DECODE_MODE, BarcodeSettings.DECODE_MODE_SINGLE.toString());
			settingType = BarcodeSettings.valueOf(strSettingType);
		}
		catch (Exception ex) {
			settingType = BarcodeSettings.DECODE_MODE_SINGLE;
		}
		return settingType;
	}
	/**
	 * Only the ordinal is stored, so the mode read back depends on the order of constants in
	 * QREncodeMode.
	 */
	public void setEncodeMode(QREncodeMode aEncodeMode) {
		int encodeMode = aEncodeMode.ordinal();
		SDKSharedData.getInstance().putInt(KEY_ENCODE_MODE, encodeMode);
	}
	public QREncodeMode getEncodeMode() {
		// With nothing stored, the default 0 selects the first QREncodeMode constant.
		int encodeMode = SDKSharedData.getInstance().getInt(KEY_ENCODE_MODE, 0);
		return QREncodeMode.values()[encodeMode];
	}

	/**
	 * Only hooks this object into CommunicationManager's barcode callbacks; the context argument
	 * is not used.
	 */
	public void initialize(Context context) {
		SDKLog.getInstance().Log(TAG,LogLevel.Information,"initialize");
		// コールバック設定
		CommunicationManager.getInstance().setCommunicationBarcodeCallback(this);
	}

	public void startDecode() {
		// Single mode asks for one decode and continuous mode for 0xFF decodes, both with end time
		// 0. Any other stored BarcodeSettings value sends nothing.
		BarcodeSettings settings = getDecodeMode();
		SDKLog.getInstance().Log(TAG,LogLevel.Information,"startDecode : Mode = " + settings);
		SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"startDecode : Mode = " + settings);

		switch (settings) {
			case DECODE_MODE_SINGLE:
				startDecode(0x01, 0); // Decode回数(1回)・Decode終了時間(0秒)
				break;
			case DECODE_MODE_CONTINUOUS:
				startDecode(0xFF, 0x00); // Decode回数(255回)・Decode終了時間(0秒)
				break;
		}
	}

	public void startDecode(int decodeCount, int decodeEndTime) {
		SDKLog.getInstance().Log(TAG,LogLevel.Information,"startDecode");

		// Both values must fit in one unsigned byte, 0 to 255. Out-of-range input is dropped
		// without a packet or an error callback; for example, startDecode(256, 0) does nothing.
		if (decodeCount >= 0x00 && decodeCount <= 0xff && decodeEndTime >= 0x00 && decodeEndTime <= 0xff) { // Range
			PacketModel packet = BarcodeCommandFactory.getInstance().create(BarcodeCommandType.START_DECODE); // VALUE1は固定値
			// Payload layout is 02, count, end time, 00, 00; continuous mode therefore sends 02 FF
			// 00 00 00.
			byte[] bytes = new byte[] {0x02,(byte) decodeCount,(byte) decodeEndTime,0x00,0x00};
			packet.setPayload(bytes);
			// Goes out through sendPacket, so mSSIPacket is untouched. The reply is parsed as
			// ordinary data unless an SSI request is still open.
			sendPacket(packet);
		}
	}

	public void stopDecode() {
		SDKLog.getInstance().Log(TAG,LogLevel.Information,"stopDecode");

		PacketModel packet = BarcodeCommandFactory.getInstance().create(BarcodeCommandType.STOP_DECODE);
		sendPacket(packet);
	}

	public void factoryDefault() { // リーダーパラメーターを工場出荷時に戻す
		SDKLog.getInstance().Log(TAG,LogLevel.Information,"factoryDefault");

		PacketModel packet = BarcodeCommandFactory.getInstance().create(BarcodeCommandType.FACTORY_DEFAULT);
		sendPacket(packet);
	}

	public void getStopCondition() { // 現在のStopDecodeの条件を取得
		SDKLog.getInstance().Log(TAG,LogLevel.Information,"DeviceManager getStopCondition");

		// Sent as a plain packet like start and stop decode; no SSI state is recorded for it.
		PacketModel packet = BarcodeCommandFactory.getInstance().create(BarcodeCommandType.GET_STOP_CONDITION);
		sendPacket(packet);
	}

	/** Symbol/AIM+文字列の設定
	 *	概要 : SettingType/SystemBeepを送信するCommandへ内包して送信する
	 *
	 *
	 *
	 * */
	public void setBarcodeSettings(MemoryType memoryType, BarcodeSettings settingType) {
		/* BarcodeSettings と CHARACTERの識別 */
		switch (settingType) {
			// Only the three character-mode values update mCharacterType and the flag. Any other
			// settingType leaves both as they were but is still sent under the
			// SETTINGS_CHARACTER_STATUS action below.
			case CHARACTER_CODE_ID_SYMBOL :
			case CHARACTER_CODE_ID_AIM :
			case CHARACTER_NONE :
				mCharacterType = settingType;
				isSendCharacterAction = true;
				break;
		}
		Log.d(TAG_TEST,"isSendCharacterAction : " + (isSendCharacterAction ? "True": "False"));
		// 送信対象の真のCommandActionはSettingsCharacterとなる
		mSSICommandAction = BarcodeCommandAction.SETTINGS_CHARACTER_STATUS;

		// Symbol+文字列の有効/無効どちらかの値をCommandインスタンス内で受け取る
		byte[] bytes = BarcodeCommandFactory.getInstance().create(settingType);

		// 取得した値のコピーを作成
		byte[] saveBytes = new byte[bytes.length];
		// Copies the factory's bytes element by element into a new array, which is what gets
		// packed into the packet.
		int saveCount = 0;
		for (byte tmp : bytes) {
			saveBytes[saveCount++] = tmp;
		}

		// 内部で作成するSSICommand内にSystemBeepSettingsと Symbol+文字列の有効/無効どちらかの値を取得して送信
		PacketModel packet = BarcodeCommandFactory.getInstance().createSetSSIParam(memoryType.getCommand(),getSaveSystemBeepValue().getCommand(),saveBytes);
		sendSSIPacket(packet);
	}
	/**
	 * Character-mode values set the flag and anything else clears it. Either way the request is
	 * sent as GET_INFO_CHARACTER_STATUS, so its reply is handled as a character-mode status.
	 */
	public void getBarcodeSettings(BarcodeSettings characterType) {
		/* BarcodeSettings と CHARACTERの識別 */
		switch (characterType) {
			case CHARACTER_CODE_ID_SYMBOL :
			case CHARACTER_CODE_ID_AIM :
			case CHARACTER_NONE :
				isSendCharacterAction = true;
				break;

			default :	// これ以外ではSetCharacterを飛ばす
				isSendCharacterAction = false;
				break;
		}
		// 送信内容を格納
		mSSICommandAction = BarcodeCommandAction.GET_INFO_CHARACTER_STATUS;
		// Symbol+文字の有無を送信する分のPayloadを作成
		byte[] bytes = BarcodeCommandFactory.getInstance().create(characterType);
		// 実際に送信するSSIコマンドを作成
		PacketModel packet = BarcodeCommandFactory.getInstance().createGetSSIParam(bytes);
		sendSSIPacket(packet);
	}
	/** 全シンボロジの設定
	 *	概要 : 全てのシンボロジの読み取り 可否 を設定する。
	 *
	 *
	 *
	 * */
	public void setSymbologyAllEnable(MemoryType memoryType, boolean isEnable) {
		// Builds one entry per Symbology constant with the same enable flag. The list overload
		// then sends them all in a single SSI set packet.
		ArrayList<SymbologyInfoModel> updatedInfoList = new ArrayList<SymbologyInfoModel>();

		for (Symbology symbology : Symbology.values()) {
			SymbologyInfoModel infoModel = new SymbologyInfoModel(symbology, isEnable);
			Log.d(TAG_TEST, "Symbol = " + infoModel.symbology + "  Enable = " + (infoModel.isEnableStatus ? "TRUE" : "FALSE"));
			updatedInfoList.add(infoModel);
		}


		setSymbologySettings(memoryType, updatedInfoList);


	}
	public void setSymbologySettings(MemoryType memoryType, Symbology symbology, boolean isEnable) {
		// Wraps one symbology in a list so the list overload builds the payload.
		SymbologyInfoModel infoModel = new SymbologyInfoModel(symbology, isEnable);

		ArrayList<SymbologyInfoModel> updatedInfoList = new ArrayList<SymbologyInfoModel>();
		updatedInfoList.add(infoModel);

		setSymbologySettings(memoryType, updatedInfoList);
	}
	/**
	 * For each entry, the payload holds the symbology's HEX command bytes followed by 01 for
	 * enable or 00 for disable. For example, two one-byte commands A enabled and B disabled give A
	 * 01 B 00.
	 */
	public void setSymbologySettings(MemoryType memoryType, ArrayList<SymbologyInfoModel> infoList) {

		ArrayList<SymbologyInfoModel> updatedInfoList = new ArrayList<SymbologyInfoModel>();
		ArrayList<Byte> sendData = new ArrayList<>(); // symbol & enableList
		for (SymbologyInfoModel infoModel : infoList) {
			updatedInfoList.add(infoModel);
			byte[] symbolBytes = infoModel.symbology.getHEXCommand();
			for (byte data : symbolBytes) {
				sendData.add(data);
			}
			// bytesにSymbolに対しての有効/無効のデータを挿入
			int enableData = infoModel.isEnableStatus ? 0x01 : 0x00;
			sendData.add((byte)enableData);

			Log.d(TAG_SYMBOLDATA_TEST, "Symbol : " + infoModel.symbology);
			Log.d(TAG_SYMBOLDATA_TEST, "[Symbol Byte] : " + this.convertStringFromByteArray(infoModel.symbology.getHEXCommand()) +"  [Enable status] : " + String.format("%02X",(byte)enableData));
		}
		// symbology解析時の状態保存
		BarcodePacketParser.getInstance().setSymbologyInfoArray(updatedInfoList);

		if (sendData.size() > 0) {
			// The boxed list is copied into a byte array because the factory takes byte[].
			byte[] bytes = new byte[sendData.size()];
			for (int index = 0; index < sendData.size(); index++) {
				bytes[index] = sendData.get(index);
			}
			Log.d(TAG_TEST, "Send Data = " + this.convertStringFromByteArray(bytes));
			mSSICommandAction = BarcodeCommandAction.SETTINGS_SYMBOLOGIES;
			PacketModel packet = BarcodeCommandFactory.getInstance().createSetSSIParam(memoryType.getCommand(),getSaveSystemBeepValue().getCommand(),bytes);
			Log.d(TAG_TEST, "Send Data = " + this.convertStringFromByteArray(packet.toByteArray()));
			sendSSIPacket(packet);
		}

	}
	public void getSymbologySettings(Symbology symbology) {
		ArrayList<Symbology> symbologyList = new ArrayList<>();
		symbologyList.add(symbology);

		getSymbologySettings(symbologyList);
	}
	/**
	 * Each entry is given to the parser with enable set to true, but only the symbology command
	 * bytes are sent, back to back, with no enable byte after each.
	 */
	public void getSymbologySettings(ArrayList<Symbology> symbologyList) { // 特定のシンボロジを取得する

		ArrayList<SymbologyInfoModel> updatedInfoList = new ArrayList<SymbologyInfoModel>();
		ArrayList<Byte> sendData = new ArrayList<>(); // symbol list
		for (Symbology symbology : symbologyList) {
			Log.d(TAG_TEST, "【Request】getSymbologySettings : " + symbology);
			SymbologyInfoModel infoModel = new SymbologyInfoModel(symbology,true);
			updatedInfoList.add(infoModel);
			byte[] bytes = infoModel.symbology.getHEXCommand();
			for (byte data : bytes) {
				sendData.add(data);
			}
		}

		// symbology解析時の状態保存
		BarcodePacketParser.getInstance().setSymbologyInfoArray(updatedInfoList);

		// シンボロジの有効/無効状態の取得要求を送信する
		if (sendData.size() > 0) {
			byte[] bytes = new byte[sendData.size()];
			for (int index = 0; index < sendData.size(); index++) {
				bytes[index] = sendData.get(index);
			}
			mSSICommandAction = BarcodeCommandAction.GET_INFO_SYMBOLOGIES_ENABLE_STATUS;

			PacketModel packet = BarcodeCommandFactory.getInstance().createGetSSIParam(bytes);
			sendSSIPacket(packet);
		}
	}

	public void getFormatStatus() {
		// Reads the prefix/suffix status. The reply sets mScanDataFormatType, which shapes how
		// every later decode is trimmed.
		mSSICommandAction = BarcodeCommandAction.GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT;

		byte[] bytes = BarcodeCommandFactory.getInstance().create(BarcodeSettings.PREFIX_STATUS); // prefix/suffixの状態を取得する
		PacketModel packet = BarcodeCommandFactory.getInstance().createGetSSIParam(bytes);
		sendSSIPacket(packet);
	}

	/** システムビープ設定(ビープのみ)
	 *	概要 : バーコード読み取り時のbeep音を設定する。
	 *
	 *
	 *
	 * */
	public void setSystemBeep(SystemBeepSoundType systemBeepSound) {
		// Only sets the action and stores the beep; no packet goes out here.
		SDKLog.getInstance().Log(TAG,LogLevel.Information,"BarcodeManager setSystemBeep");

		// 実際の送信に格納
		mSSICommandAction = BarcodeCommandAction.SETTINGS_SYSTEM_BEEP;
		SSICommandModel.SystemBeep systemBeepValue = SSICommandModel.SystemBeep.getSystemBeepValue(systemBeepSound);
		saveSystemBeepValue(systemBeepValue); // 保存のみ行い、この段階では送信しない
	}
	/**
	 * Empty body: calling it sends nothing and fires no callback.
	 */
	public void getSystemBeep() {

	}

	//以下BarcodeManagerCallback実装・private methods
	private void startInitializeProcess() {
		// 初期化フラグに応じた処理を行う
		switch (mInitProcess) {
			// Each call advances one step. UNTREATED sends the code-ID query, whose reply calls
			// back in. GET_STATUS_CODE_ID then sends the format query, and its reply moves
			// GET_STATUS_FORMAT to FINISH. When already at FINISH no case matches, and the ready
			// callback simply fires again.
			case UNTREATED : // 初回
				// CHARACTERを取得する
				checkCodeIdEnable();
				mInitProcess = InitializeProgress.GET_STATUS_CODE_ID;
				break;

			case GET_STATUS_CODE_ID :
				// フォーマットを取得する
				getFormatStatus();
				mInitProcess = InitializeProgress.GET_STATUS_FORMAT;
				break;

			case GET_STATUS_FORMAT :
				mInitProcess = InitializeProgress.FINISH;
				break;
		}

		// 全ての初期化完了をコールバックで通知する
		if (mInitProcess == InitializeProgress.FINISH) {
			// Fires in the same call that reaches FINISH, that is, while handling the format
			// reply.
			if (mCallback != null) mCallback.onBarcodeManagerStandByReady();
		}
	}

	private void checkCodeIdEnable() {
		SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"checkCodeIdEnable");
		// Reads the CHARACTER parameter under GET_INFO_CODE_ID_ENABLE. Its reply sets
		// mCharacterType and moves initialization on.
		mSSICommandAction = BarcodeCommandAction.GET_INFO_CODE_ID_ENABLE;
		final byte[] bytes = new byte[] { SSICommand.CHARACTER.getCommand() };
		PacketModel packet = BarcodeCommandFactory.getInstance().createGetSSIParam(bytes);
		sendSSIPacket(packet);
	}
	private void sendSSIPacket(PacketModel packet) {
		SDKLog.getInstance().Log(TAG,LogLevel.Debug,"sendSSIPacket");

		// SSIで送信したPacketModelを一時保存(応答の解析に使用)
		mSSIPacket = packet;
		// The packet is stored before sending, so it is already in place when the reply comes
		// through onReceivedData. On failure it is cleared so later packets parse normally, and
		// the error callback fires.
		boolean success = CommunicationManager.getInstance().sendPacket(packet);
		if (!success) { // Send Fail
			SDKLog.getInstance().Log(TAG,LogLevel.Error,"Failed to send packet.");
			mSSIPacket = null;
			if (mCallback != null) mCallback.onBarcodeManagerError(BarcodeManagerError.COMMAND_ERROR_COMMAND_SEND_FAILED);
		}
	}
	private void sendPacket(PacketModel packet) {
		SDKLog.getInstance().Log(TAG,LogLevel.Debug,"sendPacket");

		// Same failure handling as sendSSIPacket but leaves mSSIPacket alone, so the reply goes
		// through ordinary parsing.
		boolean success = CommunicationManager.getInstance().sendPacket(packet);
		if (!success) { // Send Fail
			SDKLog.getInstance().Log(TAG,LogLevel.Error,"Failed to send packet.");
			if (mCallback != null) mCallback.onBarcodeManagerError(BarcodeManagerError.COMMAND_ERROR_COMMAND_SEND_FAILED);
		}
	}
	private String convertBarcodeData(byte[] barcodeData) {
		SDKLog.getInstance().Log(TAG,LogLevel.Information,"parseBarcodeData Mode = " + getEncodeMode());
		StringEncoder           stringEncoder    = StringEncoder.getInstance();
		// byte配列をどのエンコードでString変換するかを決定
		StringEncoder.StringEncodeType encodeType = StringEncoder.StringEncodeType.getEncodeMode(getEncodeMode());
		if (encodeType == StringEncoder.StringEncodeType.AUTO) {
			encodeType = stringEncoder.checkIncludeCharacter(barcodeData);
		}
		// エンコードタイプに応じてByte配列からString変換
		if (encodeType != StringEncoder.StringEncodeType.UNKNOWN) {
			String encodeTypeString = stringEncoder.getEncodeTypeString(encodeType);
			return stringEncoder.encodeByteData(barcodeData, encodeTypeString);
		}
		return null;
	}

	/* テスト用 */
	private String convertStringFromByteArray(byte[] bytes) {
		// Hex dump used in logs: each byte becomes two upper-case digits and a space, so {0x02,
		// 0xFF} gives "02 FF ". Null gives an empty string.
		if(bytes == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b));
		}
		return sb.toString();
	}
	/**
	 * Same hex format for arrays of boxed Byte.
	 */
	private String convertStringFromByteArray(Byte[] bytes) {
		if(bytes == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Byte b : bytes) {
			sb.append(String.format("%02X ", b));
		}
		return sb.toString();
	}

	//************************************************************************************************//
	// コールバック実装
	//************************************************************************************************//
	/** データ受信時呼び出しコールバック
	 *
	 * 概要  : 通信マネージャーからデータが正しく受信されたときに呼び出される
	 *
	 * params : packet (PacketModel) 受信した電文パケット
	 *
	 * ret : なし
	 *
	 */
	@Override
	public void onReceivedData(PacketModel packet) {
		//PacketModelからCommandを確認し、適切なPacketParserコマンドを送信
		String commandHex = String.format("%02X", packet.getCommand());
		SDKLog.getInstance().Log(TAG,LogLevel.Information,"onReceivedData : " + commandHex);

		// SSIコマンド以外の場合はBarcodePacketParserに受信した電文を送信
		if (mSSIPacket == null) {
			// While an SSI request is open, every incoming packet, decode data included, goes to
			// parseSSIPacket with the sent packet and the expected action.
			SDKLog.getInstance().Log(TAG,LogLevel.Information,"!!!!!!!! Normal Parse !!!!!!!!");
			BarcodePacketParser.getInstance().parsePacket(packet);
		}
		// SSIコマンド時には送信したSSIパケットと合わせて解析
		else {
			SDKLog.getInstance().Log(TAG,LogLevel.Information,"!!!!!!!! SSI Parse !!!!!!!!");
			BarcodePacketParser.getInstance().parseSSIPacket(packet,this.mSSIPacket,mSSICommandAction);
		}
	}
	/** トリガー切替呼び出しコールバック
	 *
	 * 概要  : Trigger ModeをAutoに設定した後にトリガーが引かれた際に呼び出される
	 *
	 * params : isPressed (boolean) TriggerがAutoにした直後にTriggerが引かれた場合はTrue・離された場合Falseで呼ばれる
	 *
	 * ret : なし
	 *
	 */
	@Override
	public void onExecuteTriggerAutoMode(boolean isPressed) {
		// With trigger auto mode, a press starts decoding in the stored decode mode and a release
		// sends stop.
		if(isPressed) { startDecode(); }
		else          { stopDecode();  }
	}
	/** 接続状態呼び出しコールバック
	 *
	 * 概要  : 接続状態が変化したときに呼ばれる
	 *
	 * params : isConnect (boolean) 接続状態
	 *
	 * ret : なし
	 *
	 */
	@Override
	public void onConnectedStatus(boolean isConnect) {
		// Connecting starts the query sequence. Disconnecting resets the format and the step so
		// the next connect reruns both queries. mCharacterType and mSSIPacket keep their values
		// across a disconnect.
		if (isConnect) { // 接続された
			// 初期化処理のスタート
			startInitializeProcess();
		} else { // 切断された
			mScanDataFormatType = Result.UNKNOWN; // スキャンデータ形式をアンノウンに変更
			mInitProcess        = InitializeProgress.UNTREATED; // 初期化フラグを未初期化に変更
		}
	}
	//************************************************************************************************//
	// コールバック実装
	//************************************************************************************************//
	// PacketParserからのコールバック
	@Override
	public void onParsedBarcodeDecodeData(byte[] barcodeData) {
		//バーコードの解読された内容
		if (mCallback == null) { return; }
		// Raw bytes go out before any conversion. If conversion yields null, this is the only data
		// callback for the scan.
		mCallback.onReceivedBarcodeDecodeData(barcodeData);
		//Byteからエンコード設定に合わせてStringに変換
		String convertData = convertBarcodeData(barcodeData);
		if (convertData == null) { return; }
		// Pre/suffix情報取得
		Map<String,String> resultMap = new HashMap<>();
		// With a known format that has a prefix or suffix, the map holds those characters plus the
		// trimmed text under KEY_PARAMETER_BARCODE_STRING. That entry replaces convertData, and
		// the other entries go into resultMap.
		Map<String,String> map = this.trimPrefixAndSuffix(convertData);
		if (map != null) { // Pre/suffix情報が含まれる場合
			for (String key : map.keySet()) {
				if(!key.contentEquals(BarcodeConst.KEY_PARAMETER_BARCODE_STRING) ) { // バーコード文字列以外
					resultMap.put(key,map.get(key));
				}
				else { // 接頭辞・接尾辞を除いたバーコード文字列
					if(map.get(key) != null)
						convertData = map.get(key);
				}
			}
		}

		// Code-ID characters are taken after prefix and suffix removal. Symbol mode takes three
		// characters when the first is "P" and one otherwise: "Pab123" gives ID "Pab" and data
		// "123", and "E4901" gives "E" and "4901". AIM mode always takes three.
		switch (mCharacterType) {
			/* SymbolCode + バーコード文字列  */
			case CHARACTER_CODE_ID_SYMBOL:
				String subString = "";
				String pre1 = convertData.substring(0,1); // 先頭1文字を取得する
				if(pre1.equals("P")) { // Pの場合は3文字
					subString = convertData.substring(0,3);
					convertData = convertData.substring(3);
				}
				else { // 他の文字の場合
					subString = convertData.substring(0,1);
					convertData = convertData.substring(1);
				}
				resultMap.put(BarcodeConst.KEY_PARAMETER_CODE_ID_SYMBOL,subString);
				break;
			/* AIM + バーコード文字列 */
			case CHARACTER_CODE_ID_AIM:
				String aimStr = convertData.substring(0,3);
				convertData = convertData.substring(3);
				resultMap.put(BarcodeConst.KEY_PARAMETER_CODE_ID_AIM,aimStr);
				break;

			case CHARACTER_NONE :

				break;

			default:
				// Any other mode value replaces the text with an empty string; resultMap still
				// carries any prefix and suffix entries.
				convertData = "";
				break;
		}

			// Fires even when resultMap is empty, which is the case with no prefix, suffix or code
			// ID.
			mCallback.onReceivedBarcodeDecodeData(convertData,resultMap);

	}


	/**
	 * Returns null when the format has neither prefix nor suffix, UNKNOWN included; otherwise
	 * returns a map. The prefix is taken as one character and each suffix as one character from
	 * the end.
	 */
	private Map<String,String> trimPrefixAndSuffix(String receiveString) {
		SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"Payload = " + receiveString);

		boolean isPrefix  = false;
		boolean isSuffix1 = false;
		boolean isSuffix2 = false;

		//ScanDataTransmissionFormatに応じてデータトリムを行う
		switch (mScanDataFormatType) {
			case FORMAT_PREFIX_DATA_SUFFIX_TYPE1: // 接頭辞 + 基礎文字列 + 接尾辞1
				isPrefix  = true;
				isSuffix1 = true;
				break;

			case FORMAT_PREFIX_DATA_SUFFIX_TYPE2: // 接頭辞 + 基礎文字列 + 接尾辞2
				isPrefix  = true;
				isSuffix2 = true;
				break;

			case FORMAT_PREFIX_DATA_SUFFIX_TYPE3: // 接頭辞 + 基礎文字列 + 接尾辞1 + 接尾辞2
				isPrefix  = true;
				isSuffix1 = true;
				isSuffix2 = true;
				break;

			case FORMAT_DATA_SUFFIX_TYPE1: // 基礎文字列 + 接尾辞1
				isSuffix1 = true;
				break;

			case FORMAT_DATA_SUFFIX_TYPE2: // 基礎文字列 + 接尾辞2
				isSuffix2 = true;
				break;

			case FORMAT_DATA_SUFFIX_TYPE3: // 基礎文字列 + 接尾辞1 + 接尾辞2
				isSuffix1 = true;
				isSuffix2 = true;
				break;

			case FORMAT_PREFIX_DATA:       // 接頭辞 + 基礎文字列
				isPrefix  = true;
				break;
		}
		SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"Prefix = " + (isPrefix ? "True" : "False") + " Suffix1 = " + (isSuffix1 ? "True" : "False") + " Suffix2 = " + (isSuffix2 ? "True" : "False"));
		// どれかひとつでもPre/suffixがある場合のみ情報を抜き出す
		if (isPrefix || isSuffix1 || isSuffix2) {
			HashMap<String,String> resultMap = new HashMap<String,String>();
			// access is where the barcode text starts (1 after a prefix) and endIndex where it
			// ends (the length minus the number of suffix characters).
			int access = 0;
			int endIndex = receiveString.length();
			// 接頭辞取得
			if (isPrefix) { // (1byte想定)

				String pre = receiveString.substring(0,1);
				resultMap.put(BarcodeConst.KEY_PARAMETER_PREFIX,pre);
				access += 1;
			}
			// suffix取得
			if ( isSuffix1 && !isSuffix2) { // (1byte想定)
				endIndex = receiveString.length() - 1;
				resultMap.put(BarcodeConst.KEY_PARAMETER_SUFFIX1,receiveString.substring(receiveString.length() - 1));
			}
			else if (!isSuffix1 && isSuffix2) { // (1byte想定)
				endIndex = receiveString.length() - 1;
				resultMap.put(BarcodeConst.KEY_PARAMETER_SUFFIX2,receiveString.substring(receiveString.length() - 1));
			}
			else if (isSuffix1 && isSuffix2) { // (2byte想定)
				endIndex = receiveString.length() - 2;
				resultMap.put(BarcodeConst.KEY_PARAMETER_SUFFIX1,receiveString.substring(receiveString.length() - 2,receiveString.length() - 1));
				resultMap.put(BarcodeConst.KEY_PARAMETER_SUFFIX2,receiveString.substring(receiveString.length() - 1));
			}

			SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"Prefix = " + resultMap.get(BarcodeConst.KEY_PARAMETER_PREFIX));
			SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"Suffix1 = " + resultMap.get(BarcodeConst.KEY_PARAMETER_SUFFIX1));
			SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"Suffix2 = " + resultMap.get(BarcodeConst.KEY_PARAMETER_SUFFIX2));

			// バーコード文字列をセット
			String barcodeString = receiveString.substring(access,endIndex);

			resultMap.put(BarcodeConst.KEY_PARAMETER_BARCODE_STRING,barcodeString);

			return resultMap;
		}
		else
			return null;
	}

	// ErrorコールバックはBarcodeManagerコールバックにそのまま返す
	@Override
	public void onParsedBarcodeError(BarcodeManagerError errorType) {
		//読み取り開始エラーの際に呼び出し
		if (errorType == BarcodeManagerError.COMMAND_ERROR_START_DECODE_FAILED) {
			// A failed start is followed by a stop request before the error is passed on.
			stopDecode();
		}
		// A refused setting ends the SSI request, so later packets are parsed normally again.
		if (errorType == BarcodeManagerError.SETTINGS_ERROR_SETTINGS_FAILED) {
			mSSIPacket = null;
		}
		//エラー時のコールバック
		if (mCallback != null) mCallback.onBarcodeManagerError(errorType);
	}

	// Responseコールバック
	@Override
	public void onParsedBarcodeResponse(BarcodeCommandAction action, BarcodeResult result) {
		// Updates local state per action before the response is forwarded. The two GET_INFO
		// actions used during initialization return early instead.
		switch (action) {

			case SETTINGS_CHARACTER_STATUS : // CHARACTER設定表示
				SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"onParsedBarcodeResponse : " + action + " isSend = " + (isSendCharacterAction ? "True" : "False"));
				SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"mCodeID(Character)Type : " + mCharacterType);
				SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"result : " + result.getResult());

				/* 設定した状態を結果に反映 */
				switch (mCharacterType) {
					case CHARACTER_CODE_ID_SYMBOL :
						result.setResult(Result.CHARACTER_SYMBOL);
						break;

					case CHARACTER_CODE_ID_AIM :
						result.setResult(Result.CHARACTER_AIM);
						break;

					case CHARACTER_NONE :
						result.setResult(Result.CHARACTER_NONE);
						break;
				}
				SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"mCharacterType = " + mCharacterType);
				// 送信フラグをリセット
				if (isSendCharacterAction) {
					isSendCharacterAction = false;
				}
				break;

			case SETTINGS_SYMBOLOGIES :
				// Only logged; symbology results pass to the caller unchanged.
				SDKLog.getInstance().Log(TAG_SYMBOLDATA_TEST, LogLevel.Information, "SETTINGS_SYMBOLOGIES : " +  action);
				SDKLog.getInstance().Log(TAG_SYMBOLDATA_TEST,LogLevel.Information, "Status : " + result.getStatus() + " Result : " + result.getResult());
				break;

			case GET_INFO_CODE_ID_ENABLE :
			case GET_INFO_CHARACTER_STATUS : // CHARACTER送信結果取得表示
				SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"onParsedBarcodeResponse : " + action + " isSend = " + (isSendCharacterAction ? "True" : "False"));
				// Both the connect-time query and getBarcodeSettings update mCharacterType from
				// the reply. Results other than the three CHARACTER values leave it unchanged.
				switch (result.getResult()) {
					case CHARACTER_NONE :
						mCharacterType = BarcodeSettings.CHARACTER_NONE;
						break;
					case CHARACTER_SYMBOL :
						mCharacterType = BarcodeSettings.CHARACTER_CODE_ID_SYMBOL;
						break;
					case CHARACTER_AIM :
						mCharacterType = BarcodeSettings.CHARACTER_CODE_ID_AIM;
						break;
				}
				SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"mCharacterType = " + mCharacterType);
				// 送信フラグをリセット
				if (isSendCharacterAction) {
					isSendCharacterAction = false;
				}
				// During initialization the reply is consumed here and onReceivedResponse is not
				// called. mSSIPacket must be cleared before startInitializeProcess, because that
				// call sends the next SSI query and stores its packet; clearing afterwards would
				// drop it.
				if (mInitProcess != InitializeProgress.FINISH) {
					this.mSSIPacket = null;
					this.startInitializeProcess();
					return;
				}
				break;

			case GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT :

				SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"onParsedBarcodeResponse : " + action);
				// スキャンデータ形式タイプ保存
				mScanDataFormatType = result.getResult();
				SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"ScanDataFormatType = " + mScanDataFormatType);
				if (mInitProcess != InitializeProgress.FINISH) {
					this.mSSIPacket = null;
					this.startInitializeProcess();
					return;
				}
				break;

			case GET_INFO_STOP_CONDITION :
				SDKLog.getInstance().Log(TAG_TEST,LogLevel.Information,"GET_INFO_STOP_CONDITION");

				break;
		}


		// Closes the SSI request for every action that gets here, so the packets that follow are
		// parsed normally.
		mSSIPacket = null;
		if (mCallback != null) mCallback.onReceivedResponse(action, result);
	}

	private void saveSystemBeepValue(SSICommandModel.SystemBeep value) {
		// Stored by enum name and read back by getSaveSystemBeepValue.
		SDKSharedData.getInstance().putString(KEY_SAVE_SYSTEM_BEEP, value.toString());
	}
	private SSICommandModel.SystemBeep getSaveSystemBeepValue() {
		SSICommandModel.SystemBeep value;
		// Falls back to SHORT_HIGH when nothing is stored, or when valueOf throws because the
		// stored text no longer names a SystemBeep constant.
		String strValue = SDKSharedData.getInstance().getString(KEY_SAVE_SYSTEM_BEEP, SSICommandModel.SystemBeep.SHORT_HIGH.toString());
		try {
			value = SSICommandModel.SystemBeep.valueOf(strValue);
		}
		catch (Exception ex) {
			value = SSICommandModel.SystemBeep.SHORT_HIGH;
		}
		return value;
	}

}
