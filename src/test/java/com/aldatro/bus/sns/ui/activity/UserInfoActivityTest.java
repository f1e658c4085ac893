/*
 * Robolectric tests of the profile screen: how it shows a user passed in the user_info extra, how
 * the nickname, signature and sex dialogs edit it, and what back or home saves and posts. setUp
 * registers the test as an EventBus subscriber and stores a cached user named old. Each test can
 * then tell whether leaving the screen wrote the user and posted a UserInfoEvent. open builds the
 * activity. tap clicks a field and idles the main looper so the dialog fragment is in place before
 * it is looked up by tag, and press clicks a dialog button and idles again.
 */
package com.aldatro.bus.sns.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldatro.bus.base.dialog.BusBaseDialog;
import com.aldatro.bus.sns.R;
import com.aldatro.bus.sns.bean.UserCenterBean;
import com.aldatro.bus.sns.event.UserInfoEvent;
import com.evvenix.base.AppManager;
import com.evvenix.bean.BusUserBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    /**
     * Events in posting order; EventBus delivers on the posting thread by default, so they are
     * here as soon as post returns.
     */
    private final List<UserInfoEvent> events = new ArrayList<>();
    private UserInfoActivity activity;

    @Subscribe
    public void onUserInfoEvent(UserInfoEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // The default bus is one per process, so the test registers each time and unregisters in
        // tearDown; otherwise later tests would still reach it.
        EventBus.getDefault().register(this);
        BusUserBean.UserMasterBean cached = new BusUserBean.UserMasterBean();
        cached.setNickname("old");
        AppManager.getInstance().getUserManager().saveUser(cached);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Package-private so that AvatarTest opens the screen with the same user; the id is fixed at
     * 10086.
     */
    static UserCenterBean user(String nickname, String signature, int sex) {
        UserCenterBean user = new UserCenterBean();
        user.setUser_id("10086");
        user.setNickname(nickname);
        user.setSignature(signature);
        user.setSex(sex);
        return user;
    }

    private UserInfoActivity open(UserCenterBean user) {
        Intent intent = new Intent().putExtra("user_info", user);
        // Replaces the field, so after a second open in one test, text and tap work on the new
        // screen.
        activity = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        return activity;
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    private BusBaseDialog tap(int id, String dialog) {
        text(id).performClick();
        // Fragment transactions run as posted work, so the looper is idled before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (BusBaseDialog) activity.getFragmentManager().findFragmentByTag(dialog);
    }

    private void press(BusBaseDialog dialog, int button) {
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheUser() {
        open(user("小明", "hello", 1));
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.user_header)).getDrawable());
        assertEquals("小明", text(R.id.user_nick_name).getText().toString());
        assertEquals("hello", text(R.id.user_sign).getText().toString());
        // Sex code 1 shows 男.
        assertEquals("男", text(R.id.user_sexual).getText().toString());
        assertEquals("10086", text(R.id.user_id).getText().toString());
        assertEquals("个人资料", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void sexCodesAndEmptySignatureShow() {
        open(user("a", "", 2));
        // Code 2 shows 女, an empty signature shows the user_info_sign string, and code 0 shows
        // nothing.
        assertEquals("女", text(R.id.user_sexual).getText().toString());
        assertEquals(activity.getString(R.string.user_info_sign), text(R.id.user_sign).getText().toString());
        open(user("a", null, 0));
        assertEquals("", text(R.id.user_sexual).getText().toString());
    }

    @Test
    public void editedNicknameIsSavedAndPostedOnBack() {
        open(user("小明", "hello", 1));
        BusBaseDialog dialog = tap(R.id.user_nick_name, "NickNameDialog");
        EditText field = (EditText) dialog.getDialog().findViewById(R.id.dialog_content);
        // The dialog starts filled with the current nickname.
        assertEquals("小明", field.getText().toString());
        field.setText("小红");
        press(dialog, R.id.dialog_confirm);
        assertFalse(dialog.isShowing());
        assertEquals("小红", text(R.id.user_nick_name).getText().toString());

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        BusUserBean.UserMasterBean saved = AppManager.getInstance().getUserManager().getUser();
        assertEquals("小红", saved.getNickname());
        // The id comes from the opened user, not from the cached one, which was given only a
        // nickname.
        assertEquals("10086", saved.getUser_id());
        // Exactly one event, marked changed.
        assertEquals(1, events.size());
        assertTrue(events.get(0).isChanged());
    }

    @Test
    public void cancelClosesTextDialogsWithoutChange() {
        open(user("小明", "hello", 1));
        for (int id : new int[]{R.id.user_nick_name, R.id.user_sign}) {
            BusBaseDialog dialog = tap(id, id == R.id.user_sign ? "SignDialog" : "NickNameDialog");
            ((EditText) dialog.getDialog().findViewById(R.id.dialog_content)).setText("x");
            // Cancel drops the typed x in both dialogs.
            press(dialog, R.id.dialog_cancel);
            assertFalse(dialog.isShowing());
        }
        assertEquals("小明", text(R.id.user_nick_name).getText().toString());
        assertEquals("hello", text(R.id.user_sign).getText().toString());
        activity.onBackPressed();
        // Back without changes writes nothing, posts nothing and reports cancel.
        assertEquals("old", AppManager.getInstance().getUserManager().getUser().getNickname());
        assertTrue(events.isEmpty());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptySignatureShowsPlaceholderAndStoresEmpty() {
        open(user("小明", "hello", 1));
        BusBaseDialog dialog = tap(R.id.user_sign, "SignDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.dialog_content)).setText("");
        press(dialog, R.id.dialog_confirm);
        // The label shows the user_info_sign string, but the stored signature is the empty string,
        // not that text.
        assertEquals(activity.getString(R.string.user_info_sign), text(R.id.user_sign).getText().toString());
        activity.onBackPressed();
        assertEquals("", AppManager.getInstance().getUserManager().getUser().getSignature());
    }

    @Test
    public void sexDialogIsPresetAndConfirmStoresTheCode() {
        open(user("小明", "hello", 0));
        BusBaseDialog dialog = tap(R.id.user_sexual, "SexualDialog");
        RadioGroup choice = (RadioGroup) dialog.getDialog().findViewById(R.id.dialog_content);
        // Code 0 presets the male button, though the label for 0 is empty.
        assertEquals(R.id.sex_male, choice.getCheckedRadioButtonId());
        choice.check(R.id.sex_female);
        press(dialog, R.id.dialog_confirm);
        assertEquals("女", text(R.id.user_sexual).getText().toString());

        dialog = tap(R.id.user_sexual, "SexualDialog");
        // Reopening shows the saved choice as the code 2.
        assertEquals("2", dialog.getContent());
        // Home in the action bar saves and closes as back does.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The code, not the label, is stored.
        assertEquals(2, AppManager.getInstance().getUserManager().getUser().getSex());
        assertEquals(1, events.size());
    }
}
