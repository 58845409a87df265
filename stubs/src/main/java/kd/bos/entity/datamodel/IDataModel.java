// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The data of a form. A field of an entry is read and written on the given row, or on the entry's current row.
 * Setting a value that changes it fires propertyChanged on the form's plug-ins, except between beginInit and endInit.
 */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    int createNewEntryRow(String entry);

    int insertEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    void beginInit();

    void endInit();

    void updateCache();

    void setDataChanged(boolean changed);
}
