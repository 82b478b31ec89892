package com.fsck.k9.search;

/**
 * Stand-in for the mail library's condition tree (com.fsck.k9.search.ConditionsTreeNode): a leaf
 * holds one condition, an inner node joins two subtrees with AND or OR. Only the members the app
 * calls.
 */
public class ConditionsTreeNode implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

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

	/** Whether a mail in folder, from, to and cc the given addresses matches this tree. */
	public boolean matches(String folder, String from, String to, String cc) {
		if (operator == Operator.AND) {
			return left.matches(folder, from, to, cc) && right.matches(folder, from, to, cc);
		}
		if (operator == Operator.OR) {
			return left.matches(folder, from, to, cc) || right.matches(folder, from, to, cc);
		}
		String field = condition.field == SearchSpecification.SearchField.FOLDER ? folder
				: condition.field == SearchSpecification.SearchField.SENDER ? from
				: condition.field == SearchSpecification.SearchField.TO ? to : cc;
		field = field == null ? "" : field.toLowerCase();
		String value = condition.value == null ? "" : condition.value.toLowerCase();
		return condition.attribute == SearchSpecification.Attribute.EQUALS ? field.equals(value) : field.contains(value);
	}
}
