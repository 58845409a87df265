/*
 * Before a save, loads every stored price dimension and reduces each one to the set of its member
 * numbers, kept in three parallel lists with its name and primary key. Each dimension in the batch
 * is reduced the same way, then either refused for a repeated member or compared with every set
 * collected so far. Afterwards its own set joins the lists, so pairs within one batch are checked
 * too. Member order never matters because whole sets are compared.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.basedata.PriceDimensionConst;

/**
 * Refuses a price dimension that lists a member twice, or whose member set equals that of another price
 * dimension (stored, or earlier in the same batch). It guards saving only.
 */
public class PriceDimensionDuplicateValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Any other operation key returns before anything is loaded.
		if (!"save".equals(this.getOperateKey())) {
			return;
		}
		List<Set<Object>> others = new ArrayList<>();
		List<String> otherNames = new ArrayList<>();
		List<Object> otherIds = new ArrayList<>();
		DynamicObject[] stored = BusinessDataServiceHelper.load(PriceDimensionConst.DT, "id,name,entryentity.pricedimmem",
				new QFilter[]{QFilter.of("1=1")});
		for (DynamicObject dimension : stored) {
			others.add(getMembers(dimension));
			otherNames.add(dimension.getString(PriceDimensionConst.SIGNNAME));
			otherIds.add(dimension.getPkValue());
		}
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject dimension = data.getDataEntity();
			// TreeSet.add returns false for a number already present, which is how a repeat is
			// found; entries without a member are ignored.
			Set<Object> members = new TreeSet<>();
			boolean repeated = false;
			for (DynamicObject entry : dimension.getDynamicObjectCollection(PriceDimensionConst.ENTRYENTITY)) {
				DynamicObject member = entry.getDynamicObject(PriceDimensionConst.PRICEDIMMEM);
				if (member != null && !members.add(member.getString(PriceDimensionConst.NUMBER))) {
					repeated = true;
				}
			}
			// A dimension with a repeated member is reported and kept out of the lists, so later
			// dimensions are never compared with it.
			if (repeated) {
				this.addMessage(data, ResManager.loadKDString("维度成员不允许重复。", "PriceDimensionDuplicateValidator_0", "mpscmm-msbd-pricemodel", new Object[0]));
				continue;
			}
			// The stored copy of the same dimension is skipped by primary key, and the first equal
			// set names the message: stored D1 with MAT and CUS refuses a new dimension listing
			// CUS then MAT. Two dimensions with no members also have equal, empty sets.
			for (int i = 0; i < others.size(); i++) {
				if (!dimension.getPkValue().equals(otherIds.get(i)) && others.get(i).equals(members)) {
					this.addMessage(data, String.format(ResManager.loadKDString("已存在维度成员相同的价格维度“%1$s”，不允许保存。", "PriceDimensionDuplicateValidator_1", "mpscmm-msbd-pricemodel", new Object[0]), otherNames.get(i)));
					break;
				}
			}
			// Later bills of the batch are compared with this one too; null keeps it apart from its stored self.
			others.add(members);
			otherNames.add(dimension.getString(PriceDimensionConst.SIGNNAME));
			otherIds.add(null);
		}
	}

	/**
	 * Does the same reduction as validate, without the repeat check, for the stored dimensions.
	 */
	private Set<Object> getMembers(DynamicObject dimension) {
		Set<Object> members = new TreeSet<>();
		for (DynamicObject entry : dimension.getDynamicObjectCollection(PriceDimensionConst.ENTRYENTITY)) {
			DynamicObject member = entry.getDynamicObject(PriceDimensionConst.PRICEDIMMEM);
			if (member != null) {
				members.add(member.getString(PriceDimensionConst.NUMBER));
			}
		}
		return members;
	}
}
