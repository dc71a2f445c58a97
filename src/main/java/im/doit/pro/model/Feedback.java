/*
 * Holds the type, title and content of a feedback entry, all exposed to Gson. The type field has a
 * setter only.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

public class Feedback {
    @Expose private String type;
    @Expose private String title;
    @Expose private String content;

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
