/*
 * Lazily creates a single shared BaseParser for Box on the first getInstance call.
 */
package im.doit.pro.api.parser;

import im.doit.pro.model.Box;

public class BoxParser extends BaseParser<Box> {
    private static BoxParser boxParser;

    public static BoxParser getInstance() {
        if (boxParser == null) {
            boxParser = new BoxParser();
        }

        return boxParser;
    }
}
