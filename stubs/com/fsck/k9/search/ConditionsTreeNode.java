package com.fsck.k9.search;

/**
 * Stand-in for the mail library's condition tree (com.fsck.k9.search.ConditionsTreeNode): a leaf
 * holds one condition, an inner node joins two subtrees with AND or OR. Only the members the app
 * calls.
 */
public class ConditionsTreeNode {
	public enum Operator {
		AND, OR, CONDITION
	}

	public final Operator operator;
	public final SearchSpecification.SearchCondition condition;
	public ConditionsTreeNode left;
	public ConditionsTreeNode right;

	public ConditionsTreeNode(SearchSpecification.SearchCondition condition) {
		this.operator = Operator.CONDITION;
		this.condition = condition;
	}

	private ConditionsTreeNode(Operator operator, ConditionsTreeNode left, ConditionsTreeNode right) {
		this.operator = operator;
		this.condition = null;
		this.left = left;
		this.right = right;
	}

	/** This tree AND node (and). */
	public ConditionsTreeNode a(ConditionsTreeNode node) throws Exception {
		return new ConditionsTreeNode(Operator.AND, this, node);
	}

	/** This tree OR condition (or). */
	public ConditionsTreeNode b(SearchSpecification.SearchCondition condition) {
		return new ConditionsTreeNode(Operator.OR, this, new ConditionsTreeNode(condition));
	}
}
