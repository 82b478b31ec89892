/*
 * An activity for viewing or editing a job's title and rich HTML body. onCreate reads the job id,
 * title text, rich body, resource URL and size lists and edit permission from the intent and pairs
 * the resources into fileContents. initViews then wires a RichEditor whose listeners keep
 * jobContent and richContent current. Font and paragraph buttons open one shared popup;
 * toolbarMode picks which group of format buttons it shows, and decoration callbacks highlight
 * those buttons through icon arrays indexed in step with allFormatButtons. Confirming with an
 * empty jobId returns the edits to the caller under result code 4; otherwise CreateAndModifyTask
 * submits them first, and camera or gallery images are uploaded and inserted into the editor by
 * URL.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.JobListContent;
import com.jalvenix.custom.ConfirmDialog;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.richeditor.RichEditor;
import com.jalvenix.custom.richeditor.RichEditor.Type;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.FileUploadManager;
import com.jalvenix.request.RequestListener;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JobEditActivity extends GroupsBaseActivity implements OnClickListener, ColorPickerDialogFragment.ColorPickerDialogListener {
    private static final int                        DEFAULT_VALUE       = 0;

    private RichEditor                              editor;
    /**
     * When true the title bar shows the confirm text and the editor is editable; when false the
     * confirm text and the rich toolbar are hidden and the editor is read-only.
     */
    private boolean                                 canUpdateRoot;
    private ImageButton                             redoButton;
    private ImageButton                             undoButton;
    private ImageButton                             insertImageButton;
    private ImageButton                             fontButton;
    private ImageButton                             paragraphButton;
    private ImageButton                             boldButton;
    private ImageButton                             italicButton;
    private ImageButton                             underlineButton;
    private ImageButton                             strikethroughButton;
    private ImageButton                             heading2Button;
    private ImageButton                             removeFormatButton;
    private ImageButton                             alignLeftButton;
    private ImageButton                             alignCenterButton;
    private ImageButton                             alignRightButton;
    private ImageButton                             insertCheckboxButton;

    private ImageButton                             bulletsButton, numbersButton;
    /**
     * HTML body of the editor, refreshed on every onTextChange and sent both in the result intent
     * and in the submission.
     */
    private String                                  richContent;
    private LinearLayout                            toolbarContainer;
    private HorizontalScrollView                    richToolbarScroll;       //富文本工具条滚动

    private LinearLayout                            titleLeftButton;        //标题左侧返回Button
    private TextView                                titleLeftText;          //标题左侧TextView
    private TextView                                titleRightText;         //标题右侧
    /**
     * Refreshed by onTitleChange; in initViews it may first hold combined text that is then split
     * into title and body.
     */
    private String                                  jobContent;             //任务内容
    /**
     * Parallel to resourceLengths by index; prepareFileContents forces both lists to the same
     * size.
     */
    private ArrayList<String>                       resourceUrls;           //资源
    private ArrayList<String>                       resourceLengths;        //资源size

    /**
     * Created once in initFormatPopup and reused for both toolbar modes; only its dismiss listener
     * is replaced on each showing.
     */
    private PopupWindow                             formatPopup;

    private String                                  jobId;                  //任务Id

    /**
     * 0 means no popup is open, 1 shows the text-style buttons and 2 the alignment and list
     * buttons; the popup's dismiss listener sets it back to 0.
     */
    private int                                     toolbarMode         =0; //用于　categorybar和pragraphbar的切换
    private LinearLayout                            rightTitleLayout;
    private String cycleEnable;
    /**
     * Written by openCamera and read back when request 91 returns, so the two calls must pair up.
     */
    private String                                  cameraImagePath    = "";  //相机拍摄的时候传入的照片路径。
    private String groupId = "";
    private String anotherUserId = "";

    private Handler handler;
    /**
     * Set by updateFormatButtons when the reported state holds H2, then passed to setHeading and
     * cleared after the heading button is pressed.
     */
    private boolean                                 headingActive      = false;
    /**
     * Index i must match the button at position i of allFormatButtons: six text buttons in
     * bindFormatButtons order, then six alignment buttons, twelve in all.
     */
    private int[]  normalIcons = {R.drawable.fwb_bold_btn_n_3x,R.drawable.fwb_italic_btn_n_3x, R.drawable.fwb_underline_btn_n_3x,  R.drawable.fwb_delete_btn_n_3x, R.drawable.fwb_heading_btn_n_3x
                                 ,R.drawable.fwb_eraser_btn_n_3x,R.drawable.fwb_left_btn_n_3x,R.drawable.fwb_middle_btn_n_3x,R.drawable.fwb_right_btn_n_3x,
                                  R.drawable.fwb_checkbox_btn_n_3x, R.drawable.fwb_list_btn_n_3x, R.drawable.fwb_list1_btn_n_3x,};

    /**
     * Indexed exactly like normalIcons; entry i is the selected look of the same button.
     */
    private int[]  pressedIcons = {R.drawable.fwb_bold_btn_p_3x,R.drawable.fwb_italic_btn_p_3x, R.drawable.fwb_underline_btn_p_3x,  R.drawable.fwb_delete_btn_p_3x, R.drawable.fwb_heading_btn_p_3x
                                                , R.drawable.fwb_eraser_btn_p_3x,R.drawable.fwb_left_btn_p_3x,R.drawable.fwb_middle_btn_p_3x,R.drawable.fwb_right_btn_p_3x,
                                                R.drawable.fwb_checkbox_btn_p_3x, R.drawable.fwb_list_btn_p_3x, R.drawable.fwb_list1_btn_p_3x,};
    //不论是Rich还是文本添加资源都保存在此
    private ArrayList<FileContent> fileContents = new ArrayList<FileContent>();

    /**
     * Text buttons followed by alignment buttons, filled once in bindFormatButtons; this order is
     * what the icon arrays rely on.
     */
    private ArrayList<ImageButton>                  allFormatButtons    = new ArrayList<ImageButton>();
    private ArrayList<ImageButton>                  textFormatButtons   = new ArrayList<ImageButton>();
    private ArrayList<ImageButton>                  alignFormatButtons  = new ArrayList<ImageButton>();

    /**
     * Reports soft-keyboard state changes; state -2 dismisses the format popup.
     */
    private KeyboardLayout                          keyboardLayout      = null;                     //键盘监听布局

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing string extras come back null; only jobContent, resourceUrls and resourceLengths
        // get defaults below.
        jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
        jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
        cycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
        richContent = getIntent().getStringExtra("INTENT_CONTENT_RICH_KEY");
        canUpdateRoot = getIntent().getBooleanExtra("INTENT_JOB_UPDATE_ROOT_KEY", false);
        // The empty default lets the equals calls on jobContent later run without a null check.
        if (jobContent == null) {
            jobContent = "";
        }

        resourceUrls = getIntent().getStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY");
        groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
        if (resourceUrls == null) {
            resourceUrls = new ArrayList<String> ();
        }
        resourceLengths = getIntent().getStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY");
        if (resourceLengths == null) {
            resourceLengths = new ArrayList<String> ();
        }

        // Needs both resource lists non-null, so it must stay after the two defaults above.
        prepareFileContents();

        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.activity_job_edit);
        initViews();
    }

    /**
     * Rebuilds fileContents from scratch, pairing each URL with the size at the same index.
     */
    public void prepareFileContents() {
        fileContents.clear();
        // 长度与资源数量不一致时全部置为"0"
        if (resourceUrls.size() != resourceLengths.size()) {
            resourceLengths.clear();
            for (int i = 0; i < resourceUrls.size(); i++) {
                resourceLengths.add("0");
            }
        }

        for(int i = 0; i < resourceUrls.size(); i++) {
            fileContents.add(new FileContent(resourceUrls.get(i), resourceLengths.get(i)));
        }
    }

    /**
     * Sets up the editor and its listeners, the title bar by permission, the keyboard listener and
     * the five top toolbar buttons, then builds the popup and starts with the toolbar disabled.
     */
    public void initViews() {
        editor = (RichEditor) findViewById(R.id.editor);
        editor.setEditorFontSize(15);
        editor.setEditorTitleFontSize(18);
        editor.setEditorFontColor(0x333333);
        editor.setPadding(10, 10, 10, 10);

        // With no separate rich body, jobContent holds the whole text, which UiUtils splits into
        // the title and the HTML body before both are loaded; otherwise the fields are loaded as
        // given.
        if ((richContent == null || richContent.equals(""))) {
            String content = jobContent;
            jobContent = UiUtils.getContentTitle(content);
            richContent = UiUtils.getContentRichBody(content);

            editor.setTitle(jobContent);
            editor.setHtml(richContent);
        } else {
            editor.setTitle(jobContent);
            editor.setHtml(richContent);
        }

        // 编辑器焦点变化时切换工具条状态。
        editor.setOnRichEditFocusChangeListener(new RichEditor.EditorFocusListener() {
            @Override
            public void onFocusChange(boolean hasFocus) {
                // While a popup mode (1 or 2) is active, focus changes leave the toolbar buttons
                // as they are; only mode 0 follows the editor's focus.
                if (toolbarMode == 0) {
                    setToolbarEnabled(hasFocus);
                }
            }
        });

        // Keeping both fields current lets the confirm handler read the latest title and body
        // without querying the editor.
        editor.setOnTextChangeListener(new RichEditor.EditorTextListener() {
            @Override
            public void onTextChange(String text) {
                richContent = text;
            }

            @Override
            public void onTitleChange(String text) {
                jobContent = text;
            }
        });

        editor.setOnDecorationChangeListener(new RichEditor.EditorDecorationListener() {
            @Override
            public void onStateChange(String text, List<Type> types) {
                Log.e("state", types.toString());
                // Each change in the formatting at the cursor re-highlights the popup buttons and
                // refreshes headingActive.
                updateFormatButtons(types);
            }

        });

        richToolbarScroll = (HorizontalScrollView)findViewById(R.id.job_rich_horiozntalscroll);

        rightTitleLayout = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        rightTitleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a toast and stays open when the title is empty; otherwise clears editor
                // focus and hides the keyboard before deciding.
                if ((resourceUrls.size() == 0 && jobContent == null) || jobContent.equals("")) {
                    UiUtils.showToast("任务内容不能为空", 10);
                } else {
                    editor.clearFocusEditor();
                    UiUtils.hideSoftInput(JobEditActivity.this, editor);
                    // The 200 ms post runs the decision after editor focus has been cleared and
                    // the keyboard asked to hide.
                    rightTitleLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An empty jobId means nothing is submitted here; the caller receives
                            // the title, both resource lists and the body with result code 4.
                            if (jobId.equals("")) {
                                Intent data = new Intent();
                                data.putExtra("INTENT_JOB_CONTENT_KEY", jobContent);
                                data.putStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY", resourceUrls);
                                data.putStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY", resourceLengths);
                                data.putExtra("INTENT_JOB_RICH_CONTENT_KEY", richContent);

                                setResult(4, data);
                                finish();
                            }  else {
                                //循环任务先弹出周期确认框
                                if (cycleEnable.equals("1")) {
                                    // For a cycling job the ConfirmDialog's clicked value is
                                    // passed on as text, e.g. which 1 becomes "1"; non-cycling
                                    // jobs always submit "0".
                                    ConfirmDialog.create(JobEditActivity.this, false, false, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            submitJob("" + which);
                                        }
                                    }).show();
                                } else {
                                    submitJob("0");
                                }
                            }
                        }
                    }, 200);

                }
            }
        });

        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        // Both branches set the placeholder and editability together so the title bar and the
        // editor agree on the mode.
        if (canUpdateRoot) {
            titleRightText.setText("确定");
            titleLeftText.setText("编辑任务");
            editor.setPlaceholder("添加详细描述");
            editor.setContentEditable(true);
        } else {
            titleRightText.setVisibility(View.GONE);
            titleLeftText.setText("任务详情");
            editor.setPlaceholder("详细描述");
            richToolbarScroll.setVisibility(View.GONE);
            editor.setContentEditable(false);
        }

        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        keyboardLayout = (KeyboardLayout)findViewById(R.id.job_edit_root);
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
            @Override
            public void onStateChanged(int state) {
                // Other keyboard states are ignored; the popup is only closed, never reopened,
                // from here.
                if (state == -2) {
                    if (formatPopup != null && formatPopup.isShowing()) {
                        formatPopup.dismiss();
                    }
                }
            }
        });

        // All five top toolbar buttons route to this activity's onClick, which dispatches on view
        // id.
        redoButton = (ImageButton) findViewById(R.id.action_redo);
        redoButton.setOnClickListener(this);

        undoButton = (ImageButton) findViewById(R.id.action_undo);
        undoButton.setOnClickListener(this);

        insertImageButton= (ImageButton) findViewById(R.id.action_insert_image);
        insertImageButton.setOnClickListener(this);

        fontButton = (ImageButton) findViewById(R.id.action_font);
        fontButton.setOnClickListener(this);

        paragraphButton = (ImageButton) findViewById(R.id.action_paragraph);
        paragraphButton.setOnClickListener(this);

        // setToolbarEnabled touches the five buttons just bound, so it must come after them; the
        // toolbar stays disabled until the editor reports focus.
        initFormatPopup();
        setToolbarEnabled(false);
    }

    /**
     * Asks for confirmation; only the positive button resets the editor's formatting, and the
     * negative one just closes the dialog.
     */
    public void confirmResetFormat() {
        DialogUtils2.createTitledBuilder(this, "确定恢复默认格式吗？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.resetDefaultFormat();
                    }
                })
                .create().show();
    }

    /**
     * Submits the job through CreateAndModifyTask, showing a non-cancelable progress dialog
     * between onStart and onFinish, and returns the result to the caller on success.
     */
    public void submitJob(String isCycle) {
        final ProgressDialog pd = DialogUtils.createProgressDialog(this, "提交中...");
        pd.setCancelable(false);

        String isFromGroup = "";
        // This local shadows the field, which is why the field is read through this.groupId.
        String groupId = "";
        // The group id wins over anotherUserId; when both are empty, isFromGroup and groupId are
        // sent as empty strings.
        if (!this.groupId.equals("")) {
            isFromGroup = "from_group_id";
            groupId = this.groupId;
        } else if (!anotherUserId.equals("")) {
            isFromGroup = "another_user_id";
            groupId = anotherUserId;
        }

        // The title is sent through UiUtils.formatContent while the body goes as is; fileContents
        // carries the resources paired in prepareFileContents.
        new CreateAndModifyTask(jobId, UiUtils.formatContent(jobContent), richContent, isCycle, isFromGroup,
                groupId, fileContents, new CreateAndModifyTask.TaskCallback() {
            @Override
            public void onFileUploaded(FileContent fc) {
            }

            @Override
            public void onStart() {
                pd.show();
            }

            @Override
            public void onFinish() {
                pd.cancel();
            }

            @Override
            public void onSuccess(JobListContent.JobItemContent jobItem) {
                // Mirrors the unsubmitted result of the confirm handler, except that the title is
                // the formatted one.
                Intent data = new Intent();
                data.putExtra("INTENT_JOB_CONTENT_KEY", UiUtils.formatContent(jobContent));
                data.putStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY", resourceUrls);
                data.putStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY", resourceLengths);
                data.putExtra("INTENT_JOB_RICH_CONTENT_KEY", richContent);

                setResult(4, data);
                // The finish is left to the application's delayed helper rather than calling
                // finish() here.
                IKanApplication.finishActivityDelayed(JobEditActivity.this);
            }

            @Override
            public void onFailure(ArrayList<FileContent> failFiles) {
                // On failure the activity stays open with all edits in place so the user can
                // confirm again.
                UiUtils.showToast("修改失败，请稍后重试", 10);
            }

            @Override
            public void onFileUrlReplaced(String oldPath, String newUrl) {
                // Swaps a local path for its uploaded URL, so the list returned in onSuccess holds
                // remote URLs in their original positions.
                int index = resourceUrls.indexOf(oldPath);
                resourceUrls.set(index, newUrl);
            }
        }).start();
    }

    @Override
    public void onToggleChanged(boolean isToggleToOn) {
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Binds the twelve popup buttons, tags each with the editor Type it reflects, and groups them
     * by which popup mode shows them.
     */
    private void bindFormatButtons(View container) {
        boldButton = (ImageButton) container.findViewById(R.id.sub_action_bold);
        boldButton.setTag(Type.BOLD);
        textFormatButtons.add(boldButton);
        boldButton.setOnClickListener(this);

        italicButton = (ImageButton) container.findViewById(R.id.sub_action_italic);
        italicButton.setTag(Type.ITALIC);
        textFormatButtons.add(italicButton);
        italicButton.setOnClickListener(this);

        underlineButton = (ImageButton) container.findViewById(R.id.sub_action_underline);
        underlineButton.setTag(Type.UNDERLINE);
        textFormatButtons.add(underlineButton);
        underlineButton.setOnClickListener(this);

        strikethroughButton = (ImageButton) container.findViewById(R.id.sub_action_strikethrough);
        strikethroughButton.setTag(Type.STRIKETHROUGH);
        textFormatButtons.add(strikethroughButton);
        strikethroughButton.setOnClickListener(this);

        heading2Button = (ImageButton) container.findViewById(R.id.sub_action_heading2);
        heading2Button.setTag(Type.H2);
        textFormatButtons.add(heading2Button);
        heading2Button.setOnClickListener(this);

        removeFormatButton = (ImageButton) container.findViewById(R.id.sub_action_removeformat);
        // Both this and insertCheckboxButton carry Type.UNDEFINE, so a reported UNDEFINE state
        // selects both.
        removeFormatButton.setTag(Type.UNDEFINE);
        textFormatButtons.add(removeFormatButton);
        removeFormatButton.setOnClickListener(this);

        alignLeftButton = (ImageButton) container.findViewById(R.id.sub_action_align_left);
        alignLeftButton.setTag(Type.JUSTIFYLEFT);
        alignFormatButtons.add(alignLeftButton);
        alignLeftButton.setOnClickListener(this);

        alignCenterButton = (ImageButton) container.findViewById(R.id.sub_action_align_center);
        alignCenterButton.setTag(Type.JUSTIFYCENTER);
        alignFormatButtons.add(alignCenterButton);
        alignCenterButton.setOnClickListener(this);

        alignRightButton = (ImageButton) container.findViewById(R.id.sub_action_align_right);
        alignRightButton.setTag(Type.JUSTIFYRIGHT);
        alignFormatButtons.add(alignRightButton);
        alignRightButton.setOnClickListener(this);

        insertCheckboxButton = (ImageButton) container.findViewById(R.id.sub_action_insert_checkbox);
        insertCheckboxButton.setTag(Type.UNDEFINE);
        alignFormatButtons.add(insertCheckboxButton);
        insertCheckboxButton.setOnClickListener(this);


        bulletsButton = (ImageButton) container.findViewById(R.id.sub_action_Bullets);
        bulletsButton.setTag(Type.UNORDEREDLIST);
        alignFormatButtons.add(bulletsButton);
        bulletsButton.setOnClickListener(this);

        numbersButton = (ImageButton) container.findViewById(R.id.sub_action_Numbers);
        numbersButton.setTag(Type.ORDEREDLISTS);
        alignFormatButtons.add(numbersButton);
        numbersButton.setOnClickListener(this);

        // Text buttons come first, so allFormatButtons index 0 is bold and index 11 is numbers,
        // matching normalIcons and pressedIcons.
        allFormatButtons.addAll(textFormatButtons);
        allFormatButtons.addAll(alignFormatButtons);
    }

    /**
     * Builds the popup once from richedit_btn_layout at full width and content height.
     */
    private void initFormatPopup() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View container = layoutInflater.inflate(R.layout.richedit_btn_layout, null, false);
        bindFormatButtons(container);

        formatPopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-focusable popup leaves focus and the keyboard with the editor; the background
        // drawable together with outside-touchable lets a touch outside dismiss it.
        formatPopup.setFocusable(false);
        formatPopup.setOutsideTouchable(true);
        formatPopup.setBackgroundDrawable(new BitmapDrawable());

    }

    /**
     * Opens the popup for the current toolbarMode; the caller must set the mode before calling.
     */
    private void showFormatPopup(final View anchor) {
        // On dismissal the anchor loses its selected look and the mode returns to 0, so focus
        // changes drive the toolbar again.
        formatPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                toolbarMode = 0;
            }
        });

        updatePopupButtons();
        // Anchored to the toolbar scroll view rather than to the pressed button, shifted 80 dp up
        // from the drop-down position.
        formatPopup.showAsDropDown(richToolbarScroll, 0, -UiUtils.dip2px(80.0f));
    }

    private void updatePopupButtons() {
        // Mode 1 shows only text buttons, mode 2 only alignment and list buttons; any other mode
        // leaves visibility unchanged.
        if (toolbarMode == 1) {
            for(View view : textFormatButtons) {
                view.setVisibility(View.VISIBLE);
            }

            for(View view : alignFormatButtons) {
                view.setVisibility(View.GONE);
            }
        } else if (toolbarMode == 2) {
            for(View view : textFormatButtons) {
                view.setVisibility(View.GONE);
            }

            for(View view : alignFormatButtons) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Font and paragraph differ only in the mode they set before opening the same popup.
		case R.id.action_font:
            v.setSelected(true);
            toolbarMode = 1;
            showFormatPopup(v);
            break;

		case R.id.action_paragraph:
            v.setSelected(true);
            toolbarMode = 2;
            showFormatPopup(v);
            break;

        case R.id.action_insert_image:
            showImageSourceDialog();
            break;

		case R.id.action_undo:
			editor.undo();
			break;

		case R.id.action_redo:
			editor.redo();
			break;
		case R.id.sub_action_bold:
			editor.setBold();
			break;

		case R.id.sub_action_italic:
			editor.setItalic();
			break;

		case R.id.sub_action_strikethrough:
			editor.setStrikeThrough();
			break;

		case R.id.sub_action_underline:
			editor.setUnderline();
			break;

		case R.id.sub_action_heading2:
			// headingActive tells the editor whether H2 is already active at the cursor; it is
			// cleared right after, until the next decoration report sets it again.
			editor.setHeading(2, headingActive);
            headingActive = false;
			break;
		case R.id.sub_action_removeformat:
			editor.removeFormat();
			break;

		case R.id.sub_action_Numbers:
			editor.setNumbers();
			break;
		case R.id.sub_action_Bullets:
			editor.setBullets();
			break;
		case R.id.sub_action_insert_checkbox:
			editor.insertCheckbox();
			break;

		case R.id.sub_action_align_left:
			editor.setAlignLeft();
			break;
		case R.id.sub_action_align_center:
			editor.setAlignCenter();
			break;
		case R.id.sub_action_align_right:
			editor.setAlignRight();
			break;

		default:
			break;
		}
	}

	/**
	 * Empty link text shows a toast and inserts nothing; an empty description is passed through as
	 * is.
	 */
	private void showInsertLinkDialog() {
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "插入链接");
		View dialogCustomView = DialogUtils2.inflateTwoTextEntry(this);
		builder.setView(dialogCustomView);
		final EditText linkEdit = (EditText) dialogCustomView.findViewById(R.id.dialog_edit);
		final EditText descEdit = (EditText) dialogCustomView.findViewById(R.id.dialog_edit2);

		linkEdit.setHint("请输入链接");
		descEdit.setHint("链接描述");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = linkEdit.getText().toString();
				String desc = descEdit.getText().toString();
				if (text == null || text.equals("")) {
					UiUtils.showToast("链接不能为空！", 0);
				} else {
					editor.insertLink(text, desc);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();

	}

	/**
	 * Each button's icon is set by hand together with its enabled flag, so the two always change
	 * together.
	 */
	private void setToolbarEnabled(boolean enabled) {
		if (enabled) {
            fontButton.setEnabled(true);
            fontButton.setImageResource(R.drawable.fwb_a_btn_n_3x);

            paragraphButton.setEnabled(true);
            paragraphButton.setImageResource(R.drawable.fwb_list_btn_n_3x);

            insertImageButton.setEnabled(true);
            insertImageButton.setImageResource(R.drawable.fwb_img_btn_n_3x);

            undoButton.setEnabled(true);
            undoButton.setImageResource(R.drawable.fwb_undo_btn_n_3x);

            redoButton.setEnabled(true);
            redoButton.setImageResource(R.drawable.fwb_redo_btn_n_3x);

		} else {
            fontButton.setEnabled(false);
            fontButton.setImageResource(R.drawable.fwb_a_btn_disable_3x);

            paragraphButton.setEnabled(false);
            paragraphButton.setImageResource(R.drawable.fwb_list_btn_disable_3x);

            insertImageButton.setEnabled(false);
            insertImageButton.setImageResource(R.drawable.fwb_img_btn_disable_3x);

            undoButton.setEnabled(false);
            undoButton.setImageResource(R.drawable.fwb_undo_btn_disable_3x);

            redoButton.setEnabled(false);
            redoButton.setImageResource(R.drawable.fwb_redo_btn_disable_3x);
		}

	}

	/**
	 * Every button is reset to its normal icon first and then selected if any reported type equals
	 * its tag. headingActive is reset first and set again only if the list contains H2.
	 */
	private void updateFormatButtons(List<Type> types) {
        // Example: types [BOLD, H2] give bold (index 0) and heading2 (index 4) their pressed icons
        // and set headingActive.
        headingActive = false;

        for(int i = 0; i < allFormatButtons.size(); i++) {
            ImageButton button = allFormatButtons.get(i);
            button.setSelected(false);
            button.setImageResource(normalIcons[i]);
            for(Type type : types) {
                if((Type)button.getTag() == type) {
                    button.setSelected(true);
                    button.setImageResource(pressedIcons[i]);
                }
                if (type == Type.H2) {
                    headingActive = true;
                }
            }

        }

	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The editor is destroyed after the superclass teardown.
		editor.destroy();
	}

	/**
	 * Dialog id 0 with black as the initial color; the pick arrives in onColorSelected, and "d" is
	 * only the fragment tag.
	 */
	public void showColorPicker() {
		ColorPickerDialogFragment colorpickerdialog = ColorPickerDialogFragment.newInstance(0, null,
				null, Color.BLACK, true);
		colorpickerdialog.setStyle(0, R.style.LightPickerDialogTheme);
		colorpickerdialog.show(getFragmentManager(), "d");

	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		// Applies the picked color and then reopens the soft keyboard on the editor.
		editor.setTextColor(color);
        UiUtils.showSoftInput(context, editor);
	}

	@Override
	public void onDialogDismissed(int dialogId) {

	}

    /**
     * Picks the image source by comparing the chosen label; the third item, or a dismissal, only
     * closes the list.
     */
    public void showImageSourceDialog() {

        final ArrayList<String> items = new ArrayList<String>();
        items.add("相机");
        items.add("从相册选择");
        items.add("取消");

        final CharSequence[] itemArray = items.toArray(new CharSequence[items.size()]);

        DialogUtils2.createTitledBuilder(context, "")
                .setItems(itemArray, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        CharSequence text = itemArray[item];
                        if (text.equals("相机")) {
                        	openCamera();
                        } else if (text.equals("从相册选择")) {
                        	openGallery();
                        }
                    }
                })
                .setTitle("请选择")
                .create()
                .show();
    }

    public void openCamera() {
        // Names the file after the current time in milliseconds under IMAGE_DIR; the camera writes
        // the full image to that path.
        cameraImagePath = AppConstants.IMAGE_DIR + System.currentTimeMillis();

        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));

        // Request code 91 brings this back to the camera branch of onActivityResult.
        startActivityForResult(imageCaptureIntent, 91);
    }

    public void openGallery() {
        // Request code 90 brings the selected photos back to the gallery branch of
        // onActivityResult.
        ActivityNavigator.openPhotoAlbum(context, true, 90);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 91:
                if (resultCode == RESULT_OK) {
                    // 尝试压缩
                    String srcPath = cameraImagePath;
                    // Only a non-empty compressed path is uploaded; otherwise the capture is
                    // dropped without a message.
                    String targetPath = UiUtils.compressImage(srcPath);
                    if(targetPath != null && !targetPath.equals("")) {
                        FileItemContent content = new FileItemContent();
                        content.setFile_path(targetPath);
                        content.setType("1");
                        ArrayList<FileItemContent> contents = new ArrayList<FileItemContent>();
                        contents.add(content);
                        insertFiles(contents);
                    }

                }
                break;

            case 90:
                if (resultCode == RESULT_OK && (data != null || !data.equals(""))) {

                    // Reads the selected paths from the "key_photos" extra and uploads them
                    // together, each as its own FileItemContent of type "1".
                    List<String> photos = (List<String>) data.getExtras().getSerializable("key_photos");
                    Log.e("photospath", photos.get(0));

                    ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
                    for (String photoPath : photos) {
                        FileItemContent content = new FileItemContent();
                        content.setFile_path(photoPath);
                        content.setType("1");
                        files.add(content);
                    }

                    insertFiles(files);
                }
                break;

            default:
                break;
        }
    }

    //插入文件
    private void insertFiles(ArrayList<FileItemContent> files) {
        // Delegates to uploadFiles with directory "0".
        uploadFiles(files, "0");
    }

    /**
     * 上传本地资源，并把上传后的图片插入编辑器
     * @param files      文件列表
     */
    public void uploadFiles(final ArrayList<FileItemContent> files, final String directory) {

        // The loading dialog opens on start and is closed either after all images are inserted or
        // on failure with a toast.
        FileUploadManager uploadManager = new FileUploadManager(files, new FileUploadManager.UploadListener() {
            @Override
            public void onUploadStart() {
                showLoadingDialog();
            }

            @Override
            public void onUploadSuccess(final ArrayList<FileItemContent> fileList) {
                // FileItemLoader yields only fileList.get(0), so every image of the list is
                // inserted from fileList when the loader reports its result.
                FileItemLoader loader = new FileItemLoader(fileList);
                loader.setListener(new RequestListener() {
                    @Override
                    public void onResult(BaseContent content) {
                        // Inserts every uploaded item's file URL into the editor in list order
                        // with the same alt text.
                        for (FileItemContent item : fileList) {
                            if (item != null && !item.equals("")) {
                                Log.e("item", item.getFile_url());
                                editor.insertImage(item.getFile_url(), "discount");
                            }
                        }
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onStart() {

                    }
                });
                loader.execute();

            }

            @Override
            public void onUploadFailed() {
                dismissLoadingDialog();
                UiUtils.showToast("修改失败", 10);
            }
        });
        uploadManager.startUpload();
    }

	/**
	 * Hands back the first file as the request result; the list must hold at least one item.
	 */
	public class FileItemLoader extends BaseRequestTask {

		private ArrayList<FileItemContent> files;

		public FileItemLoader(ArrayList<FileItemContent> files) {
			this.files = files;
		}

		@Override
		protected BaseContent request() {
			return files.get(0);
		}

	}

}
