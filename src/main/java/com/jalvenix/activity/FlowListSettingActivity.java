/*
 * Lists seven flow types for setting up. Each row opens ActivityNavigator.openFlowTypeSetting with
 * that type's string code, and the title-bar button finishes the screen.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityNavigator;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.R;

public class FlowListSettingActivity extends GroupsBaseActivity
{

    private LinearLayout leftButton;
    private TextView titleText;
    /**
     * Row codes: leave 1, overtime 2, business trip 3, outwork 4, reimbursement 5, procurement 6,
     * custom 7.
     */
    private RelativeLayout leaveRoot, overtimeRoot, outworkRoot,
            businessTripRoot, reimbursementRoot, procurementRoot, customRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flowlist_setting);
        initViews();
    }

    private void initViews()
    {
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlowListSettingActivity.this.finish();
            }
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        // The title is a literal here rather than a string resource.
        titleText.setText("申请流程设置");

        leaveRoot = (RelativeLayout) findViewById(R.id.setting_leave_root);
        leaveRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ActivityNavigator.openFlowTypeSetting(FlowListSettingActivity.this, "1"); // flowtype =1
            }
        });

        overtimeRoot = (RelativeLayout) findViewById(R.id.setting_overtime_root);
        overtimeRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ActivityNavigator.openFlowTypeSetting(FlowListSettingActivity.this, "2"); // flowtype =2
            }
        });

        outworkRoot = (RelativeLayout) findViewById(R.id.setting_outwork_root);
        outworkRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The codes follow the flow type, not the row order: outwork, set up before
                // business trip, sends 4 while business trip sends 3.
                ActivityNavigator.openFlowTypeSetting(FlowListSettingActivity.this, "4"); // flowtype =4
            }
        });

        businessTripRoot = (RelativeLayout) findViewById(R.id.setting_business_trip_root);
        businessTripRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActivityNavigator.openFlowTypeSetting(FlowListSettingActivity.this, "3"); // flowtype =3
            }
        });

        reimbursementRoot = (RelativeLayout) findViewById(R.id.setting_reimbursement_root);
        reimbursementRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                ActivityNavigator.openFlowTypeSetting(FlowListSettingActivity.this, "5"); // flowtype =5
            }
        });

        procurementRoot = (RelativeLayout) findViewById(R.id.setting_procurement_root);
        procurementRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                ActivityNavigator.openFlowTypeSetting(FlowListSettingActivity.this, "6"); // flowtype =6
            }
        });

        customRoot = (RelativeLayout) findViewById(R.id.setting_custom_root);
        customRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Custom flows use the highest code, 7.
                ActivityNavigator.openFlowTypeSetting(FlowListSettingActivity.this, "7"); // flowtype =7
            }
        });

    }

    /**
     * Required by the base activity; this screen does nothing on state changes.
     */
    @Override
    public void onStateChanged(boolean newState)
    {

    }

}
