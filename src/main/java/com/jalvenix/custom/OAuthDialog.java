/*
 * Runs a third-party OAuth sign-in inside a full-screen dialog. A WebView opens a provider's
 * authorize page, and navigations are checked against success and error redirect prefixes chosen
 * from the auth type. On the first success redirect, the token or code is cut out of the URL and
 * handed to one of the AsyncTask classes. Those tasks call ApiClient either to bind the account to
 * the signed-in user (types 1, 2, 3, 5, 7, 28) or to log in with it (types 21 to 24, 26, 27). Each
 * task shows a progress dialog and does its network work in the background, then on the UI thread
 * updates UserSession or AppConfigs, reports to AuthCallback and dismisses the dialog, which
 * clears WebView cache and cookies.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvenix.auth.QqAuth;
import com.jalvenix.auth.BaiduAuth;
import com.jalvenix.auth.GoogleAuth;
import com.jalvenix.auth.SinaAuth;
import com.jalvenix.auth.TencentAuth;
import com.jalvenix.base.AppConfigs;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GoogleAccessTokenContent;
import com.jalvenix.content.GoogleAccountInfo;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.ThirdAccountBindContent;
import com.jalvenix.content.UserLoginContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WechatAccessTokenContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.gardatra.groups.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dialog hosting the authorize WebView; authType selects both the redirect prefixes and which
 * login task handles the result.
 */
public class OAuthDialog extends Dialog {


    private Activity                ownerActivity   = null;
    private Window                  window          = null;
    WebView                         webView         = null;
    /**
     * Set on the first success redirect so that later matching URLs start no second login task;
     * handleRedirectUrl still returns true for them.
     */
    private boolean                 tokenHandled    = false;

    /**
     * Substrings looked for anywhere in each URL; initialize picks them per authType, and types
     * with no branch there keep the empty strings.
     */
    String                          successUrlPrefix= "";
    String                          errorUrlPrefix	= "";

    private LoadingView             loadingView		= null;
    /**
     * Signed-in user read once at construction; the bind calls send its id and token.
     */
    UserProfile                     userProfile     = null;

    private AuthCallback listener = null;
    /**
     * Provider and mode code: 1, 2, 3, 5, 7 and 28 bind to userProfile, while 21 to 24, 26 and 27
     * log in with the third-party account.
     */
    int authType;

    /**
     * initialize runs inside the constructor, so the authorize page starts loading before show()
     * is called.
     */
    public OAuthDialog(Activity activity, int type, AuthCallback callback) {
        super(activity, R.style.dialog);
        listener = callback;
        authType = type;
        initialize(activity);
    }

