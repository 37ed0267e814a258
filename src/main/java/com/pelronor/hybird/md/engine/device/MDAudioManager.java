/*
 * Records microphone audio to AMR-NB files with a single shared MediaRecorder. startRecord ends
 * any running recording first; stopRecord releases the recorder and returns the elapsed
 * milliseconds.
 */
package com.pelronor.hybird.md.engine.device;

import android.media.MediaRecorder;

import java.io.File;

import log.AppLogger;

/**
 * 录音（AMR，MediaRecorder）
 */
public class MDAudioManager {

	private static MDAudioManager instance;

	private MediaRecorder recorder;
	private String currentFilePath;
	private long startTime;

	public static synchronized MDAudioManager getInstance() {
		if (instance == null) {
			instance = new MDAudioManager();
		}
		return instance;
	}

	public void startRecord(String path) {
		// Stopping first keeps at most one recorder alive at a time.
		stopRecord();
		File parent = new File(path).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			// The path and start time are set only after start succeeds, so a failed start leaves
			// the previous values.
			currentFilePath = path;
			startTime = System.currentTimeMillis();
		} catch (Exception e) {
			AppLogger.error("startRecord: " + e.getMessage());
			// After a failed start the recorder is released and cleared, so a later stopRecord
			// returns 0.
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * @return 录音时长（毫秒），没有在录音时为0
	 */
	public long stopRecord() {
		if (recorder == null) {
			return 0;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 录音太短时没有有效数据
			AppLogger.error("stopRecord: " + e.getMessage());
		}
		recorder.release();
		recorder = null;
		// The duration is wall-clock time since startTime, even when stop failed. For example, a
		// start at 1000 and a stop at 4500 give 3500.
		return System.currentTimeMillis() - startTime;
	}

	public String getCurrentFilePath() {
		return currentFilePath;
	}
}
