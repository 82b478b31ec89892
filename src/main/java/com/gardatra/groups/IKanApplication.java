/*
 * Application subclass, extending K9, that sets up shared singletons, the QbSdk X5 web environment
 * and a listener registered with c_2.a() at process start. It also offers static handlers for
 * delayed activity starts and finishes, soft-keyboard display and image-load delivery. The static
 * fields application and appContext are filled in onCreate for code that has no Context of its
 * own. The listener turns its codes into handleEvent calls on GroupsBaseActivity.currentActivity
 * with events 16, 17 or 18, and ImageLoader is given imageHandler so its results reach callbacks
 * and ImageViews on that handler's thread. onLoginSuccess restarts the config fetch and the live
 * connection after a sign-in.
 */
package com.gardatra.groups;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.cutecomm.cloudcc.a_2;
import com.cutecomm.cloudcc.c_2;
import com.cutecomm.cloudcc.d_2;
import com.fsck.k9.K9;
import com.jalvenix.base.BaseModule;
import com.jalvenix.base.BitmapLoader;
import com.jalvenix.base.ContextHolder;
import com.jalvenix.base.JSAutoCompute;
import com.jalvenix.net.HttpErrorDispatcher;
import com.jalvenix.net.HttpStatusException;
import com.tencent.smtt.sdk.QbSdk;
import com.gardatra.image.ImageLoader;

import pl.droidsonroids.gif.GifDrawable;

public class IKanApplication extends K9 {
    public static Application application;
    public static Context appContext;
    public static final String TAG = "IKanApplication";

    /**
     * Message payload read by imageHandler: the decoded bitmap or GIF, the target view, the URL
     * and the callback; cancelled stops only the ImageView update, not the callback.
     */
    public static class ImageTask {
        public Bitmap bitmap = null;
        public GifDrawable gifDrawable = null;
        public Bitmap fallbackBitmap = null;
        public ImageView imageView = null;
        public String url = null;
        public BitmapLoader callback = null;
        private boolean cancelled = false;

        public ImageTask(String url, ImageView imageView, Bitmap bitmap, GifDrawable gifDrawable, Bitmap fallbackBitmap, BitmapLoader callback) {
            this.bitmap = bitmap;
            this.gifDrawable = gifDrawable;
            this.fallbackBitmap = fallbackBitmap;
            this.imageView = imageView;
            this.url = url;
            this.callback = callback;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }
    }

    /**
     * Payload for inputHandler: the activity whose InputMethodManager is fetched and the view that
     * receives the soft keyboard.
     */
    public static class TargetView {
        private Activity activity;
        private View view;

