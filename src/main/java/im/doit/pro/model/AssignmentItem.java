/*
 * Holds one user id and e-mail pair. Gson reads and writes the id under the name user_id, and
 * Expose marks both fields for serialization. The class is Serializable, so it can travel inside a
 * serialized task.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One assignee of a sent task.
 */
public class AssignmentItem implements Serializable {
    private static final long serialVersionUID = -1406218530772839512L;
    @Expose @SerializedName("user_id") private String userId;
    @Expose private String email;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
