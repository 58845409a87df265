// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form.plugin.importentry.resolving;

import java.util.Map;

/** One imported row: its values by field key and the column mapping. */
public class ImportEntryData {
    private final Map<String, Object> data;
    private final ImportEntryEntityMapping entryEntityMapping;

    public ImportEntryData(Map<String, Object> data, ImportEntryEntityMapping entryEntityMapping) {
        this.data = data;
        this.entryEntityMapping = entryEntityMapping;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public ImportEntryEntityMapping getEntryEntityMapping() {
        return entryEntityMapping;
    }
}
