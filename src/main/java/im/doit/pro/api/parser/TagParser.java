/*
 * Lazily creates a single shared BaseParser for Tag on the first getInstance call.
 */
package im.doit.pro.api.parser;

import im.doit.pro.model.Tag;

public class TagParser extends BaseParser<Tag> {
    private static TagParser tagParser;

    public static TagParser getInstance() {
        if (tagParser == null) {
            tagParser = new TagParser();
        }

        return tagParser;
    }
}
