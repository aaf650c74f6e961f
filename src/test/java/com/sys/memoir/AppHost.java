/*
 * Each activity is held as an ActivityController in stack, with the top last. settle is the pump
 * every action ends with: it idles the main looper, passes each start Robolectric recorded to
 * start, and closes every finishing activity, repeating until a pass changes nothing. start either
 * builds a new activity, reuses a singleTask one already stacked, or parks the intent in outside
 * with its sender in requesters. close removes an activity, hands its result to the one below when
 * it was started for a result, and resumes that one.
 */
package com.sys.memoir;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sys.memoir.activity.SplashActivity;
import com.sys.memoir.main.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.sys.memoir.server.MemoirServer;
import com.sys.memoir.util.AppInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: starts the stand-in server (memoir.server),
 * launches SplashActivity as the launcher does, starts each activity the app asks for, runs the
 * activity lifecycle, hands results back, and keeps the back stack. Intents for other apps wait in
 * {@link #outside} for a test to answer them.
 */
public class AppHost {

    public final MemoirServer server = MemoirServer.get();
    /**
     * Password of every user that signedIn creates.
     */
    public static final String PASSWORD = "secret1";
    /**
     * Static, so newPhone never repeats within one class loader, even across hosts.
     */
    private static int users;
    /**
     * Used from the end: answer takes the latest intent first.
     */
    public final List<Intent> outside = new ArrayList<>();
    /** The phone of the user {@link #signedIn()} made. */
    public String phone;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Parallel to outside: entry i is the activity that sent outside's entry i.
     */
    private final List<Activity> requesters = new ArrayList<>();
    /**
     * Stacked activities started for a result; close hands their result to the activity below.
     */
    private final List<Activity> forResults = new ArrayList<>();
    /**
     * Class names that start treats as another app's screens.
     */
    private final List<String> answered = new ArrayList<>();

    /**
     * Robolectric keeps one class loader for many tests: Glide and EventBus, which a new process would
     * start afresh, are started again here, as MyApplication does.
     */
    public AppHost() {
        // Glide is torn down before init calls Glide.get, so the FileModel loader lands on the new
        // instance; the disk cache wrapper and the EventBus default are cleared so they are
        // rebuilt too.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        ReflectionHelpers.setStaticField(DiskLruCacheWrapper.class, "wrapper", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        AppInitializer.getInstance().init(RuntimeEnvironment.getApplication());
    }

    public static AppHost launch() {
        AppHost host = new AppHost();
        // The launcher start is not for a result; setup runs SplashActivity up to resumed.
        host.start(launcher(), false);
        return host;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
    }

    /**
     * A later start of a user the server knows, whose token is stored and who has seen the beginner
     * guide: the splash leads to the memoir list.
     */
    public static AppHost signedIn() {
        String phone = newPhone();
        String token = MemoirServer.get().newUser(phone, PASSWORD);
        prefs().edit().putBoolean("isFirstStart", false).putBoolean("wasNew", false).putString("accessToken", token)
                .commit();
        AppHost host = restart();
        host.phone = phone;
        return host;
    }

    /** A later start from the launcher, up to the memoir list (the splash waits 2 s). */
    public static AppHost restart() {
        AppHost host = launch();
        // idleFor covers the splash delay on the simulated clock; waitFor then polls for
        // MainActivity in real time.
        host.idleFor(2000);
        host.waitFor(MainActivity.class);
        return host;
    }

    /** A phone number no user of the stand-in server has yet. */
    public static String newPhone() {
        // E.g. the first call gives "13900000001": 11 digits, which matches the pattern in
        // PhoneUtils.
        return String.format(Locale.ROOT, "139%08d", ++users);
    }

    /** The app's preferences. */
    public static SharedPreferences prefs() {
        // signedIn writes through this, so the file name must be the one the app reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the view on top (in the top screen's showing dialog, else on the screen); the app runs what it started. */
    public void click(int id) {
        Activity screen = top();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs often carry a wrapper context, so base contexts are unwrapped until an Activity
        // or a non-wrapper is reached.
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // Only a showing dialog owned by the top screen is searched; when it lacks the id, or no
        // dialog qualifies, the screen's view is tapped.
        View view = owner == screen && dialog.isShowing() ? dialog.findViewById(id) : null;
        (view != null ? view : screen.findViewById(id)).performClick();
        // Settling creates any activity the tap started and closes any it finished.
        settle();
    }

    /** Taps the view and returns the screen it opens. */
    public <T extends Activity> T open(int id, Class<T> type) {
        click(id);
        return top(type);
    }

    /**
     * Sets the text directly, without key events or a settle.
     */
    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    /** The text the view of the screen on top shows. */
    public String text(int id) {
        return text(top().getWindow().getDecorView(), id);
    }

    /** The text the view with this id shows, "-" when it is not shown. */
    public static String text(View in, int id) {
        View found = in.findViewById(id);
        // isShown requires the view and all its ancestors to be visible and attached to a window.
        return found.isShown() ? ((TextView) found).getText().toString() : "-";
    }

    /** The top screen's toolbar item (the screens set their own Toolbar), after the app's menu updates ran. */
    public MenuItem item(int id) {
        // Twenty ms of simulated time lets posted menu updates run before the item is read.
        idleFor(20);
        return ((Toolbar) top().findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    /** Taps the top screen's toolbar item as the user would: one that is not enabled does nothing. */
    public void tap(int id) {
        ((Toolbar) top().findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(item(id).getItemId(), 0);
        settle();
    }

    /** Taps the positive button of the showing dialog, which shows this text. */
    public void confirm(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        // Collects every visible text in the dialog; the check that follows is a substring match
        // on that text.
        texts(dialog.getWindow().getDecorView(), shown);
        assertTrue("no dialog with " + text + "; on screen: " + screen(),
                dialog.isShowing() && shown.indexOf(text) >= 0);
        // button1 is the positive button of an AlertDialog.
        click(android.R.id.button1);
    }

    public Activity top() {
        // Settles first, so pending starts and finishes are applied before the top is read.
        settle();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        assertTrue("on screen: " + screen(), type.isInstance(top));
        return (T) top;
    }

    /** Runs what is due on the main looper and the app's screen changes until nothing is left. */
    public void settle() {
        boolean changed = true;
        // Repeats because a start or close can post work or finish another activity.
        while (changed) {
            // Runs every task already due on the main looper without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            ShadowActivity.IntentForResult started;
            // startActivity goes through startActivityForResult with a request code of -1, so
            // every start appears here. The plain list is popped too to keep Robolectric's two
            // records in step, and a code of 0 or more means a result was asked for.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                start(started.intent, started.requestCode >= 0);
                changed = true;
            }
            // Walks down from the top so closing index i leaves the lower, unvisited indexes in
            // place.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                    changed = true;
                }
            }
        }
    }

    /** Lets the app's clock run on, as a user waiting would. */
    public void idleFor(long millis) {
        // Advances the paused main looper's clock by millis, running tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Settles until the condition holds, giving the app's worker threads (network) up to 10 s. */
    public void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock deadline, because worker threads run in real time, not on the looper's
        // clock.
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            assertTrue("waited 10 s for " + what + "; on screen: " + screen(), System.currentTimeMillis() < end);
            try {
                // Gives worker threads time before the next check.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it.
                Thread.currentThread().interrupt();
            }
            settle();
        }
    }

    public <T extends Activity> T waitFor(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()));
        return top(type);
    }

    /**
     * From now on intents to this activity (another app's screen, such as uCrop's) wait in {@link #outside}
     * like intents for other apps, for the test to {@link #answer} as that screen would.
     */
    public void answerInstead(Class<? extends Activity> type) {
        answered.add(type.getName());
    }

    /** Answers the last intent for another app as that app would, and hands the result back. */
    public void answer(int resultCode, Intent data) {
        // Pairs the latest outside intent with its sender, then delivers onActivityResult to that
        // sender.
        Intent request = outside.remove(outside.size() - 1);
        shadowOf(requesters.remove(requesters.size() - 1)).receiveResult(request, resultCode, data);
        settle();
    }

    public void back() {
        // Calls onBackPressed directly; if that finishes the screen, settle closes it and resumes
        // the one below.
        top().onBackPressed();
        settle();
    }

    /** The screen as a user sees it: the top activity, its visible texts, and a dialog on top. */
    public String screen() {
        if (stack.isEmpty()) {
            return "(no screen)";
        }
        Activity activity = stack.get(stack.size() - 1).get();
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n  [dialog]");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void start(Intent intent, boolean forResult) {
        // The caller is taken before the stack changes; it is also the requester recorded for an
        // intent sent outside.
        ActivityController<? extends Activity> caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ComponentName component = intent.getComponent();
        if (component == null) {
            // Implicit intents resolve through the package manager, which gives null when no
            // activity matches.
            component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        // type is null when nothing resolved, when the class is in answered, or when the class
        // cannot load as an Activity; those intents wait in outside.
        Class<? extends Activity> type = component == null || answered.contains(component.getClassName()) ? null
                : activityClass(component.getClassName());
        if (type == null) {
            outside.add(intent);
            requesters.add(caller.get());
            return;
        }
        // For a singleTask activity already stacked, everything above it is finished and closed,
        // and the same instance gets the intent through onNewIntent and returns to resumed. No new
        // instance is made, and forResult is not recorded.
        if (launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).get())) {
                    while (stack.size() > i + 1) {
                        stack.get(stack.size() - 1).get().finish();
                        close(stack.size() - 1);
                    }
                    stack.get(i).newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        // A caller that is already finishing is left for settle to close.
        boolean covers = caller != null && !caller.get().isFinishing();
        if (covers) {
            // Pausing before the new activity is set up and stopping after it follows the order
            // Android uses when one activity covers another.
            caller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        if (forResult) {
            forResults.add(controller.get());
        }
        // setup runs the new activity through create, start and resume.
        controller.setup();
        if (covers) {
            caller.stop();
        }
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity activity = controller.get();
        // Only removing the top triggers the pause, the result delivery and the resume of the one
        // below; an activity removed from the middle is just stopped and destroyed.
        if (index == stack.size()) {
            controller.pause();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (forResults.remove(activity)) {
                    // The result comes back with the closed activity's own intent as the request.
                    shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                // restart runs onRestart and onStart before resume, as for an activity returning
                // to the front.
                below.restart().resume();
            }
        }
        controller.stop().destroy();
    }

    private static int launchMode(ComponentName component) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // A component the package manager does not know is treated as standard launch mode.
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            Class<?> type = Class.forName(name);
            // Classes that do not load or are not activities give null, so their intents go to
            // outside.
            return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
