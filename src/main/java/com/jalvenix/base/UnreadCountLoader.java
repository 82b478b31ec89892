package com.jalvenix.base;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.RefreshFileIdResultContent;
import com.jalvenix.request.RequestListener;
import com.jalvenix.service.DataService;

/**
 * Loads the signed-in user's count of done tasks (through UserDetailLoader), the home counter
 * that opens the done list; it is kept in DataService and handed to the callback. A failed load
 * calls nothing.
 */
public class UnreadCountLoader {

	public interface Callback {
		void onLoaded(int count);
	}

	private final Callback callback;

	public UnreadCountLoader(Callback callback) {
		this.callback = callback;
	}

	public void execute() {
		UserDetailLoader loader = new UserDetailLoader();
		loader.setListener(new RequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(BaseContent result) {
				if (result instanceof RefreshFileIdResultContent && UiUtils.checkResult(result, null, false)) {
					int count = UiUtils.parseInt(((RefreshFileIdResultContent) result).getData(), 0);
					DataService.getInstance().setDoneCount(count);
					if (callback != null) {
						callback.onLoaded(count);
					}
				}
			}
		});
		loader.execute();
	}
}
