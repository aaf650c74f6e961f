/*
 * Encodes PCM chunks to MP3 on its own looper thread. The recording side copies each read into a
 * locked queue with addTask. Every recorder position callback encodes one queued chunk through
 * LameUtil and appends the bytes to the file. A stop message drains the queue, flushes, closes the
 * file and quits the looper. start() must run before getHandler() or sendStopMessage(), because
 * the handler is built only there; the output file is already opened by the constructor.
 */
package com.czt.mp3recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * MP3编码线程：录音线程把读到的PCM数据放进队列，每次录音位置通知时编码一块并写入文件，
 * 收到停止消息后编码剩下的数据，flush后关闭文件
 */
public class Mp3Encoder extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {

	/**
	 * Message code for the final drain; it is the only message handleMessage acts on.
	 */
	private static final int PROCESS_STOP = 1;

	private Handler handler;
	private FileOutputStream outputStream;
	private byte[] mp3Buffer;
	/**
	 * 待编码的PCM数据，录音线程写入，本线程读取
	 */
	private final List<short[]> tasks = new LinkedList<>();

	/**
	 * @param outputFile 写入的mp3文件
	 * @param bufferSize 录音缓冲区大小（字节）
	 * @throws FileNotFoundException 文件无法打开时抛出
	 */
	public Mp3Encoder(File outputFile, int bufferSize) throws FileNotFoundException {
		super("Mp3Encoder");
		outputStream = new FileOutputStream(outputFile);
		// LAME建议的输出缓冲区大小为 7200 + 1.25 × 样本数；这里按缓冲区字节数的两倍计，留足余量
		mp3Buffer = new byte[(int) (7200 + bufferSize * 2 * 1.25)];
	}

	@Override
	public synchronized void start() {
		// super.start() must come first, because getLooper() below blocks until this thread has
		// its looper, so the handler is bound to this thread and not to the caller's.
		super.start();
		// getLooper()会等到线程的Looper准备好
		handler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == PROCESS_STOP) {
					// 先把队列里剩下的数据全部编码，再flush并关闭文件
					int encoded = processData();
					// The loop ends on the first 0, which processData returns for an empty queue.
					while (encoded > 0) {
						encoded = processData();
					}
					flushAndRelease();
					// Quitting ends the thread only after the file is closed, so no later message
					// is handled.
					getLooper().quit();
				}
			}
		};
	}

	/**
	 * 本线程的Handler，录音位置通知和停止消息都在本线程处理
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 由录音线程调用：录音缓冲区会被下一次读取覆盖，所以这里复制一份
	 * @param data 读到的PCM数据
	 * @param readSize 读到的样本数
	 */
	public void addTask(short[] data, int readSize) {
		synchronized (tasks) {
			// Copying readSize samples also trims the chunk: with a 2048-sample buffer and 1600
			// samples read, a 1600-sample array is queued, so processData can encode data.length
			// samples.
			tasks.add(Arrays.copyOf(data, readSize));
		}
	}

	/**
	 * 由录音线程在AudioRecord停止并释放后调用
	 */
	public void sendStopMessage() {
		handler.sendEmptyMessage(PROCESS_STOP);
	}

	@Override
	public void onMarkerReached(AudioRecord recorder) {
		// 录音位置通知：编码队列中的一块数据
		processData();
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
		processData();
	}

	/**
	 * 从队列中取出一块PCM数据编码并写入文件
	 * @return 编码的样本数，队列为空时返回0
	 */
	private int processData() {
		short[] data;
		synchronized (tasks) {
			if (tasks.isEmpty()) {
				return 0;
			}
			// Only the removal is locked; encoding runs outside the lock, so addTask is not held
			// up while LAME works.
			data = tasks.remove(0);
		}
		// 单声道：左右声道传入同一块数据
		int encodedSize = LameUtil.encode(data, data, data.length, mp3Buffer);
		// A result of 0 or less writes nothing, yet the chunk is already taken off the queue.
		if (encodedSize > 0) {
			try {
				outputStream.write(mp3Buffer, 0, encodedSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is the sample count, not the bytes written, so the drain loop goes on even when
		// LAME produced no output for this chunk.
		return data.length;
	}

	/**
	 * 写入LAME缓存中剩下的数据，关闭文件并释放LAME
	 */
	private void flushAndRelease() {
		int flushSize = LameUtil.flush(mp3Buffer);
		try {
			if (flushSize > 0) {
				outputStream.write(mp3Buffer, 0, flushSize);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the file and LameUtil.close sit in finally, so they run even when the flush
			// write fails.
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			LameUtil.close();
		}
	}
}
