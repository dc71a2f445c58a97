package im.doit.pro.model;

import com.google.gson.annotations.Expose;

/**
 * Body of a server error response, e.g. {"code": "E10019"}.
 */
public class ResponseErrorResult {
    /**
     * Set only by Gson; stays null if the body has no code.
     */
    @Expose private String code;

    public String getCode() {
        return code;
    }
}
