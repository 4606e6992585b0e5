/*
 * Manages one connected beacon: it holds the device's slot frames, triggers, feature flags and
 * system info, and sends commands encrypted with a 16-byte AES key over the command
 * characteristic. Callers queue a callback in the FIFO pendingCallbacks and send a command; the
 * device's reply reaches connectionListener.onReceiveData, which selects a branch by the byte at
 * index 2 and completes the callback at the head of the queue. A single timeoutTask posted on one
 * Handler fails that head callback if no reply cancels it first. Sensor queries instead store one
 * sensorCallback guarded by sensorTimeoutTask, and the three-part alarm-time setting uses its own
 * alarmCallbacks queue and alarmTimeoutTask. Slot writes go straight to the config characteristics
 * and then end with updateConnectable, whose reply completes the caller's callback.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.CommandConstants;
import com.melrelix.beaconplus.sdk.constants.ConfigCharacteristics;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorAPModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;
import com.melrelix.beaconplus.sdk.model.SensorMAGModel;
import com.melrelix.beaconplus.sdk.model.SensorPIRModel;
import com.melrelix.beaconplus.sdk.model.SensorSixAxisModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.model.SensorTimeModel;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.VibrationSensorModel;
import com.melrelix.beaconplus.sdk.model.VibrationStatusModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 与连接状态下的设备进行通信
 * 只有在设备连接成功之后才能使用
 */
public class MTConnectionHandler {
	/**
	 * aes key
	 */
	private byte[] aesKey = new byte[16];
	/**
	 * Source of the device address for every characteristic write and the target of
	 * Tools.refreshDeviceCache after successful replies; sendEncrypted sends nothing while it is
	 * null.
	 */
	private BluetoothGatt gatt;

	/**
	 * Set by modifyPassword and resetFactorySetting; timeoutTask and pollCallback clear both
	 * flags, and pollCallback also cancels the timer only while one of them is set.
	 */
	private boolean passwordPending;
	private boolean factoryResetPending;
	private boolean operationPending;
	/**
	 * Set when the reply to the first or second alarm-time command reports status 1, then read by
	 * the reply to the third command. setAlarmTime resets it, so a failure cannot carry over into
	 * the next call.
	 */
	private boolean alarmFailed;
	private SetTriggerListener triggerListener;
	/**
	 * sendEncrypted compares this with ConnectionStateConnected before each write, so commands are
	 * dropped until the connection code sets it.
	 */
	private ConnectState connectState;
	private WriteOTAListener otaListener;
	/**
	 * Set by startOta and cleared by its 25 s timer. The timer reports failure only while this
	 * flag is still set.
	 */
	protected boolean otaInProgress;
	/**
	 * Supplies the protocol version, supported slot types, trigger support, slot count and the
	 * connectable and password flags that several methods below read. It must be assigned before
	 * any of those methods runs.
	 */
	public MTConnectionFeature mTConnectionFeature;
	private PasswordState passwordState;
	public int broadCastRate;
	public Map<String, String> systeminfos = new HashMap<>();
	/**
	 * Indexed by slot number. writeSlotFrame and updateConnectable use get and set by index, so
	 * the list must already hold one entry per slot; updateConnectable reads indexes 0 to 5.
	 */
	public List<MinewFrame> allFrames = new ArrayList<>();
	public List<Integer> allBroadcastRates = new ArrayList<>();
	public Map<String, MinewFrame> connFrames = new HashMap<>();
	/**
	 * Indexed by slot like allFrames. setTriggerCondition replaces an entry with set, so the entry
	 * for the slot must already exist.
	 */
	public LinkedList<Trigger> triggers = new LinkedList<>();

	// callback
	private LinkedList<MTCOperationCallback> pendingCallbacks = new LinkedList<>();
	/**
	 * Separate from pendingCallbacks so that the three alarm-time replies do not consume callbacks
	 * that belong to other commands. setAlarmTime fills it with three entries and the alarm
	 * replies or alarmTimeoutTask empty it.
	 */
	private LinkedList<MTCOperationCallback> alarmCallbacks = new LinkedList<>();

