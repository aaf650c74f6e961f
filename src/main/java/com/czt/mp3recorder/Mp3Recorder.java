/*
 * Records microphone audio as mono 16-bit PCM at 44100 Hz and hands each chunk it reads to an
 * Mp3Encoder built for the output file. start() builds the AudioRecord, the LAME settings, the
 * encoder and the countdown, then runs a reader thread that loops while the volatile recording
 * flag is set. stop() clears that flag, whether it is called directly or when the countdown ends.
 * The reader then releases the AudioRecord and sends the encoder its stop message. setMaxSeconds
 * must be called before start().
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.CountDownTimer;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.IOException;

/**
 * 录制mp3
 * 
 */
public class Mp3Recorder {

	// =======================AudioRecord Default Settings=======================
	private static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	private static final int DEFAULT_SAMPLING_RATE = 44100;
	private static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final PcmFormat audioFormat = PcmFormat.PCM_16BIT;

	private static final int DEFAULT_LAME_IN_CHANNEL = 1;
	private static final int DEFAULT_LAME_MP3_BIT_RATE = 32;
	private static final int DEFAULT_LAME_MP3_QUALITY = 7;

	/**
	 * 缓冲区按此帧数对齐，同时作为录音位置通知的周期
	 */
	private static final int DEFAULT_FRAME_PER_BUFFER = 160;

	private AudioRecord audioRecord = null;
	private int bufferSize;
	/**
	 * MP3编码线程
	 */

	private Mp3Encoder encoder;
	/**
	 * 录制的音频文件
	 */
	private File outputFile;

	private volatile boolean recording = false;
	private short[] buffer;
	private int volume;
	private int maxSeconds;
	private CountDownTimer countDownTimer;
	private OnRecordFinishListener onFinishListener;

	public Mp3Recorder(File outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * 准备，初始化
	 * 
	 * @throws IOException
	 */
	private void prepareRecorder() throws IOException {

		bufferSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLING_RATE,
				DEFAULT_CHANNEL_CONFIG, audioFormat.getAudioFormat());

		int bytesPerFrame = audioFormat.getBytesPerFrame();
		int frameSize = bufferSize / bytesPerFrame;

		// The byte size is rounded up to a whole number of 160-frame blocks. For example, 3528
		// bytes at 2 bytes per frame is 1764 frames; 1764 % 160 = 4, so 156 frames are added,
		// giving 1920 frames or 3840 bytes.
		if (frameSize % DEFAULT_FRAME_PER_BUFFER != 0) {
			frameSize += (DEFAULT_FRAME_PER_BUFFER - frameSize % DEFAULT_FRAME_PER_BUFFER);
			bufferSize = frameSize * bytesPerFrame;
		}

		audioRecord = new AudioRecord(DEFAULT_AUDIO_SOURCE,
				DEFAULT_SAMPLING_RATE, DEFAULT_CHANNEL_CONFIG,
				audioFormat.getAudioFormat(), bufferSize);

		buffer = new short[bufferSize];
		LameUtil.init(DEFAULT_SAMPLING_RATE, DEFAULT_LAME_IN_CHANNEL,
				DEFAULT_SAMPLING_RATE, DEFAULT_LAME_MP3_BIT_RATE,
				DEFAULT_LAME_MP3_QUALITY);
		// The encoder thread is started and then registered as the position listener together with
		// its own handler, so the notifications sent every 160 recorded frames arrive through that
		// handler.
		encoder = new Mp3Encoder(outputFile, bufferSize);
		encoder.start();
		audioRecord.setRecordPositionUpdateListener(encoder, encoder.getHandler());
		audioRecord.setPositionNotificationPeriod(DEFAULT_FRAME_PER_BUFFER);

	}

	/**
	 * 开启录制倒计时，录制到设定的时间后停止录制并
	 * 回调{@link #onFinishListener}的onRecordFinished()方法
	 */
	private void startCountdown() {

		// Runs for maxSeconds * 1000 ms with a 1000 ms tick; for example, setMaxSeconds(60) gives
		// 60000 ms. The ticks do nothing, and only the finish matters.
		countDownTimer = new CountDownTimer(maxSeconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
               // stop() runs first, so recording has ended before the listener is told.
               // onFinishListener must be non-null by this point.
               stop();
                onFinishListener.onRecordFinished();
            }
        };
        countDownTimer.start();

	}


	/**
	 * 开始录制 注意 调用该方法前需先调用{@link #setMaxSeconds(int)}方法，设置好录制时间
	 * @throws IOException 初始化失败时抛出异常
	 */
    public void start() throws IOException {
        // A start() made while the flag is set returns at once, so it cannot launch a second
        // reader thread.
        if (recording){
            return;
        }
        recording = true;
        prepareRecorder();
        startCountdown();
        audioRecord.startRecording();
        new Thread() {
            public void run() {
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (recording) {
                    // read blocks until data is available. A zero or negative result is skipped
                    // rather than encoded.
                    int readSize = audioRecord.read(buffer, 0, bufferSize);
                    if (readSize > 0) {
                        encoder.addTask(buffer, readSize);
                        // calculate volume
                        computeVolume(buffer, readSize);
                    }
                }
                // release and finalize audioRecord
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;

                // stop the encoding thread
                encoder.sendStopMessage();

            }

            // 以读取样本的均方根作为音量
            private void computeVolume(short[] data, int readSize) {
                // Volume is the RMS of the samples: 3 and -4 give (9 + 16) / 2 = 12.5, whose
                // square root, 3.53, truncates to 3. Each square is at most 32768 * 32768 =
                // 1073741824, which still fits in an int.
                double sum = 0.0;
                for (int index = 0; index < readSize; index++) {
                    sum += data[index] * data[index];
                }
                if (readSize > 0) {
                    volume = (int) Math.sqrt(sum / readSize);
                }
            }

        }.start();
    }
	/**
	 * 设置最大录制时间
	 * 
	 * @param seconds
	 *            时间，单位 ：秒
	 *            在调用{@link #start()}方法前，必须设置该时间值。
	 */
	public void setMaxSeconds(int seconds) {
		maxSeconds = seconds;
	}

	public void setOnFinishListener(OnRecordFinishListener listener) {
		onFinishListener = listener;
	}

	/**
	 * 停止录制，如果当前正在录制，则会结束录制
	 */
	public void stop() {
		// Only valid after start() has created the timer.
		countDownTimer.cancel();
		// Clearing the flag lets the reader thread finish its current read and then leave its loop
		// to release the recorder and stop the encoder.
		recording = false;
	}
	

	/**
	 * 录制完成监听器，当调用{@link Mp3Recorder#start()}方法后，会开始倒计时
	 * 当到达设定的最大录制时间后，会回调{@link #onRecordFinished()}方法
	 */
	public interface OnRecordFinishListener {
		/**
		 * 录制完成后回调方法
		 */
		void onRecordFinished();

	}
}
