/*
 * Launch screen that decides where a start goes. After checking storage it either plays a
 * company-branded splash (a stored custom image for two seconds, or a fading logo with the company
 * name typed out) or goes straight to handleLaunchIntent. handleLaunchIntent routes by intent
 * extras and the signed-in user: company creation, company setup after registration, a forwarded
 * notification intent, quitting, chat or the main screen, or, with no user, a four-page intro
 * pager with login, trial and register buttons. The exited flag, set by Back, turns later
 * handleLaunchIntent calls into no-ops, so delayed splash callbacks stop. onNewIntent and the
 * result of request 85 run the same routing again.
 */
package com.gardatra.groups;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.fragment.SmartCoverBaseFragment;
import com.jalvenix.activity.fragment.SplashPageFragment;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.service.AlarmService;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;

public class InitActivity extends InitBaseActivity implements View.OnClickListener {
    private Button registerButton;
    private TextView loginButton;
    private TextView testButton;
    private ViewPager initPager;
    private RelativeLayout initPagerRoot;
    private TabPagerAdapter pagerAdapter = null;
    private ArrayList<Object> pages = new ArrayList();
    /**
     * Set by the Back key; once true, handleLaunchIntent does nothing.
     */
    private boolean exited = false;
    /**
     * The intent from onCreate, kept so that the result of request 85 can run processIntent on it
     * again.
     */
    private Intent launchIntent;
    private LinearLayout defaultSplashRoot;
    private RelativeLayout companyRoot;
    private ImageView companyIcon;
    private TextView companyName;
    /**
     * Length of the company-name prefix shown so far; reset to 0 when the logo fade ends.
     */
    private int typingIndex;
    private ImageView customSplashImg;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_splash);
        bindViews();
        // Without ready storage the activity closes before the session is set up or any intent is
        // read, and appStarted stays false.
        if (!UiUtils.isStorageReady()) {
            UiUtils.showToast("存储卡还未准备就绪,请稍后", 10);
            AppConfigs.appStarted = false;
            finish();
            return;
        }
        // appStarted is raised before UserSession.init and processIntent, and the handler is
        // assigned afterwards; the base class posts its step messages to this handler, which takes
        // no action on any of them.
        AppConfigs.appStarted = true;
        UserSession.init(this);
        this.launchIntent = getIntent();
        processIntent(this.launchIntent);
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 3) {
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * The branded splash runs only when a user is signed in with a named company, the launch
     * carries no notification-jump, quit or widget extra, and UserSession.getLaunchTag() is empty;
     * failing any of these hides the company block and routes at once.
     */
    private void processIntent(Intent intent) {
        boolean showQuitView = intent.getBooleanExtra("INTENT_QUIT_KEY", false);
        boolean isFromWidget = intent.getBooleanExtra("INTENT_WIDGET_JUMP_CHAT", false);
        if (loginUser != null && intent.getParcelableExtra("INTENT_NOTIFY_JUMP_KEY") == null && !showQuitView && loginUser.getCom_info() != null && !isFromWidget && loginUser.getCom_info().getCompany_name() != null && UserSession.getLaunchTag().equals("")) {
            // The logo load starts alongside the splash animation.
            ImageLoader.getInstance().displayImage(loginUser.getCom_info().getCompany_logo(), this.companyIcon, ImageOptions.logoOptions(), imageLoadListener);
            showSplash(loginUser.getCom_info().getCompany_name());
        } else {
            this.companyRoot.setVisibility(View.INVISIBLE);
            handleLaunchIntent(intent);
        }
    }

    /**
     * Chooses between a custom splash image from the company's extended config and the default
     * animated splash; an empty path, or one with no file on disk, takes the default.
     */
    private void showSplash(final String name) {
        this.companyRoot.setVisibility(View.VISIBLE);
        String splashImg = "";
        if (loginUser.getCom_info().getExt_config() != null) {
            splashImg = loginUser.getCom_info().getExt_config().getDeviceSplash();
        }
        if (splashImg.equals("") || !BitmapLoader.fileExists(splashImg)) {
            this.customSplashImg.setVisibility(View.GONE);
            this.defaultSplashRoot.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(this.companyIcon, 0.0f);
            // The logo fades from alpha 0 to 1 over 330 ms; only the end callback acts, starting
            // the typing from index 0.
            ViewPropertyAnimator.animate(this.companyIcon).alpha(1.0f).setDuration(330).setListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animator) {
                }

                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationEnd(Animator animator) {
                    InitActivity.this.typingIndex = 0;
                    InitActivity.this.typeCompanyName(name);
                }

                public void onAnimationRepeat(Animator animator) {
                }
            });
            return;
        }
        // A custom image is decoded from the local file and shown for 2000 ms before routing with
        // getIntent().
        this.customSplashImg.setVisibility(View.VISIBLE);
        this.defaultSplashRoot.setVisibility(View.GONE);
        this.customSplashImg.setImageBitmap(BitmapLoader.decodeFile(splashImg));
        this.customSplashImg.postDelayed(new Runnable() {
            public void run() {
                InitActivity.this.handleLaunchIntent(InitActivity.this.getIntent());
            }
        }, 2000);
    }

    // Reveals the company name one character at a time, then continues the launch.
    private void typeCompanyName(final String name) {
        // The index runs from 0 through name.length(), one step per 80 ms: for "abcd" the label
        // shows "", "a", "ab", "abc", "abcd" at indices 0 to 4, and at index 5 routing starts,
        // about 400 ms after the fade.
        if (this.typingIndex > name.length()) {
            handleLaunchIntent(getIntent());
        } else {
            this.companyName.postDelayed(new Runnable() {
                public void run() {
                    // substring(0, typingIndex) stays in range because this runs only while
                    // typingIndex is at most name.length(); the increment and the call below
                    // schedule the next step.
                    String title = name.substring(0, InitActivity.this.typingIndex);
                    InitActivity.this.companyName.setText(title);
                    InitActivity.this.typingIndex++;
                    InitActivity.this.typeCompanyName(name);
                }
            }, 80);
        }
    }

    public void startAlarmService() {
        Log.i("InitActivity", "Init启动服务");
        startService(new Intent(this, AlarmService.class));
    }

    /**
     * Page 2 uses the btn_round_blue background and its own text colors; every other page uses
     * btn_round_white, gives login and trial the same color and picks a register text color per
     * page, leaving that color unchanged for positions outside 0 to 3.
     */
    public void updateLoginButtons(int position) {
        if (position == 2) {
            this.registerButton.setBackgroundResource(R.drawable.btn_round_blue);
            this.registerButton.setTextColor(-1);
            this.loginButton.setTextColor(-13421773);
            this.testButton.setTextColor(-13421773);
            return;
        }
        this.registerButton.setBackgroundResource(R.drawable.btn_round_white);
        this.loginButton.setTextColor(-1);
        this.testButton.setTextColor(-1);
        if (position == 0) {
            this.registerButton.setTextColor(-15756717);
        } else if (position == 1) {
            this.registerButton.setTextColor(-677888);
        } else if (position == 3) {
            this.registerButton.setTextColor(-4513224);
        }
    }

    /**
     * Builds the intro pager with four SplashPageFragment pages; each created fragment receives
     * this activity, its position and the adapter, and every page change restyles the buttons.
     */
    private void setupPager() {
        // Cleared first because routing can reach setupPager more than once (onNewIntent, request
        // 85), which would otherwise add four more pages each time.
        this.pages.clear();
        this.pages.add(SplashPageFragment.class);
        this.pages.add(SplashPageFragment.class);
        this.pages.add(SplashPageFragment.class);
        this.pages.add(SplashPageFragment.class);
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.initPager);
        this.pagerAdapter.setTabCallback(new TabPagerAdapter.TabCallback() {
            public void onTabSelected(int position) {
                InitActivity.this.updateLoginButtons(position);
            }

            public void onFragmentCreated(SmartCoverBaseFragment frag, int position) {
                frag.setupData(InitActivity.this, null, position, InitActivity.this.pagerAdapter);
            }

            public SmartCoverBaseFragment createTabFragment(int position) {
                return null;
            }
        });
        this.pagerAdapter.setPageScrollListener(new TabPagerAdapter.PageScrollListener() {
            public void onScrolled(int positionNum, float positionOffset, int positionOffsetPixels) {
            }

            public void onScrollStateChanged(int state) {
            }
        });
        this.pagerAdapter.setItems(this.pages);
        this.initPager.setAdapter(this.pagerAdapter);
        // The buttons are styled for page 0 explicitly, then again for the adapter's current
        // position in case it differs.
        this.pagerAdapter.selectTab(0);
        updateLoginButtons(0);
        updateLoginButtons(this.pagerAdapter.getCurrentPosition());
    }

    /**
     * Must run after each setContentView, since the fields refer to views of the layout just
     * inflated; it also wires the three buttons to onClick.
     */
    private void bindViews() {
        this.defaultSplashRoot = (LinearLayout) findViewById(R.id.default_splash_root);
        this.customSplashImg = (ImageView) findViewById(R.id.custom_splash_img);
        this.companyRoot = (RelativeLayout) findViewById(R.id.company_splash_root);
        this.companyIcon = (ImageView) findViewById(R.id.company_icon);
        this.companyName = (TextView) findViewById(R.id.company_name);
        this.initPager = (ViewPager) findViewById(R.id.init_pager);
        this.initPagerRoot = (RelativeLayout) findViewById(R.id.init_pager_root);
        this.registerButton = (Button) findViewById(R.id.btn_register);
        this.registerButton.setOnClickListener(this);
        this.testButton = (TextView) findViewById(R.id.btn_test);
        this.testButton.setOnClickListener(this);
        this.loginButton = (TextView) findViewById(R.id.btn_login);
        this.loginButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            ActivityNavigator.openLogin(this);
        } else if (id == R.id.btn_test) {
            ActivityNavigator.openTrial(this);
        } else if (id == R.id.btn_register) {
            ActivityNavigator.openRegister(this, false, false);
        }
    }

    /**
     * Overrides the base step advance: a finished init check only refreshes AppConfigs here and
     * never calls sendNextStep.
     */
    public void onInitChecked(boolean fromLogin) {
        AppConfigs.refresh();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 85 runs the whole splash-and-routing decision again on the original launch
        // intent; the returned data is not read.
        if (requestCode == 85) {
            processIntent(this.launchIntent);
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The layout is inflated again and the views rebound, then routing goes straight to
        // handleLaunchIntent, so a new intent never plays the splash.
        setContentView(R.layout.groups_splash);
        bindViews();
        handleLaunchIntent(intent);
        System.out.println("InitActivity onNewIntent");
    }

    public void handleLaunchIntent(Intent intent) {
        // Branches are checked in order, so company creation wins over registration and both win
        // over signed-in routing; the alarm service is started before any branch is taken.
        if (!this.exited) {
            boolean createCompany = intent.getBooleanExtra("INTENT_CREATE_COMPANY_KEY", false);
            boolean relogin = intent.getBooleanExtra("INTENT_RELOGIN_WITH_ACCOUNT_KEY", false);
            boolean isFromRegister = intent.getBooleanExtra("INTENT_REGISTER_KEY", false);
            startAlarmService();
            if (createCompany) {
                ActivityNavigator.openCreateCompany(this);
            } else if (isFromRegister) {
                ActivityNavigator.openCompanySetup((Context) this, (ArrayList) null, true, true);
            } else if (loginUser != null) {
                // A signed-in user never sees the intro pager, and the live connection is
                // restarted before any forward.
                this.initPagerRoot.setVisibility(View.GONE);
                com.jalvenix.service.DataService.getInstance().reconnect(true);
                if (intent.getParcelableExtra("INTENT_NOTIFY_JUMP_KEY") != null) {
                    Intent jumpIntent = (Intent) intent.getParcelableExtra("INTENT_NOTIFY_JUMP_KEY");
                    // The forwarded intent is started only when it resolves to an activity in this
                    // app's own package; it is pinned to that component, and its URI read and
                    // write grant flags are cleared first.
                    ComponentName target = jumpIntent.resolveActivity(getPackageManager());
                    if (target != null && getPackageName().equals(target.getPackageName())) {
                        jumpIntent.setComponent(target);
                        jumpIntent.setFlags(jumpIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        startActivity(jumpIntent);
                    }
                } else if (intent.getBooleanExtra("INTENT_QUIT_KEY", false)) {
                    // A quit request closes this screen without opening anything else.
                    finish();
                } else if (loginUser.getCom_info() != null) {
                    if (intent.getBooleanExtra("INTENT_WIDGET_JUMP_CHAT", false)) {
                        ActivityNavigator.openChat(this, false);
                    } else {
                        ActivityNavigator.openMain(this);
                    }
                } else {
                    // A user without company info goes to company setup, with the last argument
                    // false, unlike the registration case.
                    ActivityNavigator.openCompanySetup((Context) this, (ArrayList) null, true, false);
                }
            } else {
                // With no user the intro pager is shown, and a relogin launch also opens login
                // filled in with the login name and nickname from the extras.
                this.initPagerRoot.setVisibility(View.VISIBLE);
                setupPager();
                if (relogin) {
                    String loginName = intent.getStringExtra("REGISTER_LOGINNAME_NAME");
                    String nickName = intent.getStringExtra("REGISTER_PERSON_NICKNAME");
                    ActivityNavigator.openLoginWithAccount(this, loginName, nickName);
                }
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the activity exited before default handling, so any pending splash routing
        // does nothing when it fires.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.exited = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void handleEvent(int step, Object stepObj) {
        super.handleEvent(step, stepObj);
    }
}
