/*
 * Keeps the chat list height in step with the soft keyboard and an emoji (face) panel, so the
 * panel can take the keyboard's place on screen. Three flags (keyboardShowing, faceShowing,
 * skipNextToggle) are shared by every method and record which of the two is up. To show the panel,
 * the face view and a blank spacer are sized to the keyboard height, then the window is switched
 * to ADJUST_NOTHING and the keyboard is hidden. Going back to the keyboard restores ADJUST_RESIZE
 * after a delay. The list height is always rebuilt as content height minus header, minus the panel
 * height whenever the keyboard or the panel is showing.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.UiUtils;
import com.gardatra.groups.R;

public class ChatInputPanel extends RelativeLayout {

  /**
   * Default height used until initLayout finds a saved value or setKeyboardHeight is called.
   */
  private int keyboardHeight = UiUtils.dpToPx(291.0F);
  /**
   * Becomes true once a height comes from config or setKeyboardHeight; toggleFacePanel only
   * switches back to the keyboard when it is true.
   */
  private boolean keyboardHeightKnown = false;
  private Activity activity;
  private Context context;

  private boolean keyboardShowing = false;
  private boolean faceShowing;
  /**
   * Set by showFacePanel so the next switchInputMode(true) is swallowed instead of hiding the
   * panel that was just shown; cleared again by that call, setKeyboardHeight or
   * switchInputMode(false).
   */
  private boolean skipNextToggle;

  /**
   * When true, switchInputMode(false) shows the blank spacer instead of raising the keyboard.
   */
  private boolean chatInputMode = false;

  // 列表整个界面
  private View chatList;
  // 顶部标题
  private View headerView;
  // 表情窗口
  private View faceView;
  // 输入界面
  private View blankView;
  // 输入框
  private EditText inputEdit;
  // 表情图标按钮
  private ImageView faceToggleButton;
  private InputMethodManager inputMethodManager;

  public ChatInputPanel(Context context, View chatList, View headerView, View faceView, View blankView, Activity activity, EditText inputEdit, ImageView faceToggleButton) {
    super(context);
    this.context = context;
    this.activity = activity;
    this.chatList = chatList;
    this.headerView = headerView;
    this.faceView = faceView;
    this.blankView = blankView;
    this.inputEdit = inputEdit;
    this.faceToggleButton = faceToggleButton;
    this.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  public void setChatInputMode(boolean chatInputMode) {
    this.chatInputMode = chatInputMode;
  }

  public boolean isKeyboardHeightKnown() {
    return keyboardHeightKnown;
  }

  public void setKeyboardShowing(boolean keyboardShowing) {
    this.keyboardShowing = keyboardShowing;
  }

  public boolean isFaceShowing() {
    return faceShowing;
  }

  public void initLayout() {
    // An empty value means no height has been stored; a non-numeric value makes Integer.valueOf
    // throw NumberFormatException.
    String heightStr = AppConfigs.getString("KEY_BOARD_HEIGHT_KEY");
    // 键盘高度已经设置
    if (!heightStr.equals("")) {
      keyboardHeight = Integer.valueOf(heightStr);
      keyboardHeightKnown = true;
    }

    // 表情
    LayoutParams faceParams = (LayoutParams) faceView.getLayoutParams();
    LayoutParams chatListParams = (LayoutParams) chatList.getLayoutParams();

    // Starts with the list filling the whole area under the header, since neither keyboard nor
    // panel counts as shown yet.
    chatListParams.height = getContentHeight() - headerView.getHeight();

    chatList.setLayoutParams(chatListParams);
    faceView.setLayoutParams(faceParams);
    faceView.setVisibility(INVISIBLE);
    inputEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Each edit re-measures the list 50 ms later rather than inline, so the flags set by the
        // caller are read at that later moment.
        inputEdit.postDelayed(new Runnable() {
          public void run() {
            updateChatListHeight();
          }
        }, 50);
      }
    });
  }

  public void hideFacePanel() {
    // 隐藏表情窗口
    faceView.setVisibility(INVISIBLE);

    blankView.setVisibility(View.GONE);
    // The spacer is removed first and the keyboard is hidden 200 ms later.
    blankView.postDelayed(new Runnable() {
      public void run() {
        UiUtils.hideKeyboard(activity, inputEdit);
      }
    }, 200);

    faceToggleButton.setImageResource(R.drawable.chat_tmoji_btn);
    // Restores resize mode so the keyboard shrinks the window again the next time it opens.
    setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    LayoutParams chatListParams = (LayoutParams) chatList.getLayoutParams();
    chatListParams.height = getContentHeight() - headerView.getHeight();
    faceShowing = false;
    keyboardShowing = false;
    chatList.setLayoutParams(chatListParams);
  }

  /**
   * Example: content 1710, header 150 and panel 800 give 760 while the keyboard or panel is up,
   * and 1560 otherwise.
   */
  private void updateChatListHeight() {
    LayoutParams faceParams = (LayoutParams) faceView.getLayoutParams();
    LayoutParams chatListParams = (LayoutParams) chatList.getLayoutParams();
    chatListParams.height = getContentHeight() - headerView.getHeight();
    if (keyboardShowing || faceShowing) {
      chatListParams.height -= faceParams.height;
    }
    Log.v("updateChatListHeight = ", chatListParams.height + "");
    chatList.setLayoutParams(chatListParams);
  }

  public void showFacePanel() {
    LayoutParams chatListParams = (LayoutParams) chatList.getLayoutParams();
    LayoutParams faceParams = (LayoutParams) faceView.getLayoutParams();
    LinearLayout.LayoutParams blankParams = (LinearLayout.LayoutParams) blankView.getLayoutParams();
    // Only heights above 200dp are adopted, and only when they differ; the 291dp default passes
    // this check.
    if (keyboardHeight > UiUtils.dpToPx(200.0F) && keyboardHeight != faceParams.height) {
      faceParams.height = keyboardHeight;
      blankParams.height = keyboardHeight;
    }
    chatListParams.height = getContentHeight() - headerView.getHeight() - faceParams.height;
    Log.v("FaceShowing, List Height = ", chatListParams.height + "");

    // Guards the next switchInputMode(true) from undoing this show.
    skipNextToggle = true;
    keyboardShowing = false;
    blankView.setLayoutParams(blankParams);
    faceShowing = true;
    faceView.setLayoutParams(faceParams);

    // Deferred by 150 ms; the window is set to ADJUST_NOTHING before the keyboard is hidden, so
    // the window is not resized when the keyboard leaves and the panel fills its space.
    blankView.postDelayed(new Runnable() {
      @Override
      public void run() {
        faceView.setVisibility(VISIBLE);
        faceToggleButton.setImageResource(R.drawable.chat_keyboard_btn);
        blankView.setVisibility(View.VISIBLE);
        setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
      }
    }, 150);
    Log.v("blankParams.height", blankParams.height + "");
    Log.v("faceParams.height", faceParams.height + "");
    Log.v("faceParams.topMargin", faceParams.topMargin + "");
  }

  public void showKeyboard(View v) {
    // 显示键盘
    inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    // Requests the keyboard twice, once for the view and once by a forced toggle.
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  /**
   * Does nothing for a finishing activity, and writes the window attributes only when the mode
   * actually changes.
   */
  public static void setSoftInputMode(Activity activity, int softInputMode) {
    if (!activity.isFinishing()) {
      WindowManager.LayoutParams params = activity.getWindow().getAttributes();
      if (params.softInputMode != softInputMode) {
        params.softInputMode = softInputMode;
        activity.getWindow().setAttributes(params);
      }
    }
  }

  /**
   * Stores a measured height and resets to the keyboard-up layout: spacer and panel sized to the
   * height, list shortened by it, panel hidden and spacer gone.
   */
  public void setKeyboardHeight(int keyboardHeight) {
    LayoutParams faceParams = (LayoutParams) faceView.getLayoutParams();
    LayoutParams chatListParams = (LayoutParams) chatList.getLayoutParams();
    LinearLayout.LayoutParams blankParams = (LinearLayout.LayoutParams) blankView.getLayoutParams();
    this.keyboardHeight = keyboardHeight;
    blankParams.height = this.keyboardHeight;
    blankView.setLayoutParams(blankParams);
    faceParams.height = this.keyboardHeight;
    keyboardHeightKnown = true;
    Log.v("KeyBoardHeight", keyboardHeight + "");
    chatListParams.height = getContentHeight() - headerView.getHeight() - faceParams.height;
    faceView.setLayoutParams(faceParams);
    chatList.setLayoutParams(chatListParams);
    faceShowing = false;
    skipNextToggle = false;
    faceView.setVisibility(INVISIBLE);
    blankView.setVisibility(View.GONE);
  }

  /**
   * Opens the panel when it is closed; when it is open, it returns to the keyboard only if the
   * keyboard height is known, otherwise it does nothing.
   */
  public void toggleFacePanel() {
    if (!faceShowing) {
      showFacePanel();
    } else {
      if (keyboardHeightKnown) {
        switchInputMode(false);
      }
    }
  }

  /**
   * True asks to hide the panel, unless showFacePanel just set skipNextToggle; false brings the
   * keyboard (or the spacer in chatInputMode) back and closes the panel.
   */
  public void switchInputMode(boolean isHideToShowFace) {
    if (isHideToShowFace) {
      Log.v("isHideToShowFace", skipNextToggle + "");
      if (skipNextToggle) {
        skipNextToggle = false;
      } else  {
        hideFacePanel();
      }
    } else {
      if (!chatInputMode) {
        inputEdit.requestFocus();
        Log.v("editVisibility", inputEdit.getVisibility() + "");
        showKeyboard(inputEdit);
        keyboardShowing = true;
        // After 200 ms the window resizes again and the spacer goes away, once the keyboard has
        // taken over.
        blankView.postDelayed(new Runnable() {
          public void run() {
            setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            blankView.setVisibility(View.GONE);
          }
        }, 200);
      } else {
        // In chatInputMode no keyboard is requested; the visible spacer keeps the space.
        keyboardShowing = false;
        blankView.setVisibility(View.VISIBLE);
      }
      faceShowing = false;
      skipNextToggle = false;
      // 隐藏表情窗口
      faceView.setVisibility(INVISIBLE);
      // With keyboardShowing true this subtracts the panel height; in chatInputMode it does not.
      updateChatListHeight();
    }
  }

  public int getContentHeight() {
    // 全部高度
    int screenHeight = UiUtils.getScreenHeight(context, 0);
    // 状态栏高度
    int statusBarHeight = UiUtils.getStatusBarHeight(activity);
    // Example: screen 1920, status bar 60 and 50dp at density 3 (150) give 1710.
    return screenHeight - statusBarHeight - UiUtils.dpToPx(50.0F);
  }
}
