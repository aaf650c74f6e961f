/*
 * Builds a simulated phone around an AppHost for media tests. The constructor must run before any
 * screen opens: it mounts storage, grants permissions and registers the media store provider and
 * the camera components. It also makes uCrop's screen an intent left waiting in host.outside.
 * Pictures come from addImage or picture(), sounds from mp3() and videos from video(), and the
 * store lists the files. The app's capture or crop intents wait outside until shoot or crop writes
 * the result file and answers them. length() serves both the media player shadow and the store's
 * duration column, so both read MP3 and MP4 lengths from the same bytes.
 */
package com.sys.memoir.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.createvent.CreateEventActivity;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.eventlists.Timeline;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the app in the media tests: storage, permissions, a media store with real files, a camera
 * app, uCrop's screen ({@link #crop}), a media player that reads the files' lengths; the way to the editor.
 */
public class MediaDevice {

    public final AppHost host;
    /**
     * The store the app queries; tests add rows through it, and shoot resolves content URIs with
     * it.
     */
    public final MediaStoreProvider media;

    private MediaDevice(AppHost host) {
        this.host = host;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The public directories must exist because addImage and insert create files straight in
        // Pictures.
        for (String dir : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES}) {
            Environment.getExternalStoragePublicDirectory(dir).mkdirs();
        }
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // uCrop's activity is never started; its intent waits in host.outside for crop() to
        // answer.
        host.answerInstead(UCropActivity.class);
        // Registered under MediaStore's authority, so the app's media queries, scans and inserts
        // reach MediaStoreProvider.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            // One component per capture action, told apart by the action's length; the DEFAULT
            // category lets implicit capture intents resolve to it.
            ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera" + action.length());
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
        // The player's length comes from the same length() the store uses, read from the shadow's
        // dataSource field.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(length(ReflectionHelpers.getField(source, "dataSource")), 100));
    }

    /** A signed-in user on the memoir list. */
    public static MediaDevice signedIn() {
        return new MediaDevice(AppHost.signedIn());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new person's timeline, from the memoir list. */
    public EventListsActivity timeline() throws Exception {
        return new Timeline(host).open();
    }

    /** The timeline's FAB: the event editor, answered by its fragment's view. */
    public View editor() throws Exception {
        // Opens a new timeline first, so each call creates a new person.
        timeline();
        host.click(R.id.fab);
        return host.waitFor(CreateEventActivity.class).getSupportFragmentManager().getFragments().get(0).getView();
    }

    /** The screen the last tap opened, once its grid (my_recycler_view) shows this many cells. */
    public <T extends Activity> T grid(Class<T> type, int cells) {
        T screen = host.waitFor(type);
        // The grid fills after the screen starts, so the wait is on its child count.
        host.waitFor("the grid", () -> ((RecyclerView) screen.findViewById(R.id.my_recycler_view)).getChildCount() == cells);
        return screen;
    }

    /** The check box of a cell of the screen's grid. */
    public static CheckBox cell(Activity screen, int position) {
        // The cell must be laid out; for a position that is not, the view holder is null and this
        // throws.
        return ((RecyclerView) screen.findViewById(R.id.my_recycler_view)).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.checkbox);
    }

    /** Picks all the photos (two or more) of the gallery in the editor's picker. */
    public void addPhotos(int count) {
        host.click(R.id.gallery);
        // count must equal the grid's cells, because grid waits for exactly that many children.
        ChoosePhotosActivity picker = grid(ChoosePhotosActivity.class, count);
        for (int i = 0; i < count; i++) {
            cell(picker, i).performClick();
        }
        host.tap(R.id.complete);
        host.top(CreateEventActivity.class);
    }

    /** Picks the first photo of the media store in the picker the tap opened (a cover, an avatar), and crops it. */
    public void pickPhoto() {
        // The picker must show exactly two cells, and the cell at position 1 is checked; the
        // callers add a single image with addImage first.
        cell(grid(ChoosePhotosActivity.class, 2), 1).performClick();
        host.tap(R.id.complete);
        crop();
    }

    /** In the editor: the item of the shoot popup, "take photo" or "recording". */
    private void shootPopup(int item) {
        host.top(CreateEventActivity.class);
        host.click(R.id.shoot);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        // The popup item sends the capture intent outside; shoot must not run before it has
        // arrived.
        host.waitFor("the camera", () -> !host.outside.isEmpty());
    }

    /** Takes a photo through the editor's shoot popup, the camera app (640x480) and uCrop. */
    public void takePhoto() {
        shootPopup(R.id.take_photo);
        // The camera answers with a 640x480 JPEG, which then goes through crop.
        shoot(picture(640, 480));
        crop();
        host.top(CreateEventActivity.class);
    }

    /** Records a video through the editor's shoot popup and the camera app. */
    public void recordVideo(byte[] video) {
        shootPopup(R.id.recording);
        shoot(video);
        host.top(CreateEventActivity.class);
    }

    /** Starts a screen by its intent, from the screen on top. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        host.top().startActivityForResult(intent.setClass(app(), type), 99);
        return host.waitFor(type);
    }

    /** Starts the screen by its intent and taps its cancel view: the screen closes without a result. */
    public void cancels(Class<? extends Activity> type, Intent intent, int cancel) {
        Activity screen = start(type, intent);
        host.click(cancel);
        // The screen must be destroyed and report RESULT_CANCELED.
        assertTrue(screen.isDestroyed() && shadowOf(screen).getResultCode() == Activity.RESULT_CANCELED);
    }

    /** A JPEG picture of the given size. */
    public static byte[] picture(int width, int height) {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return picture.toByteArray();
    }

    public static File jpeg(File file, int width, int height) {
        // Writes a new JPEG over the file and answers the same file for chaining.
        write(file, picture(width, height));
        return file;
    }

    private static void write(File file, byte[] content) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A little over this many seconds of silent MP3 frames: MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono. */
    public static byte[] mp3(int seconds) {
        // Each frame is 104 bytes, 144*32000/44100 rounded down with no padding. 39 frames per
        // second exceeds the rate of about 38.3 frames for 1152-sample frames. For example, mp3(2)
        // is 8112 bytes, which length reads as 2028 ms.
        byte[] mp3 = new byte[104 * 39 * seconds];
        for (int at = 0; at < mp3.length; at += 104) {
            // Only each frame's four header bytes are set; the rest stays zero.
            mp3[at] = (byte) 0xff;
            mp3[at + 1] = (byte) 0xfb;
            mp3[at + 2] = 0x10;
            mp3[at + 3] = (byte) 0xc4;
        }
        return mp3;
    }

    /** An MP4 of the given length in seconds, 320x240: its boxes (ftyp, moov: mvhd, trak: tkhd), no pictures. */
    public static byte[] video(int seconds) {
        ByteBuffer b = ByteBuffer.allocate(232);
        // ftyp takes 16 bytes and moov 216, which together fill the 232-byte buffer.
        b.putInt(16).put("ftypisom".getBytes(UTF_8)).putInt(0).putInt(216).put("moov".getBytes(UTF_8));
        // mvhd starts at byte 24, so its duration, in ms at timescale 1000, lands at byte 48,
        // where length reads it; video(3) stores 3000 there.
        b.putInt(108).put("mvhd".getBytes(UTF_8)).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        // Skipping 80 bytes pads mvhd to its declared 108; the skipped bytes stay zero.
        b.position(b.position() + 80);
        b.putInt(100).put("trak".getBytes(UTF_8)).putInt(92).put("tkhd".getBytes(UTF_8));
        b.putInt(0).putInt(0).putInt(0).putInt(1).putInt(0).putInt(seconds * 1000);
        // Skipping 52 bytes brings tkhd to 84, so the 16.16 fixed-point width and height end it at
        // its declared 92.
        b.position(b.position() + 52);
        return b.putInt(320 << 16).putInt(240 << 16).array();
    }

    /** A media file's (or URL's) length in ms: an MP3's from its size at 32 kbit/s, an MP4's from its mvhd. */
    static int length(String source) {
        try {
            // http sources are read in full from the stream; anything else is a file path.
            byte[] media = source.startsWith("http") ? new URL(source).openStream().readAllBytes() : Files.readAllBytes(Paths.get(source));
            // At 32 kbit/s a file has 4000 bytes per second, so bytes / 4 is ms; any other file is
            // read as an MP4 laid out like video(), with its mvhd duration at byte 48.
            return source.endsWith(".mp3") ? media.length / 4 : ByteBuffer.wrap(media).getInt(48);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The frames of an MP3 file, each checked: MPEG-1 Layer III, 44.1 kHz, mono, 32 kbit/s (the recorder's
     * settings), one after another to the end of the file.
     */
    public static int mp3Frames(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        int frames = 0;
        int at = 0;
        for (; at < b.length; frames++) {
            // A trailing piece shorter than four bytes throws from wrap instead of failing the
            // check below.
            int header = ByteBuffer.wrap(b, at, 4).getInt();
            // The mask keeps the sync, version, layer and sample-rate bits, which must read MPEG-1
            // Layer III at 44.1 kHz. Bits 12-15 must hold bitrate index 1 and bits 6-7 channel
            // mode 3; protection and padding are left free.
            if ((header & 0xfffe0c00) != 0xfffa0000 || (header >>> 12 & 0xf) != 1 || (header >>> 6 & 3) != 3) {
                throw new AssertionError("no MP3 frame at byte " + at + " of " + b.length + ": " + Integer.toHexString(header));
            }
            // Each frame is 104 bytes, plus one when the padding bit is set.
            at += 144 * 32000 / 44100 + (header >>> 9 & 1);
        }
        // Ending exactly at the file's end rules out a cut last frame.
        assertTrue("the last frame is whole", at == b.length);
        return frames;
    }

    /** The answer of the app (camera, crop) to the intent waiting outside: its picture or video at EXTRA_OUTPUT. */
    public void shoot(byte[] content) {
        host.settle();
        // The newest outside intent is the capture; its EXTRA_OUTPUT is either a file: URI or a
        // content URI of this store, resolved through media.file.
        Uri output = host.outside.get(host.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write("file".equals(output.getScheme()) ? new File(output.getPath()) : media.file(output), content);
        // The waiting intent is answered with no data, since the written file is the result.
        host.answer(Activity.RESULT_OK, null);
    }

    /**
     * uCrop's crop screen (which cannot crop under Robolectric's bitmaps), answered as it would: the user keeps
     * the default aspect ratio, the picture at its input is cut to it and written as a JPEG to its output.
     */
    public void crop() {
        host.settle();
        Bundle extras = host.outside.get(host.outside.size() - 1).getExtras();
        List<AspectRatio> ratios = extras.getParcelableArrayList(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS);
        // The entry of the ratio options that is selected by default is the one kept.
        AspectRatio ratio = ratios.get(extras.getInt(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT));
        Uri output = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        try {
            BufferedImage in = ImageIO.read(new File(((Uri) extras.getParcelable(UCrop.EXTRA_INPUT_URI)).getPath()));
            // The widest cut of that ratio that fits, taken from the top left. A 640x480 input at
            // 1:1 gives 480x480. A 400x300 input at 5:2 gives 400x160, because the width 750 from
            // the height is capped at 400.
            int width = Math.min(in.getWidth(), Math.round(in.getHeight() * ratio.getAspectRatioX() / ratio.getAspectRatioY()));
            int height = Math.round(width * ratio.getAspectRatioY() / ratio.getAspectRatioX());
            ImageIO.write(in.getSubimage(0, 0, width, height), "jpg", new File(output.getPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The answer carries the output URI as uCrop's own result does.
        host.answer(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /** A JPEG in the public Pictures directory, listed in the media store. */
    public File addImage(String name, long modified) {
        // Every added image is 400x300; modified sets its place in the newest-first order.
        File file = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name), 400, 300);
        media.add("images", file, "image/jpeg", modified);
        return file;
    }

    /** MediaStore's provider: rows of images and videos (all answer a query, newest first), scanFile, insertImage. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The order here is the order of each row's values; indexOf maps projection names onto
         * them.
         */
        private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "_size", "mime_type", "date_modified", "title");
        /**
         * Tables are keyed by the URI's second path segment, "images" or "video"; onCreate, run by
         * setupContentProvider, must fill them before add.
         */
        private final Map<String, List<Object[]>> tables = new HashMap<>();

        @Override
        public boolean onCreate() {
            tables.put("images", new ArrayList<>());
            tables.put("video", new ArrayList<>());
            return true;
        }

        public Uri add(String table, File file, String mimeType, long modified) {
            List<Object[]> rows = tables.get(table);
            // Ids count from 1 in insertion order and stay with their row when sorting moves it.
            rows.add(new Object[]{rows.size() + 1, file.getAbsolutePath(), file.length(), mimeType, modified, file.getName()});
            // Rows are kept newest date_modified first, the order every query answers in; images
            // modified at 1 and 2 list as the second and then the first.
            rows.sort((a, b) -> Long.compare((Long) b[4], (Long) a[4]));
            // rows.size() after the add equals the new row's id, so the URI ends with that id.
            return Uri.parse("content://media/external/" + table + "/media/" + rows.size());
        }

        /** The file behind a content URI of this store. */
        public File file(Uri uri) {
            // The second path segment picks the table, and the last segment is the id matched
            // against each row.
            for (Object[] row : tables.get(uri.getPathSegments().get(1))) {
                if (String.valueOf(row[0]).equals(uri.getLastPathSegment())) {
                    return new File((String) row[1]);
                }
            }
            throw new AssertionError("not in the media store: " + uri);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null projection means all six columns; any other column name than these or
            // duration finds index -1 and throws.
            String[] columns = projection == null ? COLUMNS.toArray(new String[0]) : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            // Selection, args and sortOrder are ignored: every row of the table comes back.
            for (Object[] row : tables.get(uri.getPathSegments().get(1))) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // duration is worked out from the file at each query and never stored.
                    values[i] = columns[i].equals("duration") ? length((String) row[1]) : row[COLUMNS.indexOf(columns[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // call takes the path being scanned: .mp4 goes to video, anything else to images.
            String table = arg.endsWith(".mp4") ? "video" : "images";
            Uri uri = null;
            for (Object[] row : tables.get(table)) {
                // The loop keeps the last row with that path. With no match, uri stays null and
                // the path is added with the file's own modified time, so scanning one path twice
                // leaves one row.
                uri = arg.equals(row[1]) ? Uri.parse("content://media/external/" + table + "/media/" + row[0]) : uri;
            }
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri != null ? uri : add(table, new File(arg), table.equals("video")
                    ? "video/mp4" : "image/jpeg", new File(arg).lastModified()));
            return out;
        }

        /** A new row (insertImage), whose file the stream opened on its URI writes. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row's file is named from _display_name in Pictures and exists only once the app
            // writes through the stream.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    values.getAsString("_display_name") + ".jpg");
            Uri row = add(uri.getPathSegments().get(1), file, values.getAsString("mime_type"), values.getAsLong("date_modified"));
            // The supplier makes an output stream opened on the row's URI write straight into that
            // file.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return row;
        }

        /**
         * The store keeps no types and performs no deletes or updates; these answer null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
