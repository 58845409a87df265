// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

/** The editor of a field; making it mandatory or not is recorded on the view. */
public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((FormView) view).record("mustinput", key + " " + mustInput, null);
    }
}
