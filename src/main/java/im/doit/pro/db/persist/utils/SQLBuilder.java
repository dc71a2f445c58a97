/*
 * Accumulates a SQL WHERE-clause string in one StringBuilder. Every method appends a fragment and
 * returns this, so calls chain in the order the text should read: column name, then operator and
 * value, then and/or for the next term. Numeric values are written as-is, while most string values
 * are wrapped in single quotes after quote() doubles any embedded quotes. No space is added
 * between a column and its operator, and nested builders are inserted without parentheses.
 */
package im.doit.pro.db.persist.utils;

public class SQLBuilder {
	/**
	 * done() hands out this very object, so edits made through it change this builder.
	 */
	private StringBuilder sb = new StringBuilder();
	public static final String IN = " in";
	public static final String NIN = " not in";
	public static final String NULL = " IS NULL ";
	public static final String NOT_NULL = " IS NOT NULL ";
	public static final String OR = " OR ";
	public static final String AND = " AND ";
	public static final String EQ = "=";
	public static final String NEQ = "!=";
	public static final String GT = ">";
	public static final String GTE = ">=";
	public static final String LT = "<";
	public static final String LTE = "<=";
	public static final String LIKE = " LIKE ";
	public static final String LOWER = "LOWER";
	public static final String LEFT_PARENTHESIS = "(";
	public static final String RIGHT_PARENTHESIS = ")";
	public static final String SINGLE_QUOTES = "'";
	public static final String PERCENSIGN = "%";

	public SQLBuilder() {
	}

	public SQLBuilder(String str) {
		sb.append(str);
	}

	public SQLBuilder append(String str) {
		sb.append(str);
		return this;
	}

	/**
	 * Copies the other builder's current text, so later changes to it are not reflected here.
	 */
	public SQLBuilder append(SQLBuilder builder) {
		sb.append(builder.done());
		return this;
	}

	public SQLBuilder and(String str) {
		sb.append(AND).append(str);
		return this;
	}

	public SQLBuilder and(SQLBuilder builder) {
		sb.append(AND).append(builder.done());
		return this;
	}

	/**
	 * Writes np verbatim inside parentheses, so its values must already be quoted and
	 * comma-separated; in("'a','b'") gives " in('a','b')".
	 */
	public SQLBuilder in(String np) {
		sb.append(IN).append(LEFT_PARENTHESIS).append(np).append(RIGHT_PARENTHESIS);
		return this;
	}

	public SQLBuilder nin(String np) {
		sb.append(NIN).append(LEFT_PARENTHESIS).append(np).append(RIGHT_PARENTHESIS);
		return this;
	}

	public SQLBuilder isNull() {
		sb.append(NULL);
		return this;
	}
	
	public SQLBuilder isNull(String column) {
		sb.append(column).append(NULL);
		return this;
	}

	public SQLBuilder isNotNull() {
		sb.append(NOT_NULL);
		return this;
	}

	public SQLBuilder isNotNull(String column) {
		sb.append(column).append(NOT_NULL);
		return this;
	}

	/**
	 * Appends a quoted literal value after OR, not a column name: or("x") gives " OR 'x'".
	 */
	public SQLBuilder or(String str) {
		sb.append(OR).append(SINGLE_QUOTES).append(quote(str)).append(SINGLE_QUOTES);
		return this;
	}

	public SQLBuilder or(SQLBuilder builder) {
		sb.append(OR).append(builder.done());
		return this;
	}

	public SQLBuilder eq(int num) {
		sb.append(EQ).append(num);
		return this;
	}
	
	public SQLBuilder eq(long num) {
		sb.append(EQ).append(num);
		return this;
	}
	
	public SQLBuilder eq(String str) {
		sb.append(EQ).append(SINGLE_QUOTES).append(quote(str)).append(SINGLE_QUOTES);
		return this;
	}

	/**
	 * Appends str verbatim, with no quotes or escaping; eqWithArgs("?") gives "=?".
	 */
	public SQLBuilder eqWithArgs(String str) {
		sb.append(EQ).append(str);
		return this;
	}

	public SQLBuilder neq(String str) {
		sb.append(NEQ).append(SINGLE_QUOTES).append(quote(str)).append(SINGLE_QUOTES);
		return this;
	}

	public SQLBuilder gt(String str) {
		sb.append(GT).append(SINGLE_QUOTES).append(quote(str)).append(SINGLE_QUOTES);
		return this;
	}

	public SQLBuilder gt(int num) {
		sb.append(GT).append(num);
		return this;
	}

    public SQLBuilder gt(long num) {
        sb.append(GT).append(num);
        return this;
    }

	public SQLBuilder gte(String str) {
		sb.append(GTE).append(SINGLE_QUOTES).append(quote(str)).append(SINGLE_QUOTES);
		return this;
	}

	public SQLBuilder gte(int num) {
		sb.append(GTE).append(num);
		return this;
	}

    public SQLBuilder gte(long num) {
        sb.append(GTE).append(num);
        return this;
    }

	public SQLBuilder lt(String str) {
		sb.append(LT).append(SINGLE_QUOTES).append(quote(str)).append(SINGLE_QUOTES);
		return this;
	}
	
	public SQLBuilder lt(int num) {
		sb.append(LT).append(num);
		return this;
	}

	public SQLBuilder lte(String str) {
		sb.append(LTE).append(SINGLE_QUOTES).append(quote(str)).append(SINGLE_QUOTES);
		return this;
	}
	
	public SQLBuilder lte(int num) {
		sb.append(LTE).append(num);
		return this;
	}

    public SQLBuilder lte(long num) {
        sb.append(LTE).append(num);
        return this;
    }

	// The pattern is bound later as a query argument.
	public SQLBuilder like(String column) {
		sb.append(LOWER).append(LEFT_PARENTHESIS).append(column).append(RIGHT_PARENTHESIS)
		.append(LIKE)
		.append("?");
		return this;
	}
	
	/**
	 * Wraps the escaped value in % on both sides inside quotes, and the value itself is not
	 * lowercased. like("title","It's") gives "LOWER(title) LIKE '%It''s%'".
	 */
	public SQLBuilder like(String column, String value) {
		sb.append(LOWER).append(LEFT_PARENTHESIS).append(column).append(RIGHT_PARENTHESIS)
		.append(LIKE)
		.append(SINGLE_QUOTES)
		.append(PERCENSIGN)
		.append(quote(value))
		.append(PERCENSIGN)
		.append(SINGLE_QUOTES);
		return this;
	}

	/**
	 * Doubling a single quote is the SQL way to write one inside a string literal, so "it's"
	 * becomes "it''s" and stays inside one literal. Null passes through unchanged.
	 */
	private static String quote(String str) {
		return str == null ? null : str.replace(SINGLE_QUOTES, SINGLE_QUOTES + SINGLE_QUOTES);
	}
	
	public StringBuilder done() {
		return sb;
	}
	
	/**
	 * Returns a snapshot of the text built so far; later appends do not change the returned
	 * string.
	 */
	@Override
	public String toString() {
		return sb.toString();
	}
}
