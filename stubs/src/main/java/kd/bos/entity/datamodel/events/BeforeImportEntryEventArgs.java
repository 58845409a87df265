// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Before rows are imported into entries; the source maps each entry key to its list of ImportEntryData. */
public class BeforeImportEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeImportEntryEventArgs(Object source) {
        super(source);
    }
}
