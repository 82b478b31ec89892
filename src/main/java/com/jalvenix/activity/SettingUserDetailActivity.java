/*
 * Shows one group member's profile (nickname, avatar, title, phone, email, Weixin, QQ, department
 * and an ID row). Depending on the logged-in user's role, it lets them edit those fields, replace
 * the avatar by camera or gallery plus crop, change the department, or remove the member. onCreate
 * takes a GroupUser and an optional MemberDetailInfo from the launching Intent, and fetches the
 * detail in the background with LoadMemberDetailTask when it is absent. refreshUserInfo then
 * redraws the rows and rebinds their click handlers from groupUser, memberDetail and loginUser.
 * Successful edits go through UserInfoUpdater, update the local objects and DataService, then
 * redraw. finish hands the possibly changed objects back as the activity result.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.MailLauncher;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.UserInfoUpdater;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.MemberInfoContent;
import com.jalvenix.custom.MemberActionDialog;
import com.gardatra.image.ImageLoader;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingUserDetailActivity extends GroupsBaseActivity {

    private LinearLayout titleRightLayer;

    private LinearLayout titleLeftLayer;

    private TextView titleLeftText;

    private Button disbandButton;

    /**
     * Member being shown. It must arrive in the launching Intent, and its nickname and avatar are
     * changed in place after edits so finish can return them.
     */
    private GroupInfoContent.GroupUser groupUser;

    /**
     * Contact details for the member. This stays null until supplied by the Intent or filled by
     * LoadMemberDetailTask, so the readers in this class check for null first.
     */
    private MemberInfoContent.MemberDetailInfo memberDetail = null;

    private TextView nicknameHint;

    private TextView nicknameText;

    private LinearLayout nicknameLayer;

    private RelativeLayout nicknameRoot;

    private TextView avatarHint;

    private ImageView avatarImage;

    private LinearLayout avatarLayer;

    private RelativeLayout avatarRoot;

    private TextView titleHint;

    private TextView titleText;

    private LinearLayout titleLayer;

    private RelativeLayout titleRoot;

    private TextView phoneHint;

    private TextView phoneText;

    private LinearLayout phoneLayer;

    private RelativeLayout phoneRoot;

    private TextView emailHint;

    private TextView emailText;

    private LinearLayout emailLayer;

    private RelativeLayout emailRoot;

    private TextView weixinHint;

    private TextView weixinText;

    private LinearLayout weixinLayer;

    private RelativeLayout weixinRoot;

    private TextView qqHint;

    private TextView qqText;

    private LinearLayout qqLayer;

    private RelativeLayout qqRoot;

    private RelativeLayout belongDepRoot;

    private TextView belongDepText;

    private TextView belongDepHint;

    private LinearLayout belongDepLayer;

    private RelativeLayout tuishibenRoot;

    private TextView tuishibenText;

    /**
     * Read from the Intent. When true, the department row and the disband button are hidden and
     * the title bar text is cleared.
     */
    private boolean onlyChangeInfo;

    /**
     * Temp image path used for the camera shot and the crop output. Each use recomputes it from
     * the same fixed file name, so the result handlers do not depend on the value set before the
     * camera was launched.
     */
    private String photoPath;

    /**
     * Any refresh request from the base class only redraws from the in-memory objects; the delay
     * flag is not used and nothing is reloaded from the server here.
     */
    @Override
    public void onRefresh(boolean delayResfresh) {
        refreshUserInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_detail);
        groupUser = getIntent().getParcelableExtra("INTENT_USER_INFO_KEY");
        // Without a GroupUser there is nothing to show, so the screen closes at once; the return
        // keeps initViews from dereferencing a null groupUser.
        if (groupUser == null) {
            finish();
            return;
        } else {
            // A caller may pass the detail in to skip the network fetch. Otherwise it loads in the
            // background, and refreshUserInfo runs again when it arrives.
            memberDetail = getIntent().getParcelableExtra("INTENT_USER_DETAIL_INFO_KEY");
            if (memberDetail == null) {
                new LoadMemberDetailTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
            }
            // initViews must run before the onlyChangeInfo branch below, because that branch uses
            // belongDepRoot and titleLeftText, which are looked up there.
            initViews();
            onlyChangeInfo = getIntent().getBooleanExtra("INTENT_USER_INFO_ONLY_CHANGE_INFO_KEY", false);
            if (onlyChangeInfo) {
                belongDepRoot.setVisibility(View.GONE);
                titleLeftText.setText("");
            }
            setTargetId("" + groupUser.getUser_id());
        }
    }

    /**
     * Looks up the views and binds the handlers that do not depend on permissions: back,
     * long-press copy of the ID row, and the disband button. Role-dependent handlers are bound
     * later in refreshUserInfo, which can replace them on each redraw.
     */
    public void initViews() {
        titleRightLayer = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleRightLayer.setVisibility(View.GONE);
        titleLeftLayer = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);

        titleLeftLayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleLeftLayer = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText(groupUser.getNickname());
        // tuishiben ID
        tuishibenRoot = (RelativeLayout) findViewById(R.id.setting_user_tuishiben_id_root);
        // Long-press copies the nickname followed by the ID to the clipboard. Before the detail
        // has loaded, the ID part keeps its initial value.
        tuishibenRoot.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                String ID = "";
                if (memberDetail != null) {
                    ID = memberDetail.getTuishiben_id();
                }
                UiUtils.copyText(SettingUserDetailActivity.this, groupUser.getNickname() + "" + ID, "");
                return true;
            }
        });
        tuishibenText = (TextView) findViewById(R.id.setting_user_tuishiben_id);
        // Cleared here and filled by refreshUserInfo once memberDetail exists.
        tuishibenText.setText("");
        nicknameHint = (TextView) findViewById(R.id.setting_user_nickname_hint);
        nicknameText = (TextView) findViewById(R.id.setting_user_nickname);
        nicknameLayer = (LinearLayout) findViewById(R.id.setting_user_nickname_layer);
        nicknameRoot = (RelativeLayout) findViewById(R.id.setting_user_nickname_root);
        avatarHint = (TextView) findViewById(R.id.setting_user_avatar_hint);
        avatarImage = (ImageView) findViewById(R.id.setting_user_avatar);
        avatarLayer = (LinearLayout) findViewById(R.id.setting_user_avatar_layer);
        avatarRoot = (RelativeLayout) findViewById(R.id.setting_user_avatar_root);
        // 职位
        titleHint = (TextView) findViewById(R.id.setting_user_title_hint);
        titleText = (TextView) findViewById(R.id.setting_user_title);
        titleLayer = (LinearLayout) findViewById(R.id.setting_user_title_layer);
        titleRoot = (RelativeLayout) findViewById(R.id.setting_user_title_root);
        // 电话
        phoneHint = (TextView) findViewById(R.id.setting_user_phone_hint);
        phoneText = (TextView) findViewById(R.id.setting_user_phone);
        phoneLayer = (LinearLayout) findViewById(R.id.setting_user_phone_layer);
        phoneRoot = (RelativeLayout) findViewById(R.id.setting_user_phone_root);
        // 邮件
        emailHint = (TextView) findViewById(R.id.setting_user_email_hint);
        emailText = (TextView) findViewById(R.id.setting_user_email);
        emailLayer = (LinearLayout) findViewById(R.id.setting_user_email_layer);
        emailRoot = (RelativeLayout) findViewById(R.id.setting_user_email_root);
        // 微信
        weixinHint = (TextView) findViewById(R.id.setting_user_weixin_hint);
        weixinText = (TextView) findViewById(R.id.setting_user_weixin);
        weixinLayer = (LinearLayout) findViewById(R.id.setting_user_weixin_layer);
        weixinRoot = (RelativeLayout) findViewById(R.id.setting_user_weixin_root);
        // QQ
        qqHint = (TextView) findViewById(R.id.setting_user_qq_hint);
        qqText = (TextView) findViewById(R.id.setting_user_qq);
        qqLayer = (LinearLayout) findViewById(R.id.setting_user_qq_layer);
        qqRoot = (RelativeLayout) findViewById(R.id.setting_user_qq_root);
        // 所属部门
        belongDepRoot = (RelativeLayout) findViewById(R.id.setting_user_belong_dep_root);
        belongDepText = (TextView) findViewById(R.id.setting_user_belong_dep);
        belongDepHint = (TextView) findViewById(R.id.setting_user_belong_dep_hint);
        belongDepLayer = (LinearLayout) findViewById(R.id.setting_user_belong_dep_layer);
        // 解散此成员按钮
        disbandButton = (Button) findViewById(R.id.setting_user_disband_root);
        disbandButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog's result string picks one of three paths: do nothing, remove the
                // member at once with no handover user, or first choose a handover user.
                new MemberActionDialog(GroupsBaseActivity.currentActivity, new MemberActionDialog.OnActionListener() {

                    @Override
                    public void onAction(String result) {
                        if (result.equals("")) {
                            return;
                        } else if (result.equals("")) {
                            new RemoveMemberTask("").executeOnExecutor(BaseRequestTask.EXECUTOR);
                        } else if (result.equals("")) {
                            // Candidate handover users are the members holding the same position
                            // in this member's groups. Null entries, entries without an ID and the
                            // member being removed are all left out.
                            ArrayList<GroupInfoContent.GroupUser> list = DataService.getInstance()
                                    .getSamePositionUsers(DataService.getInstance()
                                            .getUserGroups(groupUser.getUser_id()), groupUser.getUser_id());

                            ArrayList<String> ids = new ArrayList<String>();
                            if (list != null) {
                                for (GroupInfoContent.GroupUser user : list) {
                                    if (user != null && !user.getUser_id().equals("")) {
                                        if (!user.getUser_id().equals(groupUser.getUser_id())) {
                                            ids.add(user.getUser_id());
                                        }
                                    }
                                }
                            }
                            StringBuilder sb = new StringBuilder();
                            List<GroupInfoContent.GroupInfo> belongGroups = DataService.getInstance()
                                    .getUserGroups(groupUser.getUser_id());
                            // Joins the names of every group the member belongs to, to show as
                            // context text on the selection screen.
                            for (GroupInfoContent.GroupInfo info : belongGroups) {
                                sb.append(info.getGroup_name() + "");
                            }

                            String relatedGroupTips = "";
                            // The length guard keeps replace from receiving a start index of -1
                            // when nothing was appended, which would throw; otherwise the final
                            // character of the built text is dropped.
                            if (sb.length() > 0) {
                                relatedGroupTips += ""
                                        + sb.replace(sb.length() - 1, sb.length(), "").toString();
                            }
                            // Opens the handover picker with the candidate IDs, the member's
                            // nickname and the group text.
                            ActivityNavigator.toSelectTransferUser(GroupsBaseActivity.currentActivity, 6, ids,
                                    null, 1,
                                    groupUser.getNickname(), relatedGroupTips);
                        }
                    }
                }).show();
            }
        });
    }

    @Override
    public boolean onDataLoaded(Object bcc) {
        onRefresh(false);
        return super.onDataLoaded(bcc);
    }

    /**
     * Redraws the page and rebinds each row's click handler. It runs after refreshes, after each
     * successful edit and after the detail task finishes, so it must stay safe to call repeatedly.
     * setOnClickListener replaces the previous handler, so repeated calls do not stack them.
     */
    private void refreshUserInfo() {
        nicknameText.setText(groupUser.getNickname());
        ImageLoader.getInstance().displayImage(groupUser.getAvatar(), avatarImage, ImageOptions.getAvatarOptions(),
                imageLoadingListener);
        // The detail fields are written only once memberDetail exists; until then they keep
        // whatever the layout held.
        if (memberDetail != null) {
            emailText.setText(memberDetail.getEmail());
            phoneText.setText(memberDetail.getPhoneno());
            qqText.setText(memberDetail.getQq());
            titleText.setText(memberDetail.getTitle());
            weixinText.setText(memberDetail.getWeixin());
            tuishibenText.setText(memberDetail.getTuishiben_id());
            UserInfoActivity.showBelongGroups(belongDepText, groupUser);
        }
        // Organization managers get the disband button (unless onlyChangeInfo is set) and a
        // clickable department row. Everyone else gets neither, and a no-op listener overwrites
        // any handler bound on an earlier redraw.
        if (loginUser.isOrganizationManager()) {
            if (onlyChangeInfo) {
                disbandButton.setVisibility(View.GONE);
            } else {
                disbandButton.setVisibility(View.VISIBLE);
            }
            belongDepLayer.setVisibility(View.VISIBLE);
            belongDepRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the department change screen for this member.
                    ActivityNavigator.toChangeDepartment(SettingUserDetailActivity.this,
                            2, groupUser.getUser_id(), null);
                }
            });
            belongDepHint.setText("\u4fee\u6539\u6240\u5c5e\u90e8\u95e8");
        } else {
            disbandButton.setVisibility(View.GONE);
            belongDepLayer.setVisibility(View.INVISIBLE);
            belongDepRoot.setOnClickListener(new UiUtils.NoOpClickListener());
            belongDepHint.setText("");
        }

        // Editing is allowed for managers and for members viewing their own profile; the ownership
        // check compares the user ID strings.
        if (loginUser.isOrganizationManager() || loginUser.getId().equals(groupUser.getUser_id())) {
            nicknameHint.setText("");
            avatarHint.setText("");
            titleHint.setText("");
            phoneHint.setText("");
            emailHint.setText("Email");
            weixinHint.setText("");
            qqHint.setText("QQ");
            nicknameLayer.setVisibility(View.VISIBLE);
            avatarLayer.setVisibility(View.VISIBLE);
            titleLayer.setVisibility(View.VISIBLE);
            phoneLayer.setVisibility(View.VISIBLE);
            emailLayer.setVisibility(View.VISIBLE);
            phoneLayer.setVisibility(View.VISIBLE);
            weixinLayer.setVisibility(View.VISIBLE);
            qqLayer.setVisibility(View.VISIBLE);
            // Each editable row opens the same dialog with its own field key. The key is sent to
            // the server and matched again in onSuccess, so spellings such as the upper-case "QQ"
            // must stay the same in showEditDialog.
            nicknameRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog("nickname", nicknameText.getText().toString());
                }
            });
            avatarRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAvatarPicker();
                }
            });
            titleRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog("title", titleText.getText().toString());
                }
            });

            phoneRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog("phoneno", phoneText.getText().toString());
                }
            });
            emailRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog("email", emailText.getText().toString());
                }
            });
            weixinRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showEditDialog("weixin", weixinText.getText().toString());
                }
            });
            qqRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showEditDialog("QQ", qqText.getText().toString());
                }
            });
        } else {
            // Read-only view: edit markers are hidden and editable rows are disarmed with no-op
            // listeners, while the phone and email rows become contact actions.
            nicknameHint.setText("");
            avatarHint.setText("");
            titleHint.setText("");
            phoneHint.setText("");
            emailHint.setText("Email");
            weixinHint.setText("");
            qqHint.setText("QQ");
            nicknameLayer.setVisibility(View.INVISIBLE);
            avatarLayer.setVisibility(View.INVISIBLE);
            titleLayer.setVisibility(View.INVISIBLE);
            phoneLayer.setVisibility(View.INVISIBLE);
            emailLayer.setVisibility(View.INVISIBLE);
            phoneLayer.setVisibility(View.INVISIBLE);
            weixinLayer.setVisibility(View.INVISIBLE);
            qqLayer.setVisibility(View.INVISIBLE);
            belongDepLayer.setVisibility(View.INVISIBLE);
            nicknameRoot.setOnClickListener(new UiUtils.NoOpClickListener());
            avatarRoot.setOnClickListener(new UiUtils.NoOpClickListener());
            titleRoot.setOnClickListener(new UiUtils.NoOpClickListener());
            phoneRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the trimmed number, and a blank value does nothing. ACTION_CALL places
                    // the call directly and on Android requires the CALL_PHONE permission.
                    String tel = phoneText.getText().toString().trim();
                    if (!tel.equals("")) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri
                                .parse(""
                                        + tel));
                        startActivity(intent);
                    }
                }
            });
            emailRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the trimmed address; a blank value does nothing, otherwise MailLauncher
                    // is given the address and the member's nickname.
                    String email = emailText.getText().toString().trim();
                    if (!email.equals("")) {
                        new MailLauncher(SettingUserDetailActivity.this, email, groupUser
                                .getNickname()).sendMail();
                    }
                }
            });
            weixinRoot.setOnClickListener(new UiUtils.NoOpClickListener());
            qqRoot.setOnClickListener(new UiUtils.NoOpClickListener());
            belongDepRoot.setOnClickListener(new UiUtils.NoOpClickListener());
        }
    }

    /**
     * Shows a dialog to edit the given field of the user.
     *
     * @param key      name of the field
     * @param oldValue current value of the field
     */
    private void showEditDialog(final String key, final String oldValue) {

        // Picks the dialog title from the field key; unknown keys fall to the last branch.
        String t = "";
        if (key.equals("email")) {
            t = "";
        } else if (key.equals("nickname")) {
            t = "";
        } else if (key.equals("phoneno")) {
            t = "";
        } else if (key.equals("QQ")) {
            t = "";
        } else if (key.equals("title")) {
            t = "";
        } else if (key.equals("weixin")) {
            t = "";
        } else {
            t = "";
        }
        final String title = t;
        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "" + title);
        View layout = DialogUtils2.inflateTextEntry(this);
        builder.setView(layout);
        final EditText editText = (EditText) layout.findViewById(R.id.dialog_edit);
        editText.setText(oldValue);
        // Puts the caret after the prefilled text. oldValue must be non-null because its length is
        // read here.
        editText.setSelection(oldValue.length());

        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Input is trimmed, and blank input only shows a toast built with the title. A
                // nickname failing isValidNickname returns without sending; AlertDialog buttons
                // dismiss the dialog after the listener, so the typed text is then gone.
                String newValue = editText.getText().toString().trim();
                if ("".equals(newValue)) {
                    UiUtils.showToast("" + title, 10);
                } else {
                    if (key.equals("nickname")) {
                        if (!UiUtils.isValidNickname(newValue)) {
                            return;
                        }
                    }
                    UiUtils.hideKeyboard(SettingUserDetailActivity.this, editText);
                    // Sends the key and new value for this member. On success the change is
                    // mirrored locally and the page is redrawn; on failure nothing local changes.
                    new UserInfoUpdater(SettingUserDetailActivity.this, key, newValue,
                            groupUser.getUser_id(), new UserInfoUpdater.OnUpdateListener() {

                        @Override
                        public void onSuccess(String changedType, String value) {
                            // All local updates, including the nickname in groupUser and
                            // DataService, happen only while memberDetail is present; otherwise
                            // refreshUserInfo redraws the unchanged objects.
                            if (memberDetail != null) {
                                if (changedType.equals("email")) {
                                    memberDetail.setEmail(value);
                                } else if (changedType.equals("nickname")) {
                                    groupUser.setNickname(value);
                                    memberDetail.setNickname(value);
                                    DataService.getInstance().updateUserNickname(groupUser.getUser_id(),
                                            value);
                                } else if (changedType.equals("phoneno")) {
                                    memberDetail.setPhoneno(value);
                                } else if (changedType.equals("QQ")) {
                                    memberDetail.setQq(value);
                                } else if (changedType.equals("title")) {
                                    memberDetail.setTitle(value);
                                } else if (changedType.equals("weixin")) {
                                    memberDetail.setWeixin(value);
                                }
                            }
                            refreshUserInfo();
                        }

                        @Override
                        public void onFailure(String changedType, String value) {
                        }
                    }).execute();
                }
            }
        });

        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UiUtils.hideKeyboard(SettingUserDetailActivity.this, editText);
            }
        });
        builder.show();
        // Requests the keyboard right after the dialog is shown; both button handlers hide it
        // again.
        UiUtils.showKeyboard(this, editText);
    }

    @SuppressWarnings("unused")
    private void showTransferDialog() {
        // Asks for the member's work to be handed over. The negative button gathers same-position
        // users and opens the handover picker, stopping with a toast when there are none. Unlike
        // the disband path, it does not exclude the member itself from the candidates.
        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this,
                "\u8be5\u6210\u5458\u90e8\u5206\u5de5\u4f5c\u6b63\u5728\u8fdb\u884c\uff0c\u8bf7\u5c06\u8be5\u6210\u5458\u5de5\u4f5c\u4ea4\u63a5\u7ed9\u5176\u4ed6\u4eba\u3002");
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        }).setNegativeButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<GroupInfoContent.GroupUser> list = DataService.getInstance()
                        .getSamePositionUsers(DataService.getInstance()
                                .getUserGroups(groupUser.getUser_id()), groupUser.getUser_id());
                // A null or empty candidate list ends here with a toast and nothing opens.
                if (list == null || list.size() == 0) {
                    UiUtils.showToast(
                            "\u6ca1\u6709\u76f8\u540c\u804c\u4f4d\u7684\u4eba\uff0c\u8bf7\u5148\u628a\u914d\u7f6e\u4e00\u4e2a\u4e0e\u4ed6\u804c\u4f4d\u76f8\u540c\u7684\u4eba",
                            10);
                    return;
                }
                ArrayList<String> ids = new ArrayList<String>();
                for (GroupInfoContent.GroupUser user : list) {
                    if (user != null && !user.getUser_id().equals("")) {
                        ids.add(user.getUser_id());
                    }
                }
                StringBuilder sb = new StringBuilder();
                List<GroupInfoContent.GroupInfo> belongGroups = DataService.getInstance()
                        .getUserGroups(groupUser.getUser_id());
                for (GroupInfoContent.GroupInfo info : belongGroups) {
                    sb.append(info.getGroup_name() + "");
                }

                // The final character of the joined group names is dropped before the text is
                // passed on as the tip.
                String relatedGroupTips = "";
                relatedGroupTips += ""
                        + sb.replace(sb.length() - 1, sb.length(), "").toString();
                ActivityNavigator.toSelectTransferUser(GroupsBaseActivity.currentActivity, 6, ids, null,
                        1,
                        groupUser.getNickname(), relatedGroupTips);
            }
        }).create().show();
    }

    /**
     * Builds a three-item chooser. The clicked item's text is compared against the labels to start
     * either the camera or the gallery.
     */
    public void showAvatarPicker() {
        ArrayList<String> list = new ArrayList();
        list.add("");
        list.add("");
        list.add("");
        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        DialogUtils2.createTitledBuilder(this, "").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Dismisses the chooser before launching the next screen.
                dialog.dismiss();
                CharSequence selected = items[item];
                if (selected.equals("")) {
                    takePhoto();
                } else if (selected.equals("")) {
                    pickPhoto();
                }
            }
        }).setTitle("").create().show();
    }

    private void pickPhoto() {
        ActivityNavigator.toPickPhoto(SettingUserDetailActivity.this, true);
    }

    /**
     * The camera writes the full-size image to the temp file named in EXTRA_OUTPUT, so the
     * returned Intent is not needed; request code 8 routes the return to onActivityResult.
     */
    public void takePhoto() {
        photoPath = UiUtils.getTempFilePath("tmpUpload.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, 8);
    }

    /**
     * Drives the avatar flow and the handover result. A gallery pick (11) or a camera shot (8)
     * goes to crop (12), and the crop result is compressed and uploaded. Request 36 with result
     * code 71 carries the handover user for a removal. Other codes and non-OK results fall through
     * with only the base handling.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> list = new ArrayList<String>();
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            // The picker returns its paths under "key_photos"; only the first path is sent to
            // crop.
            Bundle bundle = data.getExtras();
            List<String> picList = (List<String>) bundle.getSerializable(
                    "key_photos");
            Uri uri = Uri.fromFile(new File(picList.get(0)));
            ActivityNavigator.toCropPickedPhoto(this, uri, 12);
        } else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            // The cropped image is read from the fixed temp file rather than from data; data only
            // has to be non-null.
            if (data != null) {
                photoPath = UiUtils.getTempFilePath("tmpUpload.jpg");
                BitmapLoader.compressImage(photoPath);
                // Uploads with the key "avatar". On success, value is the new avatar reference,
                // which is displayed and then stored in groupUser, in memberDetail when present,
                // and in DataService.
                new UserInfoUpdater(SettingUserDetailActivity.this, "avatar", photoPath,
                        groupUser.getUser_id(), new UserInfoUpdater.OnUpdateListener() {

                    @Override
                    public void onSuccess(String changedType, String value) {
                        ImageLoader.getInstance().displayImage(value, avatarImage,
                                ImageOptions.getAvatarOptions(), imageLoadingListener);
                        groupUser.setAvatar(value);
                        if (memberDetail != null) {
                            memberDetail.setAvatar(value);
                        }
                        DataService.getInstance().updateUserAvatar(groupUser.getUser_id(),
                                value);
                    }

                    @Override
                    public void onFailure(String changedType, String value) {
                    }
                }).execute();

            }
        } else if (requestCode == 8
                && resultCode == Activity.RESULT_OK) {
            // 拍照
            photoPath = UiUtils.getTempFilePath("tmpUpload.jpg");
            list.add(photoPath);
            // 处理图片旋转问题
            Bitmap bitmap = UiUtils.decodeBitmap(photoPath);
            int rotateAngle = UiUtils.getRotationDegree(photoPath);
            if (rotateAngle != 0) {
                bitmap = UiUtils.rotateBitmap(rotateAngle, bitmap);
                UiUtils.saveBitmap(photoPath, bitmap);
            }
            // Tells the gallery about the new file before cropping it.
            UiUtils.refreshGallery(this, photoPath);
            ActivityNavigator.toCropTakenPhoto(this, Uri.fromFile(new File(photoPath)), 12);
        } else if (requestCode == 36
                && resultCode == 71) {
            // Selected user IDs from the handover picker. A missing or empty list stops here;
            // otherwise only the first ID becomes the handover user.
            ArrayList<String> ids = (ArrayList<String>) data
                    .getSerializableExtra("INTENT_TRANFER_USER_ID_KEY");
            if (ids == null || ids.isEmpty()) {
                return;
            }
            new RemoveMemberTask(ids.get(0)).executeOnExecutor(BaseRequestTask.EXECUTOR);
        }
    }

    /**
     * Removes groupUser from the company on a background thread, with etUid as the handover user
     * ID, while a progress dialog that cannot be dismissed is shown.
     */
    public class RemoveMemberTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        /**
         * Server reply stored by the background step and checked on the UI thread.
         */
        private BaseContent result;

        private String etUid;

        public RemoveMemberTask(String etUid) {
            this.etUid = etUid;
        }

        /**
         * Runs off the UI thread from doInBackground. It sends the login ID, token, company ID,
         * the member's ID and the handover ID.
         */
        protected Void removeMember(Void... arg0) {
            result = ApiClient.removeMember(loginUser.getId(),
                    loginUser.getToken(), loginUser.getCom_info().getId(),
                    groupUser.getUser_id(), etUid);
            return null;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return removeMember(arg0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogUtils.createProgressDialog(SettingUserDetailActivity.this,
                    "");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            onMemberRemoved(result);
        }

        /**
         * Runs on the UI thread after the call. It closes the progress dialog, then acts on the
         * reply; a failed check only shows a toast.
         */
        protected void onMemberRemoved(Void result) {
            super.onPostExecute(result);
            progressDialog.cancel();
            if (UiUtils.checkResult(this.result, SettingUserDetailActivity.this, false)) {
                // Removing oneself drops the current company: its ID is read before the login
                // company is cleared, then the saved session and the DataService entry are removed
                // and the main page opens.
                if (groupUser.getUser_id().equals(loginUser.getId())) {
                    String comID = loginUser.getCom_info().getId();
                    loginUser.setLoginCom_info(null);
                    UserSession.clearLoginCompany(IKanApplication.appContext);
                    DataService.getInstance().removeCompany(comID);
                    ActivityNavigator.toMainPage(IKanApplication.appContext, null, true, false);
                } else {
                    // Removing someone else shows a toast and refreshes the user list if
                    // DataService holds this member. It then removes the member from users,
                    // groups, caches and records, strips manager status, and closes this screen
                    // after a delay.
                    UiUtils.showToast("", 10);
                    if (DataService.getInstance().containsUser(groupUser.getUser_id())) {
                        DataService.getInstance().refreshUsers();
                    }
                    DataService.getInstance().removeUser(groupUser.getUser_id());
                    IKanApplication.finishActivityDelayed(SettingUserDetailActivity.this);
                    // Two cache keys are cleared: the member ID alone and the ID with the "ssl_"
                    // prefix.
                    DataService.getInstance().clearCache("" +
                            groupUser.getUser_id());
                    DataService.getInstance().clearCache("ssl_" +
                            groupUser.getUser_id());
                    DataService.getInstance().removeUserFromGroups(groupUser.getUser_id());
                    DataService.getInstance().removeUserRecord("",
                            groupUser.getUser_id());
                    GroupsBaseActivity.loginUser.deleteOrganizationManager(groupUser.getUser_id());
                }
            } else {
                UiUtils.showToast("", 10);
            }
        }

    }

    /**
     * Fetches the member's contact details when the Intent did not supply them; the fetch is
     * skipped when no user is logged in.
     */
    public class LoadMemberDetailTask extends AsyncTask<Void, Void, Void> {

        private MemberInfoContent memberInfo;

        protected Void loadMemberDetail(Void... arg0) {
            if (loginUser != null && !"".equals(loginUser.getId())) {
                memberInfo = ApiClient.getMemberDetail(loginUser.getId(),
                        loginUser.getToken(), loginUser.getCom_info().getId(),
                        groupUser.getUser_id());
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return loadMemberDetail(arg0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            onMemberDetailLoaded(result);
        }

        protected void onMemberDetailLoaded(Void result) {
            super.onPostExecute(result);
            // checkResult is given no context here. A reply without data leaves memberDetail null
            // and the page unchanged.
            if (UiUtils.checkResult(memberInfo, null, false)) {
                if (memberInfo.getData() == null)
                {
                    return;
                }
                // Sets memberDetail before redrawing so the detail rows fill in.
                memberDetail = memberInfo.getData();

                refreshUserInfo();
                // If the server's avatar or nickname differs from the copy in groupUser,
                // DataService is updated so other screens match; groupUser itself is left as it
                // was.
                if (!memberDetail.getAvatar().equals(groupUser.getAvatar()))
                {
                    DataService.getInstance().updateUserAvatar(memberDetail.getUser_id(),
                            memberDetail.getAvatar());
                }
                if (!memberDetail.getNickname().equals(groupUser.getNickname()))
                {
                    DataService.getInstance().updateUserNickname(memberDetail.getUser_id(),
                            memberDetail.getNickname());
                }
            }
        }
    }

    @Override
    public void finish() {
        Intent i = new Intent();
        if (memberDetail != null) {
            i.putExtra("INTENT_USER_DETAIL_INFO_KEY", memberDetail);
        }
        if (groupUser != null) {
            // The cast selects the Parcelable overload of putExtra.
            i.putExtra("INTENT_USER_INFO_KEY", (Parcelable) groupUser);
        }
        setResult(Activity.RESULT_OK, i);
        super.finish();
    }
}
