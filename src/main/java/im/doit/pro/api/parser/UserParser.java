/*
 * Reads the signed-in user from a server JSON response and saves it. It then makes that user the
 * app's current user and runs the app's session setup.
 */
package im.doit.pro.api.parser;

import com.google.gson.JsonObject;

import im.doit.pro.activity.DoitApp;
import im.doit.pro.model.User;

public class UserParser extends BaseParser<User> {
    
    private static UserParser userParser;
    
    public static UserParser getInstance() {
        if (userParser == null) {
            userParser = new UserParser();
        }
        return userParser;
    }
    
    /**
     * Does nothing when the response lacks the given key, so callers may pass responses that carry
     * no user object.
     */
    public void parseAndSave(JsonObject json, String userKey) {
        if (!json.has(userKey)) {
            return;
        }

        parseAndSave(json.getAsJsonObject(userKey));
    }

    /**
     * Besides the base fields, copies six nodes as strings. The server keys daily_planning_times
     * and daily_review_times go into the singular setters. The user is persisted first, then set
     * as the current user, and only then is session setup called.
     */
    private void parseAndSave(JsonObject jsonUser) {
        User user = parseItem(jsonUser);
        user.setGoogleCalendar(ParserUtil.getInstance().getNodeAsString(jsonUser, "google_calendar"));
        
        user.setDailyPlanningTime(ParserUtil.getInstance().getNodeAsString(jsonUser, "daily_planning_times"));
        user.setDailyReviewTime(ParserUtil.getInstance().getNodeAsString(jsonUser, "daily_review_times"));
        user.setRemind(ParserUtil.getInstance().getNodeAsString(jsonUser, "remind"));
        user.setSetting(ParserUtil.getInstance().getNodeAsString(jsonUser, "setting"));
        user.setJsonEvernote(ParserUtil.getInstance().getNodeAsString(jsonUser, "evernote"));
        
        DoitApp.persist().userDao.batchCreateOrUpdate(user);
        DoitApp.setUser(user);
        DoitApp.initEvernoteSession();
    }

}
