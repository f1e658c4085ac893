/*
 * Shows the signed-in user's profile, passed in as the "user_info" extra, and lets the user edit
 * the nickname, signature, sex and avatar. Tapping a field opens a dialog whose request code (100
 * nickname, 101 signature, 102 sex) decides how dialogCallback applies the result. Tapping the
 * avatar opens a photo chooser with request 19999; the chosen image goes through PhotoPicker to
 * pickCallback, which previews it and uploads it with AvatarUploader, and uploadCallback receives
 * the reply. Each edit updates userInfo and sets changed. On back or home, a change saves the
 * fields to the user cache, posts a UserInfoEvent and sets RESULT_OK.
 */
package com.aldatro.bus.sns.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evvenix.ImageOptions;
import com.evvenix.base.AppManager;
import com.evvenix.bean.BaseBean;
import com.evvenix.bean.BusUserBean;
import com.evvenix.custom.widget.CircleImageView;
import com.evvenix.glide.wrapper.core.ImageLoadManager;
import com.evvenix.input.KeyboardUtil;
import com.evvenix.support.component.volley.ResponseListener;
import com.evvenix.support.component.volley.VolleyError;
import com.evvenix.ui.BaseActivity;
import com.evvenix.utils.ActivityLauncher;
import com.evvenix.utils.NetworkUtil;
import com.evvenix.utils.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.aldatro.bus.base.callback.DialogCallback;
import com.aldatro.bus.base.dialog.BusBaseDialog;
import com.aldatro.bus.sns.R;
import com.aldatro.bus.sns.bean.UserCenterBean;
import com.aldatro.bus.sns.dao.AvatarUploader;
import com.aldatro.bus.sns.helper.PhotoPicker;
import com.aldatro.bus.sns.event.UserInfoEvent;
import com.aldatro.bus.sns.ui.dialog.NickNameDialog;
import com.aldatro.bus.sns.ui.dialog.SexualDialog;
import com.aldatro.bus.sns.ui.dialog.SignDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserInfoActivity extends BaseActivity {
    private final String TAG = "UserInfoActivity";

    private CircleImageView headerView;
    private TextView nickNameView;
    private TextView signView;
    private TextView sexualView;
    private TextView userIdView;

    /**
     * 用户信息是否已改变
     */
    private boolean changed;

    /**
     * Loaded once from the intent and then updated in place by each confirmed edit and by a
     * successful avatar upload; saveUserCache copies it out.
     */
    private UserCenterBean userInfo;

    private View.OnClickListener clickListener;
    private ResponseListener uploadCallback;

    private AvatarUploader avatarUploader;

    /**
     * Holds only the most recent edit dialog; callbacks read its content and dismiss it through
     * this field.
     */
    private BusBaseDialog dialog;

    private DialogCallback dialogCallback;

    private PhotoPicker photoPicker;
    private PhotoPicker.PhotoPickerCallback pickCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActionBar();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setActionBar();
        setTitle("个人资料");

        // Must run before the uploader, the picker and initViews, because they take the listener
        // fields as they are at that moment and would get null if the listeners were built later.
        initListeners();
        avatarUploader = new AvatarUploader();
        avatarUploader.setListener(uploadCallback);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A missing extra or a failed cast leaves userInfo null, and showUserInfo then
                // leaves the views unset.
                userInfo = (UserCenterBean) intent.getSerializableExtra("user_info");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        photoPicker = new PhotoPicker(this, pickCallback);
        initViews();
        showUserInfo(userInfo);
    }

    /**
     * 初始化UI
     */
    private void initViews() {
        headerView = findViewById(R.id.user_header);
        nickNameView = findViewById(R.id.user_nick_name);
        sexualView = findViewById(R.id.user_sexual);
        signView = findViewById(R.id.user_sign);
        userIdView = findViewById(R.id.user_id);

        nickNameView.setOnClickListener(clickListener);
        sexualView.setOnClickListener(clickListener);
        signView.setOnClickListener(clickListener);
        headerView.setOnClickListener(clickListener);
    }

    /**
     * 显示用户信息
     *
     * @param userInfo
     */
    private void showUserInfo(UserCenterBean userInfo) {
        if (userInfo != null) {
            ImageLoadManager.getInstance().loadImage(this, userInfo.getAvatar(), headerView, ImageOptions.avatar);
            nickNameView.setText(userInfo.getNickname());
            String sign = userInfo.getSignature();
            // A blank signature shows the placeholder string resource, while the model keeps the
            // empty value.
            if (TextUtils.isEmpty(sign)) {
                sign = getResources().getString(R.string.user_info_sign);
            }
            signView.setText(sign);
            int sexual = userInfo.getSex();
            // Sex code 2 shows female, 1 shows male, and any other value shows an empty label.
            if (2 == sexual) {
                // 女
                sexualView.setText("女");
            } else if (1 == sexual) {
                // 男
                sexualView.setText("男");
            } else {
                sexualView.setText("");
            }
            userIdView.setText(userInfo.getUser_id());
        }

    }

    private void uploadAvatar() {
        if (!NetworkUtil.isConnected(this)) {
            ToastUtil.show(this, "网络连接已断开，头像上传失败");
            return;
        }
        File avatar;
        try {
            // Uploads the first prepared image from the picker, not the raw path from the chooser;
            // if that file doesn't exist, the picker handles it.
            avatar = photoPicker.getImageFile(0);

            if (avatar != null && avatar.exists()) {
                // Request code 100 is the case matched in uploadCallback.onSuccess.
                avatarUploader.uploadAvatar(100, TAG, avatar);
            } else {
                photoPicker.handleMissingFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveUserCache() {
        // Only updates a user already stored by the user manager; with no stored user, nothing is
        // saved. The five profile fields are copied from userInfo.
        BusUserBean.UserMasterBean userBean = AppManager.getInstance().getUserManager().getUser();
        if (null != userBean) {
            userBean.setUser_id(userInfo.getUser_id());
            userBean.setAvatar(userInfo.getAvatar());
            userBean.setNickname(userInfo.getNickname());
            userBean.setSex(userInfo.getSex());
            userBean.setSignature(userInfo.getSignature());
            AppManager.getInstance().getUserManager().saveUser(userBean);
        }
    }

    /**
     * 初始化监听器
     */
    private void initListeners() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.user_nick_name) {
                    // Each branch dismisses any dialog still showing before replacing the dialog
                    // field, so callbacks only ever see the current one.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = new NickNameDialog();
                    // Request code 100 sends the result to the nickname branch of dialogCallback.
                    dialog.setCallback(dialogCallback, 100);
                    dialog.setCancelable(false);
                    if (userInfo != null && !TextUtils.isEmpty(userInfo.getNickname())) {
                        dialog.setContent(userInfo.getNickname());
                    }
                    dialog.showDialog(UserInfoActivity.this);
                    KeyboardUtil.showSoftInput(nickNameView);
                } else if (id == R.id.user_sign) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = new SignDialog();
                    dialog.setCallback(dialogCallback, 101);
                    dialog.setCancelable(false);
                    if (userInfo != null && !TextUtils.isEmpty(userInfo.getSignature())) {
                        dialog.setContent(userInfo.getSignature());
                    }
                    dialog.showDialog(UserInfoActivity.this);
                    KeyboardUtil.showSoftInput(signView);
                } else if (id == R.id.user_sexual) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = new SexualDialog();
                    dialog.setCallback(dialogCallback, 102);
                    dialog.setCancelable(false);
                    // The sex dialog is preset to "2" only for code 2; any other stored value,
                    // including unknown, presets "1".
                    if (userInfo != null) {
                        if (userInfo.getSex() == 2) {
                            dialog.setContent(String.valueOf(2));
                        } else {
                            dialog.setContent(String.valueOf(1));
                        }
                    }
                    dialog.showDialog(UserInfoActivity.this);
                } else if (id == R.id.user_header) {
                    Bundle data = new Bundle();
                    data.putInt("max_pic", 1);
                    // Limits the chooser to a single picture; the result comes back in
                    // onActivityResult under request 19999.
                    ActivityLauncher.startForResult(UserInfoActivity.this, PhotoChooseActivity.class, data, 19999);
                }
            }
        };

        dialogCallback = new DialogCallback() {

            @Override
            public void onShow(int requestCode) {

            }

            @Override
            public void onCancel(int requestCode) {
                // Only the nickname and signature dialogs are closed here; cancelling the sex
                // dialog takes no action in this callback.
                switch (requestCode) {
                    case 100:
                    case 101:
                        dialog.dismiss();
                        KeyboardUtil.hideSoftInput(nickNameView);
                        nickNameView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 150);
                        break;
                }

            }

            @Override
            public void onConfirm(int requestCode) {
                switch (requestCode) {
                    case 100:
                        String nickName = dialog.getContent();
                        nickNameView.setText(nickName);
                        userInfo.setNickname(nickName);
                        changed = true;
                        dialog.dismiss();
                        KeyboardUtil.hideSoftInput(nickNameView);
                        break;
                    case 101:
                        String sign = dialog.getContent();
                        // An emptied signature is stored as "" but shown as the placeholder,
                        // matching showUserInfo.
                        if (TextUtils.isEmpty(sign)) {
                            sign = getResources().getString(R.string.user_info_sign);
                            userInfo.setSignature("");
                        } else {
                            userInfo.setSignature(sign);
                        }
                        signView.setText(sign);
                        changed = true;
                        dialog.dismiss();
                        KeyboardUtil.hideSoftInput(signView);
                        break;
                    case 102:
                        String sexual = dialog.getContent();
                        try {
                            // Parses the dialog content: 2 shows female and any other number shows
                            // male, and the parsed number is stored as is. Text that doesn't parse
                            // leaves the dialog open and nothing changed.
                            int sex = Integer.valueOf(sexual);
                            if (2 == sex) {
                                // 女
                                sexualView.setText("女");
                            } else {
                                sexualView.setText("男");
                            }
                            userInfo.setSex(sex);
                            changed = true;
                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }

            @Override
            public void onDismiss(int requestCode) {

            }
        };

        pickCallback = new PhotoPicker.PhotoPickerCallback() {
            @Override
            public void onImagesReady(List<String> imagePathList, boolean reachSizeLimit) {
                if (imagePathList == null || imagePathList.size() == 0) {
                    return;
                }
                // The header shows the local image at once, before the upload finishes.
                String path = imagePathList.get(0);
                ImageLoadManager.getInstance().loadImage(UserInfoActivity.this, path, headerView, ImageOptions.avatar);
                uploadAvatar();
            }
        };

        uploadCallback = new ResponseListener() {
            @Override
            public void onStart(int requestCode) {

            }

            @Override
            public void onSuccess(int requestCode, BaseBean result) {
                // Replies that arrive while the activity is finishing are ignored so no toast or
                // state change touches a closing screen.
                if (!UserInfoActivity.this.isFinishing()) {
                    switch (requestCode) {
                        case 100:
                            if (result != null && "200".equals(result.getCode())) {
                                ToastUtil.show(UserInfoActivity.this, "头像上传成功");
                                // The reply is cast to BusUserBean, so a code-"200" reply for
                                // request 100 has to carry the user data.
                                BusUserBean userBean = (BusUserBean) result;
                                BusUserBean.UserMasterBean user = userBean.getData();
                                if (user != null) {
                                    userInfo.setAvatar(user.getAvatar());
                                    changed = true;
                                    // Sets changed so leaving the screen saves the new avatar URL,
                                    // and preloads that URL into Glide's caches, with
                                    // DiskCacheStrategy.ALL, for later displays.
                                    Glide.with(UserInfoActivity.this).load(user.getAvatar()).diskCacheStrategy(DiskCacheStrategy.ALL).preload();
                                }
                            }
                            break;
                    }
                }
            }

            @Override
            public void onError(VolleyError error, int requestCode) {
                if (UserInfoActivity.this.isFinishing()) {
                    return;
                }
                ToastUtil.show(UserInfoActivity.this, "头像上传失败");
            }
        };
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 19999:
                if (resultCode == RESULT_OK && data != null) {
                    // An empty or missing list is ignored. Otherwise the paths go to the picker,
                    // which was built with pickCallback in onCreate.
                    ArrayList<String> pathList = data.getStringArrayListExtra("image_path_array");

                    if (pathList == null || pathList.size() == 0) {
                        return;
                    }
                    photoPicker.handleImages(pathList);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Save, event and result happen before super.onBackPressed closes the screen, so the
        // caller sees RESULT_OK.
        if (changed) {
            saveUserCache();
            // 触发用户信息更改事件
            postUserInfoEvent();
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /**
     * 触发用户信息更改事件
     */
    private void postUserInfoEvent() {
        // Posted on the default EventBus with changed set to true, for any registered subscriber.
        UserInfoEvent event = new UserInfoEvent();
        event.setChanged(true);
        EventBus.getDefault().post(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same save sequence as onBackPressed for the action bar's up button; the menu
                // item is then passed on to the base class.
                if (changed) {
                    saveUserCache();
                    // 触发用户信息更改事件
                    postUserInfoEvent();
                    setResult(RESULT_OK);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
