package com.fsck.k9.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mail library's saved search (com.fsck.k9.search.LocalSearch): a name, the
 * accounts searched and the condition tree. Only the members the app calls.
 */
public class LocalSearch implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<String> accountUuids = new ArrayList<String>();
	private ConditionsTreeNode conditions;

	public LocalSearch(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Searches the account uuid too (addAccountUuid). */
	public void b(String uuid) {
		accountUuids.add(uuid);
	}

	/** ANDs node onto the conditions (and). */
	public void a(ConditionsTreeNode node) throws Exception {
		conditions = conditions == null ? node : conditions.a(node);
	}

	/** Limits the search to the folder (addAllowedFolder). */
	public void d(String folder) {
		ConditionsTreeNode node = new ConditionsTreeNode(new SearchSpecification.SearchCondition(
				SearchSpecification.SearchField.FOLDER, SearchSpecification.Attribute.EQUALS, folder));
		try {
			a(node);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public List<String> getAccountUuids() {
		return accountUuids;
	}

	public ConditionsTreeNode getConditions() {
		return conditions;
	}
}
