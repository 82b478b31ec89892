package com.jalvenix.activity;

import com.jalvenix.content.ExcelAppModuleContent;

import java.util.HashMap;

/**
 * What the creation of custom flow records shares: the records being filled, by key. A record
 * form (CreateExcelActivity) starts and ends with an empty cache.
 */
public class CreateCustomFlowActivity {
	public static HashMap<String, ExcelAppModuleContent> flowCache = new HashMap<String, ExcelAppModuleContent>();
}
