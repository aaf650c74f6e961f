/*
 * Pairs the only PCM format, 16-bit, with its AudioFormat encoding constant and its byte size per
 * frame, 2.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;

/**
 * 录音所用的PCM格式：AudioRecord的编码方式和每帧（单声道下即每个样本）所占的字节数
 */
public enum PcmFormat {
	PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

	private int bytesPerFrame;
	private int audioFormat;

	PcmFormat(int bytesPerFrame, int audioFormat) {
		this.bytesPerFrame = bytesPerFrame;
		this.audioFormat = audioFormat;
	}

	public int getBytesPerFrame() {
		return bytesPerFrame;
	}

	public int getAudioFormat() {
		return audioFormat;
	}
}
