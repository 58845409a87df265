// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.plugin.importentry.resolving;

import java.util.LinkedHashMap;
import java.util.Map;

/** How the columns of an import file map to an entry's fields, by field key. */
public class ImportEntryEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public static class ColInfo {
        private boolean mustInput;

        public boolean isMustInput() {
            return mustInput;
        }

        public void setMustInput(boolean mustInput) {
            this.mustInput = mustInput;
        }
    }
}
