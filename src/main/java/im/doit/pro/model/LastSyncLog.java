/*
 * Plain record of one sync log entry: an id, a creation value, the item and extra ids it concerns,
 * an error code and a SyncLogType. Unlike the Gson entities beside it, its fields carry no
 * serialisation annotations, and toString prints every field.
 */
package im.doit.pro.model;

import im.doit.pro.model.enums.SyncLogType;

/**
 * 同步日志
 */
public class LastSyncLog {
    private int id;
    private long created;
    private String itemId;
    private String extraId;
    /**
     * Held as text rather than a number or enum, and it stays null until setErrorCode is called.
     */
    private String errorCode;
    private SyncLogType type;
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getExtraId() {
        return extraId;
    }

    public void setExtraId(String extraId) {
        this.extraId = extraId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public SyncLogType getType() {
        return type;
    }

    public void setType(SyncLogType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "LastSyncLog [id=" + id + ", created=" + created + ", itemId=" + itemId
                + ", extraId="+ extraId + ", errorCode=" + errorCode + ", type=" + type
                + "]";
    }
}
