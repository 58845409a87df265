/*
 * Configures the price dimension save operation: it adds use and pricedimmem to the fields loaded
 * for the operation. It also registers the reference validator and the duplicate validator for
 * each save.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class PriceDimensionSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("use");
		e.getFieldKeys().add("pricedimmem");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new PriceDimensionRefrenceValidator());
		e.getValidators().add(new PriceDimensionDuplicateValidator());
	}

}