    private void initialize(Activity activity) {
        // Must be set first: layoutWindow, bindViews and the cookie clearing all read
        // ownerActivity.
        ownerActivity = activity;

        // The layout has to be inflated before bindViews can find the WebView and loading view in
        // the window.
        setContentView(R.layout.dialog_weibo_authorize);
        window = getWindow();
        layoutWindow();
        bindViews();

        setCancelable(true);
        // The back button cancels the dialog but taps outside do not, so a stray touch cannot
        // abort the login page.
        setCanceledOnTouchOutside(false);

        userProfile = UserSession.getCurrentUser();

        String    authorizeUrl = "";

        // Each pair of types (1/21, 2/22, 3/24, 5/23, 7/26) shares one authorize URL and one set
        // of redirect prefixes; the pair member only decides bind versus login later. The success
        // prefixes for 2 and 5 end at the code parameter, those for 1 and 3 at access_token, and
        // 7's at expires_in, which handleRedirectUrl relies on when it cuts the value out.
        if (authType == 1) {
            successUrlPrefix = "https://www.redirect-host.example/#access_token=";
            errorUrlPrefix = "https://www.redirect-host.example/#error=";
            authorizeUrl = TencentAuth.getAuthorizeUrl();
        }
        else if (authType == 2) {
            successUrlPrefix = "https://api.redirect-host.example/?code=";
            errorUrlPrefix = "https://api.redirect-host.example/#error=";
            authorizeUrl = SinaAuth.getAuthorizeUrl();
        }
        else if (authType == 3) {
            successUrlPrefix = "https://api.redirect-host.example/?#access_token=";
            errorUrlPrefix = "https://api.redirect-host.example/?#error=";
            authorizeUrl = QqAuth.getAuthorizeUrl();
        }
        else if (authType == 7) {
            successUrlPrefix = "https://www.redirect-host.example/#expires_in=";
            errorUrlPrefix = "https://www.redirect-host.example/?error=";
            authorizeUrl = BaiduAuth.getAuthorizeUrl();
        }
        else if (authType == 5)
        {
            successUrlPrefix = "https://www.teamspace.example/oauth2callback?code=";
            errorUrlPrefix = "https://www.teamspace.example/oauth2callback?error=";
            authorizeUrl = GoogleAuth.getAuthorizeUrl();
        }
        else if (authType == 21) {
            successUrlPrefix = "https://www.redirect-host.example/#access_token=";
            errorUrlPrefix = "https://www.redirect-host.example/#error=";
            authorizeUrl = TencentAuth.getAuthorizeUrl();
        }
        else if (authType == 22) {
            successUrlPrefix = "https://api.redirect-host.example/?code=";
            errorUrlPrefix = "https://api.redirect-host.example/#error";
            authorizeUrl = SinaAuth.getAuthorizeUrl();
        }
        else if (authType == 24) {
            successUrlPrefix = "https://api.redirect-host.example/?#access_token=";
            errorUrlPrefix = "https://api.redirect-host.example/?#error=";
            authorizeUrl = QqAuth.getAuthorizeUrl();
        }
        else if (authType == 23)
        {
            successUrlPrefix = "https://www.teamspace.example/oauth2callback?code=";
            errorUrlPrefix = "https://www.teamspace.example/oauth2callback?error=";
            authorizeUrl = GoogleAuth.getAuthorizeUrl();
        }else if (authType == 26) {
            successUrlPrefix = "https://www.redirect-host.example/#expires_in=";
            errorUrlPrefix = "https://www.redirect-host.example/?error=";
            authorizeUrl = BaiduAuth.getAuthorizeUrl();
        }
        // Routes navigations through handleRedirectUrl; urlMatched is per-client state that keeps
        // the loading view up once the redirect has been caught.
        WebViewClient webViewClient = new WebViewClient() {
            private boolean urlMatched = false;
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // After a redirect has been caught, the loading view stays visible as progress
                // while the login task runs; otherwise it hides when the page finishes.
                if (urlMatched)
                {
                    loadingView.setVisibility(View.VISIBLE);
                }
                else
                {
                    loadingView.setVisibility(View.GONE);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Cancels the load on any certificate error instead of proceeding.
                handler.cancel();
            };

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true always stops the WebView's own navigation. Non-redirect URLs are
                // then loaded explicitly, while a caught redirect is never loaded, so its target
                // page is not shown.
                if (!handleRedirectUrl(url))
                {
                    view.loadUrl(url);
                }
                else
                {
                    urlMatched = true;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Pages requested with loadUrl, including the initial authorize URL and those
                // reloaded by shouldOverrideUrlLoading, do not pass through
                // shouldOverrideUrlLoading, so the redirect check is repeated here until the first
                // match.
                if (!urlMatched)
                {
                    if (handleRedirectUrl(url))
                    {
                        urlMatched = true;
                    }
                }
                loadingView.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

        };

        webView.getSettings().setSaveFormData(true);

        webView.setWebViewClient(webViewClient);

        webView.requestFocus();

        // Exposes a CodeExtractor to page JavaScript under the name Methods; its type selects the
        // pattern extractCode applies to page HTML.
        webView.addJavascriptInterface(new CodeExtractor(ownerActivity, authType), "Methods");

        // Comes last, after the client is set, so the first page start is already seen by
        // onPageStarted.
        webView.loadUrl(authorizeUrl);
    }

    /**
     * Sizes the web root to the full screen, looks up the WebView and loading view, applies the
     * UiUtils WebView settings and clears cookies before any page loads.
     */
    private void bindViews() {

        /** 校正webroot 及 webview的尺寸 */
        RelativeLayout webroot = (RelativeLayout) window.findViewById(R.id.weibo_authorize_web_root);
        ViewGroup.LayoutParams params = webroot.getLayoutParams();

        params.height = UiUtils.getScreenHeight(ownerActivity,0);
        params.width = UiUtils.getScreenWidth(ownerActivity,0);

        webroot.setLayoutParams(params);

        webView = (WebView) window.findViewById(R.id.weibo_wv);

        loadingView = (LoadingView) window.findViewById(R.id.wait_loading);

        UiUtils.configureWebView(webView);
        // Because this runs before loadUrl in initialize, the authorize page opens without cookies
        // from an earlier login.
        clearCookies(ownerActivity);

    }

    /**
     * Sizes the dialog window to the screen size reported by UiUtils and centers it; initialize
     * calls it right after setContentView.
     */
    public void layoutWindow() {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        lp.width = UiUtils.getScreenWidth(ownerActivity,0);
        lp.height = UiUtils.getScreenHeight(ownerActivity,0);
        window.setAttributes(lp);
    }

    public AuthCallback getListener() {
        return listener;
    }

    public void setListener(AuthCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns true when url is a success or error redirect, so the WebView must not load it, and
     * false otherwise. On the first success it strips successUrlPrefix, extracts the provider
     * value and starts the matching task; on an error redirect it dismisses the dialog.
     */
    private boolean handleRedirectUrl(String url)
    {
        // isEnabled returns true unconditionally, so this check never blocks.
        if (isEnabled())
        {
            Log.i("AlarmService", "redirect url received");
            if (url.contains(successUrlPrefix))
			{
				// Only the first success redirect is processed; repeats still reach the return
				// true below so they are not loaded.
				if (!tokenHandled)
				{
					tokenHandled = true;
					// replace removes every copy of the prefix, leaving only the parameters that
					// followed it.
					url = url.replace(successUrlPrefix, "");

					// Example: a fragment of expires_in=2592000&access_token=abc&session_key=s
					// becomes 2592000&access_token=abc&session_key=s once the prefix is removed;
					// the second field is access_token=abc, and stripping its name leaves abc.
					if (authType == 7 || authType == 26)
					{
						String params[] = url.split("&");

						if (params != null)
						{
							url = params[1];
						}

						url = url.replace("access_token=", "");
					}
					else if (authType == 3 || authType == 24)
					{
						// Example: abc&expires_in=7776000 splits into abc and expires_in=7776000,
						// and the first field, the access token abc, is kept.
						String params[] = url.split("&");

						if (params != null)
						{
							url = params[0];
						}
					}
					else
					{
						// The remaining types keep the code with the literal &state= text removed,
						// so xyz&state= becomes xyz. The value is also stored as code in the
						// shared AppConfigs.oauthParams map, which is cleared first.
						url = url.replace("&state=", "");

						AppConfigs.oauthParams.clear();
						AppConfigs.oauthParams.put("code", url);
					}

					// The cut-out value goes to a task chosen by provider pair; bind versus login
					// is decided later inside each task from authType.
					if (authType == 24 || authType == 3)
					{
						new QqLoginTask(url).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
					else if (authType == 22 || authType == 2)
					{
						new SinaTokenTask(url).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
					else if (authType == 21 || authType == 1)
					{
						// The value goes to TencentAuth.requestAccessToken, and the task starts
						// only if that returns true. The task gets null arguments, so it reads
						// oauth_token and oauth_token_secret from AppConfigs.oauthParams.
						if (TencentAuth.requestAccessToken(url))
						{
							new TencentLoginTask(null, null).executeOnExecutor(BaseRequestTask.EXECUTOR);
						}
					}
					else if (authType == 23 || authType == 5)
					{
						new GoogleLoginTask(url).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
					else if (authType == 7 || authType == 26)
					{
						new BaiduLoginTask(url).executeOnExecutor(BaseRequestTask.EXECUTOR);
					}
				}
				// Returned for every success match, handled or not, so shouldOverrideUrlLoading
				// does not load the redirect target.
				return true;
			}
            else if (url.contains(errorUrlPrefix))
            {
                // On an error redirect, the dialog closes without calling the listener.
                dismiss();
                return true;
            }
        }
        return false;
    }

    private boolean isEnabled() {

        return true;
    }

    /**
     * Ignores its arguments and returns false.
     */
    public boolean checkCredentials(String redirectUrl, String tokenName,
                                    String tokenValue) {
        return false;
    }

    /**
     * Static, so it needs no dialog instance; it creates the CookieSyncManager instance before
     * using CookieManager, then removes every cookie.
     */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    @Override
    public void dismiss() {
        // Every login task calls this after its result, whether or not it passed, and an error
        // redirect calls it too. Besides closing, it clears the WebView cache, including disk
        // files, and all cookies, so the next dialog starts with no stored session.
        super.dismiss();

        webView.clearCache(true);

        CookieSyncManager.createInstance(ownerActivity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Called only after a response passes UiUtils.checkResponse, with the auth type and, for
     * logins whose profile has a non-empty id, that user's organization list. Bind types and
     * empty-id profiles get null, except that WechatLoginTask also passes the list for an empty
     * id.
     */
    public static interface AuthCallback {
        public void onAuthResult(int type, ArrayList<OrganizationInfoContent> orgs);
    }

    /**
     * Pulls a six-digit code out of page HTML for types 2/22 and 1/21; each regex includes a fixed
     * prefix, and lengthToTrim is that prefix's length.
     */
    class CodeExtractor {
        private Context context = null;
        private int loginType;

        public CodeExtractor(Context context, int type) {
            this.context = context;
            loginType = type;
        }

        public String extractCode(String html) {
            String regex = null;
            int lengthToTrim = -1;

            if (loginType == 2 || loginType == 22) {
                // Example: a match of "fb">123456 with its 5-character prefix dropped gives
                // 123456.
                regex = "\"fb\">[0-9]{6}";
                lengthToTrim = 5;
            } else if (loginType == 1 || loginType == 21) {
                // The label before the digits here is 4 characters, so substring(4) keeps just the
                // six digits.
                regex = "授权码：[0-9]{6}";
                lengthToTrim = 4;
            }

            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(html);

            // Returns on the first match, so only the earliest code in the HTML is used; no match
            // gives an empty string.
            while (m.find()) {
                String token = m.group(0);
                String code = token.substring(lengthToTrim);

                return code;
            }
            return "";
        }
    }

    /**
     * Used by bind types only. It copies the provider nickname and uid (only the nickname for 28)
     * from the server's profile onto the current UserSession user, marks that provider valid with
     * "1", and saves the session; other type values change nothing.
     */
    private void saveProfile(UserProfile profile, int type)
    {
        if (type == 2)
        {
            UserSession.getCurrentUser().setSina_nickname(profile.getSina_nickname());
            UserSession.getCurrentUser().setSina_uid(profile.getSina_uid());
            UserSession.getCurrentUser().setSina_weibo_valid("1");

            UserSession.saveCurrentUser(ownerActivity);
        }
        else if (type == 1)
        {
            UserSession.getCurrentUser().setTencent_nickname(profile.getTencent_nickname());
            UserSession.getCurrentUser().setTencent_uid(profile.getTencent_uid());
            UserSession.getCurrentUser().setTencent_weibo_valid("1");

            UserSession.saveCurrentUser(ownerActivity);
        }
        else if (type == 3)
        {
            UserSession.getCurrentUser().setQq_nickname(profile.getQq_nickname());
            UserSession.getCurrentUser().setQq_uid(profile.getQq_uid());
            UserSession.getCurrentUser().setQq_valid("1");

            UserSession.saveCurrentUser(ownerActivity);
        }
        else if (type == 7)
        {
            UserSession.getCurrentUser().setBaidu_nickname(profile.getBaidu_nickname());
            UserSession.getCurrentUser().setBaidu_uid(profile.getBaidu_uid());
            UserSession.getCurrentUser().setBaidu_valid("1");

            UserSession.saveCurrentUser(ownerActivity);
        }
        else if (type == 5)
        {
            UserSession.getCurrentUser().setGoogle_nickname(profile.getGoogle_nickname());
            UserSession.getCurrentUser().setGoogle_uid(profile.getGoogle_uid());
            UserSession.getCurrentUser().setGoogle_valid("1");

            UserSession.saveCurrentUser(ownerActivity);
        }
        else if (type == 28)
        {
            UserSession.getCurrentUser().setWeixin_nickname(profile.getWeixin_nickname());
            UserSession.getCurrentUser().setWeixin_valid("1");

            UserSession.saveCurrentUser(ownerActivity);
        }
    }

    /**
     * Exchanges a caller-supplied code for a token through ApiClient, then binds (28) or logs in
     * (27); only startWechatLogin starts it, since initialize has no branch for these types.
     */
    private class WechatLoginTask extends AsyncTask<Void, Void, Void> {
        private WechatAccessTokenContent tokenResponse = null;
        ProgressDialog progressDialog = null;
        GoogleAccountInfo accountInfo = null;
        ThirdAccountBindContent bindResult = null;
        UserLoginContent loginResult = null;
        private String code;
        ArrayList<OrganizationInfoContent> organizations = null;

        public WechatLoginTask(String code) {
            this.code = code;
        }

        /**
         * doInBackground and onPostExecute only delegate: fetchToken runs on the worker thread and
         * applyResult on the UI thread, the same split used by every task below.
         */
        @Override
        protected Void doInBackground(Void... params) {

            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyResult(result);
        }


        protected Void fetchToken(Void... params) {

            tokenResponse = ApiClient.getWechatAccessToken(code);

            // Needs a response with a non-empty access token; otherwise loginResult stays null
            // when it reaches UiUtils.checkResponse.
            if (tokenResponse != null && !tokenResponse.getAccess_token().equals("")) {
                if (authType == 28)
                    loginResult = ApiClient.bindThirdAccount(userProfile.getId(), userProfile.getToken(), "weixin", tokenResponse.getOpenid(), tokenResponse.getAccess_token());
                else if (authType == 27)
                    loginResult = ApiClient.thirdAccountLogin("weixin", tokenResponse.getOpenid(), tokenResponse.getAccess_token());
            }
            return null;
        }

        protected void applyResult(Void result) {
            UserProfile profile = null;

            if (ownerActivity != null && progressDialog != null)
                progressDialog.cancel();

            // On success, a bind updates the current user via saveProfile. A login with a
            // non-empty id becomes the current user after its company list is moved into
            // organizations, while an empty-id profile is kept through
            // AppConfigs.setThirdPartyProfile. Here organizations is read before the id check, so
            // the listener gets the list in both login cases.
            if (UiUtils.checkResponse(loginResult, ownerActivity, true)) {
                if (authType == 28)
                    saveProfile(loginResult.getData(), authType);
                else {
                    profile = loginResult.getData();

                    organizations = profile.getCompany();

                    if (!profile.getId().equals("")) {
                        organizations = profile.getCompany();
                        profile.setCompany(null);
                        UserSession.setCurrentUser(profile, false);
                    } else {
                        AppConfigs.setThirdPartyProfile(profile);
                    }
                }

                if (listener != null)
                    listener.onAuthResult(authType, organizations);
            } else
                UiUtils.showToast("验证失败，请稍后重试", 10);
            // Closes the dialog after either outcome, which also clears cache and cookies.
            dismiss();
            super.onPostExecute(result);
        }


        @Override
        protected void onPreExecute() {
            // Shows a non-cancelable, indeterminate progress dialog over the owner activity until
            // applyResult cancels it.
            progressDialog = DialogUtils.createProgressDialog(ownerActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Has two entry paths. The code constructor, used by handleRedirectUrl, first exchanges the
     * code for a token and uid; the token-and-uid constructor, used by startSinaLogin, skips the
     * exchange. Type 22 logs in and type 2 binds.
     */
    public class SinaTokenTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = null;
        GoogleAccessTokenContent tokenResponse = null;
        GoogleAccountInfo accountInfo = null;
        ThirdAccountBindContent bindResult = null;
        UserLoginContent loginResult = null;

        String code = null;
        String uid = null;
        String token = null;
        ArrayList<OrganizationInfoContent> organizations = null;

        SinaTokenTask(String codeValue) {
            code = codeValue;
        }

        SinaTokenTask(String tokenValue, String uidValue) {
            token = tokenValue;
            uid = uidValue;
        }
        @Override
        protected Void doInBackground(String... params) {

            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyResult(result);
        }


        protected Void fetchToken(String... params) {

            // A null token means the code constructor was used, so the exchange is needed.
            if (token == null) {
                tokenResponse = ApiClient.getSinaAccessToken(code);

                if (tokenResponse != null) {
                    token = tokenResponse.getAccess_token();
                    uid = tokenResponse.getUid();
                }
            }

            // Both token and uid are required; a failed exchange leaves them null, so no account
            // call is made and loginResult stays null.
            if (token != null && uid != null) {
                if (authType == 22)
                    loginResult = ApiClient.thirdAccountLogin("sina_weibo", uid, token);
                else if (authType == 2)
                    loginResult = ApiClient.bindThirdAccount(userProfile.getId(), userProfile.getToken(), "sina_weibo", uid, token);
            }
            return null;
        }

        protected void applyResult(Void result) {
            UserProfile profile = null;

            if (ownerActivity != null && progressDialog != null)
                progressDialog.cancel();

            if (UiUtils.checkResponse(loginResult, ownerActivity, true)) {
                if (authType == 2)
                    saveProfile(loginResult.getData(), authType);
                else {
                    profile = loginResult.getData();

                    // Unlike WechatLoginTask, organizations is filled only when the profile has a
                    // non-empty id, so the listener gets null otherwise.
                    if (!profile.getId().equals("")) {
                        organizations = profile.getCompany();
                        profile.setCompany(null);
                        UserSession.setCurrentUser(profile, false);
                    } else {
                        AppConfigs.setThirdPartyProfile(profile);
                    }
                }

                if (listener != null)
                    listener.onAuthResult(authType, organizations);
            } else
                UiUtils.showToast("验证失败，请稍后重试", 10);
            dismiss();
            super.onPostExecute(result);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createProgressDialog(ownerActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Exchanges the authorization code for tokens; the id token is sent where other tasks send the
     * provider uid, with the access token beside it.
     */
    public class GoogleLoginTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = null;
        GoogleAccessTokenContent tokenResponse = null;
        GoogleAccountInfo accountInfo = null;
        ThirdAccountBindContent bindResult = null;
        UserLoginContent loginResult = null;

        String code = null;
        ArrayList<OrganizationInfoContent> organizations = null;

        GoogleLoginTask(String codeValue) {
            code = codeValue;
        }

        @Override
        protected Void doInBackground(String... params) {

            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyResult(result);
        }


        protected Void fetchToken(String... params) {

            tokenResponse = ApiClient.getGoogleAccessToken(code);

            // A null response or an empty access token skips the account call, leaving loginResult
            // null.
            if (tokenResponse != null && !tokenResponse.getAccess_token().equals("")) {
                if (authType == 5) {
                    loginResult = ApiClient.bindThirdAccount(userProfile.getId(), userProfile.getToken(), "google",
                            tokenResponse.getId_token(), tokenResponse.getAccess_token());
                }
                else if (authType == 23)
                    loginResult = ApiClient.thirdAccountLogin("google",
                            tokenResponse.getId_token(), tokenResponse.getAccess_token());
            }
            return null;
        }

        protected void applyResult(Void result) {
            UserProfile profile = null;

            if (ownerActivity != null && progressDialog != null)
                progressDialog.cancel();

            if (UiUtils.checkResponse(loginResult, ownerActivity, true)) {
                if (authType == 5)
                    saveProfile(loginResult.getData(), authType);
                else {
                    profile = loginResult.getData();

                    if (!profile.getId().equals("")) {
                        organizations = profile.getCompany();
                        profile.setCompany(null);
                        UserSession.setCurrentUser(profile, false);
                    } else {
                        AppConfigs.setThirdPartyProfile(profile);
                    }
                }

                if (listener != null)
                    listener.onAuthResult(authType, organizations);
            } else
                UiUtils.showToast("验证失败，请稍后重试", 10);
            dismiss();
            super.onPostExecute(result);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createProgressDialog(ownerActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Receives the access token already cut from the redirect, so no exchange is needed; the uid
     * argument is sent as an empty string.
     */
    public class BaiduLoginTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = null;
        ThirdAccountBindContent bindResult = null;
        UserLoginContent loginResult = null;

        String accessToken = null;
        ArrayList<OrganizationInfoContent> organizations = null;

        BaiduLoginTask(String aToken) {
            accessToken = aToken;
        }

        @Override
        protected Void doInBackground(String... params) {

            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyResult(result);
        }


        protected Void fetchToken(String... params) {


            if (authType == 7) {
                loginResult = ApiClient.bindThirdAccount(userProfile.getId(), userProfile.getToken(), "baidu",
                        "", accessToken);
            }
            else if (authType == 26)
                loginResult = ApiClient.thirdAccountLogin("baidu", "",  accessToken);

            return null;
        }

        protected void applyResult(Void result) {
            UserProfile profile = null;

            if (ownerActivity != null && progressDialog != null)
                progressDialog.cancel();

            if (UiUtils.checkResponse(loginResult, ownerActivity, true)) {
                if (authType == 7)
                    saveProfile(loginResult.getData(), authType);
                else {
                    profile = loginResult.getData();

                    if (!profile.getId().equals("")) {
                        organizations = profile.getCompany();
                        profile.setCompany(null);
                        UserSession.setCurrentUser(profile, false);
                    } else {
                        AppConfigs.setThirdPartyProfile(profile);
                    }
                }

                if (listener != null)
                    listener.onAuthResult(authType, organizations);
            } else
                UiUtils.showToast("验证失败，请稍后重试", 10);
            dismiss();
            super.onPostExecute(result);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createProgressDialog(ownerActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Holds the access token from the redirect or from startQqLogin; without a supplied openId, it
     * asks ApiClient for one first.
     */
    public class QqLoginTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = null;
        UserLoginContent loginResult = null;
        ThirdAccountBindContent bindResult = null;
        ArrayList<OrganizationInfoContent> organizations = null;

        String accessToken = null;
        String openId = null;

        QqLoginTask(String token) {
            accessToken = token;
        }

        QqLoginTask(String token, String openId) {
            accessToken = token;
            this.openId = openId;
        }

        @Override
        protected Void doInBackground(String... params) {

            return fetchToken(params);
        }


        @Override
        protected void onPostExecute(Void result) {
            applyResult(result);
        }


        protected Void fetchToken(String... params) {

            if (openId == null)
                openId = ApiClient.getQqOpenId(accessToken);

            // If no open id could be obtained, nothing is sent and loginResult stays null.
            if (openId != null) {
                if (authType == 3)
                    loginResult = ApiClient.bindThirdAccount(userProfile.getId(), userProfile.getToken(), "qq", openId, accessToken);
                else if (authType == 24)
                    loginResult = ApiClient.thirdAccountLogin("qq", openId, accessToken);
            }

            return null;
        }

        protected void applyResult(Void result) {
            UserProfile profile = null;

            if (ownerActivity != null && progressDialog != null)
                progressDialog.cancel();

            if (UiUtils.checkResponse(loginResult, ownerActivity, true)) {
                if (authType == 3)
                    saveProfile(loginResult.getData(), authType);
                else {
                    profile = loginResult.getData();

                    if (!profile.getId().equals("")) {
                        organizations = profile.getCompany();
                        profile.setCompany(null);
                        UserSession.setCurrentUser(profile, false);
                    } else {
                        AppConfigs.setThirdPartyProfile(profile);
                    }
                }

                if (listener != null)
                    listener.onAuthResult(authType, organizations);
            } else
                UiUtils.showToast("网络错误，请稍候再试", 10);
            dismiss();
            super.onPostExecute(result);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createProgressDialog(ownerActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Entry points for callers that already hold provider credentials. They run the same tasks
     * without the WebView redirect, and this dialog's authType still chooses bind or login.
     */
    public void startSinaLogin(String token, String uid) {
        new SinaTokenTask(token, uid).executeOnExecutor(BaseRequestTask.EXECUTOR);
    }

    public void startQqLogin(String token, String openId) {
        new QqLoginTask(token, openId).executeOnExecutor(BaseRequestTask.EXECUTOR);
    }

    /**
     * Passing a null tokenSecret makes the task fall back to the values in AppConfigs.oauthParams.
     */
    public void startTencentLogin(String tokenSecret, String token) {
        new TencentLoginTask(tokenSecret, token).executeOnExecutor(BaseRequestTask.EXECUTOR);
    }

    public void startWechatLogin(String code) {
        new WechatLoginTask(code).executeOnExecutor(BaseRequestTask.EXECUTOR);
    }

    /**
     * Sends a token and its secret to ApiClient; with a null secret, as when started from
     * handleRedirectUrl, both are read from AppConfigs.oauthParams.
     */
    private class TencentLoginTask extends AsyncTask<String, Void, Void> {
        UserLoginContent loginResult = null;
        ProgressDialog progressDialog = null;
        ArrayList<OrganizationInfoContent> organizations = null;

        String tokenSecret = null;
        String token = null;

        @Override
        protected Void doInBackground(String... params) {
            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyResult(result);
        }

        TencentLoginTask(String tokenSecret, String token) {
            this.tokenSecret = tokenSecret;
            this.token = token;
        }

        protected Void fetchToken(String... params) {

            if (tokenSecret == null) {
                tokenSecret = AppConfigs.oauthParams.get("oauth_token_secret");
                token = AppConfigs.oauthParams.get("oauth_token");
            }

            // Argument order is token, then secret, for both bind (1) and login (21).
            if (authType == 1)
                loginResult = ApiClient.bindThirdAccount(userProfile.getId(), userProfile.getToken(), "tencent_weibo", token, tokenSecret);
            else if (authType == 21)
                loginResult = ApiClient.thirdAccountLogin("tencent_weibo", token, tokenSecret);
            return null;
        }

        protected void applyResult(Void result) {
            UserProfile profile = null;

            if (progressDialog != null)
                progressDialog.cancel();

            if (UiUtils.checkResponse(loginResult, ownerActivity, true)) {
                // Type 1 binds through saveProfile; 21 takes the login path and fills
                // organizations only for a non-empty id.
                if (authType == 1 || authType == 2) {
                    saveProfile(loginResult.getData(), authType);
                } else {
                    profile = loginResult.getData();

                    if (!profile.getId().equals("")) {
                        organizations = profile.getCompany();
                        profile.setCompany(null);
                        UserSession.setCurrentUser(profile, false);
                    } else {
                        AppConfigs.setThirdPartyProfile(profile);
                    }
                }

                if (listener != null)
                {
                    listener.onAuthResult(authType, organizations);
                }
            } else
                UiUtils.showToast("网络错误，请稍候再试", 10);
            dismiss();
            super.onPostExecute(result);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createProgressDialog(ownerActivity, "");
            progressDialog.setMessage("请稍候...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }
}
