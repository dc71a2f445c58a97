/*
 * Builds SQL WHERE-clause fragments for project queries. Most filters start from notDead(), which
 * requires the deleted, archived, trashed and completed flags to be 0, then append AND conditions
 * on start_at, status, context or goal. Others spell out their own flag set. getFilterClause turns
 * a Filter into a clause by running the private parse helpers in turn on one shared SQLBuilder,
 * and each helper adds terms only for filter fields that are set.
 */
package im.doit.pro.db.persist.utils;

import im.doit.pro.model.Filter;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ProjectDaoHelper {

    public SQLBuilder notDead() {
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        sb.and("archived").eq(0);
        sb.and("trashed").eq(0);
        sb.and("completed").eq(0);
        return sb;
    }

    /**
     * Keeps live projects whose start_at lies between the start and end of tomorrow, both bounds
     * inclusive, compared as millisecond values.
     */
    public SQLBuilder tomorrow() {
        SQLBuilder sb = notDead();
        sb.and("start_at").gte(DateUtils.startOfTomorrowMills());
        sb.and("start_at").lte(DateUtils.endOfTomorrowMills());
        return sb;
    }

    public SQLBuilder scheduled() {
        // Adding two calendar days to the start of today gives the first moment of the day after
        // tomorrow, and any start_at at or after it matches.
        Calendar next = DateUtils.startOfToday();
        next.add(Calendar.DATE, 2);
        SQLBuilder sb = notDead();
        sb.and("start_at").gte(next.getTimeInMillis());
        return sb;
    }

    public SQLBuilder someday() {
        SQLBuilder sb = notDead();
        sb.and("status").eq("inactive");
        // Unlike tomorrow() and scheduled(), this matches only rows whose start_at is exactly 0.
        sb.and("start_at").eq(0);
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
     * Checks only the deleted flag and status, so archived, trashed or completed projects with
     * inactive status also match.
     */
    public SQLBuilder inactive() {
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        sb.and("status").eq("inactive");
        return sb;
    }

    public SQLBuilder byTaskContext(String context) {
        SQLBuilder sb = notDead();
        sb.and("context").eq(context);
        return sb;
    }

    public SQLBuilder notDeadByGoal(String goalId) {
        SQLBuilder sb = notDead();
        sb.and("goal").eq(goalId);
        return sb;
    }

    /**
     * Unlike notDeadByGoal, this leaves completed unconstrained, so both open and completed
     * projects of the goal match.
     */
    public SQLBuilder byGoal(String goalId) {
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        sb.and("archived").eq(0);
        sb.and("trashed").eq(0);
        sb.and("goal").eq(goalId);
        return sb;
    }

    public SQLBuilder completedByGoal(String goalId) {
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        sb.and("archived").eq(0);
        sb.and("trashed").eq(0);
        sb.and("completed").gt(0);
        sb.and("goal").eq(goalId);
        return sb;
    }

    public SQLBuilder trashedByGoal(String goalId) {
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        sb.and("archived").eq(0);
        sb.and("trashed").gt(0);
        sb.and("goal").eq(goalId);
        return sb;
    }

    /**
     * Returns null instead of a clause when the filter sets priorities, projects, tags, senders or
     * assignTo, so callers must check the result; filter itself must be non-null. Otherwise the
     * base requires deleted, archived and trashed to be 0 and status inactive, and completed is
     * constrained only when the filter has a status.
     */
    public SQLBuilder getFilterClause(Filter filter) {
        if (CollectionUtils.isNotEmpty(filter.getPriorities())
                || CollectionUtils.isNotEmpty(filter.getProjects())
                || filter.getSenders() != null
                || filter.getAssignTo() != null
                || CollectionUtils.isNotEmpty(filter.getTags())) return null;

        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0)
                .and("archived").eq(0)
                .and("trashed").eq(0);
        sb.and("status").eq("inactive");
        // Each helper appends its own AND terms to sb, so the call order changes only the order of
        // the text, not the rows selected.
        parseCustomFilterWithStatus(filter, sb);
        parseCustomFilterStart(filter, sb);
        parseCustomFilterEnd(filter, sb);
        parseCustomFilterContexts(filter, sb);
        return sb;
    }

    public String getSearchByKeyClause(String[] keys) {
        if (keys == null ) {
            throw new RuntimeException("getSearchByKeyClause keys and values invalid.");
        }
        SQLBuilder sb = new SQLBuilder();
        sb.append("deleted").eq(0);
        int length = keys.length;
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

    /**
     * The same filter string supplies both bounds through getBoxStartAt and getBoxEndAt, giving an
     * inclusive start_at range; a null or empty value leaves sb unchanged.
     */
    private void parseCustomFilterStart(Filter filter, SQLBuilder sb){
        if (StringUtils.isNotEmpty(filter.getStartAt())) {
            String value = filter.getStartAt();
            long gte = DateUtils.getBoxStartAt(value).getTimeInMillis();
            long lte = DateUtils.getBoxEndAt(value).getTimeInMillis();
            sb.and("start_at").gte(gte);
            sb.and("start_at").lte(lte);
        }
    }

    private void parseCustomFilterEnd(Filter filter, SQLBuilder sb){
        if (StringUtils.isNotEmpty(filter.getEndAt())) {
            String value = filter.getEndAt();
            long gte = DateUtils.getBoxStartAt(value).getTimeInMillis();
            long lte = DateUtils.getBoxEndAt(value).getTimeInMillis();
            sb.and("end_at").gte(gte);
            sb.and("end_at").lte(lte);
        }
    }

    /**
     * The value "completed" selects completed>0, any other non-null status selects completed=0,
     * and null adds nothing.
     */
    private void parseCustomFilterWithStatus(Filter filter, SQLBuilder sb) {
        if (filter.getStatus() != null) {
            if ("completed".equals(filter.getStatus())) {
                sb.and("completed").gt(0);
            } else {
                sb.and("completed").eq(0);
            }
        }
    }

    private void parseCustomFilterContexts(Filter filter, SQLBuilder sb) {
        if (CollectionUtils.isNotEmpty(filter.getContexts())) {
            ArrayList<String> contexts = filter.getContexts();
            // A single entry becomes context IS NULL when it is null, otherwise context='x', with
            // eq doubling quotes. An empty string here still yields context=''.
            if (contexts.size() == 1) {
                String context = contexts.get(0);
                if (context == null) {
                    sb.and("context").isNull();
                } else {
                    sb.and("context").eq(context);
                }
            } else if (contexts.size()>1) {
                // Builds a comma-separated list of quoted names with inner single quotes doubled,
                // skipping null and empty entries; duplicates are kept.
                StringBuilder sbc = new StringBuilder();
                for (String context : contexts) {
                    if (StringUtils.isNotEmpty(context)) {
                        sbc.append(SQLBuilder.SINGLE_QUOTES)
                                .append(context.replace(SQLBuilder.SINGLE_QUOTES,
                                        SQLBuilder.SINGLE_QUOTES + SQLBuilder.SINGLE_QUOTES))
                                .append(SQLBuilder.SINGLE_QUOTES).append(",");
                    }
                }
                String str = sbc.toString();
                // When every entry was null or empty, an IS NULL test is added only if a null was
                // present; otherwise no context condition is added.
                if (str.isEmpty()) {
                    if (contexts.contains(null)) {
                        sb.and("context").isNull();
                    }
                    return;
                }
                // Drops the trailing comma. For ["home", null, "o'fice"] the appended text is "
                // AND (context in('home','o''fice') OR context IS NULL )".
                str = str.substring(0, str.length() -1);
                // (context in (...) [OR context IS NULL])
                sb.and(SQLBuilder.LEFT_PARENTHESIS)
                        .append("context")
                        .in(str);
                if (contexts.contains(null)) {
                    sb.append(SQLBuilder.OR).append("context").isNull();
                }
                sb.append(SQLBuilder.RIGHT_PARENTHESIS);
            }
        }
    }
}
