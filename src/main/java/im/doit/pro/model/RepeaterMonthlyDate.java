package im.doit.pro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.doit.pro.utils.JsonKey;

import java.io.Serializable;

/**
 * Monthly repeat on a day of the month; 0 and below count back from the month's end.
 */
public class RepeaterMonthlyDate implements Serializable {
    /**
     * Keep fixed so instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = -2861474526377614043L;
    /**
     * The JSON key is JsonKey.DAY_OF_MONTH, not the field name.
     */
    @Expose @SerializedName(JsonKey.DAY_OF_MONTH) private int dayOfMonth;

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }
}
