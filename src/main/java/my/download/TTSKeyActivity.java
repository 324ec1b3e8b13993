/*
 * Edits the speech key settings in two modes, chosen by bit 256 of MainActivity.sortMode2: a
 * key-only mode, or a mode with a region and a key. onCreate fills the fields from
 * MainActivity.sharedPath (one key line per mode) and from the fourth colon-separated field of
 * MainActivity.speechInfo, an int whose low bits hold voice and checkbox flags and whose top four
 * bits hold the volume. test asks for a voice in a VolumeDialog, speaks a sample through
 * CachingTtsEngine or CloudTtsEngine, and adds the spoken character count to the fields offset and
 * savedOffset. listenVoice instead downloads and plays a prepared mp3 sample. save validates the
 * key, writes the key line and flag bits back, and closes the screen.
 */
package my.download;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import my.dorvitra.BrowserUtils;

public class TTSKeyActivity extends Activity {
	TextView valueLabel;	//	사용량이 표시되는 레이블이다.
	EditText keyField;	//	키를 입력하는 EditText이다.
	EditText locField;	//	키의 지역을 입력하는 EditText이다.
	/**
	 * Created in startAd and dropped when the window loses focus, so it is null whenever no banner
	 * is running.
	 */
	AdBannerController adLoader;

	//	설정의 첫 줄은 그대로 두고 둘째 줄을 바꾼 뒤 저장한다.
	private void setSecondLine(String secondLine) {
		// Only the first line is kept, so sharedPath "a,b,3\nold" with secondLine "k,0" becomes
		// "a,b,3\nk,0". With no settings yet, "-" fills the first line as a placeholder.
		if (MainActivity.sharedPath != null)
			MainActivity.sharedPath =
			MainActivity.sharedPath.split("\n")[0] + "\n" + secondLine;
		else MainActivity.sharedPath = "-\n" + secondLine;
		MainActivity.saveSettings(this);
	}

	//	설정의 둘째 줄은 그대로 두고 첫 줄을 바꾼 뒤 저장한다.
	private void setFirstLine(String firstLine) {
		// A null sharedPath leaves just firstLine with no second line.
		if (MainActivity.sharedPath != null) {
			String[] values = MainActivity.sharedPath.split("\n");
			// Only the second line survives, so "x\ny\nz" with firstLine "n" becomes "n\ny".
			if (values.length > 1) firstLine += "\n" + values[1];
		}
		MainActivity.sharedPath = firstLine;
		MainActivity.saveSettings(this);
	}

	//	저장된 설정값에 따라 음성 선택 창에서 처음 선택될 항목을 정한다.
	private int getVoiceIndex() {
		int index = 0;
		// Bits 512 through 4194304 map to the even entries 2 through 28, and the first set bit in
		// this order wins. When none is set the result is 0, the entry that the pick-writing code
		// stores as 1 << 8, which is bit 256.
		if ((MainActivity.sortMode2 & 512) != 0) index = 2;
		else if ((MainActivity.sortMode2 & 1024) != 0) index = 4;
		else if ((MainActivity.sortMode2 & 2048) != 0) index = 6;
		else if ((MainActivity.sortMode2 & 4096) != 0) index = 8;
		else if ((MainActivity.sortMode2 & 8192) != 0) index = 10;
		else if ((MainActivity.sortMode2 & 16384) != 0) index = 12;
		else if ((MainActivity.sortMode2 & 32768) != 0) index = 14;
		else if ((MainActivity.sortMode2 & 65536) != 0) index = 16;
		else if ((MainActivity.sortMode2 & 131072) != 0) index = 18;
		else if ((MainActivity.sortMode2 & 262144) != 0) index = 20;
		else if ((MainActivity.sortMode2 & 524288) != 0) index = 22;
		else if ((MainActivity.sortMode2 & 1048576) != 0) index = 24;
		else if ((MainActivity.sortMode2 & 2097152) != 0) index = 26;
		else if ((MainActivity.sortMode2 & 4194304) != 0) index = 28;
		// Bit 31 marks the even entry, labelled from StringIds.manvoice. Without it the odd
		// neighbour is chosen: sortMode2 256|1024 with bit 31 clear gives 4, then 5.
		if ((MainActivity.sortMode2 & 0x80000000) == 0) index++;
		return index;
	}

	//	설정값의 음성 비트를 선택 항목 번호로 바꾼다.
	private int decodeLevel(int info) {
		// The order matches the switches that write these bits: entry 0 stores 65536, so 65536 or
		// no voice bit gives 0. If several bits are set, the first match in this order wins.
		int level = 0;
		if ((info & 32768) != 0) level = 1;
		else if ((info & 262144) != 0) level = 2;
		else if ((info & 131072) != 0) level = 3;
		else if ((info & 1048576) != 0) level = 4;
		else if ((info & 524288) != 0) level = 5;
		return level;
	}

