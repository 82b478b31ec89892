/*
 * Shows the logged-in user's referral summary and payout history, and lets the user request a
 * payout. onCreate builds the views, then QueryTask fetches the data off the UI thread. On success
 * it stores the result in the shared data field, and updateViews fills the header and redraws
 * TransAdapter, which reads the same field for its rows. The header's fee button opens
 * showPayOptions, which leads to the coupon dialog or the Alipay dialog; both submit the request
 * through WithdrawTask. If the query fails, the activity is closed after a delay.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.base.UiUtils;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DialogUtils2;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.TuiGuangInfoContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.ApiClient;
import com.gardatra.groups.GroupsBaseActivity;
import com.gardatra.groups.IKanApplication;
import com.gardatra.groups.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TuiGuangQueryActivity extends GroupsBaseActivity {

	private LinearLayout backButton;
	private TextView titleText;
	
	private LoadingView loadingView;
	private ListView listView;
	
	private TextView totalText;
	private TextView noPayNumText;
	private TextView payNumText;
	private TextView feeText;
	private Button feeButton;
	private LinearLayout listTitleLayout;
	
	/**
	 * QueryTask, updateViews and TransAdapter all share this field. It stays null until the first
	 * successful query, so the adapter reports zero rows until then, and updateViews must only run
	 * after it is set.
	 */
	private TuiGuangInfoContent.DataWrapper data = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tuiguang_query);
		
		initViews();

		// Started after initViews so that the loading view and the list exist when onPreExecute
		// toggles them.
		new QueryTask().executeOnExecutor(BaseRequestTask.EXECUTOR);
	}

	public void initViews() {
		backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("查询推广情况");
		
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		listView = (ListView) findViewById(R.id.list);
		
		// The summary block is a list header rather than a separate view, so it scrolls with the
		// rows. It is added before setAdapter, which older Android versions require.
		View headView = getLayoutInflater().inflate(R.layout.head_tuiguang_query, null);
		listView.addHeaderView(headView);
		
		totalText = (TextView) headView.findViewById(R.id.head_tuiguang_query_total);
		noPayNumText = (TextView) headView.findViewById(R.id.head_tuiguang_query_no_pay_num);
		payNumText = (TextView) headView.findViewById(R.id.head_tuiguang_query_pay_num);
		feeText = (TextView) headView.findViewById(R.id.head_tuiguang_query_fee);
		
		feeButton = (Button) headView.findViewById(R.id.head_tuiguang_query_fee_btn);
		feeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPayOptions();
			}
		});
		
		listTitleLayout = (LinearLayout) headView.findViewById(R.id.head_tuiguang_query_list_title);
		
		// The adapter field is declared further down the class. Creating it here means it exists
		// before any QueryTask result calls notifyDataSetChanged on it.
		adapter = new TransAdapter(); 
				
		listView.setAdapter(adapter);
	}

	public void updateViews() {
		
		// The column title row is hidden when the transaction list is null or empty, so an empty
		// history shows only the summary.
		if (data.getTrans() == null || data.getTrans().isEmpty() ) {
			listTitleLayout.setVisibility(View.GONE);
		} else{
			listTitleLayout.setVisibility(View.VISIBLE);
		}
		
		totalText.setText("新注册组织: " + data.getTotal_count());
		noPayNumText.setText("未付费: " + data.getNotpay_count());
		payNumText.setText("已付费: " + data.getPay_count());
		feeText.setText("待返还：" + data.getPay_fee() + "元");
		
		// The payout button is enabled only when UiUtils.parseInt yields a value above zero. For
		// example, a fee of "0" greys it out, and "15" enables it with the blue background.
		if ( UiUtils.parseInt(data.getPay_fee(), 0) > 0 ) {
			feeButton.setEnabled(true);
			feeButton.setBackgroundResource(R.drawable.blue_btn_dark_bg);
		} else {
			feeButton.setEnabled(false);
			feeButton.setBackgroundResource(R.drawable.gray_light_btn_press);
		}
		
		// Rows are read from data on demand, so this redraw is what makes the new transactions
		// appear.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 显示返还的方式, 选项有
	 * 1. 代金券
	 * 2. 支付宝
	 * 3. 取消
	 */
	public void showPayOptions() {
		
		// The same list feeds both the dialog items and the click handler, so which maps straight
		// back to the chosen label. The handler compares against these exact strings, so renaming
		// an entry means changing both places.
		final ArrayList<String> items = new ArrayList<String>();
		items.add("推事本代金卷");
		items.add("转入你的支付宝");
		items.add("取消");
		
		CharSequence[] seq = items.toArray(new CharSequence[items.size()]);
		
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(TuiGuangQueryActivity.this, "请选择返还方式");
		builder.setItems(seq, new DialogInterface.OnClickListener() {
							
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		        
		        CharSequence item = items.get(which);
		        
		        // The cancel entry does nothing more, because the dialog was already dismissed
		        // above.
		        if ( item.equals("取消") ) {
		        	
		        } else if ( item.equals("推事本代金卷") ) {
		        	
		        	showCouponDialog();
		        	
		        } else if ( item.equals("转入你的支付宝") ) {
		        	
		        	showAlipayDialog();
		        }
		    }
		});
		builder.setTitle("请选择");
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void showAlipayDialog() {
		
        AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(TuiGuangQueryActivity.this, "请输入你的支付宝账户");
		
		// The two entry fields let the account be typed twice and compared before it is submitted.
		View view = DialogUtils2.inflateTwoTextEntry(TuiGuangQueryActivity.this);
		builder.setView(view);
		
		final EditText etext = (EditText) view.findViewById(R.id.dialog_edit);
		final EditText etext2 = (EditText) view.findViewById(R.id.dialog_edit2);
		
		etext.setHint("请输入你的支付宝账户");
		etext2.setHint("请重复输入你的支付宝账户");
		
		builder.setPositiveButton("确定",
		          new DialogInterface.OnClickListener() {

		              @Override
		              public void onClick(DialogInterface dialog, int whichButton) {
		            	  
		            	  // Both values are trimmed, so surrounding spaces cannot cause a
		            	  // mismatch. Only the second field is checked for emptiness: once the two
		            	  // values must be equal, a non-empty second value implies a non-empty
		            	  // first.
		            	  String etextValue2 = etext2.getText().toString().trim();
		            	  String etextValue = etext.getText().toString().trim();
		            	  
		            	  if ( etextValue2.equals("")) {
		            		  
		            		  UiUtils.showToast("请输入你的支付宝账户", 10);
		            		  
		            	  } else if ( !etextValue2.equals(etextValue) ) {
		            		  
		            		  UiUtils.showToast("两次输入的支付宝账户不一致", 10);
		            		  
		            	  } else {
		            		  // The trimmed account is sent to the server with the payout type
		            		  // "alipay".
		            		  new WithdrawTask("alipay", etextValue2).executeOnExecutor(BaseRequestTask.EXECUTOR);
		            	  }
		            	  
		              }
		        });

		builder.setNegativeButton("取消",
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    UiUtils.hideKeyboard(TuiGuangQueryActivity.this, etext);
                }
            });

		builder.show();
		// The keyboard is opened for the first field right after the dialog is shown, which is why
		// the cancel button hides it again.
		UiUtils.showKeyboard(TuiGuangQueryActivity.this, etext);
	}
	
	public void showCouponDialog(){
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(TuiGuangQueryActivity.this, "");
		
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// A coupon request carries no account, so an empty string is sent in its place.
				new WithdrawTask("coupon", "").executeOnExecutor(BaseRequestTask.EXECUTOR);
			}
		});
		
		builder.setTitle("申请返还");
		
		builder.setMessage("你选择了推事本代金券方式，我们的\"客服小梦\"会尽快将代金券通过消息发送给你，请注意查收");
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	public void showCouponSuccessDialog(){
		AlertDialog.Builder builder = DialogUtils2.createTitledBuilder(TuiGuangQueryActivity.this, "");
		
		builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		
		builder.setTitle("推事本提示");
		
		builder.setMessage("提交成功,我们会尽快为你完成转账,请注意查收");
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void refresh() {
	}
	
	/**
	 * Loads the summary and transaction list for the user, using the static currentUser id and
	 * token.
	 */
	public class QueryTask extends AsyncTask<Void, Void, Void> {

		TuiGuangInfoContent info;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Runs on a background thread. info is read only in onPostExecute, which AsyncTask
			// runs on the UI thread after this returns.
			info = ApiClient.getTuiGuangInfo(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken());
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// The list is hidden but keeps its layout space while the loading view is shown.
			listView.setVisibility(View.INVISIBLE);
			loadingView.setVisibility(View.VISIBLE);
			
			super.onPreExecute();
		}
		
		protected void onPostExecute(Void result) {
			
			// On failure the list stays hidden and data stays null, so updateViews is never
			// reached without data.
			if (UiUtils.checkResult(info, TuiGuangQueryActivity.this, false)) {
				
				listView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
				data = info.getData();
				updateViews();
			} else {

				IKanApplication.finishActivityDelayed(TuiGuangQueryActivity.this);
			}
			super.onPostExecute(result);
		}
	}
	
	public class TransAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// These null checks let the adapter be attached before any data arrives; it reports
			// zero rows until QueryTask succeeds.
			if (data != null && data.getTrans() != null) {
				return data.getTrans().size();
			}
			
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (data == null || data.getTrans() == null) {
				return null;
			}
			return data.getTrans().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// A new row view is inflated only when the ListView has none to recycle. The holder
			// stored in its tag saves repeated findViewById lookups on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = getLayoutInflater().inflate(R.layout.listarray_tuiguang_query, null);
				
				holder.dateText = (TextView) convertView.findViewById(R.id.query_time);
				holder.moneyText = (TextView) convertView.findViewById(R.id.query_money);
				holder.detailText = (TextView) convertView.findViewById(R.id.query_detail);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			TuiGuangInfoContent.TuiGuangTransItem item = (TuiGuangInfoContent.TuiGuangTransItem) getItem(position);
			
			try {
				// The server time, which includes hours and minutes, is parsed and then shown as
				// its year-month-day part only. Both formatters are created anew for each row.
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(item.getCreated());
				SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
				holder.dateText.setText(df2.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.moneyText.setText(item.getPay_fee());
			holder.detailText.setText(describe(item));
			return convertView;
		}

		private String describe(TuiGuangInfoContent.TuiGuangTransItem item) {
			StringBuilder sb = new StringBuilder();
			
			if ( item.getTrans_type().equals("coupon") ) {
				sb.append("代金卷");
			} else {
				sb.append("支付宝 ");
				
				// 账户名只显示首字符, 域名部分保留
				String[] splits = item.getAlipay_passport().split("@");
				
				if ( splits[0].length() > 1 ) {
					sb.append(splits[0].charAt(0) + "***");
				} else if ( splits[0].length() == 1 ) {
					sb.append(splits[0].charAt(0));
				}
				
				if ( splits.length > 1 ) {
					sb.append("@");
				
					// Every part after the first is appended with no separator. So an account with
					// several @ signs, such as x@y@z, shows as x@yz.
					for ( int i = 1 ; i < splits.length ; i++ ) {
						sb.append( splits[i]);
					}
				}
			}
			
			// Only the exact string "1" marks a finished payout; any other value shows it as still
			// in progress.
			if ( item.getIs_done().equals("1") ) {
				sb.append(" (完毕)");
			} else {
				sb.append(" (处理中)");
			}
			
			return sb.toString();
		}

		public class ViewHolder {
			TextView dateText;
			TextView moneyText;
			TextView detailText;
		}
	}
	
	/**
	 * Assigned in initViews and used by updateViews to trigger a redraw.
	 */
	public TransAdapter adapter;
	
	/**
	 * Submits one payout request with the type "coupon" or "alipay" and an account (empty for
	 * coupons). A progress dialog covers the screen until the server replies.
	 */
	public class WithdrawTask extends AsyncTask<Void, Void, Void> {
		
		String type = "";
		String account = "";
		
		BaseContent result;
		private ProgressDialog progressDialog = null;
		
		WithdrawTask(String type, String account) {
			
			this.type = type;
			this.account = account;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			result = ApiClient.applyTuiGuangFee(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(), type, account);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = DialogUtils.createProgressDialog(TuiGuangQueryActivity.this, "提交中...");
			// Not cancelable, so the user cannot dismiss it while the request is in flight.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		protected void onPostExecute(Void unused) {
			
			super.onPostExecute(unused);
			
			// The progress dialog is closed before the result is checked, so both outcomes leave
			// the screen usable.
			progressDialog.cancel();
			
			// A successful submission shows the confirmation dialog. The summary on screen is not
			// reloaded here.
			if (UiUtils.checkResult(result, TuiGuangQueryActivity.this, false)) {
				
				showCouponSuccessDialog();
				
			} else {
				UiUtils.showToast("操作失败", 10);
			}
		}
	}

	@Override
	public void onRefresh(boolean isFirst) {
		
	}
}
