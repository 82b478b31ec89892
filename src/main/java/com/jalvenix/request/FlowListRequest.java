package com.jalvenix.request;

/**
 * Loads one page (of size rows) of a custom flow app's records of one list type.
 */
public class FlowListRequest extends FourValueRequestTask {

	public FlowListRequest(String appId, String listType, int page, int size) {
		super(appId, listType, "" + page, "" + size);
	}
}
