/*
 * Filter header for a sales-opportunity list. It has a stage button, a sort button and a condition
 * button that drops down a popup of owner, money, area, source, company and date fields. Two
 * SalesFilterContent objects are kept: currentFilter is what listeners receive, and pendingFilter
 * gathers popup and selector-screen edits until Confirm copies them across through saveDates and
 * applyToCurrent. Stage and sort choices skip the pending step and update currentFilter at once
 * through OptionPopup. The host must call init, then setup, and must forward its onActivityResult
 * here. filterType decides whether money and date ranges go into the deal fields or the estimate
 * fields.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalvenix.activity.crm.CrmSelectCityActivity;
import com.jalvenix.base.ActivityNavigator;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.SalesFilterContent;
import com.jalvenix.custom.DatePick.DatePickDialog;
import com.jalvenix.service.DataService;
import com.jalvenix.task.CrmConfigCache;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Only the two-argument constructor exists, so the view is created from XML; its child views are
 * added later by setup, not by the constructor.
 */
public class SalesOpportunityFilterView extends LinearLayout {

    /**
     * Tags passed to OptionPopup.showOptions and handed back in its callbacks, so one listener can
     * tell the stage menu from the sort menu.
     */
    private final static String TYPE_PHASE = "TYPE_PHASE";
    private final static String TYPE_SORT = "TYPE_SORT";

    private Context context;
    private LayoutInflater inflater = null;

    private OnFilterChangedListener listener = null;

    /**
     * Sale steps loaded from CrmConfigCache, minus any whose value is "100"; rebuilt every time
     * the stage button is clicked.
     */
    private ArrayList<SaleStepContent.SaleStep> saleSteps = new ArrayList<SaleStepContent.SaleStep>();
    /**
     * Labels for the stage menu: index 0 is the all-stages entry and index i+1 matches
     * saleSteps.get(i), which the selection callback relies on.
     */
    private ArrayList<String> phaseOptions = new ArrayList<String>();

    private AlertDialog dialog = null;

    /**
     * 1 shows the stage button and the estimate sorts, 2 stores ranges in the deal fields, and the
     * sort menu also handles 3; any value other than 2 uses the estimate fields.
     */
    private int filterType;
    private OptionPopup optionPopup;

    /**
     * Applied filter; the object passed to onFilterChanged, replaced wholesale only by
     * resetFilterData.
     */
    private SalesFilterContent currentFilter;  //统一的筛选数据
    /**
     * Working copy edited by the popup and by onActivityResult; overwritten from currentFilter
     * each time the popup is built, so edits not confirmed do not outlive a dismiss.
     */
    private SalesFilterContent pendingFilter;  //统一的筛选数据

    private RelativeLayout phaseBtn;
    private RelativeLayout sortBtn;
    private RelativeLayout conditionBtn;
    private TextView phaseText;
    private TextView sortText;
    private ImageView phaseImg;
    private TextView conditionText;
    private ImageView conditionImg;

    private GroupsBaseActivity activity;

    /**
     * Null whenever the popup is not showing, because the dismiss listener clears it, so showPopup
     * rebuilds the view and refills it on every opening.
     */
    private PopupWindow popupWindow;
    private LinearLayout popupRoot;
    private RelativeLayout ownerRoot;
    private RelativeLayout areaRoot;
    private RelativeLayout sourceRoot;
    private RelativeLayout companyRoot;
    private TextView ownerText;
    private EditText moneyStartEdit;
    private EditText moneyEndEdit;
    private Button resetBtn;
    private TextView areaText;
    private TextView sourceText;
    private TextView companyText;
    private Button confirmBtn;
    private TextView turnoverTimeHint;
    private TextView turnoverMoneyHint;

    /**
     * Calendars for the picked dates, kept apart from their text views; saveDates reads these
     * objects and uses the texts only to detect a cleared field.
     */
    private GregorianCalendar turnoverStartDate = null;
    private GregorianCalendar turnoverEndDate = null;
    private GregorianCalendar createStartDate = null;
    private GregorianCalendar createEndDate = null;
    private TextView turnoverStartText;
    private TextView turnoverEndText;
    private TextView createStartText;
    private TextView createEndText;
    /**
     * Shared by parseDate, pickDate and saveDates, so stored filter dates are always day-precision
     * yyyy-MM-dd strings.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Keys telling pickDate which of the four calendars and text views to read and write.
     */
    private final static String TIME_TURNOVER_START = "TIME_TURNOVER_START";
    private final static String TIME_TURNOVER_END = "TIME_TURNOVER_END";
    private final static String TIME_CREATE_START = "TIME_CREATE_START";
    private final static String TIME_CREATE_END = "TIME_CREATE_END";

