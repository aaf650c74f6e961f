/*
 * Tests recording audio from the event editor. A simulated microphone feeds ShadowAudioRecord, the
 * recorder screen records for about a second, and the result comes back to CreateEventActivity as
 * an MP3 whose frame count matches the samples read. A second test covers recording with no
 * external storage, and a screen recreated while recording. Both tests wait for the thread named
 * Mp3Encoder to end, because encoding runs off the main thread.
 */
package com.sys.memoir.activity;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evnorix.mediacontroller.audioplayer.AudioPlayer;
import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.createvent.CreateEventActivity;
import com.sys.memoir.data.bean.MediaUpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    /** The microphone: a 440 Hz tone, each read taking as long as its samples last at 44.1 kHz. */
    static AtomicInteger microphone() {
        // Shared count of samples handed out so far. It advances the sine phase across reads and
        // tells the test how many samples the recorder took.
        AtomicInteger samples = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Offsetting the sample index by the running count keeps the wave continuous
                    // between reads. The amplitude of 8000 stays well inside the short range.
                    audioData[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samples.get() + i) / 44100));
                }
                try {
                    // Sleeps as long as the buffer would take to fill live, e.g. 4410 samples
                    // sleep 100 ms, so the recorder's timer and the sample count keep in step.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Counted after the sleep, so an interrupted read still reports and counts its
                // full size.
                samples.addAndGet(size);
                return size;
            }
        });
        return samples;
    }

    @Test
    public void aRecordingComesBackAsAReadableMp3AndShowsAsTheAudioRow() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        AtomicInteger samples = microphone();
        View editor = device.editor();
        editor.findViewById(R.id.audio).performClick();
        AudioActivity recorder = device.host.waitFor(AudioActivity.class);
        View wave = recorder.findViewById(R.id.waveView);
        TextView time = recorder.findViewById(R.id.countTime);
        // The wave stays hidden until recording starts. The first click starts recording, and the
        // second stops it and returns to the editor.
        assertEquals(View.GONE, wave.getVisibility());
        recorder.findViewById(R.id.audio).performClick();
        assertEquals(View.VISIBLE, wave.getVisibility());
        device.host.waitFor("a second recorded", () -> time.getText().toString().equals("00:01"));
        recorder.findViewById(R.id.audio).performClick();
        device.host.top(CreateEventActivity.class);
        MediaUpdateInfo audio = shadowOf(recorder).getResultIntent().getParcelableExtra("audio_file_path");
        // File type 3 marks the audio result, where the picker's photos carry type 2.
        assertEquals(3, audio.fileType);
        device.host.waitFor("the encoder to finish",
                () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Mp3Encoder")));
        // Each MP3 frame holds 1152 samples. The frames must cover every sample read, with under
        // four frames of padding: 44100 samples need at least 39 frames and allow at most 42.
        int frames = MediaDevice.mp3Frames(new File(audio.filePath));
        assertTrue(frames + " frames for " + samples.get() + " samples",
                frames * 1152 >= samples.get() && frames * 1152 < samples.get() + 4 * 1152);

        RecyclerView media = editor.findViewById(R.id.recyclerView);
        device.host.waitFor("the audio row", () -> media.getChildCount() == 1 && media.getChildAt(0) instanceof AudioPlayer);
        // Tapping the editor's audio button with a recording present asks to delete it, and
        // confirming empties the media list.
        device.host.click(R.id.audio);
        device.host.confirm(editor.getContext().getString(R.string.delete_audio));
        device.host.waitFor("the audio row gone", () -> media.getChildCount() == 0);
    }

    @Test
    public void noFileToRecordIntoIsToldAndARecordingStopsWithItsScreen() throws Exception {
        MediaDevice device = MediaDevice.signedIn();
        microphone();
        ActivityController<AudioActivity> screen = Robolectric.buildActivity(AudioActivity.class).setup();
        View record = screen.get().findViewById(R.id.audio);
        View wave = screen.get().findViewById(R.id.waveView);
        String failed = screen.get().getString(R.string.audio_record_failed);
        // With storage unmounted there is no file to record into. The click shows the failure
        // toast, keeps the wave hidden and leaves the screen open.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        record.performClick();
        assertEquals(failed, AppHost.toast());
        assertEquals(View.GONE, wave.getVisibility());
        assertFalse(screen.get().isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        record.performClick();
        assertEquals(View.VISIBLE, wave.getVisibility());
        // Recreating while recording must stop the recorder, which shows as the encoder thread
        // ending; otherwise the wait below fails.
        screen.recreate(); // the device is turned while recording
        device.host.waitFor("the recorder to stop",
                () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Mp3Encoder")));
    }
}
