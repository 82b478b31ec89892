/*
 * Offers the ways to pass one file or picture on: an in-app target opened through
 * ActivityNavigator.openFile after a login check, WeChat, QQ, e-mail, copying the web link, or
 * resetting the download link. The constructor fills an empty title from the file name and reads
 * the signed-in user before initView builds the sheet. Pictures share the image URL directly and
 * lose the link and mail entries. Other files are shared as a web page, with an icon picked from
 * the URL and a link built from the user's nickname. The window height follows the number of
 * visible rows.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.jalvenix.base.AppConstants;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DownloadLinkReset;
import com.jalvenix.base.MailLauncher;
import com.jalvenix.base.QqShareHelper;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.WeChatShareHelper;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.UserProfile;
import com.gardatra.groups.R;

public class FileTransmitDialog extends Dialog 
{
	Window window = null;
	private Activity activity = null;
	private GroupFileListContent.GroupFileContent file = null;
	private UserProfile user = null;
	private RelativeLayout tuishibenBtn;
	private RelativeLayout cancelBtn;
	private RelativeLayout mailBtn;
	private RelativeLayout copyLinkBtn;
	private RelativeLayout weixinBtn;
	private RelativeLayout qqBtn;
	private RelativeLayout resetLinkBtn;
	/**
	 * The title is written into the file object itself, so when it was empty the caller's object
	 * also gets the file name as its title.
	 */
	public FileTransmitDialog(Activity activity, GroupFileListContent.GroupFileContent file)
	{
		super(activity, R.style.dialog);
		this.activity = activity;
		this.file = file;
		if(this.file.getTitle().equals(""))
		{
		    this.file.setTitle(this.file.getFile_name());
		}
		user = UserSession.getCurrentUser();
		initView();
	}
	
	private void initView()
	{
		// Rows visible in the sheet; the height is row times 50 dp. Files show seven entries.
		// Pictures hide copy link, reset link and mail, leaving 4, which gives 200 dp instead of
		// 350 dp.
		int row = 7;
        setContentView(R.layout.dialog_transmit_file_and_pic);
        tuishibenBtn = (RelativeLayout)findViewById(R.id.file_transmit_tuishiben_btn);
        weixinBtn = (RelativeLayout)findViewById(R.id.file_transmit_weixin_btn);
        qqBtn = (RelativeLayout)findViewById(R.id.file_transmit_qq_btn);
        mailBtn = (RelativeLayout)findViewById(R.id.file_transmit_mail_btn);
        copyLinkBtn = (RelativeLayout)findViewById(R.id.file_transmit_copy_link_btn);
        resetLinkBtn = (RelativeLayout)findViewById(R.id.file_transmit_reset_link_btn);
        cancelBtn = (RelativeLayout)findViewById(R.id.cancel_btn);
        if(file.getType().equals("pic"))
        {
            row = 4;
            copyLinkBtn.setVisibility(View.GONE);
            resetLinkBtn.setVisibility(View.GONE);
            mailBtn.setVisibility(View.GONE);
            weixinBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    dismiss();
                    WeChatShareHelper weChatShareHelper = new WeChatShareHelper(activity);
                    weChatShareHelper.shareImageUrl(file.getFile_url(), false);
                }
            }); 
            
            qqBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                    dismiss();
                    QqShareHelper qqShareHelper = new QqShareHelper(activity);
                    qqShareHelper.shareImageFromUrl(file.getFile_url());
                }
            }); 
        }
        else
        {
            weixinBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    dismiss();
                    WeChatShareHelper weixinHelper = new WeChatShareHelper(activity);
                    // The thumbnail for the shared page comes from a drawable chosen by the file
                    // URL, decoded to a Bitmap for the share call.
                    int resId = AppConstants.getFileIconRes(file.getFile_url());
                    Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
                    // The description greets with the sharer's nickname, and getFileWebAddress
                    // builds the link from the same nickname.
                    weixinHelper.shareBitmapWebpage(bitmap, file.getTitle(), "Hi,"+user.getNickname()+"共享给你一份文件", file.getFileWebAddress(user.getNickname()),false);
                }
            }); 
            
            qqBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) 
                {
                    dismiss();
                    QqShareHelper qqHelper = new QqShareHelper(activity);
                    int resId = AppConstants.getFileIconRes(file.getFile_url());
                    Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
                    qqHelper.shareBitmapWebPage(bitmap, file.getTitle(), "Hi,"+user.getNickname()+"共享给你一份文件", file.getFileWebAddress(user.getNickname()));
                }
            });
            
            copyLinkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                    UiUtils.copyToClipboard(activity, file.getFileWebAddress(user.getNickname()),null);
                }
            });  
            
            resetLinkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                    // Hands the file to DownloadLinkReset and starts it with execute2.
                    new DownloadLinkReset(activity, file).execute2();
                }
            });
        }
        tuishibenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                dismiss();
                // In-app forwarding goes ahead only when checkLoginOrRedirect returns true.
                if(UiUtils.checkLoginOrRedirect(activity, null))
                {
                    ActivityNavigator.openFile(activity, file);
                }
            }
        });
        // Wired for both types but only reachable for files, since pictures hide this entry.
        mailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                dismiss();
                String title = file.getTitle();
                String text = "分享文件: \""+file.getTitle()+"\"\r\n"+"下载地址: "+file.getFileWebAddress(user.getNickname());
                // The recipient is left empty; the subject is the title, and the body holds the
                // title in quotes and the download link on the next line.
                MailLauncher mailLauncher = new MailLauncher(activity, "", title, text);
                mailLauncher.sendMail();
            }
        }); 
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
		// Width is 90 percent of the screen, and the height comes from row, so the window matches
		// the entries left visible.
		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		lp.width = (int) (UiUtils.getScreenWidth(activity, 0) * 0.9f);
		lp.height = UiUtils.dipToPx(row*50);
		window.setAttributes(lp);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
}
