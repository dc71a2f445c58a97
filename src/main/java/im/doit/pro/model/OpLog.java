/*
 * Record of a single operation: which OpType was done to which ItemType, the affected item id, an
 * extra id, an id and a creation value. The two nested enums name the allowed operations and item
 * kinds. The helper predicates at the end let callers test the operation without comparing enums
 * themselves.
 */
package im.doit.pro.model;

public class OpLog {
    /**
     * Constants are lower-case, so name() and valueOf() use the same strings; for example,
     * OpType.valueOf("trash") returns trash. Renaming a constant changes that text.
     */
    public static enum OpType {
        create,
        update,
        complete,
        trash,
        delete,
        archive,
        uncomplete,
        untrash,
        hide,
        read,
        pass,
        reject,
        
        /**
         * This is the only operation whose helper name differs from the constant: isUpdateAvatar
         * tests for it.
         */
        avatar
    }

    public static enum ItemType {
        task,
        project,
        context,
        tag,
        box,
        filter,
        agenterror,
        contact,
        contactgroup,
        taskcomment,
        user,
        notice,
        goal,
        subtask,
        /**
         * Unlike the other single-word constants, this one contains an underscore, and its name()
         * text is daily_review.
         */
        daily_review,
        
        purchase
    }

    private int id;
    private OpType opType;
    private ItemType itemType;
    private String itemId;
    private String extraId;
    /**
     * This is the only protected field, so subclasses can reach it directly; the rest are private.
     */
    protected long created;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public OpType getOpType() {
        return opType;
    }

    public void setOpType(OpType opType) {
        this.opType = opType;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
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

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    @Override
    public String toString() {
        return "OpLog [id=" + id + ", opType=" + opType + ", itemType=" + itemType + ", itemId=" + itemId
                + ", extraId=" + extraId + ", created=" + created + "]";
    }
    
    /** ========== helpers ============*/
    
    public boolean isCreate() {
        // Calling equals on the constant rather than on opType means an unset (null) opType gives
        // false instead of throwing, and every helper below follows this pattern.
        return OpType.create.equals(opType);
    }
    
    public boolean isUpdate() {
        return OpType.update.equals(opType);
    }

    public boolean isComplete() {
        return OpType.complete.equals(opType);
    }
    
    public boolean isUncomplete() {
        return OpType.uncomplete.equals(opType);
    }

    public boolean isTrash() {
        return OpType.trash.equals(opType);
    }
    
    public boolean isUntrash() {
        return OpType.untrash.equals(opType);
    }
    
    public boolean isArchive() {
        return OpType.archive.equals(opType);
    }

    public boolean isDelete() {
        return OpType.delete.equals(opType);
    }
    
    public boolean isHide() {
        return OpType.hide.equals(opType);
    }
    
    public boolean isRead() {
        return OpType.read.equals(opType);
    }
    
    public boolean isPass() {
        return OpType.pass.equals(opType);
    }
    
    public boolean isReject() {
        return OpType.reject.equals(opType);
    }

    public boolean isUpdateAvatar() {
        return OpType.avatar.equals(opType);
    }
    
}