        public Activity getActivity() {
            return this.activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public View getView() {
            return this.view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }

    /**
     * Handlers built here with the no-argument constructor bind to the looper of the thread that
     * initializes this class, and each reads its own payload type from msg.obj.
     */
    public static Handler inputHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Flag 1 is InputMethodManager.SHOW_IMPLICIT; msg.obj must be a TargetView with both
            // its activity and its view set.
            TargetView v = (TargetView) msg.obj;
            ((InputMethodManager) v.getActivity().getSystemService("input_method")).showSoftInput(v.getView(), 1);
        }
    };
    /**
     * Delivers finishActivityDelayed: finishes the activity in msg.obj and ignores a null one.
     */
    private static Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity v = (Activity) msg.obj;
            if (v != null) {
                v.finish();
            }
        }
    };
    /**
     * Delivers startActivityDelayed; the start is skipped when the PendingStart, its activity or
     * its intent is null.
     */
    private static Handler startHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PendingStart v = (PendingStart) msg.obj;
            if (!(v == null || v.activity == null || v.intent == null)) {
                v.activity.startActivity(v.intent);
            }
        }
    };
    /**
     * Reports to the callback first, preferring the bitmap when both a bitmap and a GIF are set,
     * then puts the bitmap on the ImageView unless the task was cancelled; a GIF-only result never
     * touches the ImageView, and fallbackBitmap is not read here.
     */
    private static Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageTask v = (ImageTask) msg.obj;
            if (!(v == null || v.callback == null)) {
                if (v.bitmap != null || v.gifDrawable != null) {
                    if (v.bitmap != null) {
                        v.callback.onBitmapLoaded(v.url, v.bitmap);
                    } else if (v.gifDrawable != null) {
                        v.callback.onGifLoaded(v.url, v.gifDrawable);
                    }
                }
            }
            if (!(v == null || v.imageView == null || v.isCancelled())) {
                if (v.bitmap != null) {
                    v.imageView.setImageBitmap(v.bitmap);
                }
            }
        }
    };

    /**
     * Pairs an activity with the intent it should start, so startHandler receives both in one
     * msg.obj.
     */
    static class PendingStart {
        public Activity activity;
        public Intent intent;

        public PendingStart(Activity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }
    }

    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // appContext is assigned before the library inits run, while application is assigned only
        // after BaseModule init has finished.
        JSAutoCompute.init();
        BaseModule.getInstance().init(getApplicationContext());
        application = this;
        ContextHolder.getInstance().init(appContext);
        // The pre-init callback only logs whether the X5 view initialized; core init completion is
        // ignored.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            public void onCoreInitFinished() {
            }

            public void onViewInitFinished(boolean arg0) {
                Log.d("app", " onViewInitFinished is " + arg0);
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), cb);
        // Registration with a_2 and c_2 is wrapped, so any exception there is printed and start-up
        // still goes on to the HTTP and image handler setup.
        try {
            a_2.a().a(appContext);
            // a(int) sends event 18 for code 2 and event 17 for codes -1, 0, 1, 3, 4 and 5, and
            // ignores any other code.
            c_2.a().a(new d_2() {
                public void a(int i) {
                    switch (i) {
                        case -1:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        case 0:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        case 1:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        case 2:
                            GroupsBaseActivity.currentActivity.handleEvent(18, null);
                            return;
                        case 3:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        case 4:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        case 5:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        default:
                            return;
                    }
                }

                // Same mapping as a(int) except that code 5 falls to the default and posts
                // nothing.
                public void b(int i) {
                    switch (i) {
                        case -1:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        case 0:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        case 1:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        case 2:
                            GroupsBaseActivity.currentActivity.handleEvent(18, null);
                            return;
                        case 3:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        case 4:
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            return;
                        default:
                            return;
                    }
                }

                // Does nothing when currentActivity is null; otherwise code 3 sends 16, code 4
                // sends nothing, and every other code, including unlisted ones, sends 17.
                public void c(int i) {
                    if (GroupsBaseActivity.currentActivity != null) {
                        if (i == 3) {
                            GroupsBaseActivity.currentActivity.handleEvent(16, null);
                        } else if (i == 1) {
                            GroupsBaseActivity.currentActivity.handleEvent(17, null);
                        } else if (i != 4) {
                            // state 4 posts no event
                            if (i == 2) {
                                GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            } else if (i == 0) {
                                GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            } else if (i == 5) {
                                GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            } else {
                                GroupsBaseActivity.currentActivity.handleEvent(17, null);
                            }
                        }
                    }
                }

                public void a() {

                }

                public void b() {
                    GroupsBaseActivity.currentActivity.handleEvent(18, null);
                }

                public void c() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpErrorDispatcher.setErrorHandler(new Handler() {
            public void handleMessage(Message msg) {
                HttpStatusException exception = (HttpStatusException) msg.obj;
                super.handleMessage(msg);
            }
        });
        // From here on ImageLoader results are posted to imageHandler.
        ImageLoader.setResultHandler(imageHandler);
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate and before classes from secondary dex
        // files are loaded.
        MultiDex.install(this);
    }

    /**
     * Posts the finish 150 ms later through finishHandler; the what code 0 is not read by the
     * handler.
     */
    public static void finishActivityDelayed(Activity activity) {
        Message msg = finishHandler.obtainMessage();
        msg.what = 0;
        msg.obj = activity;
        finishHandler.sendMessageDelayed(msg, 150);
    }

    /**
     * Same pattern through startHandler with a 200 ms delay, with the activity and intent wrapped
     * in a PendingStart.
     */
    public static void startActivityDelayed(Activity activity, Intent intent) {
        Message msg = startHandler.obtainMessage();
        msg.what = 0;
        msg.obj = new PendingStart(activity, intent);
        startHandler.sendMessageDelayed(msg, 200);
    }

    public void onTerminate() {
        // Calls a_2.a().b() before the framework teardown; the platform invokes onTerminate only
        // in emulated process environments.
        a_2.a().b();
        super.onTerminate();
    }

    /**
     * A sign-in finished: the app now runs for that user, as after a launch (InitActivity): the
     * user's app configuration loads, the task lists sync and the live connection starts.
     */
    public static void onLoginSuccess(Context context) {
        // The flags are raised before the config fetch is started and the reconnect is requested.
        com.jalvenix.base.AppConfigs.appStarted = true;
        com.jalvenix.base.AppConstants.sNeedSyncTasks = true;
        com.jalvenix.service.DataService.getInstance().fetchConfig(null).start();
        com.jalvenix.service.DataService.getInstance().reconnect(true);
    }

}
