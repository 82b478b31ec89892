/*
 * Joins two string lists with "|" and sends them with key and name; no session credentials are
 * sent.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.ApiClient;

import java.util.ArrayList;

public class JoinListsRequestTask extends BaseRequestTask {

	private String key = "";
	private String name = "";
	private ArrayList<String> first;
	private ArrayList<String> second;

	public JoinListsRequestTask(String key, String name, ArrayList<String> first, ArrayList<String> second) {
		this.key = key;
		this.name = name;
		this.first = first;
		this.second = second;
	}

	@Override
	protected BaseContent request() {
		// For example, ["a","b","c"] becomes "a|b|c", a single item gets no separator, and a null
		// or empty list becomes "".
		StringBuilder firstString = new StringBuilder();
		if (first != null) {
			for (int i = 0; i < first.size(); i++) {
				firstString.append(first.get(i));
				// The separator goes only between items, so the string never ends with "|".
				if (i != first.size() - 1) {
					firstString.append("|");
				}
			}
		}
		StringBuilder secondString = new StringBuilder();
		if (second != null) {
			for (int i = 0; i < second.size(); i++) {
				secondString.append(second.get(i));
				if (i != second.size() - 1) {
					secondString.append("|");
				}
			}
		}
		return ApiClient.requestJoinedLists(key, name, firstString.toString(), secondString.toString());
	}

}
