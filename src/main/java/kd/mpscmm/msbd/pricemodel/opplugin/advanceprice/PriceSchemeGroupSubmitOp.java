/*
 * Submit operation plugin for pricing scheme groups: it asks for the bill fields the validators
 * read, then attaches both submit validators.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 取价方案提交
 */
public class PriceSchemeGroupSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added to this list are loaded onto the data entities, so the validators can read
        // pricesource, entry, quotescheme and quoteentity.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("pricesource");
        fieldKeys.add("entry");
        fieldKeys.add("quotescheme");
        fieldKeys.add("number");
        fieldKeys.add("quotesign");
        fieldKeys.add("quoteentity");
        fieldKeys.add("mulprice");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators run on the same loaded entities.
        e.addValidator(new PriceSchemeGroupSubmitValidator());
        e.addValidator(new PriceSchemeGroupMappingSubmitValidator());
    }


}
