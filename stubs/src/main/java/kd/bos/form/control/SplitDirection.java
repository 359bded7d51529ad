// Stand-in for the platform type kd.bos.form.control.SplitDirection: side of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    right
}
