package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.net.ApiClient;
import com.jalvenix.request.BaseRequestTask;
import com.jalvenix.request.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The company's CRM option lists, loaded from the server once per user and kept: the customer
 * statuses (CUSTOMER_STATUS: an ArrayList of the names) and the sale phases (SALE_STEP: an
 * ArrayList of SaleStepContent.SaleStep). The callback hears the list on the main thread, or false
 * and null when the load failed.
 */
public class CrmConfigCache {

	public static final String CUSTOMER_STATUS = "customer_status";
	public static final String CUSTOMER_STATUS_TYPE = CUSTOMER_STATUS;
	public static final String SALE_STEP = "sale_step";
	public static final String TYPE_SALE_STEP = SALE_STEP;

	/** Callers override the one of the two names they use. */
	public interface Callback {
		default void onResult(boolean success, Object data) {
		}

		default void onLoaded(boolean success, Object data) {
		}
	}

	public interface LoadCallback extends Callback {
	}

	private static final HashMap<String, ArrayList<?>> cache = new HashMap<String, ArrayList<?>>();

	public static void load(final String type, final Callback callback) {
		final com.jalvenix.content.UserProfile profile = com.jalvenix.base.UserSession.getUserProfile();
		final String key = (profile == null ? "" : profile.getId()) + ":" + type;
		ArrayList<?> cached;
		synchronized (cache) {
			cached = cache.get(key);
		}
		if (cached != null) {
			deliver(callback, true, new ArrayList<Object>(cached));
			return;
		}
		BaseRequestTask task = new BaseRequestTask() {
			@Override
			protected BaseContent request() {
				if (profile == null) {
					return null;
				}
				return ApiClient.getCrmConfig(profile.getId(), profile.getToken(), type);
			}
		};
		task.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent content) {
				if (content == null || !content.isSuccess() || ((SaleStepContent) content).getData() == null) {
					deliver(callback, false, null);
					return;
				}
				ArrayList<?> list;
				if (type.equals(CUSTOMER_STATUS)) {
					ArrayList<String> names = new ArrayList<String>();
					for (SaleStepContent.SaleStep step : ((SaleStepContent) content).getData()) {
						names.add(step.getKey());
					}
					list = names;
				} else {
					list = ((SaleStepContent) content).getData();
				}
				synchronized (cache) {
					cache.put(key, list);
				}
				deliver(callback, true, new ArrayList<Object>(list));
			}
		});
		task.execute();
	}

	private static void deliver(Callback callback, boolean success, Object data) {
		if (callback != null) {
			callback.onResult(success, data);
			callback.onLoaded(success, data);
		}
	}
}
