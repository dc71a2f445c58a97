/*
 * Lazily creates a single shared BaseParser for TaskComment on the first getInstance call, then
 * returns it on each later call.
 */
package im.doit.pro.api.parser;

import im.doit.pro.model.TaskComment;

public class TaskCommentParser extends BaseParser<TaskComment> {
    private static TaskCommentParser taskCommentParser;

    public static TaskCommentParser getInstance() {
        if (taskCommentParser == null) {
            taskCommentParser = new TaskCommentParser();
        }

        return taskCommentParser;
    }
}