	/**
	 * Created with the no-argument constructor, so it is tied to the Looper of the thread that
	 * builds this object, and every timeout runnable runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Shared by most commands. postDelayed can queue this runnable more than once, and a single
	 * removeCallbacks(timeoutTask) drops every queued post. When it fires, it fails whichever
	 * callback is at the head of pendingCallbacks with code 62008 and clears the pending flags.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			passwordPending = false;
			factoryResetPending = false;
			operationPending = false;
			MTCOperationCallback cb = pendingCallbacks.removeFirst();
			MTException e = new MTException(62008L, "Timeout");
			if (cb != null) {
				cb.onOperation(false, e);
			}
		}
	};
	/**
	 * Reports an MTSensorModel with success false to the current sensorCallback. The replies with
	 * codes 55, 57 and 64 cancel it.
	 */
	private Runnable sensorTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (sensorCallback != null) {
				MTSensorModel sensorModel = new MTSensorModel();
				sensorModel.setSuccess(false);
				sensorCallback.onResult(sensorModel);
			}
		}
	};

	/**
	 * Takes the first queued alarm callback, then clears the other two copies, so the caller is
	 * told about the timeout once rather than three times.
	 */
	private Runnable alarmTimeoutTask = new Runnable() {
		@Override
		public void run() {
			MTCOperationCallback cb = alarmCallbacks.removeFirst();
			alarmCallbacks.clear();
			MTException e = new MTException(62008L, "Timeout");
			if (cb != null) {
				cb.onOperation(false, e);
			}
		}
	};

	/**
	 * Queues the callback before sending, so any reply that arrives is matched with it. The raw
	 * payload is wrapped with command code 19 by Tools.getWriteData. No timer is armed here.
	 */
	private void sendWithCallback(byte[] raw, MTCOperationCallback cb) {
		pendingCallbacks.add(cb);
		byte[] bytes = Tools.getWriteData((byte) 19, raw);
		sendEncrypted(bytes);
	}

	/**
	 * Holds only one slot, so a new inquiry replaces the callback of any inquiry still running.
	 * Replies 55, 57, 60, 62 and 64 deliver their results here.
	 */
	private MTSensorOperateCallback sensorCallback;

	/**
	 * Handed to MTSensorHandler and SlotHandler so that their commands also go through
	 * sendEncrypted, with the same AES key and connection check.
	 */
	MTWriteOperateCallback writeCallback = new MTWriteOperateCallback() {
		@Override
		public void onWrite(byte[] raw) {
			sendEncrypted(raw);
		}
	};
	/**
	 * Each reply is routed by the byte at index 2, and every branch returns, so a reply is handled
	 * by at most one branch. Queue-based replies take the head of pendingCallbacks, so replies
	 * must arrive in the same order as the commands were sent.
	 */
	private MtConnectionHandlerListener connectionListener = new MtConnectionHandlerListener() {
		@Override
		public void onReceiveData(byte[] bytes) {

			// Input shorter than 16 bytes is dropped before any index is read. This keeps every
			// fixed offset used below, the highest being 13, inside the array.
			if (bytes.length < 16) {
				return;
			}

			LogUtils.e("onReceiveData ", "bytes " + Arrays.toString(bytes));

			// This pattern is tested before the branches that check only bytes[1] and bytes[2], so
			// this reply can never reach them.
			if (bytes[0] == 1 && bytes[1] == 2 && bytes[2] == 1) {
				// 此响应不做处理
				return;
			}

			// This is the reply to updateConnectable, and it therefore also completes every
			// writeSlotFrame wrapper. Status 0 means success and 1 means failure with code 62009.
			// Any other status returns without reporting, although the callback has already been
			// dequeued and the timer removed.
			if (bytes[0] == 1 && bytes[1] == 2 && bytes[2] == 21) {
				//设置可连接
				MTCOperationCallback callback = pendingCallbacks.removeFirst();
				handler.removeCallbacks(timeoutTask);
				MTException error;
				if (bytes[3] == 0) {
					//设置可连接成功
					error = null;
					if (callback == null)
						return;
				} else if (bytes[3] == 1) {
					//设置可连接失败
					if (callback == null)
						return;
					error = new MTException(62009L, "Failed");
					callback.onOperation(false, error);
					return;
				} else {
					return;
				}
				callback.onOperation(true, error);
				return;
			}

			// Unlike the connectable branch, bytes[0] is not checked here. Status 0 reports
			// success and any other status reports failure with code 62009.
			if (bytes[1] == 2 && bytes[2] == 20) {
				//删除密码
				MTCOperationCallback callback = pendingCallbacks.removeFirst();
				handler.removeCallbacks(timeoutTask);
				MTException error;
				if (bytes[3] == 0) {
					error = null;
				} else {
					error = new MTException(62009L, "Failed");
					callback.onOperation(false, error);
					return;
				}
				callback.onOperation(true, error);
				return;
			}

			// 温湿度
			if (bytes[2] == 12) {
				// A reply whose second byte is 2 passes null to the sensor handler's callback and
				// clears its operate flag. A reply whose second byte is 9 carries a timestamp and
				// a reading.
				if (bytes[1] == 2) {
					sensorHandler.getOnSensorOperateCallback().onResult(null);
					sensorHandler.setOperate(false);
				} else if (bytes[1] == 9) {
					int date = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
					// The signed byte is the integer part and the unsigned next byte is 1/256ths.
					// For example, 25 and 128 give 25.5, shown as "25.50", and -3 and 64 give -3 +
					// 0.25 = -2.75. The two-decimal string is parsed back into a float before it
					// is stored.
					float orgTem = (float) bytes[7] + ((float) (bytes[8] & 0xff) / 256);
					float orgHumi = (float) bytes[9] + ((float) (bytes[10] & 0xff) / 256);
					String temperature = String.format(Locale.US, "%.2f", orgTem);
					String humidity = String.format(Locale.US, "%.2f", orgHumi);
					// A reply whose date and both values are zero is skipped, as is a reply where
					// either value's integer byte is -128 with a zero fraction byte.
					if (date == 0 && orgTem == 0 && orgHumi == 0)
						return;
					//Temperature和humidity
					if (bytes[7] == -128 && bytes[8] == 0)
						return;
					if (bytes[9] == -128 && bytes[10] == 0)
						return;
					MTSensorModel sensorModel;
					boolean hasHTSensor = false;
					boolean hasTempSensor = false;
					// The loop stops at the first slot type that is HT or temperature-only, so
					// whichever appears first in getSupportedSlots decides the model. If neither
					// type appears, the reading is dropped.
					for (FrameType frameType : mTConnectionFeature.getSupportedSlots()) {
						if (frameType == FrameType.FrameHTSensor) {
							hasHTSensor = true;
							break;
						}
						if (frameType == FrameType.FrameTempSensor) {
							hasTempSensor = true;
							break;
						}
					}
					if (hasHTSensor) {
						SensorHTModel sensorHTModel = new SensorHTModel();
						sensorModel = sensorHTModel;
						sensorHTModel.setDate(date);
						sensorHTModel.setTemperature(Float.parseFloat(temperature));
						sensorHTModel.setHumidity(Float.parseFloat(humidity));
					} else if (hasTempSensor) {
						SensorTempModel sensorTempModel = new SensorTempModel();
						sensorModel = sensorTempModel;
						sensorTempModel.setDate(date);
						sensorTempModel.setTemperature(Float.parseFloat(temperature));
					} else {
						return;
					}
					sensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
				}
				return;
			}

			// 温度
			if (bytes[2] == 51) {
				if (bytes[1] == 2) {
					sensorHandler.getOnSensorOperateCallback().onResult(null);
					sensorHandler.setOperate(false);
				} else if (bytes[1] == 7) {
					// This uses the same layout as the HT reply minus humidity: the date is in
					// bytes 3 to 6, and the temperature is the signed bytes[7] plus bytes[8]/256.
					byte[] dateBytes = Arrays.copyOfRange(bytes, 3, 7);
					int date = Tools.bytesToInt(dateBytes);
					String orgTem = String.format(Locale.US, "%.2f", (float) bytes[7] + ((float) (bytes[8] & 0xff) / 256));
					SensorTempModel sensorTempModel = new SensorTempModel();
					sensorTempModel.setDate(date);
					sensorTempModel.setTemperature(Float.parseFloat(orgTem));
					sensorHandler.getOnSensorOperateCallback().onResult(sensorTempModel);
				}
				return;
			}

			// 六轴传感器
			if (bytes[2] == 42) {
				LogUtils.e("onReceiveData ", "SIX_AXIS " + Arrays.toString(bytes));
				if (bytes[1] == 2) {
					sensorHandler.getOnSensorOperateCallback().onResult(null);
					sensorHandler.setOperate(false);
				} else if (bytes[1] == 12) {
					// The date starts at offset 4 here rather than 3, because bytes[3] selects
					// which set of axes the reply fills.
					int date = Tools.bytesToInt(Arrays.copyOfRange(bytes, 4, 8));
					SensorSixAxisModel sensorSixAxisModel = new SensorSixAxisModel();
					// A selector of -84 fills the A axes and -34 fills the D axes. Any other
					// selector sends a model that holds only the date.
					if (bytes[3] == -84) {

						double aX = (double) bytes[8] + ((double) (bytes[9] & 0xff) / 256.0);
						double aY = (double) bytes[10] + ((double) (bytes[11] & 0xff) / 256.0);
						double aZ = (double) bytes[12] + ((double) (bytes[13] & 0xff) / 256.0);

						// The cast truncates toward zero, so -128 plus a nonzero fraction, such as
						// -127.5, becomes -127. All three axes therefore match only when each
						// integer byte is -128 and each fraction byte is 0, and in that case they
						// are replaced with Double.MIN_VALUE.
						if ((int) aX == -128 && (int) aY == -128 && (int) aZ == -128) {
							aX = Double.MIN_VALUE;
							aY = Double.MIN_VALUE;
							aZ = Double.MIN_VALUE;
						}

						sensorSixAxisModel.setA_XAxis(aX);
						sensorSixAxisModel.setA_YAxis(aY);
						sensorSixAxisModel.setA_ZAxis(aZ);
					} else if (bytes[3] == -34) {
						double dX = (double) bytes[8] + ((double) (bytes[9] & 0xff) / 256.0);
						double dY = (double) bytes[10] + ((double) (bytes[11] & 0xff) / 256.0);
						double dZ = (double) bytes[12] + ((double) (bytes[13] & 0xff) / 256.0);

						if ((int) dX == -128 && (int) dY == -128 && (int) dZ == -128) {
							dX = Double.MIN_VALUE;
							dY = Double.MIN_VALUE;
							dZ = Double.MIN_VALUE;
						}

						// Each D axis is divided by 57.3 before it is stored. For example, a raw
						// value of 2.5 (bytes 2 and 128) gives about 0.0436.
						sensorSixAxisModel.setD_XAxis(dX / 57.3);
						sensorSixAxisModel.setD_YAxis(dY / 57.3);
						sensorSixAxisModel.setD_ZAxis(dZ / 57.3);
					}
					sensorSixAxisModel.setDate(date);
					sensorHandler.getOnSensorOperateCallback().onResult(sensorSixAxisModel);
				}
				return;
			}

			// 磁力计传感器
			if (bytes[2] == 45) {
				if (bytes[1] == 2) {
					sensorHandler.getOnSensorOperateCallback().onResult(null);
					sensorHandler.setOperate(false);
				} else if (bytes[1] == 11) {
					int date = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));

					SensorMAGModel sensorMAGModel = new SensorMAGModel();
					double mX = (double) bytes[7] + ((double) (bytes[8] & 0xff) / 256.0);
					double mY = (double) bytes[9] + ((double) (bytes[10] & 0xff) / 256.0);
					double mZ = (double) bytes[11] + ((double) (bytes[12] & 0xff) / 256.0);

					if ((int) mX == -128 && (int) mY == -128 && (int) mZ == -128) {
						mX = Double.MIN_VALUE;
						mY = Double.MIN_VALUE;
						mZ = Double.MIN_VALUE;
					}
					sensorMAGModel.setDate(date);
					// The decoded values are multiplied by 10. For example, 1 and 64 decode to
					// 1.25 and are stored as 12.5. The Double.MIN_VALUE placeholder stays a tiny
					// positive number after scaling.
					sensorMAGModel.setXAxis(mX * 10);
					sensorMAGModel.setYAxis(mY * 10);
					sensorMAGModel.setZAxis(mZ * 10);
					sensorHandler.getOnSensorOperateCallback().onResult(sensorMAGModel);
				}
				return;
			}

			// 气压传感器
			if (bytes[2] == 48) {
				if (bytes[1] == 2) {
					sensorHandler.getOnSensorOperateCallback().onResult(null);
					sensorHandler.setOperate(false);
				} else if (bytes[1] == 9) {
					int date = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
					// Two bytes give the unsigned whole part and two bytes give a 1/65536
					// fraction, both read through their hex strings. For example, 03 E8 and 80 00
					// give 1000 + 32768/65536 = 1000.5.
					String wholeHex = Tools.bytesToHexString(Arrays.copyOfRange(bytes, 7, 9));
					String fractionHex = Tools.bytesToHexString(Arrays.copyOfRange(bytes, 9, 11));

					int whole = Integer.parseInt(wholeHex, 16);
					int fraction = Integer.parseInt(fractionHex, 16);

					double pressure = whole + fraction / 65536.0;

					SensorAPModel sensorAPModel = new SensorAPModel();
					sensorAPModel.setPressure(pressure);
					sensorAPModel.setDate(date);
					sensorHandler.getOnSensorOperateCallback().onResult(sensorAPModel);
				}
				return;
			}

			if (bytes[2] == 25 || bytes[2] == 43 || bytes[2] == 46 || bytes[2] == 49) {
				// Big-endian unsigned 16-bit value. For example, bytes 0x01 and 0x2C give 300.
				// This branch only logs the value and completes no callback.
				int count = ((bytes[3] & 0xff) << 8) | (bytes[4] & 0xff);
				LogUtils.e("count", Tools.bytesToHexString(bytes));
				LogUtils.e("count", count + "");
				return;
			}

			// Status 0 refreshes the GATT cache before reporting success. Status 1 reports failure
			// with code 62009. Any other status returns without reporting.
			if (bytes[2] == 27) {
				//关机
				MTCOperationCallback cb = pendingCallbacks.removeFirst();
				handler.removeCallbacks(timeoutTask);
				MTException error;
				if (bytes[3] == 0) {
					LogUtils.e("关机成功");
					error = null;
				} else if (bytes[3] == 1) {
					LogUtils.e("关机失败");
					error = new MTException(62009L, "Failed");
					cb.onOperation(false, error);
					return;
				} else {
					return;
				}
				Tools.refreshDeviceCache(gatt);
				cb.onOperation(true, error);
				return;
			}

			// This reply goes to the listener stored by setTriggerCondition rather than to the
			// queue, and no timer guards it. Status 0 means success and anything else means
			// failure.
			if (bytes[2] == 23) {
				//设置触发条件
				MTException error;
				if (bytes[3] == 0) {
					error = null;
				} else {
					error = new MTException(62009L, "Failed");
					triggerListener.onSetTrigger(false, error);
					return;
				}
				triggerListener.onSetTrigger(true, error);
				return;
			}

			if (bytes[2] == 41) {
				// LineBeacon 密钥写入结果
				if (bytes[1] == 0x03) {
					// Only replies whose second byte is 3 are handled. bytes[3] picks the key
					// callback from the slot handler (0 for HWIDAndVendorKey, 2 for LotKey), and
					// bytes[4] reports success on 0 and failure on 1. Any other status calls
					// nothing.
					MTCOperationCallback cb;
					if (bytes[3] == 0) {
						cb = slotHandler.getLineBeaconCallbacks().get(LineBeaconEnum.HWIDAndVendorKey);
					} else if (bytes[3] == 2) {
						cb = slotHandler.getLineBeaconCallbacks().get(LineBeaconEnum.LotKey);
					} else {
						return;
					}
					if (bytes[4] == 0) {
						cb.onOperation(true, null);
					} else if (bytes[4] == 1) {
						cb.onOperation(false, null);
					}
				}
				return;
			}

			// Completes inquireVibrationSensitivity with the raw state byte and cancels its timer.
			// The reply to code 57 below does the same for inquireVibrationsensorStatus.
			if (bytes[2] == 55) {//获取震动灵敏度
				VibrationSensorModel vibrationSensorModel = new VibrationSensorModel();
				vibrationSensorModel.setVibrationState(bytes[3]);
				vibrationSensorModel.setSuccess(true);
				sensorCallback.onResult(vibrationSensorModel);
				handler.removeCallbacks(sensorTimeoutTask);
				return;
			}

			if (bytes[2] == 57) {//获取震动传感器开关
				VibrationStatusModel vibrationStatusModel = new VibrationStatusModel();
				vibrationStatusModel.setVibrationStatus(bytes[3]);
				vibrationStatusModel.setSuccess(true);
				sensorCallback.onResult(vibrationStatusModel);
				handler.removeCallbacks(sensorTimeoutTask);
				return;
			}

			if (bytes[2] == 34) {
				//PIR传感器
				int time = Tools.bytesToInt2(Arrays.copyOfRange(bytes, 4, 6));
				boolean repeatTrigger = bytes[3] == 1;
				SensorPIRModel sensorPIRModel = new SensorPIRModel();
				sensorPIRModel.setTime(time);
				sensorPIRModel.setRepeatTrigger(repeatTrigger);
				sensorHandler.getOnSensorOperateCallback().onResult(sensorPIRModel);
				sensorHandler.setOperate(false);
				return;
			}

			// Reports a plain success model to the sensor handler's callback and clears its
			// operate flag without reading a status byte.
			if (bytes[2] == 33) {
				MTSensorModel sensorModel = new MTSensorModel();
				sensorModel.setSuccess(true);
				sensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
				sensorHandler.setOperate(false);
				return;
			}

			// 传感器时间
			if (bytes[2] == 60) {

				SensorTimeModel sensorTimeModel = new SensorTimeModel();
				sensorTimeModel.setSuccess(true);

				byte sw = bytes[3];

				byte[] startTimeSecsBytes = Arrays.copyOfRange(bytes, 4, 8);
				int startTimeSecs = Tools.bytesToInt(startTimeSecsBytes);
				byte[] endTimeSecsBytes = Arrays.copyOfRange(bytes, 8, 12);
				int endTimeSecs = Tools.bytesToInt(endTimeSecsBytes);

				// The start and end are seconds since midnight, split into hours and minutes, and
				// leftover seconds are dropped. For example, 30600 gives 8 h and 1800 s, which is
				// 8:30. This reply does not cancel sensorTimeoutTask; only the reply for the third
				// interval does.
				int startHour = startTimeSecs / 3600;
				int startMinute = (startTimeSecs % 3600) / 60;
				int endHour = endTimeSecs / 3600;
				int endMinute = (endTimeSecs % 3600) / 60;

				sensorTimeModel.setStartTime(startHour, startMinute);
				sensorTimeModel.setEndTime(endHour, endMinute);
				sensorTimeModel.setTimeSwitch(sw);
				sensorTimeModel.setTimeInterval(1);
				LogUtils.e("liuliu", "查询的时间1 " + Arrays.toString(bytes));
				if (sensorCallback == null)
					return;
				sensorCallback.onResult(sensorTimeModel);
				return;
			}
			// This is the second of the three replies to inquireAlarmTime and is tagged as
			// interval 2. It also leaves the sensor timer running.
			if (bytes[2] == 62) {
				SensorTimeModel sensorTimeModel = new SensorTimeModel();
				sensorTimeModel.setSuccess(true);

				byte sw = bytes[3];

				byte[] startTimeSecsBytes = Arrays.copyOfRange(bytes, 4, 8);
				int startTimeSecs = Tools.bytesToInt(startTimeSecsBytes);
				byte[] endTimeSecsBytes = Arrays.copyOfRange(bytes, 8, 12);
				int endTimeSecs = Tools.bytesToInt(endTimeSecsBytes);

				int startHour = startTimeSecs / 3600;
				int startMinute = (startTimeSecs % 3600) / 60;
				int endHour = endTimeSecs / 3600;
				int endMinute = (endTimeSecs % 3600) / 60;

				sensorTimeModel.setStartTime(startHour, startMinute);
				sensorTimeModel.setEndTime(endHour, endMinute);
				sensorTimeModel.setTimeSwitch(sw);
				sensorTimeModel.setTimeInterval(2);
				LogUtils.e("liuliu", "查询的时间2 " + Arrays.toString(bytes));
				if (sensorCallback == null)
					return;
				sensorCallback.onResult(sensorTimeModel);
				return;

			}
			// The third reply cancels the 6 s sensor timer, so a caller of inquireAlarmTime
			// receives up to three results and hears a timeout only if this reply does not arrive.
			if (bytes[2] == 64) {
				handler.removeCallbacks(sensorTimeoutTask);
				SensorTimeModel sensorTimeModel = new SensorTimeModel();
				sensorTimeModel.setSuccess(true);

				byte sw = bytes[3];

				byte[] startTimeSecsBytes = Arrays.copyOfRange(bytes, 4, 8);
				int startTimeSecs = Tools.bytesToInt(startTimeSecsBytes);
				byte[] endTimeSecsBytes = Arrays.copyOfRange(bytes, 8, 12);
				int endTimeSecs = Tools.bytesToInt(endTimeSecsBytes);

				int startHour = startTimeSecs / 3600;
				int startMinute = (startTimeSecs % 3600) / 60;
				int endHour = endTimeSecs / 3600;
				int endMinute = (endTimeSecs % 3600) / 60;

				sensorTimeModel.setStartTime(startHour, startMinute);
				sensorTimeModel.setEndTime(endHour, endMinute);
				sensorTimeModel.setTimeSwitch(sw);
				sensorTimeModel.setTimeInterval(3);
				LogUtils.e("liuliu", "查询的时间3 " + Arrays.toString(bytes));
				if (sensorCallback == null)
					return;
				sensorCallback.onResult(sensorTimeModel);
				return;
			}

			// This is the shared reply to setVibrationSensitivity (54) and
			// setVibrationsensorStatus (56). On success the GATT cache is refreshed before the
			// callback runs.
			if (bytes[2] == 56 || bytes[2] == 54) {
				//设置震动传感器开关或震动灵敏度
				MTCOperationCallback callback = pendingCallbacks.removeFirst();
				handler.removeCallbacks(timeoutTask);
				MTException error;
				if (bytes[3] == 0) {
					error = null;
				} else if (bytes[3] == 1) {
					error = new MTException(62009L, "Failed");
					callback.onOperation(false, error);
					return;
				} else {
					return;
				}
				Tools.refreshDeviceCache(gatt);
				callback.onOperation(true, error);
				return;
			}

			if (bytes[2] == 58) {//设置传感器时间
				// The size check lets a stray reply to a sensor-time command pass without
				// dequeuing from an empty queue.
				if (pendingCallbacks.size() == 0)
					return;
				MTCOperationCallback callback = pendingCallbacks.removeFirst();
				handler.removeCallbacks(timeoutTask);
				LogUtils.e("liuliu", "SET_SENSOR_TIME " + Arrays.toString(bytes));
				MTException error;
				if (bytes[3] == 0) {
					error = null;
				} else if (bytes[3] == 1) {
					error = new MTException(62009L, "Failed");
					callback.onOperation(false, error);
					return;
				} else {
					return;
				}
				Tools.refreshDeviceCache(gatt);
				callback.onOperation(true, error);
				return;
			}

			if (bytes[2] == 59) {//设置报警时间1
				// Consumes one of the three queued alarm callbacks without calling it. A failure
				// is only recorded in alarmFailed, and the reply to the third command reports the
				// combined result.
				MTCOperationCallback cb = alarmCallbacks.removeFirst();
				LogUtils.e("liuliu", "SET_ALARM_TIME 1 " + Arrays.toString(bytes));
				MTException error;
				if (bytes[3] == 0) {
					error = null;
					Tools.refreshDeviceCache(gatt);
				} else if (bytes[3] == 1) {
					error = new MTException(62009L, "Failed");
					alarmFailed = true;
					return;
				} else {
					return;
				}
				return;
			}

			if (bytes[2] == 61) {//设置报警时间2
				// This is the second alarm-time reply and behaves like the first. Only its success
				// path refreshes the cache after the status checks.
				MTCOperationCallback cb = alarmCallbacks.removeFirst();
				LogUtils.e("liuliu", "SET_ALARM_TIME 2 " + Arrays.toString(bytes));
				MTException error;
				if (bytes[3] == 0) {
					error = null;
				} else if (bytes[3] == 1) {
					error = new MTException(62009L, "Failed");
					alarmFailed = true;
					return;
				} else {
					return;
				}

				Tools.refreshDeviceCache(gatt);
				return;

			}

			if (bytes[2] == 63) {//设置报警时间3
				MTCOperationCallback cb = alarmCallbacks.removeFirst();
				// This is the last of the three replies, so it cancels the 8 s alarm timer and
				// reports to the caller once.
				handler.removeCallbacks(alarmTimeoutTask);
				LogUtils.e("liuliu", "SET_ALARM_TIME 3 " + Arrays.toString(bytes));
				MTException error;
				// For example, if the first reply failed but this one reports status 0,
				// alarmFailed sends the result to the failure branch. The callback then gets code
				// 62009 even though this command succeeded.
				if (bytes[3] == 0 && !alarmFailed) {
					error = null;
				} else if (bytes[3] == 1 || alarmFailed) {
					error = new MTException(62009L, "Failed");
					cb.onOperation(false, error);
					return;
				} else {
					return;
				}

				Tools.refreshDeviceCache(gatt);
				cb.onOperation(true, error);
				return;
			}

			if (bytes[2] == 65) {//设置广播周期
				// Completes setBroadcastRate. No timer is cancelled here because setBroadcastRate
				// arms none. On success the cache is refreshed before the callback runs.
				MTCOperationCallback callback = pendingCallbacks.removeFirst();
				MTException error;
				if (bytes[3] == 0) {
					error = null;
				} else if (bytes[3] == 1) {
					error = new MTException(62009L, "Failed");
					callback.onOperation(false, error);
					return;
				} else
					return;
				Tools.refreshDeviceCache(gatt);
				callback.onOperation(true, error);
			}
		}

		// This body is empty, so when sendEncrypted reports a failed write through it, no caller
		// is told. An operation that armed a timer then ends through that timer.
		@Override
		public void onWriteData(boolean b) {
		}
	};
	/**
	 * Field initializers run in textual order, so writeCallback is already assigned when the two
	 * handlers are built here.
	 */
	private final MTSensorHandler sensorHandler = new MTSensorHandler(writeCallback);

	public MTSensorHandler getMtSensorHandler() {
		return sensorHandler;
	}

	private SlotHandler slotHandler = new SlotHandler(writeCallback);

	public SlotHandler getMtSlotHandler() {
		return slotHandler;
	}

	/**
	 * The state is derived from the connection feature rather than from the passwordState field,
	 * so it reflects whatever setPasswordState last stored there.
	 */
	public PasswordState getPasswordState() {
		if (mTConnectionFeature.isPasswordRequired()) {
			return PasswordState.PASSWORD_REQUIRE;
		} else {
			return PasswordState.PASSWORD_NO;
		}
	}

	protected MtConnectionHandlerListener getConnectionListener() {
		return connectionListener;
	}

	protected BluetoothGatt getGatt() {
		return gatt;
	}

	protected WriteOTAListener getOtaListener() {
		return otaListener;
	}

	/**
	 * 发送 OTA 指令，25 秒内未完成则回调失败。
	 */
	protected void startOta(Context context, WriteOTAListener listener) {
		this.otaListener = listener;
		// Arms a 25 s timer that clears otaInProgress and reports failure, then sends OTA_COMMAND
		// followed by 12 random bytes. The timer is its own runnable, so
		// removeCallbacks(timeoutTask) does not affect it; it reports nothing once otaInProgress is cleared.
		otaInProgress = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!otaInProgress)
					return;
				otaInProgress = false;
				MTConnectionHandler.this.otaListener.onWriteOTA(false);
			}
		}, 25000);
		byte[] rand = Tools.ranDomBytes(12);
		sendEncrypted(Tools.byteMerger(CommandConstants.OTA_COMMAND, rand));
	}

	protected void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	protected void setConnectState(ConnectState connectState) {
		this.connectState = connectState;
	}

	/**
	 * Cancels timeoutTask only while a password or factory-reset operation is pending, then hands
	 * the head callback to the caller. Any other operation's timer stays armed.
	 */
	protected MTCOperationCallback pollCallback() {
		if (passwordPending || factoryResetPending) {
			passwordPending = false;
			factoryResetPending = false;
			handler.removeCallbacks(timeoutTask);
		}
		return pendingCallbacks.removeFirst();
	}

	protected byte[] getAesKey() {
		return aesKey;
	}

	/**
	 * Copies into the existing 16-byte array instead of replacing it. A shorter key leaves the
	 * remaining bytes as they were, and the key must not be longer than 16 bytes.
	 */
	protected void setAesKey(byte[] aesKey) {
		for (int i = 0; i < aesKey.length; i++) {
			this.aesKey[i] = aesKey[i];
		}
	}

	/**
	 * Overwrites bytes 8 to 15 with the first eight bytes of originKey and keeps bytes 0 to 7, so
	 * originKey needs at least eight bytes.
	 */
	protected void setAesKeyUpperHalf(byte[] originKey) {
		for (int i = 8; i < this.aesKey.length; i++) {
			this.aesKey[i] = originKey[i - 8];
		}
	}

	/**
	 * Every command in this class is AES-encrypted with the current aesKey and written to the
	 * command characteristic. An encryption or write exception is printed and reported through
	 * onWriteData(false).
	 */
	private void sendEncrypted(byte[] bytes) {
		if (gatt != null && connectState == ConnectState.ConnectionStateConnected) {
			try {
				byte[] encrypted = AESTools.encrypt(aesKey, bytes);
				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
						CommandConstants.COMMAND_SERVICE, CommandConstants.COMMAND_CHARACTERISTIC, encrypted);
			} catch (Exception e) {
				e.printStackTrace();
				if (connectionListener != null) {
					connectionListener.onWriteData(false);
				}
			}
		} else {
			if (connectionListener != null) {
				connectionListener.onWriteData(false);
			}
		}
	}

	/**
	 * 修改连接密码。
	 *
	 * @param newPassword 新密码
	 * @param mtcOpCb     修改结果回调
	 */
	public void modifyPassword(String newPassword, MTCOperationCallback mtcOpCb) {
		// This uses the same command code, 19, as sendWithCallback. The callback is queued before
		// the 5 s timer and the send, so that a quick reply or a timeout finds it at the head.
		pendingCallbacks.add(mtcOpCb);
		passwordPending = true;
		handler.postDelayed(timeoutTask, 5000);
		byte[] bytes = Tools.getWriteData((byte) 19, newPassword.getBytes());
		sendEncrypted(bytes);
	}

	/**
	 * 设置广播周期。
	 *
	 * @param rate
	 * @param mtcOpCb
	 */
	public void setBroadcastRate(int rate, MTCOperationCallback mtcOpCb) {
		pendingCallbacks.add(mtcOpCb);
		// The value goes through its hex string and back, so it is unchanged: for example, 5 gives
		// "5" and then 5. It must be between 0 and 127, because a larger or negative value gives a
		// hex string that Byte.valueOf rejects with NumberFormatException.
		byte[] rateBytes = new byte[]{Byte.valueOf(Integer.toHexString(rate), 16).byteValue()};
		byte[] bytes = Tools.getWriteData((byte) 65, rateBytes);
		sendEncrypted(bytes);
	}

	/**
	 * 设置触发条件
	 *
	 * @param trigger
	 */
	public void setTriggerCondition(Trigger trigger, SetTriggerListener listener) {
		this.triggerListener = listener;
		// The trigger is stored locally before the send, so triggers holds the new value even if
		// the device later reports failure.
		triggers.set(trigger.getCurSlot(), trigger);
		byte[] b = buildTriggerData(trigger);
		byte[] bytes = Tools.getWriteData((byte) 23, b);
		sendEncrypted(bytes);
	}

	/**
	 * Builds the payload as the slot number, a type code, the condition bytes from
	 * Tools.intToBytes and, for protocol version above 4, four advertising bytes. A type with no
	 * case leaves the type byte at 0, the same code as MOTION_DETECT.
	 */
	private byte[] buildTriggerData(Trigger trigger) {

		byte[] header;

		int mSlot = trigger.getCurSlot();
		TriggerType triggerType = trigger.getTriggerType();
		int mCondition = trigger.getCondition();

		header = new byte[2];
		header[0] = (byte) mSlot;
		switch (triggerType) {
			case MOTION_DETECT:
				header[1] = 0;
				break;
			case TEMPERATURE_ABOVE_ALARM:
				header[1] = 1;
				break;
			case TEMPERATURE_BELOW_ALARM:
				header[1] = 2;
				break;
			case HUMIDITY_ABOVE_ALRM:
				header[1] = 3;
				break;
			case HUMIDITY_BELOW_ALRM:
				header[1] = 4;
				break;
			case LIGHT_ABOVE_ALRM:
				header[1] = 5;
				break;
			case LIGHT_BELOW_ALARM:
				header[1] = 11;
				break;
			case BTN_PUSH_EVT:
				header[1] = 6;
				break;
			case BTN_RELEASE_EVT:
				header[1] = 7;
				break;
			case BTN_STAP_EVT:
				header[1] = 8;
				break;
			case BTN_DTAP_EVT:
				header[1] = 9;
				break;
			case BTN_TTAP_EVT:
				header[1] = 10;
				break;
			case FORCE_ABOVE_ALRM:
				header[1] = 12;
				break;
			case FORCE_BELOW_ALRM:
				header[1] = 13;
				break;
			case PIR_DETECT:
				header[1] = 14;
				break;
			case TVOC_ABOVE_ALARM:
				header[1] = 15;
				break;
			case TVOC_BELOW_ALARM:
				header[1] = 16;
				break;
			case VIBRATION_DETECT:
				header[1] = 17;
				break;
			case TRIGGER_SRC_NONE:
				header[1] = (byte) 0XFF;
				break;
			default:
				break;

		}

		byte[] condition = Tools.intToBytes(mCondition);
		byte[] advSettings = new byte[0];
		// The advertising interval is sent low byte first. For example, 1000 (0x03E8) gives E8 03,
		// followed by the radio tx power byte and 0 for always advertising or 1 otherwise.
		if (mTConnectionFeature.getVersion().getValue() > 4) {
			advSettings = new byte[4];
			int advInt = trigger.getAdvInterval();
			advSettings[0] = (byte) (advInt & 0xff);
			advSettings[1] = (byte) (advInt >> 8 & 0xff);
			advSettings[2] = (byte) trigger.getRadioTxpower();
			advSettings[3] = (byte) (trigger.isAlwaysAdvertising() ? 0 : 1);
		}
		byte[] mBytes;
		if (mTConnectionFeature.getVersion().getValue() > 4) {
			mBytes = Tools.byteMerger(header, condition);
			mBytes = Tools.byteMerger(mBytes, advSettings);
		} else {
			mBytes = Tools.byteMerger(header, condition);
		}

		return mBytes;
	}

	/**
	 * 设置可连接。
	 *
	 * @param value   YES OR NO
	 * @param mtcOpCb
	 */
	public void updateConnectable(Connectable value, MTCOperationCallback mtcOpCb) {
		// The callback is queued and a 3 s timer is armed before the payload is built. The command
		// is CONNECTABLE_COMMAND followed by 13 random bytes, and positions 3 to 14 are then
		// overwritten with six slot/code pairs.
		pendingCallbacks.add(mtcOpCb);
		handler.postDelayed(timeoutTask, 3000);
		byte[] rand = Tools.ranDomBytes(13);
		byte[] rawData = Tools.byteMerger(CommandConstants.CONNECTABLE_COMMAND, rand);
		Version version = mTConnectionFeature.getVersion();

		switch (value) {
			case CONNECTABLE_YES:
				mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);
				// This finds the non-empty slot with the smallest nonzero advertising interval
				// below 50000. For example, intervals 0, 1000 and 500 select the slot with 500. If
				// no frame qualifies, minSlot stays -1.
				int minAdvInterval = 50000;
				int minSlot = -1;
				// With version 4 or later and trigger support, a slot qualifies only if its
				// trigger is TRIGGER_SRC_NONE or always advertises. The slot count then comes from
				// getSlotAtitude rather than from the size of allFrames.
				if (version.getValue() >= 4 && mTConnectionFeature.supportTriggers.size() > 0) {
					for (int i = 0; i < mTConnectionFeature.getSlotAtitude(); i++) {
						if (!(allFrames.get(i).getFrameType() == FrameType.FrameNone)) {
							Trigger trigger = triggers.get(i);
							if (trigger.getTriggerType() == TriggerType.TRIGGER_SRC_NONE || trigger.isAlwaysAdvertising()) {
								int advInterval = allFrames.get(i).getAdvInterval();
								if (advInterval != 0 &&
										advInterval < minAdvInterval &&
										!(allFrames.get(i).getFrameType() == FrameType.FrameNone)) {
									minAdvInterval = advInterval;
									minSlot = allFrames.get(i).getCurSlot();
								}
							}
						}
					}
				} else {
					for (MinewFrame frame : allFrames) {
						int advInterval = frame.getAdvInterval();
						if (advInterval != 0 && advInterval < minAdvInterval && !(frame.getFrameType()
								== FrameType.FrameNone)) {
							minAdvInterval = advInterval;
							minSlot = frame.getCurSlot();
						}
					}
				}
				int broadcastRate;
				int i = 0;
				// c takes the values 4, 6, up to 14, so the pairs sit at indexes 3/4, 5/6 and so
				// on up to 13/14, with slot indexes 0 to 5. allFrames is read for those six slots
				// only when minSlot was found.
				for (int c = 4; c < 15; c = c + 2) {
					rawData[c - 1] = (byte) i;
					if (minSlot == -1) {
						rawData[c] = 0;
					} else {
						broadcastRate = allFrames.get(i).getBroadcastRate();
						// The selected slot gets code 6 if its broadcast rate is 1 and 0
						// otherwise. Every other slot gets 10 if its rate is 1 and 3 otherwise.
						// With no selected slot, every code is 0.
						if (i == minSlot) {
							if (broadcastRate == 1) {
								rawData[c] = 6;
							} else {
								rawData[c] = 0;
							}
						} else {
							if (broadcastRate == 1) {
								rawData[c] = 10;
							} else {
								rawData[c] = 3;
							}
						}
					}
					i++;
				}

				sendEncrypted(rawData);
				break;
			case CONNECTABLE_NO:
				int j = 0;
				mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);
				int c = 4;
				// Making the device non-connectable always fills all six pairs from each slot's
				// broadcast rate, 10 or 3, so allFrames must hold at least six entries.
				while (c < 15) {
					rawData[c - 1] = (byte) j;
					broadcastRate = allFrames.get(j).getBroadcastRate();
					if (broadcastRate == 1) {
						rawData[c] = 10;
					} else {
						rawData[c] = 3;
					}
					c = c + 2;
					j++;
				}
				sendEncrypted(rawData);
			default:
				break;

		}
	}

	/**
	 * 设置密码状态。
	 *
	 * @param passwordState
	 */
	public void setPasswordState(PasswordState passwordState) {
		// Only the local feature flag changes here and no command is sent to the device.
		// getPasswordState later reads that flag.
		switch (passwordState) {
			case PASSWORD_REQUIRE:
				mTConnectionFeature.setPasswordRequired(true);
				break;
			case PASSWORD_NO:
				mTConnectionFeature.setPasswordRequired(false);
				break;
			default:
				break;
		}
		this.passwordState = passwordState;
	}

	/**
	 * 删除密码。
	 *
	 * @param mtcOpCb
	 */
	public void removePassword(MTCOperationCallback mtcOpCb) {
		// Sends command code 20 with a single zero byte. The reply branch that checks only
		// bytes[1] and bytes[2] completes this callback, or the 5 s timer fails it.
		pendingCallbacks.add(mtcOpCb);
		handler.postDelayed(timeoutTask, 5000);
		byte[] bytes = Tools.getWriteData((byte) 20, new byte[]{0x00});
		sendEncrypted(bytes);
	}

	/**
	 * 向设备写入一个slot数据。
	 *
	 * @param newFrame
	 * @param mCurSlot
	 * @param mtcOpCb
	 */
	public void writeSlotFrame(MinewFrame newFrame, int mCurSlot, final MTCOperationCallback mtcOpCb) {

		// The frame is stored in allFrames before validation, so a frame that fails checkWriteData
		// still replaces the slot's local entry.
		newFrame.setCurSlot(mCurSlot);
		allFrames.set(mCurSlot, newFrame);

		switch (newFrame.getFrameType()) {
			case FrameURL:

				allFrames.set(mCurSlot, newFrame);
				UrlFrame urlFrame = (UrlFrame) newFrame;
				if (urlFrame.checkWriteData()) {

					byte[] preData = FrameUtils.buildNewUrlSlotData(urlFrame.getUrlString());
					byte[][] data = FrameUtils.buildMultiPackageSlotData(preData, (byte) 0x10, (byte) 0xFF);

					// ACTIVE_SLOT is written first so that the tx parameters and slot data written
					// next apply to that slot. The URL payload is split into several packages,
					// which are written in order.
					BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
							ConfigCharacteristics.ACTIVE_SLOT, new byte[]{(byte) mCurSlot});
					writeFrameTxParams(urlFrame);

					for (int i = 0; i < data.length; i++) {
						LogUtils.e("tag", Tools.bytesToHexString(data[i]));
						BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
								ConfigCharacteristics.ADV_SLOT_DATA, data[i]);
					}

					Connectable connectable = mTConnectionFeature.getConnectable();
					// This wrapper is what updateConnectable queues. When the connectable reply
					// arrives, it removes every pending timeoutTask post and maps the result to
					// success or failure with code 62009. A null caller callback is skipped.
					MTCOperationCallback callback = new MTCOperationCallback() {
						@Override
						public void onOperation(boolean success, MTException error) {

							handler.removeCallbacks(timeoutTask);
							if (mtcOpCb != null) {

								boolean s;
								MTException e;
								if (success) {
									s = true;
									e = null;
								} else {
									s = false;
									e = new MTException(62009L,
											"Failed");
								}

								mtcOpCb.onOperation(s, e);
							}
						}
					};
					// Writing the slot ends by re-sending the current connectable setting, so the
					// reply to that command is what completes the write. updateConnectable has
					// already armed its own 3 s timer, and this adds a second post of the same
					// runnable; the first to fire fails the wrapper.
					updateConnectable(connectable, callback);
					handler.postDelayed(timeoutTask, 5000);
					return;
				} else {
					MTException error = new MTException(62009L, "Failed");
					// Invalid data fails the call immediately and writes nothing to the device.
					// This path calls mtcOpCb directly, with no null check.
					mtcOpCb.onOperation(false, error);
				}

				break;
			case FrameiBeacon:

				IBeaconFrame iBeaconFrame = (IBeaconFrame) newFrame;
				if (iBeaconFrame.checkWriteData()) {
					byte[][] data =
							FrameUtils.buildNewiBeaconSlotData(iBeaconFrame.getUuid(), iBeaconFrame.getMajor(),
									iBeaconFrame.getMinor(), iBeaconFrame.getAdvtxPower());
					LogUtils.e("tag", Tools.bytesToHexString(data[0]));
					LogUtils.e("tag", Tools.bytesToHexString(data[1]));
					BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
							ConfigCharacteristics.ACTIVE_SLOT, new byte[]{(byte) mCurSlot});
					writeFrameTxParams(iBeaconFrame);

					BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
							ConfigCharacteristics.ADV_SLOT_DATA, data[0]);
					BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
							ConfigCharacteristics.ADV_SLOT_DATA, data[1]);

					Connectable connectable = mTConnectionFeature.getConnectable();
					MTCOperationCallback callback = new MTCOperationCallback() {
						@Override
						public void onOperation(boolean success, MTException error) {

							handler.removeCallbacks(timeoutTask);
							if (mtcOpCb != null) {

								boolean s;
								MTException e;
								if (success) {
									s = true;
									e = null;
								} else {
									s = false;
									e = new MTException(62009L,
											"Failed");
								}

								mtcOpCb.onOperation(s, e);
							}
						}
					};
					updateConnectable(connectable, callback);
					// 150000000 ms is about 41.7 hours, so the 3 s timer armed inside
					// updateConnectable is the one that fails this write if no reply comes.
					handler.postDelayed(timeoutTask, 150000000L);
					return;
				} else {
					MTException error = new MTException(62009L, "Failed");
					mtcOpCb.onOperation(false, error);
				}
				break;

			case FrameLineBeacon:

				LineBeaconFrame lineBeaconFrame = (LineBeaconFrame) newFrame;
				// The LineBeacon path has no checkWriteData step and always writes the dynamic
				// slot data for its frame type.
				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
						ConfigCharacteristics.ACTIVE_SLOT, new byte[]{(byte) mCurSlot});
				writeFrameTxParams(lineBeaconFrame);
				byte[] lineBeaconData = FrameUtils.buildNewDynamicSlotData(lineBeaconFrame.getFrameType());
				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
						ConfigCharacteristics.ADV_SLOT_DATA, lineBeaconData);
				Connectable lineConnectable = mTConnectionFeature.getConnectable();
				MTCOperationCallback lineCallback = new MTCOperationCallback() {
					@Override
					public void onOperation(boolean success, MTException error) {

						handler.removeCallbacks(timeoutTask);
						if (mtcOpCb != null) {

							boolean s;
							MTException e;
							if (success) {
								s = true;
								e = null;
							} else {
								s = false;
								e = new MTException(62009L, "Failed");
							}

							mtcOpCb.onOperation(s, e);
						}
					}
				};
				updateConnectable(lineConnectable, lineCallback);
				handler.postDelayed(timeoutTask, 5000);
				return;

			case FrameUID:

				UidFrame uidFrame = (UidFrame) newFrame;
				if (uidFrame.checkWriteData()) {
					byte[] data = FrameUtils.buildNewUidSlotData(uidFrame.getNamespaceId(), uidFrame.getInstanceId());
					LogUtils.e("tag", Tools.bytesToHexString(data));
					BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
							ConfigCharacteristics.ACTIVE_SLOT, new byte[]{(byte) mCurSlot});
					writeFrameTxParams(uidFrame);

					BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
							ConfigCharacteristics.ADV_SLOT_DATA, data);
					Connectable connectable = mTConnectionFeature.getConnectable();
					MTCOperationCallback callback = new MTCOperationCallback() {
						@Override
						public void onOperation(boolean success, MTException error) {

							handler.removeCallbacks(timeoutTask);
							if (mtcOpCb != null) {

								boolean s;
								MTException e;
								if (success) {
									s = true;
									e = null;
								} else {
									s = false;
									e = new MTException(62009L,
											"Failed");
								}

								mtcOpCb.onOperation(s, e);
							}
						}
					};
					updateConnectable(connectable, callback);
					handler.postDelayed(timeoutTask, 5000);
					return;
				} else {
					MTException error = new MTException(62009L, "Failed");
					mtcOpCb.onOperation(false, error);
				}
				break;


			case FrameTLM:
			case FrameAccSensor:
			case FrameHTSensor://HT
			case FrameForceSensor:
			case FrameLightSensor:
			case FramePIRSensor:
			case FrameTempSensor://T
			case FrameTVOCSensor:
			case FrameSixAxis:
			case FrameMAG://磁力计传感器
			case FrameAP://气压传感器
				// 仅支持传感器 并且不支持重复传感器
			case FramePhotoresistance:
			case FrameVibration:
				// Before this runs, the new frame has already been placed at mCurSlot, so other
				// slots are compared by getCurSlot. Rewriting the same sensor type into its own
				// slot is allowed, but the same type in any other slot fails with code 62009.
				boolean hasConfiged = false;
				for (MinewFrame minewFrame : allFrames) {
					if (minewFrame.getFrameType() == newFrame.getFrameType() && minewFrame.getCurSlot() != mCurSlot) {
						hasConfiged = true;
					}
				}

				if (hasConfiged) {
					MTException error = new MTException(62009L, "Failed");
					mtcOpCb.onOperation(false, error);
					break;
				}

				byte[] data;
				data = FrameUtils.buildNewDynamicSlotData(newFrame.getFrameType());
				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
						ConfigCharacteristics.ACTIVE_SLOT, new byte[]{(byte) mCurSlot});
				writeFrameTxParams(newFrame);

				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
						ConfigCharacteristics.ADV_SLOT_DATA, data);
				Connectable connectable = mTConnectionFeature.getConnectable();
				MTCOperationCallback callback = new MTCOperationCallback() {
					@Override
					public void onOperation(boolean success, MTException error) {

						handler.removeCallbacks(timeoutTask);
						if (mtcOpCb != null) {

							boolean s;
							MTException e;
							if (success) {
								s = true;
								e = null;
							} else {
								s = false;
								e = new MTException(62009L, "Failed");
							}

							mtcOpCb.onOperation(s, e);
						}
					}
				};
				updateConnectable(connectable, callback);
				handler.postDelayed(timeoutTask, 5000);
				break;
			case FrameDeviceInfo:

				// At most one DeviceInfo slot is allowed, checked the same way as sensor types. A
				// second one is rejected with code 62009 before anything is written.
				boolean hasDeviceInfoSlot = false;
				for (MinewFrame minewFrame : allFrames) {
					if (minewFrame.getFrameType() == FrameType.FrameDeviceInfo && minewFrame.getCurSlot() != mCurSlot) {
						hasDeviceInfoSlot = true;
					}
				}
				if (hasDeviceInfoSlot) {
					MTException exception = new MTException(60018L,
							"can not config two DeviceInfo Slot");
					mtcOpCb.onOperation(false, new MTException(62009L, "Failed"));
					break;
				}
				DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) newFrame;
				byte[] raw = FrameUtils.buildNewDeviceInfoSlotData();
				LogUtils.e("tag", Tools.bytesToHexString(raw));
				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
						ConfigCharacteristics.ACTIVE_SLOT, new byte[]{(byte) mCurSlot});
				writeFrameTxParams(deviceInfoFrame);

				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
						ConfigCharacteristics.ADV_SLOT_DATA, raw);
				Connectable c = mTConnectionFeature.getConnectable();
				MTCOperationCallback cb = new MTCOperationCallback() {
					@Override
					public void onOperation(boolean success, MTException error) {
						handler.removeCallbacks(timeoutTask);
						if (mtcOpCb != null) {

							boolean s;
							MTException e;
							if (success) {
								s = true;
								e = null;
							} else {
								s = false;
								e = new MTException(62009L, "Failed");
							}

							mtcOpCb.onOperation(s, e);
						}
					}
				};
				updateConnectable(c, cb);
				handler.postDelayed(timeoutTask, 5000);
				return;
			case FrameNone:
				// Emptying a slot sets the local interval to 0, which keeps updateConnectable from
				// selecting it. It then writes the fixed empty slot data and a zero interval, with
				// no tx parameter writes.
				newFrame.setAdvInterval(0);
				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
						ConfigCharacteristics.ACTIVE_SLOT, new byte[]{(byte) mCurSlot});
				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
						ConfigCharacteristics.ADV_SLOT_DATA, new byte[]{0x00, 0x00, (byte) 0xFF, (byte) 0xFF});
				BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
						ConfigCharacteristics.ADV_INTERVAL, new byte[]{0x00, 0x00});
				c = mTConnectionFeature.getConnectable();
				cb = new MTCOperationCallback() {
					@Override
					public void onOperation(boolean success, MTException error) {
						handler.removeCallbacks(timeoutTask);
						if (mtcOpCb != null) {

							boolean s;
							MTException e;
							if (success) {
								s = true;
								e = null;
							} else {
								s = false;
								e = new MTException(62009L, "Failed");
							}

							mtcOpCb.onOperation(s, e);
						}
					}
				};
				updateConnectable(c, cb);
				handler.postDelayed(timeoutTask, 150000000L);
				break;
		}
	}

	/**
	 * Each power value is cast to one byte. The interval is written as two bytes by
	 * Tools.toTwoByteArray. These writes follow the ACTIVE_SLOT write in writeSlotFrame, so they
	 * apply to the chosen slot.
	 */
	private void writeFrameTxParams(MinewFrame newFrame) {
		int radioTxPower = newFrame.getRadiotxPower();
		BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
				ConfigCharacteristics.RADIO_TX_POWER, new byte[]{(byte) radioTxPower});

		int advTxPower = newFrame.getAdvtxPower();
		BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
				ConfigCharacteristics.ADV_TX_POWER, new byte[]{(byte) advTxPower});

		int advIntervale = newFrame.getAdvInterval();
		BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
				ConfigCharacteristics.ADV_INTERVAL, Tools.toTwoByteArray(advIntervale));

	}

	/**
	 * 设置震动灵敏度
	 *
	 * @param bytes
	 * @param mtcOpCb
	 */
	public void setVibrationSensitivity(byte[] bytes, MTCOperationCallback mtcOpCb) {
		// Sends command code 54, whose reply is shared with code 56. The callback is queued and
		// the 5 s timer armed before the send.
		pendingCallbacks.add(mtcOpCb);
		handler.postDelayed(timeoutTask, 5000);
		byte[] b = Tools.getWriteData((byte) 54, bytes);
		sendEncrypted(b);
	}

	/**
	 * 设置震动传感器开关
	 *
	 * @param bytes
	 * @param mtcOpCb
	 */
	public void setVibrationsensorStatus(byte[] bytes, MTCOperationCallback mtcOpCb) {
		// Same sequence as setVibrationSensitivity but with command code 56.
		pendingCallbacks.add(mtcOpCb);
		handler.postDelayed(timeoutTask, 5000);
		byte[] b = Tools.getWriteData((byte) 56, bytes);
		sendEncrypted(b);
	}

	/**
	 * 设置三个报警时间段
	 */
	public void setAlarmTime(String startTimeSring1, String endTimeString1, int timeSwitch1,
							 String startTimeSring2, String endTimeString2, int tiemSwitch2,
							 String startTimeSring3, String endTimeString3, int timeSwitch3,
							 MTCOperationCallback mtcOpCb) {
		// The same callback is queued three times, once per reply (59, 61, 63). The first two
		// replies only dequeue and note a failure; the third cancels alarmTimeoutTask and reports,
		// failed if any of the three failed, so the caller hears once.
		alarmFailed = false;
		alarmCallbacks.add(mtcOpCb);
		alarmCallbacks.add(mtcOpCb);
		alarmCallbacks.add(mtcOpCb);
		// One 8 s timer covers all three commands. Only the reply to the third command cancels it.
		handler.postDelayed(alarmTimeoutTask, 8000);
		byte[] b1 = FrameUtils.setVibrationTime1(startTimeSring1, endTimeString1, timeSwitch1);
		byte[] b2 = FrameUtils.setVibrationTime2(startTimeSring2, endTimeString2, tiemSwitch2);
		byte[] b3 = FrameUtils.setVibrationTime3(startTimeSring3, endTimeString3, timeSwitch3);

		// The three commands are sent in this order, so their replies are expected as 59, 61, 63,
		// each dequeuing one of the three copies.
		sendEncrypted(b1);
		sendEncrypted(b2);
		sendEncrypted(b3);
	}

	/**
	 * The callback is replaced and a 5 s timer armed before the query. The reply to code 57
	 * cancels the timer and reports the raw status byte.
	 */
	public void inquireVibrationsensorStatus(MTSensorOperateCallback SensorOperateCallback) {
		sensorCallback = SensorOperateCallback;
		handler.postDelayed(sensorTimeoutTask, 5000);
		byte[] b = Tools.getWriteData((byte) 57, new byte[]{0x00});
		sendEncrypted(b);
	}

	/**
	 * Same sequence as inquireVibrationsensorStatus but with query code 55. The state byte is
	 * reported as a VibrationSensorModel.
	 */
	public void inquireVibrationSensitivity(MTSensorOperateCallback SensorOperateCallback) {
		sensorCallback = SensorOperateCallback;
		handler.postDelayed(sensorTimeoutTask, 5000);
		byte[] b = Tools.getWriteData((byte) 55, new byte[]{0x00});
		sendEncrypted(b);
	}

	/**
	 * Three queries share one 6 s timer. The replies arrive as separate SensorTimeModel results
	 * tagged 1, 2 and 3, and only the third cancels the timer.
	 */
	public void inquireAlarmTime(MTSensorOperateCallback SensorOperateCallback) {
		sensorCallback = SensorOperateCallback;
		handler.postDelayed(sensorTimeoutTask, 6000);
		byte[] b1 = Tools.getWriteData((byte) 60, new byte[]{0x00});
		byte[] b2 = Tools.getWriteData((byte) 62, new byte[]{0x00});
		byte[] b3 = Tools.getWriteData((byte) 64, new byte[]{0x00});
		sendEncrypted(b1);
		sendEncrypted(b2);
		sendEncrypted(b3);
	}

	/**
	 * 关机
	 */
	public void powerOff(MTCOperationCallback mtcOpCb) {
		// When the stored device name equals the one string checked below, the method throws
		// before anything is queued or sent. An empty or missing name skips the check.
		String deviceName = systeminfos.get(CommandConstants.DEVICE_NAME_KEY);
		if (!TextUtils.isEmpty(deviceName)) {
			if ("Beacon Plus-BL".equals(deviceName)) {
				throw new UnsupportedOperationException("Beacon Plus-BL does not support shutdown operation!");
			}
		}
		pendingCallbacks.add(mtcOpCb);
		handler.postDelayed(timeoutTask, 5000);
		byte[] b = Tools.getWriteData((byte) 27, new byte[]{0x00});
		sendEncrypted(b);
	}

	/***
	 * 恢复出厂设置
	 */
	public void resetFactorySetting(final MTCOperationCallback mtcOpCb) {

		// The internal callback is queued first and mtcOpCb second. If the first reply or the
		// timeout gives failure, the internal callback cancels the timer and fails mtcOpCb from
		// the queue head. On success it only writes 0x0B to the reset characteristic and leaves
		// mtcOpCb queued.
		factoryResetPending = true;
		sendWithCallback(CommandConstants.FACTORY_RESET_DATA, new MTCOperationCallback() {
			@Override
			public void onOperation(boolean success, MTException error) {
				if (success) {
					BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), ConfigCharacteristics.SERVICE,
							ConfigCharacteristics.FACTORY_RESET, new byte[]{0x0B});
				} else {
					factoryResetPending = false;
					handler.removeCallbacks(timeoutTask);
					MTCOperationCallback cb = pendingCallbacks.removeFirst();
					cb.onOperation(false, new MTException(62009L, "Failed"));
				}
			}
		});
		// mtcOpCb is queued after sendWithCallback has already sent the command. The 5 s timer
		// fails whichever callback is then at the head of the queue.
		pendingCallbacks.add(mtcOpCb);
		handler.postDelayed(timeoutTask, 5000);
	}

}
