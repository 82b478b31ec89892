/*
 * Shows one CRM customer's detail screen: header, phones and emails, counts of records, tasks,
 * sale chances and configured apps, owners, watchers, status, and a comment panel. Each resume
 * first fills the header from the customer cached in DataService, closing the screen when no entry
 * exists. Unless suppressed, it then calls loadCustomerDetail to fetch the full detail from the
 * server. bindDetailData turns that result into counts and writes a copy without comments back
 * into the cache. Click handlers read the shared fields customerItem and customerDetail, and
 * status changes and unfollowing run as async requests whose results update both the cache and the
 * views.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.task.CrmConfigCache;
import com.jalvenix.request.CustomerDetailTask;
import com.jalvenix.request.CustomerCreateTask;
import com.jalvenix.request.RequestListener;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.activity.AddConfigAppActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.ImageOptions;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.CommentPanel;
import com.jalvenix.base.MailLauncher;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.CustomerDetailContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.custom.CircleAvatar;
import com.ikan.utility.EventTracker;
import com.gardatra.image.ImageLoader;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;
import com.jalvenix.net.ApiClient;
import com.jalvenix.service.DataService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrmCustomerDetailActivity extends GroupsBaseActivity {

    public static final String ACTION_CUSTOMER_DETAIL_NOTIFY = "action.notify.customerdetail";

    /**
     * Latest successful server response, null until the first load finishes; handlers that read it
     * fall back to null arguments, empty lists or zero counts while it is null.
     */
    private CustomerDetailContent customerDetail = null;

    private LinearLayout titleLeftButton;
    private TextView titleLeftText;
    private RelativeLayout infoRoot;
    private RelativeLayout stateRoot;
    private RelativeLayout recordRoot;
    private RelativeLayout saleRoot;
    private RelativeLayout taskRoot;
    private RelativeLayout ownerRoot;
    private RelativeLayout watcherRoot;
    private LinearLayout discussButton;
    private TextView discussCountText;
    private LinearLayout createRecordButton;
    private LinearLayout createTaskButton;
    private LinearLayout createSaleButton;
    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;
    private CircleAvatar avatarView;
    private TextView nameText;
    private TextView companyText;
    private TextView statusText;
    private TextView recordText;
    private TextView saleText;
    private TextView taskText;
    private TextView ownerText;
    private TextView watcherText;
    private TextView configAppText;
    private LinearLayout phoneRoot;
    private LinearLayout emailRoot;

    private RelativeLayout configAppRoot;

    /**
     * Customer entry read from the DataService cache on every refreshCustomerInfo and replaced
     * after each load by a copy without comments; permission checks and contact rows read it, so
     * it must be set before they run.
     */
    private CustomerListContent.CustomerItemContent customerItem;
    /**
     * Key for cache lookups, requests and child screens, taken from the launching intent.
     */
    private String customerId;
    /**
     * Pending detail request; onResult sets it back to null, so a later load builds a new task
     * with a fresh listener.
     */
    private CustomerDetailTask customerLoader = null;

    /**
     * Non-null only while the comment panel exists; back key, activity results and chat messages
     * are routed to it, and its hide callback sets it back to null.
     */
    private CommentPanel commentPopup = null;
    /**
     * When set, the first successful load opens the comment panel by itself and clears the flag,
     * so this happens once per screen.
     */
    private boolean openedFromWorkRecord = false;
    /**
     * Whether the next resume reloads from the server; onPause sets it, and onActivityResult
     * clears it when the comment panel consumed the result, because Android delivers results
     * before onResume.
     */
    private boolean refreshOnResume = true;

    /**
     * Cached info is bound first so the header appears at once, before the network reload replaces
     * the counts.
     */
    @Override
    public void onResumeRefresh(boolean first) {
        refreshCustomerInfo();
        if (refreshOnResume) {
            loadCustomerDetail();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-armed on every pause, so only a result consumed by the comment panel between pause
        // and resume can skip the reload.
        refreshOnResume = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_customer_detail);
        Intent intent = getIntent();
        // Without this extra customerId is null, and every lookup and request below uses it.
        customerId = intent.getStringExtra("INTENT_CUSTOMER_ID_KEY");
        // Defaults to false, so the comment panel opens by itself only when the caller asks for
        // it.
        openedFromWorkRecord = intent.getBooleanExtra(
                "INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
        initViews();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.customer_detail_root);
        contentLayout = (RelativeLayout) findViewById(R.id.customer_detail_content);
        infoRoot = (RelativeLayout) findViewById(R.id.customer_info_root);
        infoRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the detail has loaded the item is null and the info screen gets only the
                // id.
                CustomerListContent.CustomerItemContent item = customerDetail == null ? null : customerDetail.getData();
                ActivityNavigator.toCustomerInfo(CrmCustomerDetailActivity.this, customerId, item);
            }
        });

        avatarView = (CircleAvatar) findViewById(R.id.customer_avatar);
        nameText = (TextView) findViewById(R.id.customer_name);
        companyText = (TextView) findViewById(R.id.customer_company);
        statusText = (TextView) findViewById(R.id.customer_state_text);
        recordText = (TextView) findViewById(R.id.customer_record_text);
        saleText = (TextView) findViewById(R.id.customer_sale_text);
        taskText = (TextView) findViewById(R.id.customer_task_text);
        ownerText = (TextView) findViewById(R.id.customer_owner_text);
        watcherText = (TextView) findViewById(R.id.customer_watcher_text);

        stateRoot = (RelativeLayout) findViewById(R.id.customer_state_root);
        recordRoot = (RelativeLayout) findViewById(R.id.customer_record_root);
        recordRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Work records for this customer; the 0 is passed unchanged.
                ActivityNavigator.toWorkRecordList(CrmCustomerDetailActivity.this, 0, customerId);
            }
        });
        taskRoot = (RelativeLayout) findViewById(R.id.customer_task_root);
        taskRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String total_count = null;
                String complete_count = null;
                // Counts come from the server detail; both stay null when it has not loaded yet.
                if (customerDetail != null) {
                    total_count = customerDetail.getData().getTask_count();
                    complete_count = customerDetail.getData().getComplete_count();
                }
                // The task list is keyed by "customer_" plus the id, the same key form used when
                // clearing unread notices after a load.
                ActivityNavigator.toTaskList(CrmCustomerDetailActivity.this, "customer_" + customerId, total_count, complete_count);
            }
        });
        saleRoot = (RelativeLayout) findViewById(R.id.customer_sale_root);
        saleRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.toSaleChanceList(CrmCustomerDetailActivity.this, customerId, 1);
            }
        });
        ownerRoot = (RelativeLayout) findViewById(R.id.customer_owner_root);
        watcherRoot = (RelativeLayout) findViewById(R.id.customer_watcher_root);

        //config table
        configAppText = (TextView) findViewById(R.id.customer_config_app_text);
        configAppRoot = (RelativeLayout) findViewById(R.id.customer_config_app_root);
        configAppRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the configured-app list with the server's list, or an empty list when the
                // detail or its list is missing; canEditCustomer decides whether it can be edited.
                if (customerDetail != null && customerDetail.getData() != null && customerDetail.getData().getTable_apps() != null) {
                    ActivityNavigator.toConfigAppList(currentActivity, customerDetail.getData().getTable_apps(), customerId,
                            false, canEditCustomer(), AddConfigAppActivity.REQUEST_CONFIG_APP);
                } else {
                    ActivityNavigator.toConfigAppList(currentActivity, new ArrayList<ApplicationConfigContent.ApplicationConfigItem>(),
                            customerId, false, canEditCustomer(), AddConfigAppActivity.REQUEST_CONFIG_APP);
                }
            }
        });

        phoneRoot = (LinearLayout) findViewById(R.id.customer_phone_root);
        emailRoot = (LinearLayout) findViewById(R.id.customer_email_root);

        createRecordButton = (LinearLayout) findViewById(R.id.customer_create_record_btn);
        createRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The customer id is passed to the record form only for a manager of this
                // customer; others get an empty form.
                if (UiUtils.canCreateWorkRecord(CrmCustomerDetailActivity.this, "")) {
                    if (customerItem.isCustomerManager(currentUser.getId())) {
                        //负责人可创建拜访记录公共客户
                        ActivityNavigator.toCreateWorkRecord(CrmCustomerDetailActivity.this, "", customerId,
                                "", "", "");
                    } else {
                        //非负责人创建拜访记录公共客户
                        ActivityNavigator.toCreateWorkRecord(CrmCustomerDetailActivity.this, "", "", "", "", "");
                    }
                }
            }
        });

        createTaskButton = (LinearLayout) findViewById(R.id.customer_create_task_btn);
        createTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtils.canCreateTask(CrmCustomerDetailActivity.this, "")) {
                    ActivityNavigator.toCreateTask(CrmCustomerDetailActivity.this, "", "",
                            customerId, false);
                }
            }
        });

        // Sale chances follow the same rule: only managers get the customer preselected.
        createSaleButton = (LinearLayout) findViewById(R.id.customer_create_sale_btn);
        createSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtils.canCreateSaleChance(CrmCustomerDetailActivity.this, "")) {
                    if (customerItem.isCustomerManager(currentUser.getId())) {
                        //负责人可创建销售机会
                        ActivityNavigator.toCreateSaleChance(CrmCustomerDetailActivity.this, customerId);
                    } else {
                        //非负责人创建销售机会
                        ActivityNavigator.toCreateSaleChance(CrmCustomerDetailActivity.this, "");
                    }
                }
            }
        });
        discussButton = (LinearLayout) findViewById(R.id.customer_discuss_btn);
        discussButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentPopup();
            }
        });
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText("客户");

        discussCountText = (TextView) findViewById(R.id.customer_discuss_num);
        // customerDetail is still null here, so the badge starts at 0.
        updateDiscussCount();
    }

    /**
     * If a request is still pending it is cancelled and the same task object is executed again
     * with its original listener; otherwise a new task and listener are created.
     */
    private void loadCustomerDetail() {
        if (customerLoader != null) {
            customerLoader.cancel();
        } else {
            customerLoader = new CustomerDetailTask(customerId);
            customerLoader.setListener(new RequestListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(BaseContent result) {
                    // Cleared before the result is checked, so a failed load also lets the next
                    // call build a new task.
                    customerLoader = null;
                    if (UiUtils.isResultSuccess(result, CrmCustomerDetailActivity.this, false)) {
                        customerDetail = (CustomerDetailContent) result;
                        // Counts are bound before the panel update, so the badge and the panel see
                        // the same data.
                        bindDetailData();
                        // An open panel gets the fresh data; otherwise the automatic open
                        // requested by the intent happens here, once.
                        if (commentPopup != null) {
                            commentPopup.updateCustomer(customerDetail == null
                                    ? null : customerDetail.getData());
                        } else if (openedFromWorkRecord) {
                            openedFromWorkRecord = false;
                            showCommentPopup();
                        }

                        // A successful load counts as reading this customer's notices, under the
                        // same "customer_"-prefixed key.
                        DataService.getInstance().clearUnreadNotice("customer_" + customerId);
                    }
                }
            });
        }
        customerLoader.execute();
    }

    /**
     * The panel is built only when none exists, so repeated taps while it is open do nothing.
     * onShow(true) shrinks the content to 95% over 300 ms. onHide(true) scales it back to full
     * size. onHide(false) drops the panel and recounts comments from customerDetail.
     */
    private void showCommentPopup() {
        if (commentPopup == null) {
            commentPopup = new CommentPanel(this, rootLayout,
                    customerDetail == null ? null : customerDetail.getData(), new CommentPanel.CommentPanelListener() {

                @Override
                public void onShow(boolean shown) {
                    if (shown) {
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300L)
                                .scaleX(0.95f).scaleY(0.95f);
                    }
                }

                @Override
                public void onHide(boolean shown) {
                    if (!shown) {
                        commentPopup = null;
                        updateDiscussCount();
                    } else {
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300L)
                                .scaleX(1f).scaleY(1f);
                    }
                }
            });
            commentPopup.show(true);
        }
    }

    /**
     * Counts comments in the server detail, capped at 99 so the badge stays short: 150 comments
     * show "99", 12 show "12", and a null detail, data or list shows "0".
     */
    private void updateDiscussCount() {
        int count = 0;
        if (customerDetail != null && customerDetail.getData() != null) {
            if (customerDetail.getData().getComments() != null) {
                count = Math.min(customerDetail.getData().getComments().size(), 99);
            }
        }
        discussCountText.setText(count + "");
    }

    /**
     * Turns a loaded detail into counts and refreshes the cached customer entry with the server
     * copy.
     */
    private void bindDetailData() {
        if (customerDetail != null) {
            //clone一次，去掉评论，数据中comments数组太大，影响性能
            customerItem = (CustomerListContent.CustomerItemContent) customerDetail.getData().clone();
            customerItem.setComments(null);
            DataService.getInstance().updateCustomer(customerItem);
        }

        // An empty count string is shown as "0": "" gives "0" and "7" gives "7". These lines
        // expect the detail, its data and each count to be non-null.
        if (customerDetail.getData().getWorkrecord_count().equals("")) {
            recordText.setText("0");
        } else {
            recordText.setText(customerDetail.getData().getWorkrecord_count());
        }

        if (customerDetail.getData().getTask_count().equals("")) {
            taskText.setText("0");
        } else {
            taskText.setText(customerDetail.getData().getTask_count());
        }

        if (customerDetail.getData().getSale_chance_count().equals("")) {
            saleText.setText("0");
        } else {
            saleText.setText(customerDetail.getData().getSale_chance_count());
        }

        //配置业务应用个数
        if (customerDetail != null && customerDetail.getData() != null
                && customerDetail.getData().getTable_apps() != null
                ) {
            // Shows the number of configured apps, or "0" when the list is absent.
            configAppText.setText("" + customerDetail.getData().getTable_apps().size());
        } else {
            configAppText.setText("0");
        }

        updateDiscussCount();
    }

    /**
     * Binds everything that comes from the cached entry. A missing entry means no access, so the
     * screen finishes with a toast. Otherwise it sets the header, contacts and permission-based
     * click handlers. Handlers are set or cleared on every call, so they follow the latest cache
     * state after an unfollow or an ownership change.
     */
    private void refreshCustomerInfo() {
        customerItem = DataService.getInstance().getCustomer(customerId);
        if (customerItem == null) {
            finish();
            UiUtils.showToast("无权限查看此客户", 10);
        } else {
            ImageLoader.getInstance().displayImage(customerItem.getAvatar(),
                    avatarView, ImageOptions.avatarOptions(), imageLoadListener);
            nameText.setText(customerItem.getName());
            String showCompanyname = customerItem.getShowCompanyname();
            final String companyId = customerItem.getCustomer_com_id();
            // An empty company id means no company page, and the listener is cleared so an earlier
            // one does not linger; the id itself must be non-null.
            if (!companyId.equals("")) {
                companyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.toCompanyDetail(CrmCustomerDetailActivity.this, companyId);
                    }
                });
            } else {
                companyText.setOnClickListener(null);
            }
            companyText.setText(showCompanyname);
            // Owner and follower uid lists are turned into display names by UiUtils.getUserNames.
            ownerText.setText(UiUtils.getUserNames(customerItem.getOwner_uids()));
            watcherText.setText(UiUtils.getUserNames(customerItem.getFollower_uids()));
            statusText.setText(customerItem.getStatus_str());

            // fill in phones
            bindPhones();

            // fill in emails
            bindEmails();

            //负责人可以编辑
            if (canEditCustomer()) {
                //关注人修改
                watcherRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mode 1 edits followers; the ownerRoot handler below uses mode 0 for
                        // owners. Both pass the current uid lists.
                        ActivityNavigator.toSelectCustomerMembers(CrmCustomerDetailActivity.this,
                                1,
                                customerId,
                                customerItem.getFollower_uids());
                    }
                });
                ownerRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.toSelectCustomerMembers(CrmCustomerDetailActivity.this,
                                0,
                                customerId,
                                customerItem.getOwner_uids());
                    }
                });
                stateRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStatusPicker();
                    }
                });
            } else {
                //关注人可取消关注客户
                if (isFollower()) {
                    // A non-editor who follows can only unfollow; anyone else gets no handlers on
                    // these rows.
                    watcherRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showUnfollowDialog();
                        }
                    });
                } else {
                    watcherRoot.setOnClickListener(null);
                }

                ownerRoot.setOnClickListener(null);
                stateRoot.setOnClickListener(null);
            }
            updateDiscussCount();
        }
    }

    /**
     * Two steps: a one-item menu, then a confirmation that names the customer. Only the positive
     * button starts CustomerUnfollowTask on BaseRequestTask.EXECUTOR; the negative button just
     * closes the dialog.
     */
    private void showUnfollowDialog() {
        ArrayList<String> actions = new ArrayList<String>();
        actions.add("取消关注");
        final CharSequence[] itemArrays = actions.toArray(new CharSequence[actions.size()]);
        DialogUtils2.createTitledBuilder(CrmCustomerDetailActivity.this, "").setItems(itemArrays, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (itemArrays[which].equals("取消关注")) {
                    DialogUtils2.createTitledBuilder(CrmCustomerDetailActivity.this,
                            "是否确认不再关注" + customerItem.getName() + "？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new CustomerUnfollowTask(customerId).executeOnExecutor(
                                            BaseRequestTask.EXECUTOR, new Void[0]);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            }
        }).create().show();
    }

    /**
     * True for a manager of the customer, or for a CRM admin when the customer has no owners (null
     * or empty list). Example: no owners and admin gives true; owners [someone else] and admin
     * gives false; manager gives true whatever the owner list.
     */
    private boolean canEditCustomer() {
        return customerItem.isCustomerManager(currentUser.getId())
                || ((customerItem.getOwner_uids() == null || customerItem.getOwner_uids().isEmpty())
                && DataService.getInstance().isCustomerAdmin(currentUser.getId()));
    }

    /**
     * Linear scan comparing the current user's id by equals; a null or empty follower list returns
     * false.
     */
    private boolean isFollower() {
        if (customerItem.getFollower_uids() != null
                && !customerItem.getFollower_uids().isEmpty()) {
            for (String uid : customerItem.getFollower_uids()) {
                if (uid.equals(currentUser.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the status options from CrmConfigCache asynchronously; nothing is shown when loading
     * fails. The menu lists the statuses plus a final cancel entry.
     */
    private void showStatusPicker() {
        CrmConfigCache.load(CrmConfigCache.CUSTOMER_STATUS, new CrmConfigCache.Callback() {
            @Override
            public void onLoaded(boolean success, Object data) {
                if (success) {
                    ArrayList<String> items = new ArrayList<String>();
                    // The loaded data is cast to a string list; a null list leaves a menu with
                    // only the cancel entry.
                    ArrayList<String> statusList = (ArrayList<String>) data;
                    if (statusList != null) {
                        for (String status : statusList) {
                            items.add(status);
                        }
                    }
                    items.add("取消");
                    final CharSequence[] itemArrays = items.toArray(new CharSequence[items.size()]);
                    DialogUtils2.createTitledBuilder(CrmCustomerDetailActivity.this, "").setItems(itemArrays, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CharSequence item = itemArrays[which];
                            // The appended cancel entry, or a status equal to the current one,
                            // ends here with no request.
                            if (item.equals("取消")) {
                                return;
                            }
                            String statusString = item.toString();
                            if (!customerItem.getStatus_str().equals(statusString)) {
                                showStatusRemarkDialog(statusString);
                            }
                        }
                    }).create().show();
                }
            }
        });
    }

    /**
     * Asks for an optional remark before changing the status; the text is trimmed and may be
     * empty.
     */
    private void showStatusRemarkDialog(final String status) {
        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(this, "客户状态变更");
        View entryView = DialogUtils2.inflateTextEntry(this);
        builder.setView(entryView);
        final EditText remarkEdit = (EditText) entryView.findViewById(R.id.dialog_edit);
        remarkEdit.setHint("备忘(可选)");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String remark = remarkEdit.getText().toString().trim();
                changeCustomerStatus(status, remark);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the negative button hides the keyboard explicitly.
                UiUtils.hideKeyboard(CrmCustomerDetailActivity.this, remarkEdit);
            }
        });
        builder.show();
    }

    /**
     * Sends the new status and remark as form pairs through CustomerCreateTask for this customer
     * id, with a progress dialog from start to result.
     */
    private void changeCustomerStatus(final String status, String remark) {
        EventTracker.onEvent(this, "CHANGE_CUSTOMER_STATUS");
        List<NameValuePair> customer = new ArrayList<NameValuePair>();
        customer.add(new BasicNameValuePair(CustomerCreateTask.KEY_STATUS_STR, status));
        customer.add(new BasicNameValuePair(CustomerCreateTask.KEY_STATUS_REMARK, remark));
        CustomerCreateTask task = new CustomerCreateTask(customerId, customer);
        task.setListener(new RequestListener() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(BaseContent result) {
                hideProgress();
                if (UiUtils.isResultSuccess(result, CrmCustomerDetailActivity.this, false)) {
                    // On success the shown status changes only after the server confirms, never
                    // optimistically.
                    customerItem.setStatus_str(status);
                    statusText.setText(customerItem.getStatus_str());
                    // The cached entry is looked up and updated separately, with the change time
                    // set too, then persisted with saveCustomers; a missing entry just skips this
                    // part.
                    CustomerListContent.CustomerItemContent item = DataService.getInstance().getCustomer(customerId);
                    if (item != null) {
                        item.setStatus_str(status);
                        item.setStatus_change_time(UiUtils.getCurrentTime());
                        DataService.getInstance().saveCustomers();
                    }
                    UiUtils.showToast("修改成功", 10);
                } else {
                    UiUtils.showToast("修改失败", 10);
                }
            }
        });
        task.execute();
    }

    /**
     * Builds one inflated row per phone. removeAllViews runs first because this runs on every
     * resume, and rows would otherwise pile up. A null or empty list hides the container.
     */
    private void bindPhones() {
        if (customerItem.getPhones() != null
                && !customerItem.getPhones().isEmpty()) {
            phoneRoot.setVisibility(View.VISIBLE);
            phoneRoot.removeAllViews();
            for (final String phone : customerItem.getPhones()) {
                View phoneItem = getLayoutInflater().inflate(R.layout.listarray_crm_customer_detail_contact_item, null);
                ImageView arrowIcon = (ImageView) phoneItem.findViewById(R.id.right_arrow_icon);
                // Phone rows show the arrow and hide contact_root; email rows do the opposite.
                arrowIcon.setVisibility(View.VISIBLE);
                LinearLayout contactRoot = (LinearLayout) phoneItem.findViewById(R.id.contact_root);
                contactRoot.setVisibility(View.GONE);
                phoneRoot.addView(phoneItem);
                TextView phoneText = (TextView) phoneItem.findViewById(R.id.contact_text);
                phoneText.setText(phone);
                // Tapping the number opens the action menu, while the two buttons call and text
                // directly.
                phoneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPhoneActions(phone);
                    }
                });
                LinearLayout actionBtn1 = (LinearLayout) phoneItem.findViewById(R.id.contact_btn_1);
                actionBtn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(phone);
                    }
                });
                LinearLayout actionBtn2 = (LinearLayout) phoneItem.findViewById(R.id.contact_btn_2);
                actionBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendSms(phone);
                    }
                });
                ImageView contactImage1 = (ImageView) phoneItem.findViewById(R.id.contact_icon_1);
                contactImage1.setImageResource(R.drawable.ic_phone);
                ImageView contactImage2 = (ImageView) phoneItem.findViewById(R.id.contact_icon_2);
                contactImage2.setImageResource(R.drawable.ic_message);
            }
        } else {
            phoneRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Items are matched by their text, so the labels here and in the checks below must stay
     * identical. The fourth entry matches no branch and only closes the menu.
     */
    private void showPhoneActions(final String phone) {
        ArrayList<String> actions = new ArrayList<String>();
        actions.add("拨打电话");
        actions.add("发送短信");
        actions.add("复制");
        actions.add("取消");
        final CharSequence[] itemArrays = actions.toArray(new CharSequence[actions.size()]);
        DialogUtils2.createTitledBuilder(CrmCustomerDetailActivity.this, "").setItems(itemArrays, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence item = itemArrays[which];
                if (item.equals("拨打电话")) {
                    // ACTION_CALL dials at once instead of opening the dialer, which on Android
                    // needs the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + phone));
                    startActivity(intent);
                } else if (item.equals("发送短信")) {
                    // smsto opens a messaging app addressed to the number, with an empty body.
                    Uri smsToUri = Uri.parse("smsto:" + phone);
                    Intent intent = new Intent(
                            android.content.Intent.ACTION_SENDTO, smsToUri);
                    intent.putExtra("sms_body", "");
                    startActivity(intent);
                } else if (item.equals("复制")) {
                    UiUtils.copyToClipboard((Context) currentActivity, phone, "号码复制成功");
                }

            }
        }).create().show();
    }

    /**
     * Reuses the phone row layout for emails: the arrow, the first button and the divider are
     * hidden, and both the text and the second button open mail.
     */
    private void bindEmails() {
        if (customerItem.getEmails() != null
                && !customerItem.getEmails().isEmpty()) {
            emailRoot.setVisibility(View.VISIBLE);
            // Cleared before adding for the same reason as the phone rows: this runs on every
            // resume.
            emailRoot.removeAllViews();
            for (final String email : customerItem.getEmails()) {
                View phoneItem = getLayoutInflater().inflate(R.layout.listarray_crm_customer_detail_contact_item, null);
                emailRoot.addView(phoneItem);
                ImageView arrowIcon = (ImageView) phoneItem.findViewById(R.id.right_arrow_icon);
                arrowIcon.setVisibility(View.GONE);
                LinearLayout contactRoot = (LinearLayout) phoneItem.findViewById(R.id.contact_root);
                contactRoot.setVisibility(View.VISIBLE);
                arrowIcon.setVisibility(View.GONE);
                TextView phoneText = (TextView) phoneItem.findViewById(R.id.contact_text);
                phoneText.setText(email);
                phoneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEmail(email);
                    }
                });
                LinearLayout actionBtn1 = (LinearLayout) phoneItem.findViewById(R.id.contact_btn_1);
                actionBtn1.setVisibility(View.GONE);
                ImageView divideView = (ImageView) phoneItem.findViewById(R.id.contact_divider);
                divideView.setVisibility(View.GONE);

                LinearLayout actionBtn2 = (LinearLayout) phoneItem.findViewById(R.id.contact_btn_2);
                actionBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEmail(email);
                    }
                });
                ImageView contactImage2 = (ImageView) phoneItem.findViewById(R.id.contact_icon_2);
                contactImage2.setImageResource(R.drawable.ic_email);
            }
        } else {
            emailRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a direct call with ACTION_CALL, like the menu entry.
     */
    private void callPhone(String phone) {
        CustomerListContent.CustomerItemContent item = DataService.getInstance().getCustomer(customerId);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                + phone));
        startActivity(intent);
    }

    /**
     * Opens a messaging app for the number with an empty body.
     */
    private void sendSms(String phone) {
        Uri smsToUri = Uri.parse("smsto:" + phone);
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
                smsToUri);
        intent.putExtra("sms_body", "");
        startActivity(intent);
    }



    /**
     * Opens mail to the given address, passing the customer's name to MailLauncher.
     */
    public void sendEmail(String receiver) {
        new MailLauncher(this, customerItem.getName(), receiver).sendMail();
    }

    /**
     * Takes only customer_notice messages whose identify id maps to this customer and whose type
     * is a comment, picture or voice. With the panel open, the panel handles them and its return
     * value is passed on. Otherwise the message becomes a comment in the loaded detail and the
     * badge is recounted. Before the detail loads, such messages change nothing.
     */
    @Override
    public boolean onChatMessage(Object obj) {
        if (obj instanceof GroupChatContent) {
            GroupChatContent content = (GroupChatContent) obj;
            if (content != null && customerId.equals(UiUtils.getIdFromIdentify(content.getParams().getIdentify_id()))
                    && content.getType().equals("customer_notice")
                    && (content.getParams().getMsg_type().equals("customer_comment")
                    || content.getParams().getMsg_type().equals("pic")
                    || content.getParams().getMsg_type().equals("voice"))) {
                // Deep-cloned so that setting the content below does not change the message other
                // receivers see.
                GroupChatContent cloned = (GroupChatContent) content.deepClone();
                if (commentPopup != null) {
                    return commentPopup.handleChatMessage(cloned);
                } else if (customerDetail != null && customerDetail.getData() != null) {
                    ArrayList<CustomerCommentsItemContent> comments = customerDetail.getData().getComments();
                    // A detail without comments gets a new list attached, so later messages go
                    // into the same list.
                    if (comments == null) {
                        comments = new ArrayList<CustomerCommentsItemContent>();
                        customerDetail.getData().setComments(comments);
                    }
                    // A non-empty msg_data replaces the content before the message is turned into
                    // a comment.
                    if (!cloned.getParams().getMsg_data().equals("")) {
                        cloned.setContent(cloned.getParams().getMsg_data());
                    }
                    comments.add(CommentPanel.convertToComment(cloned));
                    updateDiscussCount();
                }
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 69 for request 92 carries the updated configured-app list; it replaces the
        // detail's list and the count, and only when the detail has loaded and the extra is
        // present.
        if (resultCode == 69 && requestCode == 92) {
            ArrayList<ApplicationConfigContent.ApplicationConfigItem> projectItemList =
                    (ArrayList<ApplicationConfigContent.ApplicationConfigItem>) data.getSerializableExtra(
                            "PROJECT_CONFIG_RESULT_TO_DETAIL");
            if (customerDetail != null && projectItemList != null) {
                if (customerDetail.getData().getTable_apps() != null) {
                    customerDetail.getData().getTable_apps().clear();
                }
                customerDetail.getData().setTable_apps(projectItemList);
                configAppText.setText("" + customerDetail.getData().getTable_apps().size());
            }
        } else {
            if (commentPopup != null) {
                // Other results go to the open panel; if it handled one, the following resume
                // skips the server reload so the panel's state is kept.
                refreshOnResume = !commentPopup.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the panel is open, back closes the panel instead of leaving the screen.
        if (commentPopup != null && keyCode == KeyEvent.KEYCODE_BACK) {
            commentPopup.hide(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 取消客户关注
     */
    public class CustomerUnfollowTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shown non-cancelable in onPreExecute and cancelled in onPostExecute, so the user cannot
         * act while the request runs.
         */
        private ProgressDialog progressDialog;
        private String customerId;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes the background
         * result visible on the UI thread.
         */
        private BaseContent response;

        public CustomerUnfollowTask(String customerId) {
            this.customerId = customerId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, using the current user's id and token.
            response = ApiClient.unfollowCustomer(currentUser.getId(),
                    currentUser.getToken(), customerId);
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogUtils.createProgressDialog(CrmCustomerDetailActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.cancel();
            if (UiUtils.isResultSuccess(response, CrmCustomerDetailActivity.this, false)) {
                // The current user's id is removed from the local follower list, so isFollower
                // turns false at the next refresh.
                customerItem.getFollower_uids().remove(currentUser.getId());

                //不是负责人则删除此客户，查询数据库会因无权限而返回为空
                if (!canEditCustomer()) {
                    // Once the entry is removed, refreshCustomerInfo below finds nothing in the
                    // cache and closes the screen with its no-access toast.
                    DataService.getInstance().removeCustomer(customerId);
                }
                refreshCustomerInfo();
                UiUtils.showToast("修改成功", 10);
            } else {
                UiUtils.showToast("操作失败", 10);
            }
        }
    }
}
