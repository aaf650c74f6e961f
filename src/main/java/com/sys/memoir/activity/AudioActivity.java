/*
 * Records an MP3 voice clip of at most 15 minutes and returns its path to the calling fragment. A
 * tap on the progress view creates a timestamped file in the public Music folder and starts
 * Mp3Recorder. It also starts a background thread that posts a tick every 10 ms to a main-thread
 * Handler, which updates the time label and the progress bar. The volatile recording flag is
 * shared by the UI thread and that thread, and clearing it ends the ticks. stopRecording, reached
 * by a second tap, a ringing call, the recorder's finish callback or the back dialog, sets the
 * result and finishes.
 */
package com.sys.memoir.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.czt.mp3recorder.Mp3Recorder;
import com.sys.memoir.R;
import com.sys.memoir.customview.CustomProgress;
import com.sys.memoir.customview.WaveView;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.util.PermissionCallback;
import com.sys.memoir.data.bean.MediaUpdateInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AudioActivity extends BaseActivity implements MediaRecorder.OnInfoListener,View.OnClickListener,Mp3Recorder.OnRecordFinishListener{

    /**
     * Starts the screen from a support fragment, so the result comes back to that fragment's
     * onActivityResult with requestCode.
     */
    public static void launch(android.support.v4.app.Fragment host,int requestCode){
        host.startActivityForResult(new Intent(host.getActivity(),AudioActivity.class),requestCode);
    }
    private TelephonyManager telephonyManager;
    private CallStateListener phoneListener;
    private CustomProgress progressView;
    private WaveView waveView;
    private TextView countTimeView;
    private MediaRecorder recorder;
    private File audioFile;
    /**
     * Written on the main thread and read by the progress thread, hence volatile.
     */
    private volatile boolean recording = false;
    /**
     * 900 seconds: the progress bar total and the tick loop both scale it by 100, and Mp3Recorder
     * gets it as its limit.
     */
    private int maxSeconds  = 15*60;
    private Mp3Recorder mp3Recorder =null;


    public AudioActivity(){
    }

    private final String fileSuffix = ".mp3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        // Keeps the display on while this screen is shown, so it does not time out during a long
        // recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From Lollipop the content is laid out under a transparent status bar; older versions
        // hide the status bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        countTimeView = (TextView)findViewById(R.id.countTime);
        progressView = (CustomProgress) findViewById(R.id.audio);
        // 900 × 100 = 90,000 units, one per 10 ms tick of startProgressThread, so the bar is full
        // when the loop reaches its last value.
        progressView.setTotalProgress(maxSeconds*100);
        progressView.setOnClickListener(this);
        waveView =(WaveView)findViewById(R.id.waveView);
        //request telephone permission
        String[] permissions  = {Manifest.permission.READ_PHONE_STATE};
        // The call listener is set up only if READ_PHONE_STATE is granted; on denial recording
        // still works, but an incoming call no longer stops it.
        requestPermission(permissions, new PermissionCallback(){
            @Override
            public void onGranted(){
                telephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                phoneListener =new CallStateListener();
                telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
             }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(recorder !=null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        // Leaving while recording (e.g. rotation) stops the recorder, which frees the microphone
        // and closes the file, and ends the progress thread.
        if (recording) {
            mp3Recorder.stop();
            recording = false;
        }
        // Unregisters only if the listener was registered, that is, if the permission was granted.
        if(telephonyManager !=null){
            telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Only CALL_STATE_RINGING is handled: an incoming call stops the recording and closes the
     * screen with the file, while idle and off-hook are ignored.
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            switch(state){
                case TelephonyManager.CALL_STATE_RINGING:
                    //响铃状态时
                    stopRecording();
                    break;
            }
        }
    }

    /**
     * Returns null when external storage is not mounted or the temp file cannot be created. The
     * name is yyyyMMdd_HHmmss_, then a random part, then .mp3.
     */
    private File createAudioFile(){
        File audioFile = null;
        if(isSdCardMounted()) {
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if(!storageDir.exists()){
                // The mkdirs result is not checked; if the folder still does not exist,
                // createTempFile throws and null is returned.
                storageDir.mkdirs();
            }
            String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
            String prefix = timeStamp+"_";
            try {
                // The 16-character prefix meets createTempFile's three-character minimum, and the
                // random part between prefix and suffix keeps two recordings started in the same
                // second from colliding.
                audioFile = File.createTempFile(prefix,fileSuffix,storageDir);
            } catch (IOException e) {
                e.printStackTrace();
                // on failure no file is returned, as when storage is not mounted
            }
        }
        return audioFile;
    }

    /**
     * 判断SD卡是否被挂载
     * @return true:SD卡可用
     *          false:SD卡不可用
     */
    private boolean isSdCardMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {

    }

    /**
     * Created on the main thread with its looper, so the views can be touched here; what 1 is the
     * only message handled, with arg1 as the tick count.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    // arg1 counts 10 ms ticks, so arg1 * 10 is milliseconds: tick 6,000 gives
                    // 60,000 ms, one minute, and the bar stands at 6,000 of 90,000.
                    countTimeView.setText(CommonUtils.formatTime(msg.arg1*10));
                    progressView.setProgress(msg.arg1);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void startProgressThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each pass sleeps at least 10 ms plus the send, so the count can trail
                    // wall-clock time; if recording is never stopped, the thread ends after 90,000
                    // ticks.
                    for(int i=1;i<=maxSeconds*100;i++) {
                        Message message = handler.obtainMessage();
                        message.what = 1;
                        message.arg1 = i;
                        // The flag is checked before each send; once it is false, queued tick
                        // messages are removed and the thread returns, so the display stays at its
                        // last value.
                        if(!recording){
                            handler.removeMessages(1);
                            return;
                        }else{
                            handler.sendMessage(message);
                        }
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void stopRecording(){
        // Does nothing until a recording has started, so a ringing call before the first tap, or
        // after a failed start, is ignored.
        if(mp3Recorder !=null) {
            mp3Recorder.stop();
            recording = false;
            waveView.setVisibility(View.GONE);
            Intent result = new Intent();
            // A file that exists is returned wrapped in MediaUpdateInfo under audio_file_path;
            // otherwise the caller gets RESULT_CANCELED, and either way the screen finishes.
            if (audioFile.exists()) {
                MediaUpdateInfo updateInfo = new MediaUpdateInfo();
                updateInfo.fileType=3;
                updateInfo.filePath=audioFile.getAbsolutePath();
                result.putExtra("audio_file_path", updateInfo);
                setResult(RESULT_OK, result);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    /**
     * Called by the Mp3Recorder registered in onClick; shows a maximum-length notice, then stops
     * and returns the file as a tap would.
     */
    @Override
    public void onRecordFinished() {
        Toast.makeText(this,"已到达最大录制时长!",Toast.LENGTH_SHORT).show();
        stopRecording();
    }
    @Override
    public void onBackPressed() {
        // While recording, back asks first: the positive button only closes the dialog and
        // recording goes on, and the negative one stops and returns the file; when idle, the
        // default back finishes with no result set here.
        if(recording){
            AlertDialog.Builder builder =new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.stop_audio_recorder))
                    .setPositiveButton("继续录制", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).setNegativeButton("停止录制", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    stopRecording();
                }
            });
            AlertDialog noticeDialog =builder.create();
            noticeDialog.show();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audio:
                // Each tap toggles: when idle it builds a fresh file and recorder, and when
                // recording it stops and finishes.
                if (!recording) {
                    audioFile = createAudioFile();
                    if (audioFile == null) {
                        Toast.makeText(this, R.string.audio_record_failed, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    mp3Recorder = new Mp3Recorder(audioFile);
                    mp3Recorder.setOnFinishListener(this);
                    mp3Recorder.setMaxSeconds(maxSeconds);
                    // Set before start so the flag is already true for the progress thread; the
                    // catch below clears it again.
                    recording = true;
                    waveView.setVisibility(View.VISIBLE);
                    try {
                        mp3Recorder.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The recorder did not start: the screen goes back to not recording.
                        recording = false;
                        mp3Recorder = null;
                        waveView.setVisibility(View.GONE);
                        Toast.makeText(this, R.string.audio_record_failed, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Started only after start succeeded and recording became true; otherwise its
                    // first check would end the loop at once.
                    startProgressThread();
                } else {
                    stopRecording();
                }
                break;
        }
    }
}
