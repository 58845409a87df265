// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

/** The editor of a field; making it mandatory or not is recorded on the view. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        ((FormView) view).record("mustinput", key + " " + mustInput, null);
    }
}
