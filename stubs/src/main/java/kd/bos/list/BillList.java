// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The grid of a list: the entity it lists, the rows the user selected, and its column listeners. */
public class BillList extends Control {
    private String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The row the user selected last, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public List<CreateListColumnsListener> getCreateListColumnsListeners() {
        return createListColumnsListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        createListColumnsListeners.clear();
    }
}
