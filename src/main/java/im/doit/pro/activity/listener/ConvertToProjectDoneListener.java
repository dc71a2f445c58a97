/*
 * An abstract class whose only member is a no-argument method with no result, which every subclass
 * must implement.
 */
package im.doit.pro.activity.listener;

public abstract class ConvertToProjectDoneListener {

    public abstract void done();

}
