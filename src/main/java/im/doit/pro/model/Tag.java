/*
 * Tag entity whose name and deletion time Gson writes through @Expose. Each setter stores its
 * value and then calls setChanged(true) from BaseEntity, so any edit made through them also flags
 * the entity as changed.
 */
package im.doit.pro.model;

import com.google.gson.annotations.Expose;

import java.util.Calendar;

public class Tag extends BaseEntity {
    private static final long serialVersionUID = 5209413752470628853L;
    @Expose private String name;
    @Expose private Calendar deleted;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        setChanged(true);
    }

    public Calendar getDeleted() {
        return deleted;
    }

    public void setDeleted(Calendar deleted) {
        this.deleted = deleted;
        setChanged(true);
    }
}
