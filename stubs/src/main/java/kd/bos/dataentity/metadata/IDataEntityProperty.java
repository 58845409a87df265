// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    Class<?> getPropertyType();
}
