/*
 * Turns packets received from the reader into barcode results and passes them to one registered
 * callback. A single shared instance holds that callback and a symbology list. parsePacket handles
 * scan data, failure reports, factory-default replies and stop-condition replies. parseSSIPacket
 * handles SSI parameter get and set replies, using the caller's action and, for set replies, the
 * payload that was sent. Each branch uses a private helper that maps payload bytes to a
 * BarcodeResult with a status, a result code and a message. The symbology list must be set before
 * a symbology get reply arrives, because that reply is read in the list's order and byte lengths.
 */
package jp.co.brinelin.asreader.barcodemanager.parse;

import android.util.Log;

import java.util.ArrayList;

import jp.co.brinelin.asreader.barcodemanager.SymbologyInfoModel;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeCommandAction;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult.Result;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult.Status;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel.CodeID;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel.SSICommand;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel.SystemBeep;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel.TransmissionFormat;
import jp.co.brinelin.asreader.communicationmanager.packet.AsReaderPacketConst;
import jp.co.brinelin.asreader.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.utility.LogLevel;
import jp.co.brinelin.asreader.utility.SDKLog;

/**
 * Barcode Packet Parser Class
 */
public class BarcodePacketParser {
	/** TAG */
	private static final String TAG = "【AsReaderSDK】" + BarcodePacketParser.class.getSimpleName();
	/**
	 * Separate tags let the detailed payload dumps be filtered apart from the routine command log
	 * written under TAG.
	 */
	private static final String TAG_TEST = "【AsReaderSDKBarcodePacketParserTEST】" + BarcodePacketParser.class.getSimpleName();
	private static final String TAG_SYMBOLDATA_TEST = "【AsReaderSDKBarcodePacketParserSymbolTEST】" + BarcodePacketParser.class.getSimpleName();

	/** instance */
	private static BarcodePacketParser instance;

	/** receive finish notify code */
	private final int RECEIVED_FINISH = -128;  // 0x80

	/** callback listener */
	private BarcodePacketParserCallback mCallback = null;

	/** Symbology info array */
	private ArrayList<SymbologyInfoModel> mSymbologyInfoArray = new ArrayList<SymbologyInfoModel>();


	/**
	 * Private constructor
	 */
	private BarcodePacketParser() {
		// do nothing
	}


	/**
	 * get instance of this class
	 * @return instance
	 */
	public static BarcodePacketParser getInstance() {
		// The instance is created on the first call and reused after that, so every caller shares
		// the same callback and symbology list.
		if (instance == null) {
			instance = new BarcodePacketParser();
		}

		return instance;
	}

	/**
	 * set callback
	 * @param listener callback listener
	 */
	public void setCallback(BarcodePacketParserCallback listener) {
		// Only one listener is kept; a later call replaces the earlier one.
		this.mCallback = listener;
	}

	/**
	 * set symbology info arraylist 
	 * @param array arraylist
	 */
	public void setSymbologyInfoArray(ArrayList<SymbologyInfoModel> array) {
		// The list reference itself is stored. parseGetSymbologies iterates it to decode get
		// replies, and parseSetSymbologies returns it as the result of a set.
		this.mSymbologyInfoArray = array;
	}

	/**
	 * get symbology info arraylist
	 * @return arraylist
	 */
	public ArrayList<SymbologyInfoModel> getSymbologyInfoArray() {
		// Returns the stored reference, so changes made through it affect later parsing.
		return mSymbologyInfoArray;
	}


