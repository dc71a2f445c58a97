/*
 * Lazily creates a single shared BaseParser for DailyReview on the first getInstance call, then
 * returns it on each later call.
 */
package im.doit.pro.api.parser;

import im.doit.pro.model.DailyReview;

public class DailyReviewParser extends BaseParser<DailyReview> {
    private static DailyReviewParser dailyReviewParser;

    public static DailyReviewParser getInstance() {
        if (dailyReviewParser == null) {
            dailyReviewParser = new DailyReviewParser();
        }

        return dailyReviewParser;
    }
}
