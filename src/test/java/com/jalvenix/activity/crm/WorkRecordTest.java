package com.jalvenix.activity.crm;

import static com.jalvenix.activity.crm.CrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.gardatra.groups.R;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GroupsServer;

/** Issue 7, job 5: a work record's detail: like, comment, delete. */
@RunWith(RobolectricTestRunner.class)
public class WorkRecordTest {
	private GroupsServer server;

	@Before
	public void start() throws Exception {
		server = CrmTestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void likeCommentDelete() throws Exception {
		UserProfile me = CrmTestSupport.signIn(server, "13700000061", "张三", null);
		String customer = ApiClient.updateCustomers(me.getId(), me.getToken(), "[{\"name\":\"王五\"}]").getData().get(0).getId();
		String id = ApiClient.submitRecord(me.getId(), me.getToken(), "", customer, "拜访了客户", "[]", "公司", "116.3", "39.9").getData().getId();
		CrmTestSupport.use(me);
		CrmWorkRecordDetailActivity detail = Robolectric.buildActivity(CrmWorkRecordDetailActivity.class,
				new Intent().putExtra("INTENT_RECORD_ID_KEY", id)).setup().get();
		TextView content = (TextView) detail.findViewById(R.id.record_content);
		waitFor(() -> content.getText().toString().contains("拜访了客户"));
		detail.findViewById(R.id.record_zan_btn).performClick();
		waitFor(() -> server.table("crm_records").get(id).getJSONArray("evaluations").contains(me.getId()));

		detail.findViewById(R.id.record_comment_btn).performClick();
		((EditText) detail.findViewById(R.id.comment_edit)).setText("不错");
		detail.findViewById(R.id.comment_send_btn).performClick();
		waitFor(() -> server.rows("comments").size() == 1);
		assertEquals("workrecord_" + id, server.rows("comments").get(0).getString("identify_id"));
		detail.findViewById(R.id.comment_close_btn).performClick();

		detail.findViewById(R.id.groups_titlebar_right_btn).performClick();
		CrmTestSupport.pickMenu("删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> detail.isFinishing());
		assertEquals(57, Shadows.shadowOf(detail).getResultCode());
		assertEquals(0, server.rows("crm_records").size());
	}
}