	/**
	 * parse packet for barcode
	 * @param recPacket packet info
	 */
	public void parsePacket(PacketModel recPacket) {
		int parsingPoint = 0;

		byte command;
		byte[] data;

		String cmdString = null;


		// get receive data
		command = recPacket.getCommand();

		// コマンドコード(16進数)を文字列に変換
		cmdString = String.format("%02X", command);
		// The command byte is logged as two hex digits, for example 0x45 becomes "45".
		SDKLog.getInstance().Log(TAG, LogLevel.Information, "onReceivedData : " + cmdString);

		// ペイロードの取得
		data = recPacket.getPayload();

		AsReaderPacket onCommand = AsReaderPacketConst.getAsReaderPacket(recPacket.getCommand());

		// Only the five listed commands produce any work; any other command is ignored.
		switch (onCommand) {

		case CMD_SCAN_BARCODE_RESPONSE :
			SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "Payload = " + convertStringFromByteArray(data));

			// A status byte of 0x80 is -128 as a signed byte, so it matches RECEIVED_FINISH, and
			// any other status is dropped without a callback. An empty payload throws here.
			byte decode_status = data[0];
			if (decode_status == RECEIVED_FINISH) {
				parsingPoint = 1;
				// Copies every byte after the status byte. For example, payload {0x80, 0x31, 0x32}
				// gives decodeData {0x31, 0x32}. A payload that holds only the status byte
				// delivers a zero-length array.
				byte[] decodeData = new byte[data.length - parsingPoint];
				for (int idx=parsingPoint; idx <data.length; idx++) {
					decodeData[idx-parsingPoint] = data[idx];
				}

				if (mCallback != null) {
					mCallback.onParsedBarcodeDecodeData(decodeData);
				}
			}
			break;

		// data[1] identifies which command failed. Only a failed start-auto-scan with data[2]
		// equal to 0x0A, or a failed SSI parameter set, raises an error callback. Other failures
		// are dropped silently.
		case CMD_FAILED :
			// バーコードフェーズではエラーコードのパースは行わない

			if (data[1] == AsReaderPacket.CMD_START_AUTO_SCAN_BARCODE.getByte() && data[2] == 0x0A) {
				// スキャン開始命令エラー
				mCallback.onParsedBarcodeError(BarcodeManagerError.COMMAND_ERROR_START_DECODE_FAILED);
			}
			else if (data[1] == AsReaderPacket.CMD_SET_BARCODE_SSI_PARAMETER.getByte()) {
				mCallback.onParsedBarcodeError(BarcodeManagerError.SETTINGS_ERROR_SETTINGS_FAILED);
			}

			break;

		// This response is logged only; nothing is forwarded to the callback.
		case CMD_BARCODE_ZEBRA_SETTING :
			// do nothing
			SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "CMD_BARCODE_ZEBRA_SETTING");

			break;

		case CMD_BARCODE_FACTORY_DEFAULT :
			// The factory-default reply is always reported as success, whatever its payload
			// contains.
			mCallback.onParsedBarcodeResponse(BarcodeCommandAction.FACTORY_DEFAULT, parseFactoryDefault(data));
			break;

		case CMD_GET_BARCODE_STOP_CONDITION :
			// The reply is mapped to continuous-scan on or off by parseStopCondition.
			mCallback.onParsedBarcodeResponse(BarcodeCommandAction.GET_INFO_STOP_CONDITION, parseStopCondition(data));
			break;

