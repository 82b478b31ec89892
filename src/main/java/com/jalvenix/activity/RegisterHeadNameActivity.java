/*
 * Final registration step, where the user picks a display name and an avatar, then registers by
 * login name or by Tuishiben ID. The login name, password and optional Tuishiben data come from
 * intent extras, and a fallback name is derived from them. There are eight avatar slots: index 0
 * is a custom photo and indexes 1 to 7 are presets with fixed URLs. selectedIndex, avatarUrl and
 * photoPath record the choice, and an empty avatarUrl makes RegisterNameTask upload the photo at
 * photoPath. A camera shot (request 8) or an album pick (request 11) goes through the crop screen
 * (request 12) before it fills slot 0. After a successful registration the task binds any kept
 * third-party sign-in, then opens either verification or the organization list.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.TuishibenIDContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.gardatra.image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RegisterHeadNameActivity extends GroupsBaseActivity implements View.OnClickListener {
	// 头像以及头像点击背景层
	private RelativeLayout customLayer;
	private RelativeLayout headLayer1;
	private RelativeLayout headLayer2;
	private RelativeLayout headLayer3;
	private RelativeLayout headLayer4;
	private RelativeLayout headLayer5;
	private RelativeLayout headLayer6;
	private RelativeLayout headLayer7;
	private LinearLayout titleLeftLayout;
	/**
	 * -1 means nothing chosen, 0 the custom slot and 1 to 7 the presets; the value equals the
	 * chosen cover's position in coverViews.
	 */
	private int selectedIndex = -1;
	private String loginName;
	/**
	 * Fallback name built in onCreate, used when the name field is left empty; the typed name is
	 * read separately each time.
	 */
	private String nickName;
	private String password;
	private TextView titleText;
	private Button nextButton;
	private EditText nameEdit;
	private CircleAvatar customHeadAvatar;
	private CircleAvatar headPic1;
	private CircleAvatar headPic2;
	private CircleAvatar headPic3;
	private CircleAvatar headPic4;
	private CircleAvatar headPic5;
	private CircleAvatar headPic6;
	private CircleAvatar headPic7;
	
	// 点击本地头像后显示的勾
	private ImageView customCover;
	private ImageView headCover1;
	private ImageView headCover2;
	private ImageView headCover3;
	private ImageView headCover4;
	private ImageView headCover5;
	private ImageView headCover6;
	private ImageView headCover7;
	private ArrayList<View> coverViews = new ArrayList<View>();

	/**
	 * Non-null while a registration is in flight, so submitNickname ignores further taps until
	 * onRegisterResult sets it back to null.
	 */
	private RegisterNameTask registerTask = null;
	private int pendingIndex;
	private TuishibenIDContent.DataWrapper tuishibenData;
	private int avatarSize;
	
	/**
	 * Sent to the server as the avatar. An empty value means no URL was chosen and the local photo
	 * at photoPath is uploaded instead.
	 */
	private String avatarUrl = "";
	// avatarUrl to use when the custom avatar is chosen: the saved avatar URL, or empty for a local photo.
	private String customAvatarUrl = "";
	/**
	 * Fixed temp file path shared by the camera, the crop result and the upload in
	 * RegisterNameTask.
	 */
	private String photoPath;
	
	/**
	 * Set once slot 0 holds a cropped photo or a saved avatar, so a later tap on it reselects that
	 * image instead of opening the chooser.
	 */
	private boolean hasCustomAvatar = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups_register_head_name);
		initViews();
		Intent intent = getIntent();
		loginName = intent.getStringExtra("REGISTER_LOGINNAME_NAME");
		password = intent.getStringExtra("REGISTER_PERSON_PASSWORD");
		tuishibenData = intent.getParcelableExtra("REGISTER_TUISHIBEN_ID_KEY");
		
		if (!"".equals(loginName)) {
			if (loginName.contains("@")) {
				nickName = loginName.split("@")[0];
			} else {
				nickName = loginName;
			}
		} else if (tuishibenData != null) {
			nickName = tuishibenData.getTuishiben_id();
		}
		
		// A kept profile pre-fills the name field and the custom avatar slot.
		UserProfile profile = AppConfigs.getSavedProfile();
		if(profile != null) {
			fillFromSavedProfile();
		}
	}
	
	private void setViewSize(View view,int size) {
		// The cast requires each avatar layer's parent to be a LinearLayout.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
		param.width = size;
		param.height = size;
		view.setLayoutParams(param);
	}

	private void initViews() {
		// Each slot is a quarter of 70dp in pixels; for example, if 70dp converts to 140px, each
		// slot is 35px square.
		avatarSize = UiUtils.dip2px((Context) this, 70) / 4;
		
		nameEdit = (EditText) findViewById(R.id.groups_register_name_edt);
		nextButton = (Button) findViewById(R.id.groups_register_head_name_next);
		nextButton.setOnClickListener(this);
		
		customLayer = (RelativeLayout) findViewById(R.id.groups_user_head_custom_layer);
		setViewSize(customLayer, avatarSize);
		customLayer.setOnClickListener(this);
		
		headLayer1 = (RelativeLayout) findViewById(R.id.groups_user_head_pic1_layer);
		setViewSize(headLayer1, avatarSize);
		headLayer1.setOnClickListener(this);
		headLayer2 = (RelativeLayout) findViewById(R.id.groups_user_head_pic2_layer);
		setViewSize(headLayer2, avatarSize);
		headLayer2.setOnClickListener(this);
		headLayer3 = (RelativeLayout) findViewById(R.id.groups_user_head_pic3_layer);
		setViewSize(headLayer3, avatarSize);
		headLayer3.setOnClickListener(this);
		headLayer4 = (RelativeLayout) findViewById(R.id.groups_user_head_pic4_layer);
		setViewSize(headLayer4, avatarSize);
		headLayer4.setOnClickListener(this);
		headLayer5 = (RelativeLayout) findViewById(R.id.groups_user_head_pic5_layer);
		setViewSize(headLayer5, avatarSize);
		headLayer5.setOnClickListener(this);
		headLayer6 = (RelativeLayout) findViewById(R.id.groups_user_head_pic6_layer);
		setViewSize(headLayer6, avatarSize);
		headLayer6.setOnClickListener(this);
		headLayer7 = (RelativeLayout) findViewById(R.id.groups_user_head_pic7_layer);
		setViewSize(headLayer7, avatarSize);
		headLayer7.setOnClickListener(this);
		
		customCover = (ImageView) findViewById(R.id.groups_user_head_custom_cover);
		headCover1 = (ImageView) findViewById(R.id.groups_user_head_cover1);
		headCover2 = (ImageView) findViewById(R.id.groups_user_head_cover2);
		headCover3 = (ImageView) findViewById(R.id.groups_user_head_cover3);
		headCover4 = (ImageView) findViewById(R.id.groups_user_head_cover4);
		headCover5 = (ImageView) findViewById(R.id.groups_user_head_cover5);
		headCover6 = (ImageView) findViewById(R.id.groups_user_head_cover6);
		headCover7 = (ImageView) findViewById(R.id.groups_user_head_cover7);
		
		// The order must match selectedIndex: position 0 is the custom cover and positions 1 to 7
		// are presets 1 to 7, since selectAvatar shows covers by position.
		coverViews.add(customCover);
		coverViews.add(headCover1); 
		coverViews.add(headCover2);
		coverViews.add(headCover3);
		coverViews.add(headCover4);
		coverViews.add(headCover5);
		coverViews.add(headCover6);
		coverViews.add(headCover7);
		
		customHeadAvatar = (CircleAvatar) findViewById(R.id.groups_user_head_custom);
		// The custom slot starts with the add-photo image until a photo or a saved avatar replaces
		// it.
		customHeadAvatar.setImageResource(R.drawable.btn_headpic);
		headPic1 = (CircleAvatar) findViewById(R.id.groups_user_head_pic1);
		headPic1.setImageResource(R.drawable.groups_user_head_pic1);
		headPic2 = (CircleAvatar) findViewById(R.id.groups_user_head_pic2);
		headPic2.setImageResource(R.drawable.groups_user_head_pic2);
		headPic3 = (CircleAvatar) findViewById(R.id.groups_user_head_pic3);
		headPic3.setImageResource(R.drawable.groups_user_head_pic3);
		headPic4 = (CircleAvatar) findViewById(R.id.groups_user_head_pic4);
		headPic4.setImageResource(R.drawable.groups_user_head_pic4);
		headPic5 = (CircleAvatar) findViewById(R.id.groups_user_head_pic5);
		headPic5.setImageResource(R.drawable.groups_user_head_pic5);
		headPic6 = (CircleAvatar) findViewById(R.id.groups_user_head_pic6);
		headPic6.setImageResource(R.drawable.groups_user_head_pic6);
		headPic7 = (CircleAvatar) findViewById(R.id.groups_user_head_pic7);
		headPic7.setImageResource(R.drawable.groups_user_head_pic7);
		
		titleLeftLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RegisterHeadNameActivity.this.finish();
			}

		});

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("最后一步");
	}

	@Override
	public void onAccountStateChanged(boolean isLogout) {
	}

	private void pickFromAlbum() {
		ActivityNavigator.startPhotoPicker(RegisterHeadNameActivity.this, true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// With nothing or the custom photo selected, a tap opens the chooser. With a preset
		// selected and a custom photo present, the tap switches back to that photo and restores
		// its avatarUrl, which is empty for a local photo so it is uploaded.
		if(id == R.id.groups_user_head_custom_layer) {
			if(selectedIndex == -1 || selectedIndex == 0) {
				showAvatarChoices();
			} else {
				if(hasCustomAvatar) {
					selectAvatar(0);
					avatarUrl = customAvatarUrl;
				} else {
					showAvatarChoices();
				}
			}
		} else if(id == R.id.groups_user_head_pic1_layer) {
			clearSelection();
			selectAvatar(1);
			// Each preset tap selects its slot and sets a fixed URL, so the registration sends
			// that URL and uploads no photo.
			avatarUrl = "https://avatars.cdn.example/2014/06/9b6ae732.png";
		} else if(id == R.id.groups_user_head_pic2_layer) {
			clearSelection();
			selectAvatar(2);
			avatarUrl = "https://avatars.cdn.example/2014/06/3b470248.png";
		} else if(id == R.id.groups_user_head_pic3_layer) {
			clearSelection();
			selectAvatar(3);
			avatarUrl = "https://avatars.cdn.example/2014/06/eea58f62.png";
		} else if(id == R.id.groups_user_head_pic4_layer) {
			clearSelection();
			selectAvatar(4);
			avatarUrl = "https://avatars.cdn.example/2014/06/924c6545.png";
		} else if(id == R.id.groups_user_head_pic5_layer) {
			clearSelection();
			selectAvatar(5);
			avatarUrl = "https://avatars.cdn.example/2014/06/737b46fa.png";
		} else if(id == R.id.groups_user_head_pic6_layer) {
			clearSelection();
			selectAvatar(6);
			avatarUrl = "https://avatars.cdn.example/2014/06/ae555d28.png";
		} else if(id == R.id.groups_user_head_pic7_layer) {
			clearSelection();
			selectAvatar(7);
			avatarUrl = "https://avatars.cdn.example/2014/06/39af656c.png";
		} else if(id == R.id.groups_register_head_name_next) {
			String nickname = nameEdit.getText().toString().trim();
			// A missing avatar or an empty name asks whether to skip the step. Otherwise the typed
			// name is submitted only if UiUtils.checkName accepts it, and a rejected name submits
			// nothing.
			if (selectedIndex == -1 || "".equals(nickname)) {
				showSkipConfirm(this);
			} else {
				if (!"".equals(nickname)) {
					if (UiUtils.checkName(nickname)) {
						submitNickname(nickname);
					}
				} else {
					submitNickname(nickName);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The album picker returns its chosen paths under "key_photos". Only the first path is
		// used, and it is sent to the crop screen as request 12.
		if (requestCode == 11) {// 读取相册缩放图片
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				List<String> imgPathList = (List<String>) bundle.getSerializable("key_photos");
				String path = imgPathList.get(0);
				Uri uri = Uri.fromFile(new File(path));
				ActivityNavigator.startPhotoZoom(this, uri, 12);
			}
		} else if (requestCode == 12) {// 处理结果
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// The cropped image is read from the fixed temp path, not from the returned
					// intent, and is shown in slot 0.
					photoPath = UiUtils.getTempPath("tmpUpload.jpg");
					Bitmap bmp = BitmapLoader.decodeFile(photoPath);
					customHeadAvatar.setImageBitmap(bmp);
					hasCustomAvatar = true;
					selectAvatar(0);
					// Both URLs are emptied so the registration uploads photoPath, and a later
					// switch back to slot 0 keeps uploading it.
					avatarUrl = "";
					customAvatarUrl = "";
				}
			}
		} else if (requestCode == 8) {// 拍照返回
			if(resultCode == RESULT_OK) {
				photoPath = UiUtils.getTempPath("tmpUpload.jpg");
				
				Bitmap bitmap = UiUtils.loadBitmap(photoPath);
				// The photo is rotated by its stored orientation and written back to the same
				// file, so the crop screen and the upload see it upright.
				int degree = UiUtils.getPictureDegree(photoPath);
				if (degree != 0) {
					bitmap = UiUtils.rotateBitmap(degree, bitmap);
					UiUtils.saveBitmap(photoPath, bitmap);
				}
				
				UiUtils.refreshGallery((Context) this, photoPath);
				
				ActivityNavigator.startPhotoZoom(this, Uri.fromFile(new File(photoPath)), 12);
			}
		}
	}

	public void showSkipConfirm(Activity activity) {

		AlertDialog.Builder customBuilder = DialogUtils2.createTitledBuilder(this, "推事本提示");
		customBuilder.setMessage("您还没有设定姓名或头像，确定跳过此步骤吗?");
		customBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Confirming submits the typed name if there is one, or else the fallback name;
				// cancelling only closes the dialog.
				String nickname = nameEdit.getText().toString().trim();

				if (nickname.equals("")) {
					submitNickname(nickName);
				} else {
					submitNickname(nickname);
				}

			}
		});

		customBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});

		customBuilder.show();

	}
	
	private void selectAvatar(int index) {
		selectedIndex = index;
		
		// Shows only the cover at the given index and hides the others. For example, index 3 shows
		// headCover3 and hides the other seven, while an index outside 0 to 7 hides them all.
		for(int i = 0 ; i < coverViews.size() ; i++) {
			View  view = coverViews.get(i);
			if(i == index) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	private void clearSelection() {
		if((selectedIndex > -1) && (selectedIndex < 8)) {
			// 选中标记由 selectAvatar 统一切换
		}
	}

	private void submitNickname(String nickname) {
		// Hides the keyboard and starts a registration only when none is running.
		if (registerTask == null) {
			UiUtils.hideKeyboard(this, nameEdit);
			registerTask = new RegisterNameTask(nickname);
			registerTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
		}
	}

	public void showAvatarChoices() {
		ArrayList<String> menuList = new ArrayList<String>();
		menuList.add("相机");
		menuList.add("从相册选择");
		menuList.add("取消");

		final CharSequence[] items = menuList.toArray(new CharSequence[menuList.size()]);
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence menuItem = items[item];
				// Items are matched by their text, so "取消" matches neither branch and only closes
				// the dialog.
				if (menuItem.equals("相机")) {
					openCamera();
				} else if (menuItem.equals("从相册选择")) {
					pickFromAlbum();
				}
			}
		}).setTitle("请选择").create().show();
	}

	public void openCamera() {
		
		photoPath = UiUtils.getTempPath("tmpUpload.jpg");		
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the photo into the temp file itself, and the result comes back as
		// request 8.
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(openCameraIntent, 8);
	}
	
	private class RegisterNameTask extends AsyncTask<Void, Void, Void> {
		private String nickname;
		private RegisterUserInfo result;
		private ProgressDialog progressDialog;

		public RegisterNameTask(String nickname) {
			super();
			this.nickname = nickname;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// A local photo path is sent only when avatarUrl is empty. A preset or saved URL sends
			// null here, so nothing is uploaded.
			String photoPath = null;
			if(avatarUrl.equals("")) {
				photoPath = RegisterHeadNameActivity.this.photoPath;
			}
			// With Tuishiben data, registration uses its ID and check token; without it, the login
			// name is used.
			if (tuishibenData != null)
				result = ApiClient.registerWithTuishibenId(tuishibenData.getTuishiben_id(), tuishibenData.getCheck_token(), password, nickname, avatarUrl, photoPath);
			else
				result = ApiClient.register(loginName, nickname, password, avatarUrl, photoPath);
			// Binding runs on this background thread, only after a successful result that carries
			// profile data.
			if (result != null && result.isSuccess() && result.getData() != null) {
				bindSavedThirdAccount(result.getData());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onRegisterResult(result);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = DialogUtils.createProgressDialog(RegisterHeadNameActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}

		protected void onRegisterResult(Void _v) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (UiUtils.checkResult(result, RegisterHeadNameActivity.this, false)) {
				finish();
				// When is_verify is "0", the verification screen gets the name, login name,
				// password, hint and returned avatar. The early return skips the registerTask
				// reset, but the activity is already finishing.
				if ("0".equals(result.getIs_verify())) {
					String avatar = "";
					if (result.getData() != null) {
						avatar = result.getData().getAvatar();
					}
					ActivityNavigator.startRegisterVerify(RegisterHeadNameActivity.this, nickname, loginName, password, result.getCheck_hint(),avatar);
					return;
				} else {
					if(tuishibenData != null) {
						// The saved account is the Tuishiben ID when present, while the profile's
						// account is set to loginName in either case.
						AppConfigs.saveAccount(tuishibenData.getTuishiben_id());
					} else {
						AppConfigs.saveAccount(loginName);
					}
					
					// The company list is taken before setCompany(null) clears it on the saved
					// profile, and it is passed on to the organization list.
					ArrayList<OrganizationInfoContent> isOrgList = result.getData().getCompany();
					UserProfile profile = result.getData();
					profile.setCompany(null);
					profile.setAccount(loginName);
					
					UserSession.saveUser(profile, false);
					ActivityNavigator.startOrganizationList(RegisterHeadNameActivity.this, isOrgList, true, true);
				}
			} else {
				UiUtils.showToast((Context) RegisterHeadNameActivity.this, "提交失败，请重新提交。");
			}
			// Reached after a failure or a verified login, allowing a new submission.
			registerTask = null;
			super.onPostExecute(_v);
		}
	}
	
	/**
	 * After an unbound WeChat, QQ or Sina sign-in the new account is bound to that provider
	 * account (the kept profile: its uid, and the provider's token as its token), then the kept
	 * profile is cleared.
	 */
	private static void bindSavedThirdAccount(UserProfile user) {
		UserProfile third = AppConfigs.getSavedProfile();
		if (third == null) {
			return;
		}
		// Only the first non-empty uid is bound, checked in the order WeChat, QQ, Sina. Each uid
		// getter must return non-null because equals is called on it.
		if (!third.getWeixin_uid().equals("")) {
			ApiClient.bindThirdAccount(user.getId(), user.getToken(), "weixin", third.getWeixin_uid(), third.getToken());
		} else if (!third.getQq_uid().equals("")) {
			ApiClient.bindThirdAccount(user.getId(), user.getToken(), "qq", third.getQq_uid(), third.getToken());
		} else if (!third.getSina_uid().equals("")) {
			ApiClient.bindThirdAccount(user.getId(), user.getToken(), "sina_weibo", third.getSina_uid(), third.getToken());
		}
		// Cleared whenever a kept profile existed, even if none of its uids was set.
		AppConfigs.setThirdPartyProfile(null);
	}

	private void fillFromSavedProfile() {
		UserProfile profile = AppConfigs.getSavedProfile();
		if(profile != null) {
			// The name comes from the first provider with a non-empty uid, checked in the order
			// Baidu, Sina, WeChat, QQ, Tencent, Google.
			if(!profile.getBaidu_uid().equals("")) {
				nameEdit.setText(profile.getBaidu_nickname());
			} else if(!profile.getSina_uid().equals("")) {
				nameEdit.setText(profile.getSina_nickname());
			} else if(!profile.getWeixin_uid().equals("")) {
				nameEdit.setText(profile.getWeixin_nickname());
			} else if(!profile.getQq_uid().equals("")) {
				nameEdit.setText(profile.getQq_nickname());
			}  else if(!profile.getTencent_uid().equals("")) {
				nameEdit.setText(profile.getTencent_nickname());
			}
			else if(!profile.getGoogle_uid().equals("")) {
				nameEdit.setText(profile.getGoogle_nickname());
			}
			
			if(profile.getAvatar() != null) {
				ImageLoader.getInstance().displayImage(profile.getAvatar(),customHeadAvatar,ImageOptions.avatarOptions(),avatarListener);
				// A non-null saved avatar fills and selects slot 0. Its URL is kept in both
				// fields, so it is sent as a URL rather than uploaded, including after a switch
				// back from a preset.
				selectAvatar(0);
				customLayer.setBackgroundResource(R.drawable.groups_user_head_selected);
				hasCustomAvatar = true;
				avatarUrl = profile.getAvatar();
				customAvatarUrl = profile.getAvatar();
				Log.v("avatar", profile.getAvatar());
			}
		}
	}

}
