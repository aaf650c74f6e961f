package com.sys.memoir.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.bumptech.glide.request.Request;
import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.CharacterInformationActivity;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.eventlists.Timeline;
import com.sys.memoir.http.GetPersonInfoPara;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.util.FileModel;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the memoir tests: the server's persons, the list's cards, toolbar items and the date wheels. */
public class MemoirSteps {

    /** Stores a person as the signed-in user (through the server's route, as another client would). */
    public static String addPerson(JSONObject person) throws Exception {
        return RxHelper.getDefault().addPersonInfo(Timeline.auth(), Timeline.json(person.put("haveMemoir", 1)))
                .blockingFirst().data.personId;
    }

    /** The person as the server keeps it now. */
    public static PersonInfo.DataBean stored(String personId) {
        return RxHelper.getDefault().getPersonInfo(new GetPersonInfoPara(personId)).blockingFirst().data;
    }

    /** The list's card with this title, or null. */
    public static View card(Activity main, String title) {
        View row = Timeline.row(main, title);
        return row == null ? null : row.findViewById(R.id.memoirs_item_cardView);
    }

    /** From the list (pulled down first): the person's card, its timeline, the avatar there: the edit screen. */
    public static CharacterInformationActivity editScreen(AppHost host, String title) {
        MainActivity main = host.top(MainActivity.class);
        Timeline.pullDown(main.findViewById(R.id.swipeToLoadLayout));
        host.waitFor("the card " + title, () -> card(main, title) != null);
        card(main, title).performClick();
        EventListsActivity timeline = host.top(EventListsActivity.class);
        host.waitFor("the timeline", () -> !timeline.progressDialog.isShowing());
        timeline.findViewById(R.id.avatar).performClick();
        return host.top(CharacterInformationActivity.class);
    }

    /** What Glide put into the view once done: the server address (or the resource) it loaded. */
    public static String picture(AppHost host, ImageView view) {
        host.waitFor("a picture", () -> view.getTag() instanceof Request && ((Request) view.getTag()).isComplete());
        Object model = ReflectionHelpers.getField(view.getTag(), "model");
        return model instanceof FileModel ? ((FileModel) model).url : String.valueOf(model);
    }

    /** The screen's toolbar item with this id, as the toolbar shows it now. */
    public static MenuItem item(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((Toolbar) screen.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    /** Taps the screen's toolbar item (a disabled one does nothing). */
    public static void tap(AppHost host, Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(item(screen, id).getItemId(), 0);
        host.settle();
    }

    /** The showing picker dialog's wheel with this id. */
    public static NumberPicker wheel(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (NumberPicker) dialog.findViewById(id);
    }

    /** The labels the wheel offers now (placeholder first). */
    public static String[] offered(NumberPicker wheel) {
        return Arrays.copyOfRange(wheel.getDisplayedValues(), wheel.getMinValue(), wheel.getMaxValue() + 1);
    }

    public static String shown(NumberPicker wheel) {
        return wheel.getDisplayedValues()[wheel.getValue()];
    }

    /** Turns the wheel until it stops on the label (the wheel tells its listener, as at a fling's end). */
    public static void turn(NumberPicker wheel, String label) {
        int index = Arrays.asList(offered(wheel)).indexOf(label);
        if (index < 0) {
            throw new AssertionError(label + " not offered: " + Arrays.toString(offered(wheel)));
        }
        ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal",
                ClassParameter.from(int.class, wheel.getMinValue() + index), ClassParameter.from(boolean.class, true));
    }

    /** Taps the birthday field, turns the wheels to the labels given (null: left as they are) and taps OK. */
    public static void pickBirthday(AppHost host, Activity screen, String year, String month, String day) {
        screen.findViewById(R.id.birthday).performClick();
        host.settle();
        String[] labels = {year, month, day};
        int[] wheels = {R.id.np_year, R.id.np_month, R.id.np_day};
        for (int i = 0; i < 3; i++) {
            if (labels[i] != null) {
                turn(wheel(wheels[i]), labels[i]);
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        host.settle();
    }
}
