/*
 * Holds an attachment's uuid, type, title and url as Gson-exposed strings. Each field has a plain
 * getter and setter. The class is Serializable, so a Media can travel inside a serialized parent
 * object.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * An attachment of a task or project, such as an Evernote note ("evernote" type).
 */
public class Media implements Serializable {
    private static final long serialVersionUID = 2351837761405237419L;
    @Expose private String uuid;
    @Expose private String type;
    @Expose private String title;
    @Expose private String url;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
