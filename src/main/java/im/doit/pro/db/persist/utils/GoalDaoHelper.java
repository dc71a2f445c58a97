/*
 * Builds SQL WHERE-clause fragments for goal queries with SQLBuilder. Each filter starts from
 * deleted=0, adds AND conditions on the archived, trashed and completed flags, and returns the
 * builder so callers can append more terms.
 */
package im.doit.pro.db.persist.utils;

public class GoalDaoHelper {

    public SQLBuilder notDead() {
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        sb.and("archived").eq(0);
        sb.and("trashed").eq(0);
        sb.and("completed").eq(0);
        return sb;
    }

    public SQLBuilder completed() {
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        sb.and("archived").eq(0);
        sb.and("trashed").eq(0);
        sb.and("completed").gt(0);
        return sb;
    }

    public SQLBuilder trash() {
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        sb.and("archived").eq(0);
        sb.and("trashed").gt(0);
        return sb;
    }

    /**
     * Each key goes into its own LOWER(key) LIKE ? term, joined by OR, so the caller binds one
     * pattern argument per key. For {"name","note"} the result is deleted=0 AND (LOWER(name) LIKE
     * ? OR LOWER(note) LIKE ?).
     */
    public String getSearchByKeyClause(String[] keys) {
        if (keys == null ) {
            throw new RuntimeException("getSearchByKeyClause keys and values invalid.");
        }
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        int length = keys.length;
        // An empty array skips the group and yields just deleted=0.
        if (length > 0) {
            sb.append(SQLBuilder.AND);
            sb.append(SQLBuilder.LEFT_PARENTHESIS);
            for (int i=0; i<length-1; i++) {
                sb.like(keys[i]).append(SQLBuilder.OR);
            }
            sb.like(keys[length-1]);
            sb.append(SQLBuilder.RIGHT_PARENTHESIS);
        }
        String clause = sb.toString();
        return clause;
    }
}
