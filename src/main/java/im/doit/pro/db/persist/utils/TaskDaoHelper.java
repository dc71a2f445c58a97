/*
 * Builds SQL WHERE-clause fragments for task queries as chained SQLBuilder conditions, most of
 * them starting from notDead(), which requires deleted, hidden, archived, trashed and completed
 * all to be zero. View methods such as inbox, today, waiting, next and someday add an attribute
 * match, and the dated views add start_at or end_at bounds in epoch milliseconds taken from
 * DateUtils. Project, context and goal variants add an equality on that column. getFilterClause
 * turns a Filter into one clause by running private parsers in a fixed order that all append to
 * the same builder. Each SQLBuilder-returning method makes a new builder per call, so callers can
 * append further conditions to a result without affecting other calls.
 */
package im.doit.pro.db.persist.utils;

import im.doit.pro.model.Contact;
import im.doit.pro.model.Filter;
import im.doit.pro.model.enums.Attribute;
import im.doit.pro.utils.CollectionUtils;
import im.doit.pro.utils.DateUtils;
import im.doit.pro.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskDaoHelper {

    /**
     * Returns finished SQL text rather than a builder: open tasks whose reminders column is not
     * NULL.
     */
    public String getAllHaveReminderTasks() {
        return notDead().and("reminders").isNotNull().toString();
    }

    /**
     * When StringUtils.isEmpty reports repeatNo empty, the clause matches rows whose repeat_no IS
     * NULL instead of comparing against the empty value.
     */
    public SQLBuilder uuidAndRepeatNoClause(String uuid, String repeatNo) {
        SQLBuilder b = new SQLBuilder();
        b.append("uuid").eq(uuid);
        if(StringUtils.isEmpty(repeatNo)) {
            b.and("repeat_no").isNull();
        } else {
            b.and("repeat_no").eq(repeatNo);
        }
        return b;
    }

    public SQLBuilder fromSubTask(String fromSubTaskUuid) {
        SQLBuilder b = new SQLBuilder();
        b.append("from_subtask").eq(fromSubTaskUuid);
        return b;
    }

    public SQLBuilder inbox() {
        return notDead().and("attribute").eq(Attribute.inbox.toString());
    }

    /**
     * 不包含重复任务
     */
    public SQLBuilder notCompletedByStartAt(Calendar date) {
        // The instant from date is used as given, not rounded to a day boundary, so start_at is
        // compared inclusively against that exact millisecond.
        return notDead().and(notRepeater()).and("attribute").eq(Attribute.plan.toString()).and("start_at").lte(date.getTimeInMillis());
    }

    /**
     * Has the same conditions as notCompletedByStartAt with the end of today as the bound, so plan
     * tasks that started earlier and are still open also count as today.
     */
    public SQLBuilder today() {
        return notDead().and(notRepeater()).and("attribute").eq(Attribute.plan.toString())
                .and("start_at").lte(DateUtils.endOfTodayMills());
    }

    public SQLBuilder todayOverdue() {
        // The end_at > 0 test keeps rows whose end_at is zero out of the overdue list. Only tasks
        // that have a positive end_at at or before the end of today remain.
        return today().and("end_at").gt(0).and("end_at").lte(DateUtils.endOfTodayMills());
    }

    public SQLBuilder waiting() {
        return notDead().and("attribute").eq(Attribute.waiting.toString());
    }

    public SQLBuilder waitingOverdue() {
        return waiting().and("end_at").gt(0).and("end_at").lte(DateUtils.endOfTodayMills());
    }

    public SQLBuilder next() {
        return notDead().and("attribute").eq(Attribute.next.toString());
    }

    public SQLBuilder tomorrow() {
        // Both tomorrow bounds are inclusive, covering the whole of the next calendar day.
        return notDead().and(notRepeater()).and("attribute").eq(Attribute.plan.toString())
                .and("start_at").gte(DateUtils.startOfTomorrowMills())
                .and("start_at").lte(DateUtils.endOfTomorrowMills());
    }

    public SQLBuilder scheduled() {
        // Start of today plus two days is the start of the day after tomorrow. For example, Monday
        // gives Wednesday 00:00, so the start_at ranges of today() and tomorrow() are left out.
        Calendar c = DateUtils.startOfToday();
        c.add(Calendar.DATE, 2);
        // The explicit AND and the parentheses keep the OR inside the group. Because AND binds
        // tighter than OR in SQL, dropping them would let any repeater row match without the
        // notDead and attribute conditions. Repeating plan tasks match here whatever their
        // start_at.
        return notDead().and("attribute").eq(Attribute.plan.toString())
                .append(" AND ")
                .append("(").append("start_at").gte(c.getTimeInMillis()).or(repeater()).append(")");
    }

    public SQLBuilder someday() {
        return notDead().and("attribute").eq(Attribute.noplan.toString());
    }

    /**
     * Same flags as notDead() except that completed must be greater than zero.
     */
    public SQLBuilder completed() {
        SQLBuilder b = new SQLBuilder();
        b.append("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("trashed").eq(0);
        b.and("completed").gt(0);
        return b;
    }

    /**
     * Has no completed condition, so both finished and open trashed tasks match.
     */
    public SQLBuilder trash() {
        SQLBuilder b = new SQLBuilder();
        b.append("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("trashed").gt(0);
        return b;
    }

    /**
     * Base of most views. Each of the five flags must be exactly 0 for a task to count as live and
     * open.
     */
    public SQLBuilder notDead() {
        SQLBuilder b = new SQLBuilder();
        b.append("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("trashed").eq(0);
        b.and("completed").eq(0);
        return b;
    }

    public SQLBuilder notRepeater() {
        SQLBuilder b = new SQLBuilder();
        b.append("repeater").isNull();
        return b;
    }

    public SQLBuilder repeater() {
        SQLBuilder b = new SQLBuilder();
        b.append("repeater").isNotNull();
        return b;
    }

    //======================Protocol By Project ==========================//

    public SQLBuilder allByProject(String projectUuid) {
        // Has no status flags at all, so deleted, hidden, archived and trashed rows of the project
        // all match.
        SQLBuilder b = new SQLBuilder();
        b.append("project").eq(projectUuid);
        return b;
    }

    public SQLBuilder notDeadByProject(String projectUuid) {
        SQLBuilder b = notDead();
        b.and("project").eq(projectUuid);
        return b;
    }

    /**
     * Excludes deleted, hidden, archived and trashed rows but keeps both completed and open tasks.
     */
    public SQLBuilder byProject(String projectUuid) {
        SQLBuilder b = allByProject(projectUuid);
        b.and("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("trashed").eq(0);
        return b;
    }

    public SQLBuilder completedByProject(String projectUuid) {
        SQLBuilder b = new SQLBuilder();
        b.append("project").eq(projectUuid);
        b.and("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("trashed").eq(0);
        b.and("completed").gt(0);
        return b;
    }

    public SQLBuilder trashedByProject(String projectUuid) {
        SQLBuilder b = new SQLBuilder();
        b.append("project").eq(projectUuid);
        b.and("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("trashed").gt(0);
        return b;
    }

    /**
     * Ends with the same set of conditions as notDeadByProject, only appended in a different
     * order.
     */
    public SQLBuilder notCompleteByProject(String projectUuid) {
        SQLBuilder b = byProject(projectUuid);
        b.and("completed").eq(0);
        return b;
    }
    //====================== protocol by context ==========================//

    public SQLBuilder byTaskContext(String contextUuid) {
        SQLBuilder b = notDead();
        b.and("context").eq(contextUuid);
        return b;
    }

    /**
     * Unlike byTaskContext, trashed and completed are not tested here, so trashed and completed
     * tasks of the context also match.
     */
    public SQLBuilder notArchiveNotDeleteByContext(String contextUuid) {
        SQLBuilder b = new SQLBuilder();
        b.append("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("context").eq(contextUuid);
        return b;
    }

    //====================== Protocol By goal ===========================//

    public SQLBuilder notDeadByGoal(String uuid) {
        SQLBuilder b = notDead();
        b.and("goal").eq(uuid);
        return b;
    }

    /**
     * Includes both completed and open tasks of the goal. completedByGoal and trashedByGoal narrow
     * this by completed > 0 or trashed > 0 instead.
     */
    public SQLBuilder byGoal(String uuid) {
        SQLBuilder b = new SQLBuilder();
        b.append("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("trashed").eq(0);
        b.and("goal").eq(uuid);
        return b;
    }

    public SQLBuilder completedByGoal(String uuid) {
        SQLBuilder b = new SQLBuilder();
        b.append("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("trashed").eq(0);
        b.and("completed").gt(0);
        b.and("goal").eq(uuid);
        return b;
    }

    public SQLBuilder trashedByGoal(String uuid) {
        SQLBuilder b = new SQLBuilder();
        b.append("deleted").eq(0);
        b.and("hidden").eq(0);
        b.and("archived").eq(0);
        b.and("trashed").gt(0);
        b.and("goal").eq(uuid);
        return b;
    }

    public SQLBuilder getFilterClause(Filter filter) {
        SQLBuilder builder = new SQLBuilder();
        // Only the four visibility flags are fixed here. Completion is left to the status parser,
        // which adds no completed condition when the filter's status is empty. Each parser that
        // runs appends one more AND condition, in the order called below.
        builder.append("deleted").eq(0)
                .and("hidden").eq(0)
                .and("archived").eq(0)
                .and("trashed").eq(0);
        // custom filter
        parseCustomFilterWithStatus(filter, builder);
        parseCustomFilterStart(filter, builder);
        parseCustomFilterEnd(filter, builder);
        parseCustomFilterPriority(filter, builder);
        parseCustomFilterContexts(filter, builder);
        parseCustomFilterProjects(filter, builder);
        parseCustomFilterForwardedBy(filter, builder);
        return builder;
    }

    /**
     * A null array throws. An empty array yields only the deleted and hidden conditions, without
     * the archived or trashed checks. For example, two keys give "... AND (like(k0) OR like(k1))":
     * the loop stops one short so the last like() gets no trailing OR.
     */
    public String getSearchByKeyClause(String[] searchKeys) {
        if (searchKeys == null) {
            throw new RuntimeException("getSearchByKeyClause keys and values invalid.");
        }
        SQLBuilder b = new SQLBuilder();
        b.append("deleted").eq(0).and("hidden").eq(0);
        int len = searchKeys.length;
        if(len > 0) {
            b.append(" AND ");
            b.append("(");
            for (int i = 0; i < len - 1; i++) {
                b.like(searchKeys[i]).append(" OR ");
            }
            b.like(searchKeys[len - 1]);
            b.append(")");
        }
        return b.toString();
    }

    public SQLBuilder byStartAt(Calendar today) {
        // Works on copies from DateUtils.copyDate, not on today itself, then widens them to the
        // start and end of that day for an inclusive start_at range.
        Calendar beginAt = DateUtils.copyDate(today);
        DateUtils.startOfDate(beginAt);
        Calendar endAt = DateUtils.copyDate(today);
        DateUtils.endOfDate(endAt);
        SQLBuilder b = notDead();
        b.and(notRepeater()).and("attribute").eq(Attribute.plan.toString())
                .and("start_at").gte(beginAt.getTimeInMillis())
                .and("start_at").lte(endAt.getTimeInMillis());
        return b;
    }

    public SQLBuilder bySender(Contact contact) {
        // contact must be non-null. Tasks are matched on sender equal to the contact's user id.
        SQLBuilder builder = notDead();
        builder.and("sender").eq(contact.getUserId());
        return builder;
    }


    private void parseCustomFilterEnd(Filter filter, SQLBuilder builder) {
        if (StringUtils.isNotEmpty(filter.getEndAt())) {
            String boxStartAt = filter.getEndAt();
            // The filter's end string is mapped by DateUtils to a start and end instant, and
            // end_at must fall inclusively between them.
            long boxStartMills = DateUtils.getBoxStartAt(boxStartAt).getTimeInMillis();
            long boxEndMills = DateUtils.getBoxEndAt(boxStartAt).getTimeInMillis();
            builder.and("end_at").gte(boxStartMills).and("end_at").lte(boxEndMills);
        }
    }

    private static void parseCustomFilterPriority(Filter filter, SQLBuilder builder) {
        if (CollectionUtils.isNotEmpty(filter.getPriorities())) {
            ArrayList<Integer> pris = filter.getPriorities();
            // One priority becomes an equality. Several become an IN list, e.g. [1, 3] builds
            // "1,3,", and the trailing comma is then cut.
            if (pris.size() == 1) {
                builder.and("priority").eq(pris.get(0).intValue());
            } else if (pris.size() > 1) {
                StringBuilder sb = new StringBuilder();
                for (Integer pri : pris) {
                    sb.append(pri.intValue());
                    sb.append(",");
                }
                String priorities = sb.toString();
                priorities = priorities.substring(0, priorities.length() - 1);
                builder.and("priority").in(priorities);
            }
        }
    }

    private static void parseCustomFilterContexts(Filter filter, SQLBuilder builder) {
        if (CollectionUtils.isNotEmpty(filter.getContexts())) {
            ArrayList<String> cons = filter.getContexts();
            // A single entry is matched directly, and a null entry becomes IS NULL rather than an
            // equality with null.
            if (cons.size() == 1) {
                String con = cons.get(0);
                // cons.get(0) 可能是 null
                if (con == null) {
                    builder.and("context").isNull();
                } else {
                    builder.and("context").eq(con);
                }
            } else if (cons.size() > 1) {
                StringBuilder sb = new StringBuilder();
                for (String cxt : cons) {
                    // Empty and null ids are skipped here. Null is handled afterwards as a
                    // separate IS NULL branch.
                    if (StringUtils.isNotEmpty(cxt)) {
                        sb.append("'");
                        sb.append(cxt.replace("'", "''"));
                        sb.append("',");
                    }
                }
                String newCons = sb.toString();
                // When every entry is null or empty, no IN list is built. A null entry still adds
                // context IS NULL, and a list of only empty strings adds no context condition at
                // all.
                if (newCons.isEmpty()) {
                    if (cons.contains(null)) {
                        builder.and("context").isNull();
                    }
                    return;
                }
                newCons = newCons.substring(0, newCons.length() - 1);
                // Only non-empty ids are quoted, with each single quote doubled, into a comma
                // list; e.g. ["a", null, "b'c"] gives 'a','b''c'. The trailing comma is cut first.
                builder.and("(").append("context").in(newCons);

                // The IS NULL alternative sits inside the parentheses opened by and("("), so the
                // OR only widens the context test. The ")" that follows closes that group and must
                // always be appended once the group is opened.
                if(cons.contains(null)) {
                    builder.append(" OR ").append("context").isNull();
                }
                builder.append(")");
            }
        }
    }

    private void parseCustomFilterProjects(Filter filter, SQLBuilder builder) {
        if (CollectionUtils.isNotEmpty(filter.getProjects())) {
            ArrayList<String> pros = filter.getProjects();
            // Mirrors the context parser: one entry gives an equality or IS NULL.
            if (pros.size() == 1) {
                String p = pros.get(0);
                if (p == null) {
                    builder.and("project").isNull();
                } else {
                    builder.and("project").eq(p);
                }
            } else if (pros.size() > 1) {
                StringBuilder sb = new StringBuilder();
                for (String pro : pros) {
                    if (StringUtils.isNotEmpty(pro)) {
                        sb.append("'");
                        sb.append(pro.replace("'", "''"));
                        sb.append("',");
                    }
                }
                String newPros = sb.toString();
                // With no usable project ids, either a lone project IS NULL is added or nothing at
                // all.
                if (newPros.isEmpty()) {
                    if (pros.contains(null)) {
                        builder.and("project").isNull();
                    }
                    return;
                }
                newPros = newPros.substring(0, newPros.length() - 1);
                // The same list and parentheses as for contexts: non-empty ids quoted with quotes
                // doubled, and a null entry turned into an OR IS NULL.
                builder.and("(").append("project").in(newPros);

                if (pros.contains(null)) {
                    builder.append(" OR ").append("project").isNull();
                }
                builder.append(")");
            }
        }
    }

    private void parseCustomFilterForwardedBy(Filter filter, SQLBuilder builder) {
        if (filter.getSenders() != null && CollectionUtils.isNotEmpty(filter.getSenders().getEmail())) {
            // The column is appended only when the email list has entries, so an empty list adds
            // no condition.
            builder.and("sender_email");
            // The "in" action is compared with the constant first, so a null action does not throw
            // and falls into the exclusion branch. Any value other than "in" excludes the listed
            // emails with neq or nin.
            if ("in".equals(filter.getSenders().getAction())) {
                if (filter.getSenders().getEmail().size() == 1) {
                    builder.eq(filter.getSenders().getEmail().get(0));
                } else if (filter.getSenders().getEmail().size() > 1) {
                    builder.in(getSqlEmails(filter.getSenders().getEmail()));
                }
            } else {
                if (filter.getSenders().getEmail().size() == 1) {
                    builder.neq(filter.getSenders().getEmail().get(0));
                } else if (filter.getSenders().getEmail().size() > 1) {
                    builder.nin(getSqlEmails(filter.getSenders().getEmail()));
                }
            }
        }
    }

    /**
     * Quotes each email and doubles single quotes inside it, so ["a@x", "o'b@y"] becomes
     * 'a@x','o''b@y' once the trailing comma is cut. The caller only calls this with more than one
     * email, so the string is never empty before the cut.
     */
    private String getSqlEmails(ArrayList<String> emails) {
        StringBuilder sb = new StringBuilder();
        for (String email : emails) {
            sb.append("'");
            sb.append(email == null ? null : email.replace("'", "''"));
            sb.append("',");
        }
        String temp = sb.toString();
        temp = temp.substring(0, temp.length() - 1);
        return temp;
    }

    private void parseCustomFilterStart(Filter filter, SQLBuilder builder) {
        if (StringUtils.isNotEmpty(filter.getStartAt())) {
            String boxStartAt = filter.getStartAt();
            // Same box-to-range mapping as the end filter, applied to start_at with inclusive
            // bounds.
            long boxStartMills = DateUtils.getBoxStartAt(boxStartAt).getTimeInMillis();
            long boxEndMills = DateUtils.getBoxEndAt(boxStartAt).getTimeInMillis();
            builder.and("start_at").gte(boxStartMills).and("start_at").lte(boxEndMills);
        }
    }


    private void parseCustomFilterWithStatus(Filter filter, SQLBuilder builder) {
        // An empty status adds no condition, so completed and open tasks both match. "completed"
        // selects completed > 0, and any other non-empty status selects completed = 0.
        if (StringUtils.isNotEmpty(filter.getStatus())) {
            if ("completed".equals(filter.getStatus())) {
                builder.and("completed").gt(0);
            } else {
                // 默认都是显示未完成的 Task
                builder.and("completed").eq(0);
            }
        }
    }
}