	//	클립보드의 첫 항목을 편집 상자에 붙여넣는다.
	public static void pasteFromClipboard(Context context, EditText editBox) {
		ClipboardManager clipboard = (ClipboardManager)
				context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null) {
			// A clip item holding no text makes getText() return null and toString() throw;
			// pasteKey1 and pasteLoc1 swallow that.
			ClipData.Item item = clip.getItemAt(0);
			if (item != null) {
				String hashKey = item.getText().toString();
				editBox.setText(hashKey);
				// Puts the caret after the pasted text.
				editBox.setSelection(hashKey.length());
			}
		}
	}

	/**
	 * Labels come in pairs numbered from testResId: voiceCount 6 with testResId 2 gives 2, 2, 3,
	 * 3, 4, 4 as man and woman entries. voiceCount must be even, or voice[i + 1] overruns.
	 */
	private void showVoiceChooser(final int testResId, final int voiceCount) {
		String[] voice = new String[voiceCount];
		for (int i = 0; i < voiceCount; i += 2) {
			voice[i] = getString(StringIds.manvoice).replace("{0}", String.valueOf(i / 2 + testResId));
			voice[i + 1] = getString(StringIds.womanvoice).replace("{0}", String.valueOf(i / 2 + testResId));
		}

		//	저장된 설정값에서 현재 선택된 음성을 구한다.
		String[] speechInfo = MainActivity.speechInfo.split(":");
		// speechInfo must have at least four colon-separated fields, or this index throws.
		int info = AppUtils.parseIntOr(speechInfo[3], 0);
		// testResId 2 is what listenVoice passes in region mode, so that mode reads its voice from
		// the info bits; the other mode reads it from sortMode2.
		int voiceIndex = testResId == 2 ? decodeLevel(info) : getVoiceIndex();
		// The volume sits in bits 28-31: info 0x50010000 gives 5.
		new VolumeDialog(this, getString(StringIds.voicechoice), voice, voiceIndex, info >> 28 & 0xf) {
			//	선택한 음성을 설정값에 반영해 저장하고 그 음성의 견본을 재생한다.
			@Override
			public void onChosen() {
				// File names repeat the label numbers: position 3 with testResId 2 gives
				// ko_woman_3.mp3, and position 0 with testResId 5 gives ko_man_5.mp3.
				String resource = selectedPosition % 2 == 0 ?
					"ko_man_" + (selectedPosition / 2 + testResId) + ".mp3" :
					"ko_woman_" + (selectedPosition / 2 + testResId) + ".mp3";
				int value;
				if (testResId == 2) {
					// Keeps bits 0-12, 14 and 21-25 and clears the rest. This empties the five
					// voice bits, 65536 and everything from bit 26 up before one voice bit and the
					// volume are ORed back in.
					value = info & 0x3e05fff;
					switch (selectedPosition) {
						case 1: value |= 32768; break;
						case 2: value |= 262144; break;
						case 3: value |= 131072; break;
						case 4: value |= 1048576; break;
						case 5: value |= 524288; break;
						// Position 0 and any unexpected position store 65536, which decodeLevel
						// reads back as 0.
						default: value |= 65536;
					}
				} else {
					MainActivity.sortMode2 &= 0xf;	// 음성 종류 선택 항목 제거
					// The mask just above cleared the mode bit 256, so it is set again here.
					MainActivity.sortMode2 |= 256;
					// Position 7 stores 1 << 11 = 2048 with bit 31 clear, which getVoiceIndex
					// turns back into 6 + 1 = 7.
					MainActivity.sortMode2 |= 1 << (selectedPosition / 2 + 8);
					if (selectedPosition % 2 == 0) MainActivity.sortMode2 |= 0x80000000;
					// Keeps bits 0-25, clearing the old volume and bits 26-27 before the new
					// volume is ORed in.
					value = info & 0x3ffffff;
				}
				// A volume of 8 or more sets the sign bit, so the stored number is negative; >> 28
				// & 0xf still recovers the volume.
				value |= getVolume() << 28;
				speechInfo[3] = String.valueOf(value);
				// Only the first four fields are rejoined, so any fields after the fourth are
				// dropped.
				MainActivity.speechInfo = speechInfo[0] + ":" + speechInfo[1] + ":" + speechInfo[2] + ":" + speechInfo[3];
				MainActivity.saveSettings(TTSKeyActivity.this);
				//	대기창이 표시되면 mp3 파일을 내려받아서 재생한다.
				AppUtils.showWaitingDialog(TTSKeyActivity.this, new DialogInterface.OnShowListener() {
						private void downloadAndPlay(String resource, final DialogInterface dialog) {
							// A new client per download, with a 3-second connect timeout and a
							// 5-second read timeout.
							OkHttpClient client = new OkHttpClient.Builder()
									.connectTimeout(3L, TimeUnit.SECONDS)
									.readTimeout(5L, TimeUnit.SECONDS)
									.build();
							try {
								// The uptime remainder modulo 3 picks one of three base addresses
								// for the sample file.
								long rand = SystemClock.uptimeMillis();
								String url;
								if (rand % 3L == 2L) url = NativeStrings.resolveL();
								else if (rand % 3L == 1L) url = NativeStrings.resolveK();
								else url = NativeStrings.resolveA();
								Response response = client.newCall(
										new Request.Builder().url(new URL(url + resource)).build()
								).execute();
								// Any 2xx status passes: 204 / 100 * 100 is 200, while 404 gives
								// 400.
								if (response.code() / 100 * 100 != 200) {
									response.close();
									AppUtils.dismissQuietly(dialog);
									// The toast is posted through runOnUiThread because this
									// method runs from AppUtils.runInBackground.
									runOnUiThread(() -> showNetworkError());
									return;
								}
								// The whole file is read into memory so the MediaDataSource below
								// can serve any position from the array.
								ByteArrayOutputStream buffer = new ByteArrayOutputStream();
								byte[] temp = new byte[4096]; int count;
								InputStream input = response.body().byteStream();
								try {
									while ((count = input.read(temp)) > 0) {
										buffer.write(temp, 0, count);
									}
								} finally {
									// The response is closed even if reading throws, and that
									// exception then reaches the outer catch.
									response.close();
								}
								final byte[] audio = buffer.toByteArray();
								final MediaPlayer player = new MediaPlayer();
								player.reset();
								player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									//	준비가 끝나면 재생을 시작한다.
									@Override
									public void onPrepared(MediaPlayer mp) { mp.start(); }
								});
								// Plays straight from the byte array, with no temporary file.
								player.setDataSource(new MediaDataSource() {
									@Override
									public void close() { /* do nothing */ }
									//	MediaPlayer가 재생할 mp3 데이터의 전체 길이를 알려준다.
									@Override
									public long getSize() { return audio.length; }
									//	MediaPlayer가 요청한 위치의 mp3 데이터를 복사해 준다.
									@Override
									public int readAt(long position, byte[] buffer, int offset, int size) {
										// -1 tells MediaPlayer that the position is past the end
										// of the data.
										if (position >= audio.length) return -1;
										// Shortens the last read: with 10000 bytes, position 9000
										// and size 4096, only 1000 bytes are copied.
										if (position + size > audio.length) size = (int) (audio.length - position);
										System.arraycopy(audio, (int) position, buffer, offset, size);
										return size;
									}
								});
								player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									//	재생이 끝나면 대기창을 닫는다.
									@Override
									public void onCompletion(MediaPlayer mp) {
										// The player is released only here, once playback ends.
										mp.release();
										AppUtils.dismissQuietly(dialog);
									}
								});
								// Returns at once; playback starts in onPrepared.
								player.prepareAsync();
							} catch (Exception e) {
								// Failures after the status check, such as a bad URL, an I/O error
								// or setDataSource, also close the waiting dialog and show the
								// error toast.
								AppUtils.dismissQuietly(dialog);
								runOnUiThread(() -> showPlayError());
							}
						}

						private void showNetworkError() {
							Toast.makeText(TTSKeyActivity.this, StringIds.err, Toast.LENGTH_SHORT).show();
						}

						private void showPlayError() {
							Toast.makeText(TTSKeyActivity.this, StringIds.err, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onShow(final DialogInterface dialog) {
							// The download starts only once the dialog is showing, so every exit
							// path has a dialog to dismiss.
							AppUtils.runInBackground(() -> downloadAndPlay(resource, dialog), TTSKeyActivity.this);
						}
					});
			}
		}.show();
	}

	//	사용량을 화면에 표시한다.
	final void showOffset(int num) { valueLabel.setText(AppUtils.formatCount(num, "")); }

	//	입력한 키로 음성 재생을 시험한다.
	int offset;	//	화면에 표시 중인 사용량
	/**
	 * Holds -1 until a stored usage is loaded or a test adds to it. finishSpeech counts -1 as 0,
	 * and resetP does nothing while it is -1.
	 */
	int savedOffset = -1;	//	저장된 사용량, 없으면 -1
	/**
	 * Its state is stored in bit 0x400000, but only while it is visible.
	 */
	CheckBox extraCheck;
	/**
	 * Its state is stored in bit 0x800000 in both modes.
	 */
	CheckBox secondCheck;
	/**
	 * Its state is stored as bit 0x2000000 in key-only mode and 0x1000000 in region mode, but only
	 * by save.
	 */
	CheckBox lockCheck;
	/**
	 * loc is null in key-only mode. testResId, when not 0, replaces the per-voice sample string.
	 */
	private void playTestVoice(final String loc, final String key, final int testResId) {
		if ((MainActivity.sortMode2 & 256) != 0) {
			// The 30 labels are numbered 5 to 19 by (i + 10) / 2, the same list
			// showVoiceChooser(5, 30) builds.
			String[] voice = new String[30];
			for (int i = 0; i < 30; i += 2) {
				voice[i] = getString(StringIds.manvoice).replace("{0}", String.valueOf((i + 10) / 2));
				voice[i + 1] = getString(StringIds.womanvoice).replace("{0}", String.valueOf((i + 10) / 2));
			}
			final String[] speechInfo = MainActivity.speechInfo.split(":");
			final int settings = AppUtils.parseIntOr(speechInfo[3], 0);
			// The first selection is read back from sortMode2 bits.
			new VolumeDialog(this, getString(StringIds.voicechoice), voice, getVoiceIndex(), settings >> 28 & 0xf) {
				@Override
				public void onChosen() {
					String sampleText = "";
					// Positions group by (position mod 12) / 2, and index repeats the label
					// number. Position 14 gives 14 / 12 * 6 + 6 = 12, the same as its label 14 / 2
					// + 5. Any position outside 0-29 leaves sampleText empty.
					switch (selectedPosition) {
						case 0: case 1: case 12: case 13: case 24: case 25:
							String index = String.valueOf(selectedPosition / 12 * 6 + 5);
							String voiceName = selectedPosition % 2 == 0 ?
									getString(StringIds.manvoice).replace("{0}", index) :
									getString(StringIds.womanvoice).replace("{0}", index);
							sampleText = getString(testResId == 0 ? StringIds.testvoice8 : testResId).replace("{0}", voiceName);
							break;
						case 2: case 3: case 14: case 15: case 26: case 27:
							index = String.valueOf(selectedPosition / 12 * 6 + 6);
							voiceName = selectedPosition % 2 == 0 ?
									getString(StringIds.manvoice).replace("{0}", index) :
									getString(StringIds.womanvoice).replace("{0}", index);
							sampleText = getString(testResId == 0 ? StringIds.testvoice9 : testResId).replace("{0}", voiceName);
							break;
						case 4: case 5: case 16: case 17: case 28: case 29:
							index = String.valueOf(selectedPosition / 12 * 6 + 7);
							voiceName = selectedPosition % 2 == 0 ?
									getString(StringIds.manvoice).replace("{0}", index) :
									getString(StringIds.womanvoice).replace("{0}", index);
							sampleText = getString(testResId == 0 ? StringIds.testvoice10 : testResId).replace("{0}", voiceName);
							break;
						case 6: case 7: case 18: case 19:
							index = String.valueOf(selectedPosition / 12 * 6 + 8);
							voiceName = selectedPosition % 2 == 0 ?
									getString(StringIds.manvoice).replace("{0}", index) :
									getString(StringIds.womanvoice).replace("{0}", index);
							sampleText = getString(testResId == 0 ? StringIds.testvoice11 : testResId).replace("{0}", voiceName);
							break;
						case 8: case 9: case 20: case 21:
							index = String.valueOf(selectedPosition / 12 * 6 + 9);
							voiceName = selectedPosition % 2 == 0 ?
									getString(StringIds.manvoice).replace("{0}", index) :
									getString(StringIds.womanvoice).replace("{0}", index);
							sampleText = getString(testResId == 0 ? StringIds.testvoice12 : testResId).replace("{0}", voiceName);
							break;
						case 10: case 11: case 22: case 23:
							index = String.valueOf(selectedPosition / 12 * 6 + 10);
							voiceName = selectedPosition % 2 == 0 ?
									getString(StringIds.manvoice).replace("{0}", index) :
									getString(StringIds.womanvoice).replace("{0}", index);
							sampleText = getString(testResId == 0 ? StringIds.testvoice13 : testResId).replace("{0}", voiceName);
							break;
					}
					//	선택한 음성을 설정값에 기록한다.
					MainActivity.sortMode2 &= 0xf;
					// The 0xf mask on the line above cleared bit 256, so the mode bit is set again
					// before the voice bit.
					MainActivity.sortMode2 |= 256;
					MainActivity.sortMode2 |= 1 << (selectedPosition / 2 + 8);
					if (selectedPosition % 2 == 0) MainActivity.sortMode2 |= 0x80000000;
					// Keeps bits 0-23, which clears the old volume and both lock bits, 0x1000000
					// and 0x2000000, in the saved value.
					int info = settings & 0xffffff;
					info |= getVolume() << 28;
					//	체크박스 상태를 설정값에 반영한다.
					if (extraCheck.getVisibility() == View.VISIBLE) {
						if (extraCheck.isChecked()) info |= 0x400000;
						else info &= ~0x400000;
					}
					if (secondCheck.isChecked()) info |= 0x800000;
					else info &= ~0x800000;
					speechInfo[3] = String.valueOf(info);
					MainActivity.speechInfo = speechInfo[0] + ":" + speechInfo[1] + ":" + speechInfo[2] + ":" + speechInfo[3];
					MainActivity.saveSettings(TTSKeyActivity.this);
					// The engine gets the values just saved, plus a string shaped like sharedPath:
					// a "-" first line, and the key with CachingTtsEngine.findVoiceLevel(key) on
					// the second.
					CachingTtsEngine tts = new CachingTtsEngine(
							MainActivity.sortMode2, info,
							TTSKeyActivity.this, "-\n" + key + "," + CachingTtsEngine.findVoiceLevel(key)
					);
					tts.setLanguage(Locale.getDefault());
					tts.setSpeechRate(1.0f);
					// Copied into a final local so the listener below can capture it.
					final String text = sampleText;
					AppUtils.showWaitingDialog(TTSKeyActivity.this, new DialogInterface.OnShowListener() {
						//	재생이 멈추면 읽은 글자 수를 사용량에 더해 기록하고 대기창을 닫는다.
						private void finishSpeech(CachingTtsEngine engine, String resId, final DialogInterface dialog) {
							engine.stop();
							int length = engine.getCharCount();
							// With savedOffset -1 and 40 characters spoken, savedOffset becomes
							// 40, while offset grows by the same 40 from whatever the screen
							// shows.
							savedOffset = Math.max(savedOffset, 0) + length;
							offset += length;
							showOffset(offset);
							// The key reaches this method through the parameter named resId.
							CachingTtsEngine.recordVoiceUsage(TTSKeyActivity.this, resId, savedOffset);
							AppUtils.dismissQuietly(dialog);
						}

						@Override
						public void onShow(final DialogInterface dialog) {
							// The callback is set before speak, so a stop that comes during speech
							// still finishes the count and closes the dialog.
							tts.setStopCallback(() -> finishSpeech(tts, key, dialog));
							// QUEUE_FLUSH drops anything the engine still had queued.
							tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "0");
						}
					});
				}
			}.show();
		} else {
			// The six labels are numbered 2 to 4 by (i + 4) / 2, the same list showVoiceChooser(2,
			// 6) builds.
			String[] voice = new String[6];
			for (int i = 0; i < 6; i += 2) {
				voice[i] = getString(StringIds.manvoice).replace("{0}", String.valueOf((i + 4) / 2));
				voice[i + 1] = getString(StringIds.womanvoice).replace("{0}", String.valueOf((i + 4) / 2));
			}
			final String[] speechInfo = MainActivity.speechInfo.split(":");
			final int settings = AppUtils.parseIntOr(speechInfo[3], 0);
			new VolumeDialog(this , getString(StringIds.voicechoice), voice, decodeLevel(settings), settings >> 28 & 0xf) {
				@Override
				public void onChosen() {
					// 0xe05fff keeps bits 0-12, 14 and 21-23, clearing bit 13, the voice bits
					// 15-20, both lock bits and the old volume.
					int resId; int info = settings & 0xe05fff;
					// Each position writes the voice bit that decodeLevel maps back to it, and
					// picks testvoice2 to testvoice7 when testResId is 0.
					switch (selectedPosition) {
						case 0: resId = testResId == 0 ? StringIds.testvoice2 : testResId;
							info |= 65536; break;
						case 1: resId = testResId == 0 ? StringIds.testvoice3 : testResId;
							info |= 32768; break;
						case 2: resId = testResId == 0 ? StringIds.testvoice4 : testResId;
							info |= 262144; break;
						case 3: resId = testResId == 0 ? StringIds.testvoice5 : testResId;
							info |= 131072; break;
						case 4: resId = testResId == 0 ? StringIds.testvoice6 : testResId;
							info |= 1048576; break;
						case 5: resId = testResId == 0 ? StringIds.testvoice7 : testResId;
							info |= 524288; break;
						default: resId = testResId == 0 ? StringIds.testvoice2 : testResId;
							info |= 65536;
					}
					info = info | getVolume() << 28;
					//	체크박스 상태를 설정값에 반영한다.
					if (extraCheck.getVisibility() == View.VISIBLE) {
						if (extraCheck.isChecked()) info |= 0x400000;
						else info &= ~0x400000;
					}
					if (secondCheck.isChecked()) info |= 0x800000;
					else info &= ~0x800000;
					speechInfo[3] = String.valueOf(info);
					MainActivity.speechInfo = speechInfo[0] + ":" + speechInfo[1] + ":" + speechInfo[2] + ":" + speechInfo[3];
					MainActivity.saveSettings(TTSKeyActivity.this);
					// The quota string joins region, key and CloudTtsEngine.findStoredQuota(loc,
					// key) with commas.
					final CloudTtsEngine tts = new CloudTtsEngine(
							info, TTSKeyActivity.this,
							loc + "," + key + "," + CloudTtsEngine.findStoredQuota(loc, key)
					);
					tts.setLanguage(Locale.getDefault());
					tts.setSpeechRate(1.0f);
					AppUtils.showWaitingDialog(TTSKeyActivity.this, new DialogInterface.OnShowListener() {
						//	재생이 멈추면 읽은 글자 수를 사용량에 더해 기록하고 대기창을 닫는다.
						private void finishSpeech(CloudTtsEngine engine, String loc, String key,
												  final DialogInterface dialog) {
							engine.stop();
							// Adds the character count of the last utterance, in the same way as
							// the key-only branch.
							int length = engine.getLastCharCount();
							savedOffset = Math.max(savedOffset, 0) + length;
							offset += length;
							showOffset(offset);
							CloudTtsEngine.saveQuota(TTSKeyActivity.this, loc, key, savedOffset);
							AppUtils.dismissQuietly(dialog);
						}

						@Override
						public void onShow(final DialogInterface dialog) {
							tts.setStopCallback(() -> finishSpeech(tts, loc, key, dialog));
							// The sample text is built only when the dialog shows, from the chosen
							// label.
							String text = getString(resId).replace("{0}", voice[selectedPosition]);
							tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "0");
						}
					});
				}
			}.show();
		}
	}

	ViewGroup adContainer;
	public void goHelp(View view) {
		Intent intent;
		// Opens one of two help pages, depending on the mode bit.
		if ((MainActivity.sortMode2 & 256) != 0)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/guide/1"));
		else
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/guide/2"));
		// The flags open the page without a transition animation.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	public void goIssueKey(View view) {
		Intent intent;
		// Opens the key-issuing page for the current mode.
		if ((MainActivity.sortMode2 & 256) != 0)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://console.cloud.google.com/"));
		else
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(NativeStrings.resolveB()));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Clipboard failures are ignored, so the field just keeps its text.
	 */
	public void pasteKey1(View view) { try { pasteFromClipboard(this, keyField); } catch (Exception e) { /* do nothing */ } }
	public void pasteLoc1(View view) { try { pasteFromClipboard(this, locField); } catch (Exception e) { /* do nothing */ } }

	/**
	 * The step buttons change only the shown usage; nothing is stored until save.
	 */
	public void toZero(View view) { showOffset(offset = 0); }
	public void plus2P(View view) { showOffset(offset += 100); }
	public void plus3P(View view) { showOffset(offset += 1000); }
	public void plus4P(View view) { showOffset(offset += 10000); }
	/**
	 * Goes back to the loaded or accumulated value, and does nothing if none exists.
	 */
	public void resetP(View view) { if (savedOffset >= 0) showOffset(offset = savedOffset); }

	public void listenVoice(View view) {
		// The arguments match each mode's list: 30 labels from 5, or 6 labels from 2.
		if ((MainActivity.sortMode2 & 256) != 0)
			showVoiceChooser(5, 30);
		else showVoiceChooser(2, 6);
	}

	//	입력한 키를 검사하고 맞으면 음성 재생을 시험한다.
	public void test(View view) {
		// Moves focus off the edit fields before the dialogs or the player run.
		valueLabel.requestFocus();
		MessageDialog dialog;
		if ((MainActivity.sortMode2 & 256) != 0) {
			String key = keyField.getText().toString().trim();
			// In key-only mode only a trimmed key of exactly 39 characters is accepted; any other
			// length shows the warning.
			if (key.length() == 39) playTestVoice(null, key, StringIds.testvoice);
			else {
				dialog = new MessageDialog(this, getString(StringIds.warning),
						getString(StringIds.isempty4).replace("{0}", getString(StringIds.keyvalue)),
						false, false
				);
				dialog.showDialog();
			}
		} else {
			String loc = locField.getText().toString().trim();
			// Region mode checks the region first, then needs a trimmed key of exactly 84
			// characters.
			if (loc.length() == 0) {
				dialog = new MessageDialog(this, getString(StringIds.warning),
					getString(StringIds.isempty4).replace("{0}", getString(StringIds.keyloc)),
					false, false
				);
				dialog.showDialog();
			} else {
				String key = keyField.getText().toString().trim();
				if (key.length() == 84) playTestVoice(loc, key, StringIds.testvoice);
				else {
					dialog = new MessageDialog(this, getString(StringIds.warning),
							getString(StringIds.isempty4).replace("{0}", getString(StringIds.keyvalue)),
							false, false
					);
					dialog.showDialog();
				}
			}
		}
	}

	//	입력한 키와 사용량, 체크박스 상태를 설정에 저장한다.
	public void save(View view) {
		// Moves focus off the edit fields before their text is read.
		valueLabel.requestFocus();
		String[] speechInfo = MainActivity.speechInfo.split(":");
		int info = AppUtils.parseIntOr(speechInfo[3], 0);
		if (extraCheck.getVisibility() == View.VISIBLE) {
			if (extraCheck.isChecked()) info |= 0x400000;
			else info &= ~0x400000;
		}
		// Both checkbox bits are applied first, whichever branch runs next.
		if (secondCheck.isChecked()) info |= 0x800000;
		else info &= ~0x800000;
		if ((MainActivity.sortMode2 & 256) != 0) {
			String key = keyField.getText().toString().trim();
			if (key.length() != 39) {	//	키를 비우고 저장하면 삭제 여부를 묻는다.
				// An empty key asks first, and on confirmation stores the "-" placeholder that
				// onCreate skips, then closes the screen.
				if (key.length() == 0) {
					new MessageDialog(this, getString(StringIds.warning), getString(StringIds.delete14)) {
						@Override
						public void onPositive() { setSecondLine("-"); finish(); }
					}.showDialog();
				}
				else {
					MessageDialog dialog = new MessageDialog(this, getString(StringIds.warning),
							getString(StringIds.isempty4).replace("{0}", getString(StringIds.keyvalue)),
							false, false
					);
					dialog.showDialog();
				}
				// Each early return leaves speechInfo and sharedPath unchanged.
				return;
			}
			// The line is written without the month field that onCreate checks when present.
			setSecondLine(key + "," + offset);
			//	잠금 체크박스 상태를 기록한다.
			if (!lockCheck.isChecked()) info &= 0xfdffffff;
			else info |= 0x2000000;
		} else {
			String loc = locField.getText().toString().trim();
			String key = keyField.getText().toString().trim();
			// An empty region with an empty key asks about deleting; an empty region with a key
			// only warns about the region.
			if (loc.length() == 0) {	//	지역과 키를 모두 비우고 저장하면 삭제 여부를 묻는다.
				if (key.length() == 0) {
					new MessageDialog(this, getString(StringIds.warning), getString(StringIds.delete14)) {
						@Override
						public void onPositive() { setFirstLine("-"); finish(); }
					}.showDialog();
				}
				else {
					MessageDialog dialog = new MessageDialog(this, getString(StringIds.warning),
						getString(StringIds.isempty4).replace("{0}", getString(StringIds.keyloc)),
						false, false
					);
					dialog.showDialog();
				}
				return;
			}
			if (key.length() != 84) {
				MessageDialog dialog = new MessageDialog(this, getString(StringIds.warning),
						getString(StringIds.isempty4).replace("{0}", getString(StringIds.keyvalue)),
						false, false
				);
				dialog.showDialog();
				return;
			}
			// The region line keeps the order that onCreate reads back: region, key, usage.
			setFirstLine(loc + "," + key + "," + offset);
			//	잠금 체크박스 상태를 기록한다.
			if (!lockCheck.isChecked()) info &= 0xfeffffff;
			else info |= 0x1000000;
		}
		speechInfo[3] = String.valueOf(info);
		MainActivity.speechInfo = speechInfo[0] + ":" + speechInfo[1] + ":" + speechInfo[2] + ":" + speechInfo[3];
		MainActivity.saveSettings(this);
		finish();
	}

	public void startAd() {
		if (adContainer == null) return;
		// Any running banner is stopped before it is replaced.
		if (adLoader != null) adLoader.stopRefresh();
		// A banner is built only in ad mode 1, and only when onCreate found a container.
		if (MainActivity.adMode == 1) {
			adLoader = AdBannerController.createFixedBanner(adContainer, this);
			adLoader.flushPending();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) //	포커스를 받았을 때 광고를 준비한다.
			startAd();
		else if (adLoader != null) {
			//	포커스를 잃으면 광고를 멈추고 해제한다.
			adLoader.stopRefresh();
			// Dropping the reference lets the next focus gain build a new banner.
			adLoader = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A non-null state means the activity is being recreated, so the static settings in
		// MainActivity are loaded again before use.
		if (savedInstanceState != null) {
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
		}
		// The theme is applied before setContentView so the layout inflates with it.
		AppUtils.applyTheme(this, false);
		if (MainActivity.fullscreenMode > 0)	//	전체 화면 설정이 되어있으면 전체 화면으로 표시한다.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//	화면 대각선이 9인치를 넘으면 큰 화면용으로 구성한 레이아웃을 쓴다.
		if (AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay()) > 9.0f) {
			// The large layout puts the banner in a differently named box.
			setContentView(BrowserUtils.inflateWithBackground(LayoutIds.ttskey, this));
			if (MainActivity.adMode == 1)
				adContainer = findViewById(ViewIds.adbox2);
		} else {
			setContentView(LayoutIds.ttskey);
			if (MainActivity.adMode == 1)
				adContainer = findViewById(ViewIds.adbox);
		}
		final TextView desc = findViewById(ViewIds.desc);
		extraCheck = findViewById(ViewIds.chk);
		secondCheck = findViewById(ViewIds.chk2);
		lockCheck = findViewById(ViewIds.chk3);
		locField = findViewById(ViewIds.key1_loc);
		keyField = findViewById(ViewIds.key1_key);
		// The key field wraps over several lines rather than scrolling on one.
		keyField.setInputType(InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		valueLabel = findViewById(ViewIds.key1_4);
		// Shows 0 until a stored usage is loaded below.
		showOffset(0);
		String[] speechInfo = MainActivity.speechInfo.split(":");
		int info = AppUtils.parseIntOr(speechInfo[3], 0);
		if ((info & 0x800000) != 0) secondCheck.setChecked(true);
		if ((MainActivity.sortMode2 & 256) != 0) {
			// A set lock bit disables editing, shows both fields in italics and hides the register
			// and step buttons.
			if ((info & 0x2000000) != 0) {
				lockCheck.setChecked(true);
				keyField.setEnabled(false);
				locField.setEnabled(false);
				keyField.setTypeface(null, Typeface.ITALIC);
				locField.setTypeface(null, Typeface.ITALIC);
				extraCheck.setEnabled(false);
				secondCheck.setEnabled(false);
				findViewById(ViewIds.key1_reg1).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.key1_reg2).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.plus).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.plus2).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.plus3).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.plus4).setVisibility(View.INVISIBLE);
			}
			// extraCheck is shown only in key-only mode, which is why the save code applies its
			// bit only while it is visible.
			extraCheck.setVisibility(View.VISIBLE);
			desc.setText(AppUtils.styleHashText(getString(StringIds.popupads_desc7)));
			if ((info & 0x400000) != 0) extraCheck.setChecked(true);
			//	이 모드에서는 지역 입력란을 숨긴다.
			findViewById(ViewIds.key1_reg1).setVisibility(View.GONE);
			// This hides the region controls even when the lock branch above already made
			// key1_reg1 invisible.
			locField.setVisibility(View.GONE);
			// Only the first parsed entry is used.
			ArrayList<String> parsedVoices = CachingTtsEngine.parseVoiceList(MainActivity.sharedPath);
			if (parsedVoices.size() > 0) {	// 저장된 키가 있으면 불러온다.
				String[] voices = parsedVoices.get(0).split(",");
				// "-" is the placeholder that save writes when a key is deleted.
				if (!voices[0].equals("-")) {
					// At least a key and a usage count are needed; a third field is a month label.
					if (voices.length > 1) {
						keyField.setText(voices[0]);
						offset = AppUtils.parseIntOr(voices[1], 0);
						if (voices.length > 2) {
							// A month label different from the current yyyyMM value resets the
							// shown usage to 0.
							String dateLabel = new java.text.SimpleDateFormat(
									"yyyyMM"
							).format(new Date());
							if (!dateLabel.equals(voices[2])) offset = 0;
						}
						// Setting savedOffset here makes resetP and finishSpeech build on the
						// loaded value.
						showOffset(savedOffset = offset);
					}
				}
			}
		} else {
			// Region mode uses bit 0x1000000 for the lock.
			if ((info & 0x1000000) != 0) {
				lockCheck.setChecked(true);
				keyField.setEnabled(false);
				locField.setEnabled(false);
				keyField.setTypeface(null, Typeface.ITALIC);
				locField.setTypeface(null, Typeface.ITALIC);
				extraCheck.setEnabled(false);
				secondCheck.setEnabled(false);
				findViewById(ViewIds.key1_reg1).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.key1_reg2).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.plus).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.plus2).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.plus3).setVisibility(View.INVISIBLE);
				findViewById(ViewIds.plus4).setVisibility(View.INVISIBLE);
			}
			desc.setText(AppUtils.styleHashText(getString(StringIds.popupads_desc6)));
			ArrayList<String> parsedVoices = CloudTtsEngine.parseVoices(MainActivity.sharedPath);
			if (parsedVoices.size() > 0) {	// 저장된 키가 있으면 불러온다.
				String[] voices = parsedVoices.get(0).split(",");
				if (!voices[0].equals("-")) {
					// Needs region, key and usage, with an optional fourth month field.
					if (voices.length > 2) {
						locField.setText(voices[0]);
						keyField.setText(voices[1]);
						offset = AppUtils.parseIntOr(voices[2], 0);
						if (voices.length > 3) {
							String dateLabel = (new java.text.SimpleDateFormat(
								"yyyyMM")).format(new Date()
							);
							if (!dateLabel.equals(voices[3])) offset = 0;
						}
						showOffset(savedOffset = offset);
					}
				}
			}
		}
		// The toggle changes only the screen; the lock bit is stored only when save runs.
		lockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					keyField.setEnabled(false);
					locField.setEnabled(false);
					keyField.setTypeface(null, Typeface.ITALIC);
					locField.setTypeface(null, Typeface.ITALIC);
					extraCheck.setEnabled(false);
					secondCheck.setEnabled(false);
					findViewById(ViewIds.key1_reg1).setVisibility(View.INVISIBLE);
					findViewById(ViewIds.key1_reg2).setVisibility(View.INVISIBLE);
					findViewById(ViewIds.plus).setVisibility(View.INVISIBLE);
					findViewById(ViewIds.plus2).setVisibility(View.INVISIBLE);
					findViewById(ViewIds.plus3).setVisibility(View.INVISIBLE);
					findViewById(ViewIds.plus4).setVisibility(View.INVISIBLE);
				} else {
					keyField.setEnabled(true);
					locField.setEnabled(true);
					keyField.setTypeface(null, Typeface.NORMAL);
					locField.setTypeface(null, Typeface.NORMAL);
					extraCheck.setEnabled(true);
					secondCheck.setEnabled(true);
					// key1_reg1 comes back only in region mode, because key-only mode keeps it
					// hidden.
					if ((MainActivity.sortMode2 & 256) == 0)
						findViewById(ViewIds.key1_reg1).setVisibility(View.VISIBLE);
					findViewById(ViewIds.key1_reg2).setVisibility(View.VISIBLE);
					findViewById(ViewIds.plus).setVisibility(View.VISIBLE);
					findViewById(ViewIds.plus2).setVisibility(View.VISIBLE);
					findViewById(ViewIds.plus3).setVisibility(View.VISIBLE);
					findViewById(ViewIds.plus4).setVisibility(View.VISIBLE);
				}
			}
		});
		// Only set in ad mode 1, when onCreate found a banner box.
		if (adContainer != null)
			adContainer.setVisibility(View.VISIBLE);
	}
}
