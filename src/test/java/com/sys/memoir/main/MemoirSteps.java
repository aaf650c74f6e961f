/*
 * Helpers that the memoir tests share. They drive the app through an AppHost and check the outcome
 * on the server. Server calls go through RxHelper's client and block on the first answer, so each
 * step's data is in place before the next step starts. Screen helpers tap ids and return the
 * activity that ends on top, and each expects the right screen to be showing first. The wheel
 * helpers all treat a NumberPicker's displayed labels as indexed by value: offered cuts out the
 * min..max window, turn maps a label's position in that window back to a value, and pickBirthday
 * uses both on the latest dialog.
 */
package com.sys.memoir.main;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.bumptech.glide.request.Request;
import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.CharacterInformationActivity;
import com.sys.memoir.activity.CreateMemoirsActivity;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.eventlists.Timeline;
import com.sys.memoir.http.GetPersonInfoPara;
import com.sys.memoir.http.RxHelper;
import com.sys.memoir.util.FileModel;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/** Steps of the memoir tests: the server's persons, the list's cards, the create and edit screens, the date wheels. */
public class MemoirSteps {

    /** Stores a person as the signed-in user (through the server's route, as another client would). */
    public static String addPerson(JSONObject person) throws Exception {
        // JSONObject.put changes the caller's object too, so the person passed in carries
        // haveMemoir afterwards. blockingFirst makes the call synchronous, so the returned id can
        // be used at once.
        return RxHelper.getDefault().addPersonInfo(Timeline.auth(), Timeline.json(person.put("haveMemoir", 1)))
                .blockingFirst().data.personId;
    }

    /** The person as the server keeps it now. */
    public static PersonInfo.DataBean stored(String personId) {
        // Unlike addPerson, no Timeline.auth() goes with this request. It blocks on the first
        // answer and returns its data as sent.
        return RxHelper.getDefault().getPersonInfo(new GetPersonInfoPara(personId)).blockingFirst().data;
    }

    /** The list's card with this title, or null. */
    public static View card(Activity main, String title) {
        View row = Timeline.row(main, title);
        // Timeline.row gives null when no row has the title. The guard passes that null on instead
        // of throwing, so tests can assert that a card is absent.
        return row == null ? null : row.findViewById(R.id.memoirs_item_cardView);
    }

    /** From the list's add card to the create screen, with surname and name typed. */
    public static CreateMemoirsActivity create(AppHost host, String surname, String name) {
        MainActivity main = host.top(MainActivity.class);
        // The footer card may not be in the list yet even when MainActivity is on top. Waiting
        // first keeps host.open from missing the id.
        host.waitFor("the add card", () -> main.findViewById(R.id.memoirs_footer_item_cardView) != null);
        CreateMemoirsActivity create = host.open(R.id.memoirs_footer_item_cardView, CreateMemoirsActivity.class);
        // Typing happens after open returns, so the surname and name fields are looked up on the
        // create screen.
        host.type(R.id.surname, surname);
        host.type(R.id.name, name);
        return create;
    }

    /** From the list: the person's card, its timeline, the avatar there: the edit screen. */
    public static CharacterInformationActivity editScreen(AppHost host, String title) {
        Timeline.open(host, title);
        // Timeline.open leaves the person's timeline on top, which is where R.id.avatar is
        // clicked.
        return host.open(R.id.avatar, CharacterInformationActivity.class);
    }

    /** What Glide put into the view once done: the server address (or the resource) it loaded. */
    public static String picture(AppHost host, ImageView view) {
        // Glide keeps its Request as the view's tag. The instanceof check keeps the wait going
        // while the tag is absent or of another type, and isComplete makes sure the model read
        // next belongs to a finished load.
        host.waitFor("a picture", () -> view.getTag() instanceof Request && ((Request) view.getTag()).isComplete());
        // The request's private field "model" is read by reflection, so this depends on Glide
        // keeping that field name.
        Object model = ReflectionHelpers.getField(view.getTag(), "model");
        // A FileModel gives its url. Any other model goes through String.valueOf: an Integer
        // resource id becomes its decimal text, and a null model becomes "null".
        return model instanceof FileModel ? ((FileModel) model).url : String.valueOf(model);
    }

    /** The showing picker dialog's wheel with this id. */
    public static NumberPicker wheel(int id) {
        // Only the most recently shown dialog is searched. With no dialog showing, this fails with
        // a NullPointerException.
        return (NumberPicker) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The labels the wheel offers now (placeholder first). */
    public static String[] offered(NumberPicker wheel) {
        // Positions min through max of the displayed array are copied, max included. For example,
        // min 0 and max 2 on a five-label array give the first three labels. So a label's position
        // here plus min is the value that turn sets.
        return Arrays.copyOfRange(wheel.getDisplayedValues(), wheel.getMinValue(), wheel.getMaxValue() + 1);
    }

    /**
     * The label at the wheel's current value, read with the same value-as-index rule as offered.
     * With value 3 it is the array's fourth label.
     */
    public static String shown(NumberPicker wheel) {
        return wheel.getDisplayedValues()[wheel.getValue()];
    }

    /** Turns the wheel until it stops on the label (the wheel tells its listener, as at a fling's end). */
    public static void turn(NumberPicker wheel, String label) {
        // The window is read afresh on every call, so a range that changed after an earlier wheel
        // was turned is taken into account. If a label appears twice, the first match wins.
        int index = Arrays.asList(offered(wheel)).indexOf(label);
        if (index < 0) {
            // The message lists what the wheel does offer, so a failing test shows the wheel's
            // state.
            throw new AssertionError(label + " not offered: " + Arrays.toString(offered(wheel)));
        }
        // NumberPicker's private setValueInternal with true also calls the OnValueChangeListener,
        // which the public setValue does not do. For example, min 1 and the label at position 4
        // set value 5.
        ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal",
                ClassParameter.from(int.class, wheel.getMinValue() + index), ClassParameter.from(boolean.class, true));
    }

    /** Taps the birthday field, turns the wheels to the labels given (null: left as they are) and taps OK. */
    public static void pickBirthday(AppHost host, String year, String month, String day) {
        // This tap shows the picker dialog, and wheel() then reads from that latest dialog.
        host.click(R.id.birthday);
        String[] labels = {year, month, day};
        int[] wheels = {R.id.np_year, R.id.np_month, R.id.np_day};
        // The wheels are turned in year, month, day order. Each turn reads its wheel's current
        // labels, so the day is looked up in whatever range it has after the year and month have
        // changed.
        for (int i = 0; i < 3; i++) {
            if (labels[i] != null) {
                turn(wheel(wheels[i]), labels[i]);
            }
        }
        // Wheels given as null keep whatever value they had when OK is tapped.
        host.click(R.id.ok_btn);
    }
}
