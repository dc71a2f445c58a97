/*
 * An abstract class whose subclasses must implement one method that takes a group name and a
 * boolean flag.
 */
package im.doit.pro.activity.listener;

public abstract class UpdateGroupbyFoldListener {

    public abstract void updateGroupFoldStatus(String groupName, boolean isFoldeStatus);

}