		default :
			break;

		}
	}

	/**
	 * parse SSI packet for barcode
	 * @param recPacket packet info
	 * @param sendPacket packet info
	 * @param action barcode command action
	 */
	public void parseSSIPacket(PacketModel recPacket, PacketModel sendPacket, BarcodeCommandAction action) {
		byte command;
		byte[] data;

		String cmdString = null;

		// get receive data
		command = recPacket.getCommand();

		// コマンドコード(16進数)を文字列に変換
		cmdString = String.format("%02X", command);
		SDKLog.getInstance().Log(TAG, LogLevel.Information, "parseSSIPacket onReceivedData : " + cmdString);

		// ペイロードの取得
		data = recPacket.getPayload();

		AsReaderPacket onCommand = AsReaderPacketConst.getAsReaderPacket(recPacket.getCommand());

		switch (onCommand) {

		// This failure handling matches parsePacket, so the same two error codes are reported
		// whichever entry point receives the failure.
		case CMD_FAILED :  // 異常

			if (data[1] == AsReaderPacket.CMD_START_AUTO_SCAN_BARCODE.getByte() && data[2] == 0x0A) {
				// スキャン開始命令エラー
				mCallback.onParsedBarcodeError(BarcodeManagerError.COMMAND_ERROR_START_DECODE_FAILED);
			}
			else if (data[1] == AsReaderPacket.CMD_SET_BARCODE_SSI_PARAMETER.getByte()) {
				mCallback.onParsedBarcodeError(BarcodeManagerError.SETTINGS_ERROR_SETTINGS_FAILED);
			}


			break;


		// A get reply does not say which parameter it answers, so the action the caller passes
		// decides how data is read. Actions not listed here get no callback.
		case CMD_GET_BARCODE_SSI_PARAMETER :  // Get SSI command response
			if (action == BarcodeCommandAction.GET_INFO_SYSTEM_BEEP) {
				mCallback.onParsedBarcodeResponse(action, parseGetSystemBeep(data));
			}
			else if (action == BarcodeCommandAction.GET_INFO_SYMBOLOGIES_ENABLE_STATUS) {
				mCallback.onParsedBarcodeResponse(action, parseGetSymbologies(data));
			}
			else if (action == BarcodeCommandAction.GET_INFO_CHARACTER_STATUS) {
				// The character setting is read from data[1], the byte after the parameter number
				// at data[0].
				mCallback.onParsedBarcodeResponse(action, parseCharacter(data[1]));
			}
			else if (action == BarcodeCommandAction.GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT) {
				mCallback.onParsedBarcodeResponse(action, parseScanDataTransmissionFormat(data[1]));
			}
			else if (action == BarcodeCommandAction.GET_INFO_CODE_ID_ENABLE) {
				// The code-ID query is decoded with the same mapping, so it also reports
				// CHARACTER_NONE, CHARACTER_AIM or CHARACTER_SYMBOL.
				mCallback.onParsedBarcodeResponse(action, parseCharacter(data[1]));
			}

			break;

		case CMD_SET_BARCODE_SSI_PARAMETER :  // Set SSI command response
			SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "RCP_CMD_SET_SSI_PARAM : " + SSICommand.getEnum(data[0]) + " pay = " + String.format("%02X", data[0]));
			SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "Receive Payload = " + convertStringFromByteArray(data));
			// 送信データ取得
			SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "Send Payload = " + convertStringFromByteArray(sendPacket.getPayload()));
			SDKLog.getInstance().Log(TAG_TEST, LogLevel.Information, "Action = " + action);

			// Only these three actions produce a callback for a set reply; the reply to any other
			// set action is consumed without notice.
			switch (action) {
			case SETTINGS_SYSTEM_BEEP:
				mCallback.onParsedBarcodeResponse(BarcodeCommandAction.SETTINGS_SYSTEM_BEEP,
						parseSetSystemBeep(data, sendPacket.getPayload()));
				break;
			case SETTINGS_CHARACTER_STATUS:
				// The confirmed value is taken from byte 3 of the payload that was sent, not from
				// the reply.
				mCallback.onParsedBarcodeResponse(BarcodeCommandAction.SETTINGS_CHARACTER_STATUS,
						parseSetCharacter(sendPacket.getPayload()));
				break;
			case SETTINGS_SYMBOLOGIES:
				SDKLog.getInstance().Log(TAG_SYMBOLDATA_TEST, LogLevel.Information, "RCP_CMD_SET_SSI_PARAM : " + SSICommand.getEnum(data[0]) + " pay = " + String.format("%02X", data[0]));
				SDKLog.getInstance().Log(TAG_SYMBOLDATA_TEST, LogLevel.Information,"Payload = " + convertStringFromByteArray(data));

				// payload[0] の内容で、スキャンデータ送信フォーマットの応答かどうかを判断する。

				if (SSICommand.getEnum(data[0]) == SSICommand.SCAN_DATA_TRANSMISSION_FORMAT) {
					// A reply whose first byte names the transmission-format parameter is reported
					// as a format get, even though the action was a symbology set.
					mCallback.onParsedBarcodeResponse(BarcodeCommandAction.GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT,
							parseScanDataTransmissionFormat(data[1]));
				}
				else {
					SDKLog.getInstance().Log(TAG_SYMBOLDATA_TEST, LogLevel.Information, "parseSetSymbologies");
					mCallback.onParsedBarcodeResponse(BarcodeCommandAction.SETTINGS_SYMBOLOGIES,
							parseSetSymbologies(data, sendPacket.getPayload()));
				}

				break;

			default:
				break;
			}

			break;

		default :
			break;

		}

	}


	/** Utility */
	/**
	 * byte array を String に変換するのを返す ログ出力でしか使わない 
	 * @param byteArray
	 * @return String
	 */
	private String convertStringFromByteArray(byte[] byteArray) {
		// Formats each byte as two hex digits and a space. For example, {0x80, 0x0A} becomes "80
		// 0A " with a trailing space, and null becomes an empty string.
		StringBuilder builder = new StringBuilder();

		if (byteArray == null) {
			return "";
		}

		for (byte byteElement : byteArray) {
			builder.append(String.format("%02X ", byteElement));
		}

		return builder.toString();
	}


	/** Common */

	/**
	 * Parse Character(Set)
	 * @param sendPayload send payload
	 * @return barcode result
	 */
	private BarcodeResult parseSetCharacter(byte[] sendPayload) {
		// Only NONE, AIM and SYMBOL succeed; any other code ID gives FAILED with Result.UNKNOWN.
		// The sent payload must hold at least four bytes.
		BarcodeResult result;
		Status status = Status.SUCCESS;
		Result caseResult = Result.UNKNOWN;
		String message = "Unknown";

		switch (CodeID.getEnum(sendPayload[3])) {
		case NONE :
			caseResult = Result.CHARACTER_NONE;
			message = "Success SET Character NONE.";
			break;
		case AIM :
			caseResult = Result.CHARACTER_AIM;
			message = "Success SET Character AIM.";
			break;
		case SYMBOL :
			caseResult = Result.CHARACTER_SYMBOL;
			message = "Success SET Character SYMBOL.";
			break;
		default :
			status = Status.FAILED;
			message = "Failed SET SSI command.";
			break;
		}

		result = new BarcodeResult(status, caseResult, message, null);

		return result;
	}


	/**
	 * parse Character
	 * @param charInfo character info byte
	 * @return barcode result
	 */
	private BarcodeResult parseCharacter(byte charInfo) {
		// Uses the same mapping as parseSetCharacter, but reads a received byte and words its
		// messages as a get.
		BarcodeResult result;
		Status status = Status.SUCCESS;
		Result caseResult = Result.UNKNOWN;
		String message = "Unknown";

		switch (CodeID.getEnum(charInfo)) {
		case NONE :
			caseResult = Result.CHARACTER_NONE;
			message = "Success get Character NONE.";
			break;
		case AIM :
			caseResult = Result.CHARACTER_AIM;
			message = "Success get Character AIM.";
			break;
		case SYMBOL :
			caseResult = Result.CHARACTER_SYMBOL;
			message = "Success get Character SYMBOL.";
			break;
		default :
			status = Status.FAILED;
			message = "Failed get SSI command.";
			break;
		}

		result = new BarcodeResult(status, caseResult, message, null);

		return result;
	}


	/**
	 * parse Scan Data Transmission Format
	 * @param pram payload byte
	 * @return barcode result
	 */
	private BarcodeResult parseScanDataTransmissionFormat(byte pram) {
		// The result starts as SUCCESS, and only the default branch changes it to FAILED. The
		// eight known formats each map one to one to a FORMAT_* result.
		BarcodeResult result = new BarcodeResult(Status.SUCCESS, Result.UNKNOWN, "", null);
		TransmissionFormat enumMode = TransmissionFormat.getEnum(pram);

		switch (enumMode) {
		case DATA_AS_IS :
			result.setResult(Result.FORMAT_DATA_ONLY);
			break;
		case DATA_SUFFIX1 :
			result.setResult(Result.FORMAT_DATA_SUFFIX_TYPE1);
			break;
		case DATA_SUFFIX2 :
			result.setResult(Result.FORMAT_DATA_SUFFIX_TYPE2);
			break;
		case DATA_SUFFIX1_SUFFIX2 :
			result.setResult(Result.FORMAT_DATA_SUFFIX_TYPE3);
			break;
		case PREFIX_DATA :
			result.setResult(Result.FORMAT_PREFIX_DATA);
			break;
		case PREFIX_DATA_SUFFIX1 :
			result.setResult(Result.FORMAT_PREFIX_DATA_SUFFIX_TYPE1);
			break;
		case PREFIX_DATA_SUFFIX2 :
			result.setResult(Result.FORMAT_PREFIX_DATA_SUFFIX_TYPE2);
			break;
		case PREFIX_DATA_SUFFIX1_SUFFIX2 :
			result.setResult(Result.FORMAT_PREFIX_DATA_SUFFIX_TYPE3);
			break;
		default :
			result.setStatus(Status.FAILED);
			result.setResult(Result.UNKNOWN);
			break;
		}

		// The message is built from the final result, so a failure message embeds the string of
		// Result.UNKNOWN.
		result.setMessage("Get Scan Data Format type. \n(" + result.getResult().getString() + ")");

		return result;
	}

	/**
	 * parse Symbologies
	 * @param recData receive data
	 * @param sendData send data
	 * @return barcode result
	 */
	private BarcodeResult parseSetSymbologies(byte[] recData, byte[] sendData) {
		// Neither byte array is read. The reported enable states are those last stored through
		// setSymbologyInfoArray, not values read back from the reader.
		BarcodeResult result = new BarcodeResult(Status.SUCCESS, Result.SYMBOLOGY_STATUS_SET, "", null);

		result.setSymbologyInfoArray(mSymbologyInfoArray);

		return result;
	}

	/**
	 * parse Symbologies
	 * @param payload payload info
	 * @return barcode result
	 */
	private BarcodeResult parseGetSymbologies(byte[] payload) {
		// 受け取るたびに生成しなおす
		BarcodeResult result = new BarcodeResult(Status.FAILED, Result.SYMBOLOGY_STATUS_GET, "", null);

		// The reply is read as, for each stored symbology in list order, its command bytes
		// followed by one flag byte. byteIndex marks where the current entry starts.
		int byteIndex = 0;

		// A null or empty payload returns FAILED with no symbology list attached.
		if (payload == null || payload.length <= 0) {
			return result;
		}

		result.setStatus(Status.SUCCESS);
		result.setResult(Result.SYMBOLOGY_STATUS_GET);

		// A new list is built on each reply, so the stored list keeps its own enable flags
		// unchanged.
		ArrayList<SymbologyInfoModel> infoArray = new ArrayList<>();

		// 一旦ストックしておいた Array はそのまま。これをもとに照合取得
		for (SymbologyInfoModel info : mSymbologyInfoArray) {

			if (info.symbology == null) {
				// Entries without a symbology are skipped without moving byteIndex, so they take
				// no room in the reply.
				continue;
			}

			StringBuilder commandBuilder = new StringBuilder();
			for (byte commandBytes : info.symbology.getHEXCommand()) {
				commandBuilder.append(String.format("%02X ", commandBytes));
			}
			Log.d(TAG_TEST, "【Response】getSymbologySettings : " + info.symbology + " Command = " + commandBuilder);

			int length = info.symbology.getHEXCommand().length;
			Log.d(TAG_TEST, "payload Length : " + payload.length + " byteIndex : " + byteIndex + " length = " + length);
			// Only 0x01 means enabled; any other flag value means disabled. For example, with two
			// 2-byte commands the flags are read at payload[2] and payload[5]. A payload shorter
			// than the list implies throws ArrayIndexOutOfBoundsException.
			boolean isEnable = (payload[byteIndex + length] == 0x01);

			infoArray.add(new SymbologyInfoModel(info.symbology, isEnable));

			// Moves past this entry's command bytes plus its one flag byte. In the example above,
			// byteIndex goes from 0 to 3, then to 6.
			byteIndex += info.symbology.getHEXCommand().length + 1; // Divider
		}

		result.setSymbologyInfoArray(infoArray);

		return result;
	}


	/**
	 * parse Stop Condition
	 * @param payload payload info
	 * @return barcode result
	 */
	private BarcodeResult parseStopCondition(byte[] payload) {
		BarcodeResult result = new BarcodeResult(Status.SUCCESS, Result.UNKNOWN, "Unknown", null);

		// A null payload is read as the reply to a set, which this code treats as turning
		// continuous scan on.
		if (payload == null) {
			result.setMessage("Success set stop conditions.");
			// this response is ON only
			result.setResult(Result.STOP_CONDITIONS_CONTINUOUS_ON);
		}
		else {
			// The cast to byte is needed because a signed payload byte 0xFF is -1 and would never
			// equal the int literal 0xFF (255).
			if (payload[1] == (byte)0xFF) {
				result.setMessage("Continuous Scan On.");
				result.setResult(Result.STOP_CONDITIONS_CONTINUOUS_ON);
			}
			else if (payload[1] == 0x00 ||  // to Factory Default
					payload[1] == 0x01) {  // Set off
				// Any other value of payload[1] leaves SUCCESS with Result.UNKNOWN and the message
				// "Unknown".
				result.setMessage("Continuous Scan Off.");
				result.setResult(Result.STOP_CONDITIONS_CONTINUOUS_OFF);
			}
		}

		return result;
	}


	/**
	 * parse Factory Default
	 * @param payload payload info
	 * @return barcode result
	 */
	private BarcodeResult parseFactoryDefault(byte[] payload) {
		// The payload is not inspected, so this result is fixed.
		BarcodeResult result = new BarcodeResult(Status.SUCCESS, Result.FACTORY_DEFAULT, "Success Factory default.", null);

		return result;
	}


	/** Information */

	/**
	 * parse System Beep
	 * @param payload payload info
	 * @return barcode result
	 */
	private BarcodeResult parseGetSystemBeep(byte[] payload) {
		// The result starts as FAILED with UNKNOWN and stays so when the payload is null.
		BarcodeResult result = new BarcodeResult(Status.FAILED, Result.UNKNOWN, "System beep GET receive response is UNKNOWN.", null);

		if (payload == null) {
			// nothing is default
		}
		else {
			// A first byte of 0x00 marks success; any other first byte gives "System beep GET
			// Failed.".
			if (payload[0] == 0x00 && payload != null) {
				result.setStatus(Status.SUCCESS);

				// Byte 2 equal to the NONE command means the beep is off. Otherwise byte 1 selects
				// the tone through SystemBeep's enum and result mapping.
				if (payload[2] == SystemBeep.NONE.getCommand()) {
					result.setMessage("System beep GET sound status OFF.");
					result.setResult(Result.SYSTEM_BEEP_SOUND_NONE);
				}
				else {
					result.setMessage("System beep GET sound status ON.");
					result.setResult(SystemBeep.getResultObject(SystemBeep.getEnum(payload[1])));
				}
			}
			else {
				result.setStatus(Status.FAILED);
				result.setMessage("System beep GET Failed.");
			}

		}

		return result;
	}

	/**
	 * parse System Beep
	 * @param recData receive data
	 * @param sendData send data
	 * @return barcode result
	 */
	private BarcodeResult parseSetSystemBeep(byte[] recData, byte[] sendData) {
		// Success is judged from the reply's first byte. The beep setting that is reported comes
		// from the sent payload.
		BarcodeResult result = new BarcodeResult(Status.FAILED, Result.UNKNOWN, "Unknown", null);

		if (recData == null) {
			// nothing is default
			result.setMessage("System beep SET receive response is UNKNOWN.");
		}
		else {
			if (recData[0] == 0x00 && recData != null) {
				result.setStatus(Status.SUCCESS);

				// Uses the same rule as the get parse, applied to the request: sent byte 2 equal
				// to NONE means off, otherwise sent byte 1 picks the tone result.
				if (sendData[2] == SystemBeep.NONE.getCommand()) {
					result.setMessage("System beep SET sound status OFF.");
					result.setResult(Result.SYSTEM_BEEP_SOUND_NONE);
				}
				else {
					result.setMessage("System beep SET sound status ON.");
					result.setResult(SystemBeep.getResultObject(SystemBeep.getEnum(sendData[1])));
				}

			}
			else {
				// Fail
				result.setMessage("System beep SET Failed.");
			}
		}

		return result;
	}
}