    /**
     * Keeps only the context; nothing is inflated until setup runs.
     */
    public SalesOpportunityFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    /**
     * Must run before setup: setup hands activity to OptionPopup, and the popup, date dialogs and
     * selector screens all use it as their context or launching activity.
     */
    public void init(GroupsBaseActivity activity, OnFilterChangedListener listener) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.listener = listener;
    }

    public void setup(int type) {
        // Done first because the branches below write the default sort into currentFilter, which
        // would still be null on a first call.
        resetFilterData();  // 先重置数据

        this.filterType = type;

        // Inflates the header layout into this view itself, so the findViewById calls below search
        // its own children.
        inflate(context, R.layout.head_sales_opportunity_filter, this);

        phaseBtn = (RelativeLayout) findViewById(R.id.filter_phase_btn);

        sortBtn = (RelativeLayout) findViewById(R.id.filter_sort_btn);
        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu();
            }
        });

        conditionBtn = (RelativeLayout) findViewById(R.id.filter_condition_btn);

        phaseText = (TextView) findViewById(R.id.filter_phase_text);
        sortText = (TextView) findViewById(R.id.filter_sort_text);
        phaseImg = (ImageView) findViewById(R.id.filter_phase_img);
        conditionText = (TextView) findViewById(R.id.filter_condition_text);
        conditionImg = (ImageView) findViewById(R.id.filter_condition_img);

        // Only type 1 gets the stage filter; each type also gets its own default sort label,
        // written to both the button text and currentFilter so the first load already sorts by it.
        if (filterType == 1) {

            phaseBtn.setVisibility(View.VISIBLE);

            phaseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns the arrow half a turn over 300 ms, then resets the rotation and swaps
                    // to the pressed icon, so rotations never accumulate across clicks.
                    ViewPropertyAnimator.animate(phaseImg).rotation(180.0F).setDuration(300L)
                            .setListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator arg0) {

                                }

                                @Override
                                public void onAnimationCancel(Animator arg0) {

                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                    ViewHelper.setRotation(phaseImg, 0.0F);
                                    phaseImg.setImageResource(R.drawable.ic_more_press);
                                }

                                @Override
                                public void onAnimationRepeat(Animator arg0) {

                                }
                            });

                    // The stage menu opens only from this callback, after the step list has been
                    // rebuilt; when the load reports failure the list is left as it was and no
                    // menu appears.
                    CrmConfigCache.load(CrmConfigCache.TYPE_SALE_STEP, new CrmConfigCache.Callback() {
                        @Override
                        public void onResult(boolean result, Object extra) {
                            if (result) {
                                ArrayList<SaleStepContent.SaleStep> tmp = (ArrayList<SaleStepContent.SaleStep>) extra;
                                saleSteps.clear();
                                for (SaleStepContent.SaleStep saleStep : tmp) {
                                    // Steps are matched by their value string, so one with value
                                    // "100" never reaches phaseOptions and the remaining steps
                                    // keep their cache order.
                                    if (!saleStep.getValue().equals("100"))  //过滤掉成交阶段
                                        saleSteps.add(saleStep);
                                }

                                refreshPhaseOptions();
                            }
                        }
                    });
                }
            });
            sortText.setText("预计成交时间从后到前");
            currentFilter.setSort("预计成交时间从后到前");
        } else {
            phaseBtn.setVisibility(View.GONE);

            if (filterType == 2) {
                sortText.setText("成交时间从后到前");
                currentFilter.setSort("成交时间从后到前");
            } else {
                sortText.setText("最新创建的销售机会");
                currentFilter.setSort("最新创建的销售机会");
            }
        }

        conditionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });

        // One OptionPopup serves both menus; the type tag decides whether the chosen label sets
        // the sale step or the sort, and in both cases the listener fires at once with
        // currentFilter, bypassing pendingFilter.
        optionPopup = new OptionPopup(activity, new OptionPopup.OptionListener() {
            @Override
            public void onOptionSelected(String type, String text) {
                if (type.equals(TYPE_PHASE)) {
                    phaseText.setText(text);

                    // An empty sale step means no stage condition.
                    if (text.equals("全部阶段")) {
                        currentFilter.setSaleStep("");
                    } else {
                        // For example, choosing the third label (index 2) gives index 1, so the
                        // value of saleSteps.get(1) is stored.
                        int index = phaseOptions.indexOf(text) - 1;  // 因为增加了“全部阶段”一项，所要减1
                        if (index < saleSteps.size())
                            currentFilter.setSaleStep(saleSteps.get(index).getValue());
                    }
                } else if (type.equals(TYPE_SORT)) {
                    sortText.setText(text);

                    // The sort is stored as the displayed label itself, so the exact strings in
                    // showSortMenu and setup are what the filter carries.
                    currentFilter.setSort(text);
                }

                if (listener != null)
                    listener.onFilterChanged(currentFilter);
            }

            @Override
            public void onPopupDismiss(String type) {
                // Only the stage menu has an arrow to restore; dismissing the sort menu changes
                // nothing here.
                if (type.equals(TYPE_PHASE)) {
                    ViewPropertyAnimator.animate(phaseImg).rotation(180.0F).setDuration(300L)
                            .setListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator arg0) {

                                }

                                @Override
                                public void onAnimationCancel(Animator arg0) {

                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                    ViewHelper.setRotation(phaseImg, 0.0F);
                                    phaseImg.setImageResource(R.drawable.ic_more_nol);
                                }

                                @Override
                                public void onAnimationRepeat(Animator arg0) {

                                }
                            });
                }
            }
        });
    }

    /**
     * Replaces both filters with new objects, which also drops the sort written by setup; a
     * listener still holding the old currentFilter keeps the old object.
     */
    public void resetFilterData() {
        this.currentFilter = new SalesFilterContent();
        this.pendingFilter = new SalesFilterContent();
    }

    private void showPopup() {
        // The popup is built only when absent; since dismissal nulls the field, each opening in
        // practice inflates a new layout.
        if (popupWindow == null) {
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_sales_opportunity_filter_popup, null, false);

            popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            // Focusable, outside-touchable and a non-null background together let a touch outside
            // or the back key dismiss the popup.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            popupRoot = (LinearLayout) view.findViewById(R.id.filter_root);
            // Clicks on the root layout, outside the inner controls, dismiss without applying
            // anything.
            popupRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });

            ownerRoot = (RelativeLayout) view.findViewById(R.id.filter_owner_root);
            ownerRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the pending owners so the selector opens with the current selection;
                    // its answer returns through onActivityResult.
                    ActivityNavigator.openOwnerSelect(activity, 0, "", pendingFilter.getOwners());
                }
            });

            areaRoot = (RelativeLayout) view.findViewById(R.id.filter_area_root);
            areaRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the city selector with no preselection; the chosen country, province
                    // and city come back through onActivityResult.
                    ActivityNavigator.openCitySelect((Activity) activity, CrmSelectCityActivity.TYPE_SELECT_CITY, (ArrayList<String>) null);
                }
            });

            sourceRoot = (RelativeLayout) view.findViewById(R.id.filter_source_root);
            sourceRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openSourceSelect(activity);
                }
            });

            companyRoot = (RelativeLayout) view.findViewById(R.id.filter_company_root);
            companyRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openCompanySelect(activity, true);
                }
            });

            ownerText = (TextView) view.findViewById(R.id.filter_owner_text);

            moneyStartEdit = (EditText) view.findViewById(R.id.filter_money_range_start);
            moneyEndEdit = (EditText) view.findViewById(R.id.filter_money_range_end);

            resetBtn = (Button) view.findViewById(R.id.filter_reset_btn);

            areaText = (TextView) view.findViewById(R.id.filter_area_text);
            sourceText = (TextView) view.findViewById(R.id.filter_source_text);
            companyText = (TextView) view.findViewById(R.id.filter_company_text);

            turnoverTimeHint = (TextView) view.findViewById(R.id.filter_turnover_time_hint);
            turnoverMoneyHint = (TextView) view.findViewById(R.id.filter_turnover_money_hint);

            // Each date text opens pickDate with its own key; saveDates later checks this same
            // text for emptiness.
            turnoverStartText = (TextView) view.findViewById(R.id.filter_time_range_start);
            turnoverStartText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate(turnoverStartText, TIME_TURNOVER_START);
                }
            });
            turnoverEndText = (TextView) view.findViewById(R.id.filter_time_range_end);
            turnoverEndText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate(turnoverEndText, TIME_TURNOVER_END);
                }
            });
            createStartText = (TextView) view.findViewById(R.id.filter_create_range_start);
            createStartText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate(createStartText, TIME_CREATE_START);
                }
            });
            createEndText = (TextView) view.findViewById(R.id.filter_create_range_end);
            createEndText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate(createEndText, TIME_CREATE_END);
                }
            });

            if (filterType == 2) {  // 实际成交
                turnoverTimeHint.setText("实际成交时间");
                turnoverMoneyHint.setText("实际成交金额");
            } else { // 预计成交
                turnoverTimeHint.setText("预计成交时间");
                turnoverMoneyHint.setText("预计成交金额");
            }

            // Resets only the popup: texts are cleared and pendingFilter replaced, while
            // currentFilter keeps its values until Confirm. The calendars stay set, but saveDates
            // treats an empty text as no date, so the cleared fields still apply as empty.
            resetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ownerText.setText("全部");

                    moneyStartEdit.setText("");
                    moneyEndEdit.setText("");

                    areaText.setText("全部");

                    sourceText.setText("全部");

                    companyText.setText("全部");

                    turnoverStartText.setText("");
                    turnoverEndText.setText("");

                    createStartText.setText("");
                    createEndText.setText("");

                    pendingFilter = new SalesFilterContent();
                }
            });

            // Runs after every text view is found, because it writes into them; it also copies
            // currentFilter into pendingFilter, discarding edits left from an earlier opening.
            if (currentFilter != null)
                refreshPopupFields(); // 回显

            confirmBtn = (Button) view.findViewById(R.id.filter_confirm_btn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 日期
                    saveDates();
                    // Runs after saveDates, which writes the dates; together they write every
                    // popup field into currentFilter, while the sale step and sort set by the
                    // menus stay as they were.
                    applyToCurrent();

                    // The highlight is computed from currentFilter, so it must follow both writes
                    // above.
                    updateConditionHighlight();
                    if (listener != null)
                        listener.onFilterChanged(currentFilter);

                    popupWindow.dismiss();
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing the reference is what makes the next showPopup rebuild the window
                    // and reload its fields from currentFilter.
                    popupWindow = null;
                }
            });
        }
        // Anchored below the condition button on every call, whether or not the window was just
        // built.
        popupWindow.showAsDropDown(conditionBtn);
    }

    /**
     * Money is read straight from the edit texts, while owners, source, company and area come from
     * pendingFilter, which the selector screens fill. An empty pending value clears the current
     * one, so each field is replaced, never merged; company id and name move together, and
     * province and city are copied only when a country is set.
     */
    protected void applyToCurrent() {

        // 金额
        applyMoneyRange(moneyStartEdit.getText().toString(), moneyEndEdit.getText().toString());

        // 所有人
        if (pendingFilter.getOwners().isEmpty()) {
            currentFilter.getOwners().clear();
        } else {
            currentFilter.getOwners().clear();
            currentFilter.getOwners().addAll(pendingFilter.getOwners());
        }

        // 来源渠道
        if (!pendingFilter.getSource().equals("")) {
            currentFilter.setSource(pendingFilter.getSource());
        } else {
            currentFilter.setSource("");
        }

        // 联系人单位
        if (!pendingFilter.getCompanyId().equals("")) {
            currentFilter.setCompanyId(pendingFilter.getCompanyId());
            currentFilter.setCompanyName(pendingFilter.getCompanyName());
        } else {
            currentFilter.setCompanyId("");
            currentFilter.setCompanyName("");
        }


        // 地区
        if (!pendingFilter.getCountry().equals("")) {
            currentFilter.setCountry(pendingFilter.getCountry());
            currentFilter.setProvince(pendingFilter.getProvince());
            currentFilter.setCity(pendingFilter.getCity());
        } else {
            currentFilter.setCountry("");
            currentFilter.setProvince("");
            currentFilter.setCity("");
        }

    }

    /**
     * Seeds pendingFilter from currentFilter, reparses the stored date strings into the calendars
     * that pickDate starts from, and writes each value into the new views. Empty dates and an
     * empty area leave the layout's defaults, while source, company and owner fall back to the all
     * label.
     */
    private void refreshPopupFields() {
        // 把当前数据复制到pending数据中
        copyCurrentToPending();

        // Turnover dates come from the deal fields for type 2 and the estimate fields otherwise,
        // matching where saveDates stores them.
        turnoverStartDate = parseDate(filterType == 2 ? pendingFilter.getDealTimeStart() : pendingFilter.getEstimateTimeStart());
        turnoverEndDate = parseDate(filterType == 2 ? pendingFilter.getDealTimeEnd() : pendingFilter.getEstimateTimeEnd());
        createStartDate = parseDate(pendingFilter.getCreateTimeStart());
        createEndDate = parseDate(pendingFilter.getCreateTimeEnd());

        // 所有人
        refreshOwnerText();

        // 来源渠道
        if (pendingFilter.getSource().equals(""))
            sourceText.setText("全部");
        else
            sourceText.setText(pendingFilter.getSource());

        // 联系人单位
        if (pendingFilter.getCompanyName().equals(""))
            companyText.setText("全部");
        else
            companyText.setText(pendingFilter.getCompanyName());


        // 日期范围
        if (!pendingFilter.getCreateTimeStart().equals(""))
            createStartText.setText(pendingFilter.getCreateTimeStart());
        if (!pendingFilter.getCreateTimeEnd().equals(""))
            createEndText.setText(pendingFilter.getCreateTimeEnd());

        // 地区
        if (!pendingFilter.getCountry().equals(""))
            areaText.setText(pendingFilter.getCountry() + " " + pendingFilter.getProvince() + " " + pendingFilter.getCity());

        if (filterType == 2) {  // 实际成交
            moneyStartEdit.setText(pendingFilter.getDealMoneyStart());
            moneyEndEdit.setText(pendingFilter.getDealMoneyEnd());
            if (!pendingFilter.getDealTimeStart().equals(""))
                turnoverStartText.setText(pendingFilter.getDealTimeStart());
            if (!pendingFilter.getDealTimeEnd().equals(""))
                turnoverEndText.setText(pendingFilter.getDealTimeEnd());
        } else {  // 预计成交
            moneyStartEdit.setText(pendingFilter.getEstimateMoneyStart());
            moneyEndEdit.setText(pendingFilter.getEstimateMoneyEnd());
            if (!pendingFilter.getEstimateTimeStart().equals(""))
                turnoverStartText.setText(pendingFilter.getEstimateTimeStart());
            if (!pendingFilter.getEstimateTimeEnd().equals(""))
                turnoverEndText.setText(pendingFilter.getEstimateTimeEnd());
        }
    }

    /**
     * Returns null for an empty string or one dateFormat cannot parse, which every caller treats
     * as no date.
     */
    private GregorianCalendar parseDate(String text) {
        if (text.equals(""))
            return null;
        try {
            GregorianCalendar date = new GregorianCalendar();
            date.setTime(dateFormat.parse(text));
            return date;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Copies values field by field into pendingFilter's own objects, so popup edits cannot change
     * currentFilter before Confirm; the sale step is not copied because the popup does not edit
     * it.
     */
    private void copyCurrentToPending() {
        pendingFilter.getOwners().clear();
        pendingFilter.getOwners().addAll(currentFilter.getOwners());
        pendingFilter.setEstimateMoneyStart(currentFilter.getEstimateMoneyStart());
        pendingFilter.setEstimateMoneyEnd(currentFilter.getEstimateMoneyEnd());
        pendingFilter.setEstimateTimeStart(currentFilter.getEstimateTimeStart());
        pendingFilter.setEstimateTimeEnd(currentFilter.getEstimateTimeEnd());

        pendingFilter.setDealMoneyStart(currentFilter.getDealMoneyStart());
        pendingFilter.setDealMoneyEnd(currentFilter.getDealMoneyEnd());
        pendingFilter.setDealTimeStart(currentFilter.getDealTimeStart());
        pendingFilter.setDealTimeEnd(currentFilter.getDealTimeEnd());

        pendingFilter.setCreateTimeStart(currentFilter.getCreateTimeStart());
        pendingFilter.setCreateTimeEnd(currentFilter.getCreateTimeEnd());

        pendingFilter.setCompanyId(currentFilter.getCompanyId());
        pendingFilter.setCompanyName(currentFilter.getCompanyName());

        pendingFilter.setCountry(currentFilter.getCountry());
        pendingFilter.setProvince(currentFilter.getProvince());
        pendingFilter.setCity(currentFilter.getCity());

        pendingFilter.setSource(currentFilter.getSource());
        pendingFilter.setSort(currentFilter.getSort());
    }

    /**
     * With both bounds present they are parsed and put in order, so entering 500 and 100 stores
     * 100 as start and 500 as end. With only one present, that one is parsed and the other
     * cleared; both empty clears both. Results go to the deal fields for type 2, otherwise to the
     * estimate fields, as decimal strings.
     */
    private void applyMoneyRange(String from, String to) {
        int tmp1;
        int tmp2;
        if (!from.equals("") && !to.equals("")) {
            tmp1 = UiUtils.parseInt(from, 0);
            tmp2 = UiUtils.parseInt(to, 0);
            int realFrom;
            int realTo;
            if (tmp1 > tmp2) {
                realFrom = tmp2;
                realTo = tmp1;
            } else {
                realFrom = tmp1;
                realTo = tmp2;
            }
            if (filterType == 2) {  // 实际成交
                currentFilter.setDealMoneyStart("" + realFrom);
                currentFilter.setDealMoneyEnd("" + realTo);
            } else {  // 预计成交
                currentFilter.setEstimateMoneyStart("" + realFrom);
                currentFilter.setEstimateMoneyEnd("" + realTo);
            }
        } else {
            if (filterType == 2) {  // 实际成交
                if (!from.equals(""))
                    currentFilter.setDealMoneyStart("" + UiUtils.parseInt(from, 0));
                else
                    currentFilter.setDealMoneyStart("");
                if (!to.equals(""))
                    currentFilter.setDealMoneyEnd("" + UiUtils.parseInt(to, 0));
                else
                    currentFilter.setDealMoneyEnd("");
            } else {  // 预计成交
                if (!from.equals(""))
                    currentFilter.setEstimateMoneyStart("" + UiUtils.parseInt(from, 0));
                else
                    currentFilter.setEstimateMoneyStart("");
                if (!to.equals(""))
                    currentFilter.setEstimateMoneyEnd("" + UiUtils.parseInt(to, 0));
                else
                    currentFilter.setEstimateMoneyEnd("");
            }
        }
    }

    /**
     * Empty texts override the calendars, since reset clears the texts but not the calendars. When
     * both ends of a range are set and start is later than end they are swapped, so a start on the
     * 10th and an end on the 3rd of the same month is stored as the 3rd to the 10th.
     */
    private void saveDates() {
        // 成交时间范围
        // 日期比较是否出现反转
        if (turnoverStartText.getText().toString().equals("")) {
            turnoverStartDate = null;
        }
        if (turnoverEndText.getText().toString().equals("")) {
            turnoverEndDate = null;
        }

        if (createStartText.getText().toString().equals("")) {
            createStartDate = null;
        }
        if (createEndText.getText().toString().equals("")) {
            createEndDate = null;
        }

        // Same swap-and-format steps as the creation dates below, written to the deal or estimate
        // fields according to filterType.
        if (filterType == 2) {  // 实际成交
            if (turnoverStartDate != null && turnoverEndDate != null) {
                if (turnoverStartDate.after(turnoverEndDate)) {
                    GregorianCalendar tmp = turnoverStartDate;
                    turnoverStartDate = turnoverEndDate;
                    turnoverEndDate = tmp;
                }
                currentFilter.setDealTimeStart(dateFormat.format(turnoverStartDate.getTime()));
                currentFilter.setDealTimeEnd(dateFormat.format(turnoverEndDate.getTime()));
            } else {
                if (turnoverStartDate != null) {
                    currentFilter.setDealTimeStart(dateFormat.format(turnoverStartDate.getTime()));
                } else {
                    currentFilter.setDealTimeStart("");
                }

                if (turnoverEndDate != null) {
                    currentFilter.setDealTimeEnd(dateFormat.format(turnoverEndDate.getTime()));
                } else {
                    currentFilter.setDealTimeEnd("");
                }
            }
        } else {  // 预计成交
            if (turnoverStartDate != null && turnoverEndDate != null) {
                if (turnoverStartDate.after(turnoverEndDate)) {
                    GregorianCalendar tmp = turnoverStartDate;
                    turnoverStartDate = turnoverEndDate;
                    turnoverEndDate = tmp;
                }
                currentFilter.setEstimateTimeStart(dateFormat.format(turnoverStartDate.getTime()));
                currentFilter.setEstimateTimeEnd(dateFormat.format(turnoverEndDate.getTime()));
            } else {
                if (turnoverStartDate != null) {
                    currentFilter.setEstimateTimeStart(dateFormat.format(turnoverStartDate.getTime()));
                } else {
                    currentFilter.setEstimateTimeStart("");
                }

                if (turnoverEndDate != null) {
                    currentFilter.setEstimateTimeEnd(dateFormat.format(turnoverEndDate.getTime()));
                } else {
                    currentFilter.setEstimateTimeEnd("");
                }
            }
        }

        // Creation dates do not depend on filterType and always use the create fields.
        if (createStartDate != null && createEndDate != null) {
            if (createStartDate.after(createEndDate)) {
                GregorianCalendar tmp = createStartDate;
                createStartDate = createEndDate;
                createEndDate = tmp;
            }
            currentFilter.setCreateTimeStart(dateFormat.format(createStartDate.getTime()));
            currentFilter.setCreateTimeEnd(dateFormat.format(createEndDate.getTime()));
        } else {
            if (createStartDate != null) {
                currentFilter.setCreateTimeStart(dateFormat.format(createStartDate.getTime()));
            } else {
                currentFilter.setCreateTimeStart("");
            }

            if (createEndDate != null) {
                currentFilter.setCreateTimeEnd(dateFormat.format(createEndDate.getTime()));
            } else {
                currentFilter.setCreateTimeEnd("");
            }
        }
    }

    /**
     * Builds each label as key, a space, value and a percent sign, so a step with value 30 shows
     * its key followed by " 30%", then opens the menu under the stage button.
     */
    private void refreshPhaseOptions() {
        phaseOptions.clear();
        phaseOptions.add("全部阶段");
        for (int i = 0; i < saleSteps.size(); i++) {
            phaseOptions.add(saleSteps.get(i).getKey() + " " + saleSteps.get(i).getValue() + "%");
        }

        optionPopup.showOptions(phaseBtn, phaseOptions, TYPE_PHASE);
    }

    /**
     * Types 1 and 2 each have their own option list, type 3 offers only the two creation-order
     * sorts, and any other type gets an empty list; the chosen label is stored verbatim as the
     * sort.
     */
    private void showSortMenu() {
        ArrayList<String> options = new ArrayList<String>();
        if (filterType == 1) {
            options.add("预计成交时间从后到前");
            options.add("预计成交时间从前到后");
            options.add("预计成交金额从大到小");
            options.add("预计成交金额从小到大");
            options.add("成交可能性从大到小");
            options.add("成交可能性从小到大");
            options.add("最新创建的销售机会");
            options.add("最早创建的销售机会");
        } else if (filterType == 2) {
            options.add("成交时间从后到前");
            options.add("成交时间从前到后");
            options.add("成交金额从大到小");
            options.add("成交金额从小到大");
            options.add("最新创建的销售机会");
            options.add("最早创建的销售机会");
        } else if (filterType == 3) {
            options.add("最新创建的销售机会");
            options.add("最早创建的销售机会");
        }

        optionPopup.showOptions(sortBtn, options, TYPE_SORT);
    }

    /**
     * Opens a dialog around a DatePickDialog view, preset from the calendar for the key or from
     * today when none is set. Confirm builds a midnight calendar from the picker's year, month and
     * day, subtracting 1 from the month for GregorianCalendar's zero-based months, and shows it as
     * yyyy-MM-dd; Cancel changes nothing. Nothing reaches currentFilter until the popup's Confirm
     * runs saveDates.
     */
    private void pickDate(final TextView textView, final String key) {
        final DatePickDialog picker = new DatePickDialog(activity);
        GregorianCalendar origin = null;

        // 获取日期数据
        if (key.equals(TIME_TURNOVER_START)) {
            origin = turnoverStartDate;
        } else if (key.equals(TIME_TURNOVER_END)) {
            origin = turnoverEndDate;
        } else if (key.equals(TIME_CREATE_START)) {
            origin = createStartDate;
        } else if (key.equals(TIME_CREATE_END)) {
            origin = createEndDate;
        }

        if (origin == null) {  // 默认设置为当前日期
            GregorianCalendar now = new GregorianCalendar();
            picker.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1 - 1, now.get(Calendar.DATE));
        } else {
            picker.setDate(origin.get(Calendar.YEAR), origin.get(Calendar.MONTH) + 1 - 1, origin.get(Calendar.DATE));
        }

        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(activity, "选择时间");
        builder.setView(picker.getView());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                int year = picker.getYear();
                int month = picker.getMonth();
                int day = picker.getDay();

                GregorianCalendar tmpdate = new GregorianCalendar(year, month - 1, day);

                // 更新数据并显示
                if (key.equals(TIME_TURNOVER_START)) {
                    turnoverStartDate = new GregorianCalendar(year, month - 1, day, 0, 0);
                    textView.setText(dateFormat.format(turnoverStartDate.getTime()));
                } else if (key.equals(TIME_TURNOVER_END)) {
                    turnoverEndDate = new GregorianCalendar(year, month - 1, day, 0, 0);
                    textView.setText(dateFormat.format(turnoverEndDate.getTime()));
                } else if (key.equals(TIME_CREATE_START)) {
                    createStartDate = new GregorianCalendar(year, month - 1, day, 0, 0);
                    textView.setText(dateFormat.format(createStartDate.getTime()));
                } else if (key.equals(TIME_CREATE_END)) {
                    createEndDate = new GregorianCalendar(year, month - 1, day, 0, 0);
                    textView.setText(dateFormat.format(createEndDate.getTime()));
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
     * True when any popup-controlled field of currentFilter is non-empty; the sort and sale step
     * are not checked, company counts by id only and area by country only.
     */
    private boolean hasActiveFilter() {
        return !currentFilter.getOwners().isEmpty()
                || !currentFilter.getEstimateTimeStart().equals("") || !currentFilter.getEstimateTimeEnd().equals("")
                || !currentFilter.getEstimateMoneyStart().equals("") || !currentFilter.getEstimateMoneyEnd().equals("")
                || !currentFilter.getDealTimeEnd().equals("")
                || !currentFilter.getDealTimeStart().equals("") || !currentFilter.getDealMoneyEnd().equals("")
                || !currentFilter.getDealMoneyStart().equals("")
                || !currentFilter.getCompanyId().equals("")
                || !currentFilter.getCreateTimeStart().equals("") || !currentFilter.getCreateTimeEnd().equals("")
                || !currentFilter.getCountry().equals("")
                || !currentFilter.getSource().equals("");
    }

    /**
     * Switches the condition label colour and funnel icon between the active and normal states.
     */
    private void updateConditionHighlight() {
        if (hasActiveFilter()) {
            conditionText.setTextColor(0xFF3FA9F5);
            conditionImg.setImageResource(R.drawable.ic_funnel_press);
        } else {
            conditionText.setTextColor(0xFF97989A);
            conditionImg.setImageResource(R.drawable.ic_funnel_nol);
        }
    }

    /**
     * Each branch writes only to pendingFilter, so a choice takes effect after the popup's
     * Confirm. The matching text is updated only while the popup exists; otherwise the next
     * showPopup rebuilds the views from currentFilter. For source, owners and company a missing or
     * empty result is ignored, while the area branch always writes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 68 && resultCode == Activity.RESULT_OK) { // 来源渠道

            String type = data.getStringExtra("INTENT_SOURCE_NAME_KEY");
            if (type != null && !type.equals("")) {
                pendingFilter.setSource(type);
                if (popupWindow != null)
                    sourceText.setText(type);
            }
        } else if (requestCode == 36 && resultCode == 54) {  // 负责人

            // A non-null list replaces the pending owners, so an empty list clears the owner
            // condition.
            ArrayList<String> value = data.getStringArrayListExtra("INTENT_CUSTOMER_OWNERS_KEY");
            if (value != null) {
                pendingFilter.getOwners().clear();
                pendingFilter.getOwners().addAll(value);
                if (popupWindow != null)
                    refreshOwnerText();
            }
        } else if (requestCode == 67 && resultCode == Activity.RESULT_OK) {  // 联系人单位

            String id = data.getStringExtra("INTENT_CRM_COMPANY_ID_KEY");
            String value = data.getStringExtra("INTENT_CRM_COMPANY_NAME_KEY");
            // Id and name are both required to be non-empty, which keeps them paired.
            if (id != null && !id.equals("") && value != null && !value.equals("")) {
                pendingFilter.setCompanyId(id);
                pendingFilter.setCompanyName(value);

                if (popupWindow != null)
                    companyText.setText(value);
            }
        } else if (requestCode == 65 && resultCode == Activity.RESULT_OK) {  // 所在城市

            String country = data.getStringExtra("INTENT_SELECT_COUNTRY_NAME_KEY");
            String city = data.getStringExtra("INTENT_SELECT_CITY_NAME_KEY");
            String province = data.getStringExtra("INTENT_SELECT_PROVINCE_NAME_KEY");

            // Normalises the area so each level survives only under a non-empty parent: an empty
            // country with a province becomes the fixed country label, an empty country without
            // one stays empty, and a null country becomes empty.
            if (country != null && country.equals("")) {
                if (province != null && !province.equals("")) {
                    country = "中国";
                } else {
                    country = "";
                }
            } else {
                if (country == null) {
                    country = "";
                }
            }

            // Province is kept only with a country, city only with a province; for example country
            // null, province P, city C ends with all three empty, while an empty country with P
            // and C keeps both under the fixed country.
            if (province != null && !country.equals("")) {
            } else {
                province = "";
            }

            if (city != null && !province.equals("")) {
            } else {
                city = "";
            }

            pendingFilter.setCountry(country);
            pendingFilter.setProvince(province);
            pendingFilter.setCity(city);

            // An empty country leaves the previous area text in place.
            if (popupWindow != null && !country.equals(""))
                areaText.setText(country + " " + province + " " + city);
        }
    }

    /**
     * Joins owner nicknames found through DataService with commas, using a placeholder for ids
     * with no matching user; deleteCharAt drops the trailing comma, so owners a and b give a's
     * nickname, a comma, and b's. No owners shows the all label. Needs the popup views to exist,
     * since it writes to ownerText.
     */
    public void refreshOwnerText() {
        StringBuilder sb = new StringBuilder();
        if (!pendingFilter.getOwners().isEmpty()) {
            for (String owner : pendingFilter.getOwners()) {
                GroupInfoContent.GroupUser user = DataService.getInstance().findUserById(owner);
                if (user != null) {
                    sb.append(user.getNickname());
                } else {
                    sb.append("已删除用户");
                }
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        if (sb.length() == 0) {
            sb.append("全部");
        }

        ownerText.setText(sb.toString());
    }

    /**
     * Receives currentFilter itself after a stage or sort choice or a popup Confirm; the same
     * object arrives each time until resetFilterData replaces it.
     */
    public interface OnFilterChangedListener {
        void onFilterChanged(SalesFilterContent filter);
    }

}
