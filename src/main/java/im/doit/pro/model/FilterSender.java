package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Sender rule of a filter: action "in" keeps tasks sent by these e-mails, otherwise excludes them.
 */
public class FilterSender implements Serializable {
    /**
     * Changing this breaks reading objects serialized before the change.
     */
    private static final long serialVersionUID = -4316028519227930711L;
    @Expose private String action;
    /**
     * The JSON key is "email", but it holds a list of addresses.
     */
    @Expose private ArrayList<String> email;

    public String getAction() {
        return action;
    }

    public ArrayList<String> getEmail() {
        return email;
    }
}
