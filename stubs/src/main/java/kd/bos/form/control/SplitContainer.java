// Stand-in for the platform type kd.bos.form.control.SplitContainer: a split panel the screen strategies hide or show; nothing reads it back.
package kd.bos.form.control;

public class SplitContainer {

    public void hidePanel(SplitDirection direction, boolean hide) {
    }
}
