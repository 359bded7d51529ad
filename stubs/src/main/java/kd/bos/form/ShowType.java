// Stand-in for the platform type kd.bos.form.ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
