// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.control;

import kd.bos.standin.FormView;

/** A split layout whose panels can be hidden or collapsed; each change is recorded on the view. */
public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        ((FormView) view).record("panel", key + " " + direction + " hidden " + hide, null);
    }

    public void setCollapse(String panelKey, boolean collapse) {
        ((FormView) view).record("panel", key + " " + panelKey + " collapsed " + collapse, null);
    }
}
