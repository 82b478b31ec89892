/*
 * Runs the attendance check-in screen. It loads a day's check-in records into a MyCheckInView.
 * When the user taps check in, it starts location updates and submits a record once a fixed
 * position arrives; after seven seconds without one, it tries a configured wifi network and
 * otherwise opens a CheckInFailDialog offering relocation, the current position or a photo.
 * Records come from ApiClient in a background CheckinLoadTask and are cached per date key in
 * listCache, which addCheckinRecord patches after a successful submit so the list updates without
 * a reload. Settings are read from the current user's company info in onCreateView; without them
 * the bare layout is returned and nothing else is set up. A handler redraws the list every minute
 * between onResume and onPause.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvenix.activity.CompanyCheckInActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.AppConstants;
import com.jalvenix.base.LocationBase;
import com.jalvenix.base.LocationBase.LocationContent;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingContent.DutyContent;
import com.jalvenix.content.CheckinSettingContent.WifiContent;
import com.jalvenix.custom.CheckInFailDialog;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.MyCheckInView;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.CheckinSubmitter;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class CheckInFragment extends SmartCoverBaseFragment {

    private View rootView;
    private LayoutInflater inflater = null;
    private MyCheckInView checkInView = null;
    private LoadingView loadingView;

    /**
     * Set from lastLocation when a location callback's boolean argument is true; its presence
     * decides between a direct submit and the fallback, and makes is_force "0".
     */
    private LocationContent fixedLocation = null;
    /**
     * The reported position nearest the office during the current locating run; startLocating
     * resets it to null.
     */
    private LocationContent lastLocation = null;

    private LocationBase locationHelper = null;


    private CheckinSettingContent settings = null;

    /**
     * Values of MyCheckInView's check-in state; toUploadType maps "on" to type "1" and anything
     * else to "2".
     */
    public static final String STATE_ON = "on";
    public static final String STATE_OFF = "off";

    /**
     * Non-null while the fail dialog exists. Its dismiss listener clears it, so only one dialog
     * opens at a time and location callbacks do not submit behind it.
     */
    private CheckInFailDialog dialog = null;


    private CheckinLoadTask loadTask = null;
    /**
     * Non-null while a submit request is in flight; submitCheckin starts no new request until
     * onResult clears it, so repeated triggers send one request.
     */
    private CheckinSubmitter submitTask = null;

    private CheckinListContent currentList;

    /**
     * The record last built by buildCheckinItem, replaced by the server's returned record after a
     * successful submit.
     */
    private CheckinItemContent pendingItem;

    private static final String TYPE_WIFI = "CHECK_IN_TYPE_WIFI";
    private static final String TYPE_LOCATION = "CHECK_IN_TYPE_LOCATION";

    /**
     * Filled by isWifiConnected whenever wifi is enabled; a wifi submit copies its SSID and BSSID
     * into the record.
     */
    private WifiInfo wifiInfo = null;

    /**
     * Check-in lists keyed by date in YYYY-MM-DD form; loading, setSelectedDate and
     * addCheckinRecord all use this key format.
     */
    private HashMap<String, CheckinListContent> listCache = new HashMap<String, CheckinListContent>();
    private DateTime selectedDate = null;

    /**
     * Becomes true after a successful check-in and is passed to every updateCheckinData call.
     */
    private boolean checkedIn = false;

    @Override
    public void setupData(GroupsBaseActivity activity, Object data, int index, TabPagerAdapter adapter) {
        // Only the activity, page index and adapter are kept; the data argument is ignored.
        super.bindActivity(activity, index, adapter);

    }

    // fired when locating gave no usable position in time: try wifi, else ask the user
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Wifi is checked only after locating gave no fixed position, so a wifi submit always
            // has is_force "1".
            if (isWifiConnected()) {
                submitCheckin(TYPE_WIFI);
            } else {
                showLocationDialog();
            }
        }
    };

    // redraws the check-in list once a minute
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (checkInView != null && currentList != null) {
                checkInView.updateCheckinData(currentList.getData(), checkedIn);
            }
            // Reschedules itself, so the loop runs until onPause removes the pending message.
            refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
        }
    };

    /**
     * Stops location updates and, unless a dialog already exists, builds a message from the
     * configured addresses and the best position, then opens the fail dialog.
     */
    private void showLocationDialog() {
        locationHelper.stop();
        if (dialog == null) {
            boolean showGo = true;
            String message = "";
            // The "at this position" option is offered only when some position was received.
            showGo = lastLocation != null;
            // With no company addresses configured, the message asks for a photo instead of giving
            // a distance.
            if (settings.getCompany_address_list() == null || settings.getCompany_address_list().isEmpty()) {
                message = "还没有设置考勤地点，请尝试拍照说明。";
            } else {
                if (lastLocation != null) {
                        message = "当前位置距离办公室" +
                                UiUtils.getOfficeDistance("" + lastLocation.getLatitude(), "" + lastLocation.getLongitude()) +
                                "米，可能是由于系统造成的位置误差，请尝试重新定位或拍照说明。";
                } else {
                    message = "定位失败，请尝试重新定位或拍照说明。";
                }
            }
            dialog = new CheckInFailDialog(activity, new CheckInFailDialog.CheckInFailListener() {
                @Override
                public void onTakePhoto() {
                    takePhoto();
                }
                @Override
                public void onRelocate() {
                    // If a fixed position arrived meanwhile it is submitted directly; otherwise
                    // check-in is re-triggered through the view.
                    if (fixedLocation != null) {
                        submitCheckin(TYPE_LOCATION);
                    } else {
                        checkInView.triggerCheckIn();
                    }
                }

                @Override
                public void onAtThisPosition() {
                    // Submits the unfixed best position, so is_force becomes "1".
                    if (lastLocation != null) {
                        checkInView.showLoading();
                        submitCheckin(TYPE_LOCATION);
                    }
                }
            }, message, showGo);
            // Clearing the field on dismiss lets the next failure open a new dialog and lets
            // location callbacks submit again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dialog = null;
                }
            });
            checkInView.hideLoading();
            // Any exception from show is printed and swallowed, leaving the check-in unsubmitted.
            try{
                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @Override
    public void refreshData(boolean isVisible) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        rootView = this.inflater.inflate(R.layout.fragment_check_in_mine, container, false);

        // Attendance settings come from the logged-in user's company info; a missing company info
        // or config leaves settings null.
        if (GroupsBaseActivity.currentUser.getCom_info() != null && GroupsBaseActivity.currentUser.getCom_info().getAtd_config() != null) {
            settings = GroupsBaseActivity.currentUser.getCom_info().getAtd_config();
        }

        if (settings == null) {
            return rootView;
        }
        initViews(rootView);
        // The shown date comes from the hosting activity, and its list is fetched under its
        // YYYY-MM-DD key.
        selectedDate = CompanyCheckInActivity.currentDate;
        loadCheckinList(selectedDate.format("YYYY-MM-DD"));

        return rootView;
    }

    private void initViews(View view) {
        checkInView = (MyCheckInView) view.findViewById(R.id.my_check_in_root);
        loadingView = (LoadingView) view.findViewById(R.id.wait_loading);

        checkInView.setLayoutInflater(activity);
        checkInView.setListener(new MyCheckInView.CheckInListener() {
            @Override
            public void onCheckIn() {
                // Without network, loading is hidden and neither locating nor the timeout is
                // started.
                if (UiUtils.isNetworkAvailable(activity, "")) {
                    startLocating();
                    // falls back to the wifi check or the dialog when locating takes too long
                    checkHandler.sendEmptyMessageDelayed(0, 7000);
                } else {
                    checkInView.hideLoading();
                }
            }
        });

        checkInView.setDutyData(settings.getDuty_list());
    }

    /**
     * Clears earlier positions and creates a new LocationBase whose callbacks keep the best
     * position and decide whether to submit or fall back.
     */
    private void startLocating() {
        lastLocation = null;
        fixedLocation = null;
        locationHelper = new LocationBase(activity, true, true, true, new LocationBase.LocationListener() {
            @Override
            public void onLocation(LocationContent content, boolean b) {
                if (content != null) {
                    // keep the position closest to the office
                    if (lastLocation == null) {
                        lastLocation = content;
                    } else {
                        // Example: if the kept position is 120 from the office and a new one is
                        // 80, the new one replaces it; a new one at 150 is dropped.
                        int lastDist = UiUtils.getOfficeDistance("" + lastLocation.getLatitude(), "" + lastLocation.getLongitude());
                        int curDist = UiUtils.getOfficeDistance("" + content.getLatitude(), "" + content.getLongitude());
                        if (curDist < lastDist) {
                            lastLocation = content;
                        }
                    }

                    // Once the callback's flag is true, the best position so far becomes the fixed
                    // one, and that is what makes this callback submit instead of falling back.
                    if (b) {
                        fixedLocation = lastLocation;
                    }
                    // Any usable callback cancels the seven-second timeout; without a fixed
                    // position it posts the fallback at once instead.
                    checkHandler.removeMessages(0);
                    // While the fail dialog is open, callbacks only update positions and leave the
                    // choice to the user.
                    if (dialog == null) {
                        if (fixedLocation != null) {
                            submitCheckin(TYPE_LOCATION);
                        } else {
                            checkHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills a fresh pendingItem from the view's on/off state, the current user and company, the
     * local time and the device. is_force is "0" only with a fixed position, and coordinates and
     * address are set only if some position was received.
     */
    private void buildCheckinItem() {
        pendingItem = new CheckinItemContent();
        pendingItem.setType(toUploadType(checkInView.getCheckinState()));
        pendingItem.setUpload_type(checkInView.getCheckinState());
        pendingItem.setUser_id(GroupsBaseActivity.currentUser.getId());
        pendingItem.setCompany_id(GroupsBaseActivity.currentUser.getCom_info().getId());
        pendingItem.setTime(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
        pendingItem.setDevice_name(UiUtils.getDeviceName());
        pendingItem.setDevice_no(UiUtils.getDeviceNo());

        pendingItem.setIs_force(fixedLocation != null ? "0" : "1");
        if (lastLocation != null) {
            pendingItem.setLng("" + lastLocation.getLongitude());
            pendingItem.setLat("" + lastLocation.getLatitude());
            pendingItem.setLocation(lastLocation.getAddress());
        }

    }

    /**
     * Always rebuilds pendingItem but starts a request only if none is in flight; a call made
     * during a request does not send its rebuilt item.
     */
    private void submitCheckin(String type) {
        buildCheckinItem();
        // Wifi details are attached only for a wifi submit, and only if isWifiConnected has filled
        // wifiInfo.
        if (type.equals(TYPE_WIFI) && wifiInfo != null) {
            CheckinSettingContent.WifiContent content = new CheckinSettingContent.WifiContent();
            content.setSsid(wifiInfo.getSSID());
            content.setBssid(wifiInfo.getBSSID());
            pendingItem.setWifi(content);
            pendingItem.setWifi_mac(content.getBssid());
            pendingItem.setWifi_name(content.getSsid());
        }
        if (submitTask == null) {
            submitTask = new CheckinSubmitter(pendingItem);
            submitTask.setListener(new RequestListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(BaseContent result) {
                    // Location updates stop and loading ends whatever the outcome, and clearing
                    // submitTask allows the next submit.
                    locationHelper.stop();
                    submitTask = null;
                    checkInView.hideLoading();
                    if (UiUtils.isResultOk(result, activity, false)) {
                        // success and reload check in list
                        checkedIn = true;
                        // The result is cast to CheckinContent, and its data, the stored record,
                        // replaces the locally built item before it is cached.
                        pendingItem = ((CheckinContent) result).getData();
                        addCheckinRecord(pendingItem);
                        DataService.getInstance().addCheckin(pendingItem);
                        UiUtils.showToast("打卡成功", 10);
                    } else {
                        UiUtils.showToast("打卡失败", 10);
                    }
                }
            });
            submitTask.execute();
        }
    }

    /**
     * Inserts a confirmed record into today's cached list, redraws if today is shown, and hands
     * the list to the hosting activity.
     */
    private void addCheckinRecord(CheckinItemContent item) {
        CheckinListContent list = getCachedList(CompanyCheckInActivity.currentDate.format("YYYY-MM-DD"));
        if (list == null) {
            // Today's list was never loaded; it is loaded whole, with this record, when shown.
            setSelectedDate(selectedDate);
            return;
        }
        // A null or empty list simply takes the item.
        if (list.getData() == null) {
            ArrayList<CheckinItemContent> data = new ArrayList<CheckinItemContent>();
            data.add(item);
            list.setData(data);
        } else if (list.getData().isEmpty()) {
            list.getData().add(item);
        } else {
            // Type "1" is the "on" state and is always appended.
            if (item.getType().equals("1")) {
                list.getData().add(item);
            } else {
                // a new check-out replaces the previous check-out of the same duty
                DutyContent dutyToAdd = CheckinSettingContent.getDutyRange(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
                CheckinItemContent anotherItem = list.getData().get(list.getData().size() - 1);
                DutyContent anotherDuty = CheckinSettingContent.getDutyRange(anotherItem.getTime());
                // Example: a check-out after an earlier check-out in the same duty range replaces
                // it; if the last record is a check-in or belongs to another duty, the new one is
                // appended.
                if (anotherDuty.equals(dutyToAdd) && anotherItem.getType().equals("2")) {
                    list.getData().remove(list.getData().size() - 1);
                    list.getData().add(item);
                } else {
                    list.getData().add(item);
                }
            }

        }
        // Putting the list back under today's key keeps the cache pointing to the patched list.
        listCache.put(CompanyCheckInActivity.currentDate.format("YYYY-MM-DD"), list);

        // Redraws only when the shown date is today; otherwise the change appears when today is
        // selected.
        if (selectedDate.isSameDayAs(CompanyCheckInActivity.currentDate)) {
            setSelectedDate(CompanyCheckInActivity.currentDate);
        }

        ((CompanyCheckInActivity) activity).setCheckinList(list);
    }

    private String photoPath = "";

    /**
     * The timestamp-named path is kept in photoPath because onActivityResult needs it to find the
     * captured image; request code 8 routes the result back.
     */
    public void takePhoto() {
        photoPath = AppConstants.PHOTO_DIR + System.currentTimeMillis();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, 8);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 8 means the camera wrote photoPath. When preparePhoto returns a non-empty path, a
        // fresh record is built and opened with the photo in the photo submit screen.
        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            String path1 = UiUtils.preparePhoto(photoPath);
            if (path1 != null && !path1.equals("")) {
                buildCheckinItem();
                ActivityNavigator.openCheckInPhotoSubmit(activity, path1, null, pendingItem);
            }
        } else if (requestCode == 77 && resultCode == Activity.RESULT_OK) {
            // Code 77 returns a record in an intent extra, and it is added to today's list like a
            // successful direct submit.
            pendingItem = (CheckinItemContent) data.getSerializableExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY");
            checkedIn = true;
            addCheckinRecord(pendingItem);
        }
    }

    private String toUploadType(String type) {
        return type.equals(STATE_ON) ? "1" : "2";
    }

    /**
     * Cancelling the running load first means only the latest date's result reaches onPostExecute;
     * loads run on the shared request executor.
     */
    private void loadCheckinList(String key) {
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new CheckinLoadTask(key);
        loadTask.executeOnExecutor(BaseRequestTask.EXECUTOR);
    }


    /**
     * Fetches one date's list off the UI thread, showing the loading view in place of the check-in
     * view while it runs.
     */
    public class CheckinLoadTask extends AsyncTask<Void, Void, Void> {
        private String dateKey;
        private CheckinListContent result;

        public CheckinLoadTask(String key) {
            dateKey = key;

        }

        @Override
        protected Void doInBackground(Void... datas) {
            result = ApiClient.getCheckinList(dateKey);
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);
            loadingView.setVisibility(View.INVISIBLE);
            checkInView.setVisibility(View.VISIBLE);
            loadTask = null;

            // On success the list is shown, cached and made current. On failure, the activity
            // finishes only if nothing is cached yet and today is selected.
            if (UiUtils.isResultOk(result, activity, false) && result != null) {
                checkInView.updateCheckinData(result.getData(), checkedIn);
                listCache.put(dateKey, result);
                currentList = result;
            } else if (listCache.isEmpty() && selectedDate.isSameDayAs(CompanyCheckInActivity.currentDate)) {
                activity.finish();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
            checkInView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the cached list for the date, or starts a load; currentList stays null until that load
     * succeeds.
     */
    public void setSelectedDate(DateTime dateTime) {
        selectedDate = dateTime;
        currentList = listCache.get(selectedDate.format("YYYY-MM-DD"));
        if (currentList == null) {
            loadCheckinList(selectedDate.format("YYYY-MM-DD"));
        } else {
            checkInView.updateCheckinData(currentList.getData(), checkedIn);
        }
    }

    private CheckinListContent getCachedList(String dateKey) {
        return listCache.get(dateKey);
    }

    /**
     * Redraws duties and records only when a list has loaded; otherwise only the field changes.
     */
    public void setSettings(CheckinSettingContent settings) {
        this.settings = settings;
        if (this.settings != null) {
            if (currentList != null) {
                checkInView.setDutyData(this.settings.getDuty_list());
                checkInView.updateCheckinData(currentList.getData(), checkedIn);
            }
        }
    }

    /**
     * True only when wifi is enabled and settings.hasWifi accepts the connected network's SSID and
     * BSSID pair.
     */
    protected boolean isWifiConnected() {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wifiInfo = wifiManager.getConnectionInfo();
            WifiContent wifi = new WifiContent();
            if (wifiManager != null) {
                wifi.setBssid(wifiInfo.getBSSID());
                wifi.setSsid(wifiInfo.getSSID());
                if (settings != null && settings.hasWifi(wifi)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending fallback and stops locating so neither runs against a destroyed
        // fragment.
        checkHandler.removeMessages(0);
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the minute refresh loop at once; onPause removes its pending message.
        refreshHandler.sendEmptyMessage(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshHandler.removeMessages(0);
    }
}
