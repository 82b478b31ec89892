package com.jalvenix.base;

/**
 * Evaluates the arithmetic of auto-computed form fields (table apps): numbers, + - * /,
 * parentheses and unary minus, in the way a script engine would. init() readies the shared
 * evaluator at start.
 */
public class JSAutoCompute {
	private static JSAutoCompute instance;

	private String text;
	private int pos;

	public static synchronized void init() {
		if (instance == null) {
			instance = new JSAutoCompute();
		}
	}

	/** The value of expression; NaN when it is not valid arithmetic. */
	public static synchronized double compute(String expression) {
		init();
		return instance.evaluate(expression);
	}

	private double evaluate(String expression) {
		if (expression == null) {
			return Double.NaN;
		}
		text = expression.replace(" ", "");
		pos = 0;
		try {
			double value = sum();
			return pos == text.length() ? value : Double.NaN;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private double sum() {
		double value = product();
		while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
			char op = text.charAt(pos++);
			double right = product();
			value = op == '+' ? value + right : value - right;
		}
		return value;
	}

	private double product() {
		double value = factor();
		while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
			char op = text.charAt(pos++);
			double right = factor();
			value = op == '*' ? value * right : value / right;
		}
		return value;
	}

	private double factor() {
		if (pos < text.length() && text.charAt(pos) == '-') {
			pos++;
			return -factor();
		}
		if (pos < text.length() && text.charAt(pos) == '(') {
			pos++;
			double value = sum();
			if (pos >= text.length() || text.charAt(pos) != ')') {
				throw new NumberFormatException("missing )");
			}
			pos++;
			return value;
		}
		int start = pos;
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
			pos++;
		}
		return Double.parseDouble(text.substring(start, pos));
	}
}
