// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

/** Shows Markdown text; each text set is recorded on the view. */
public class Markdown extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        ((FormView) view).record("markdown", key + (text == null || text.isEmpty() ? " cleared" : ":\n" + text), text);
    }

    public String getText() {
        return text;
    }
}
