/*
 * Carries one long usn value, marked with @Expose for Gson serialization.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

public class ResponseErrorData {

    /**
     * Stays 0 when the JSON has no usn.
     */
    @Expose
    private long usn;

    public long getUsn() {
        return usn;
    }

    public void setUsn(long usn) {
        this.usn = usn;
    }

}
