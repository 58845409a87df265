// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.list;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}
