/*
 * Stops save or delete of price dimension records that other entities still reference. It gathers
 * the batch's non-zero ids and checks references once against this validator's entity type. For
 * each referenced id it adds a message naming the referencing entity, worded by operation key;
 * other operation keys add no messages.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PriceDimensionRefrenceValidator extends AbstractValidator {

	@Override
	public void validate() {
		List<Long> ids = new ArrayList<>();
		// Maps each id back to its entity, because reference results come keyed by id.
		Map<Long, ExtendedDataEntity> cache = new HashMap<>();
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject priceDimension = data.getDataEntity();
			Long id = priceDimension.getLong("id");
			// Null or 0 ids are left out of the reference check.
			if (id != null && !Long.valueOf("0").equals(id)) {
				ids.add(id);
				cache.put(id, data);
			}
		}
		if (ids.size() > 0) {
			BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
			BasedataEntityType mainType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(this.entityKey);
			Map<Object, BaseDataCheckRefrenceResult> refrenceResult = checker.checkRef(mainType, ids.toArray());
			// Save and delete differ only in message wording.
			if("save".equals(this.getOperateKey())) {
				refrenceResult.forEach((k, v) -> {
					if (v.isRefence()) {
						// The referencing entity's localized display name is put into the message.
						MainEntityType refMainType = EntityMetadataCache.getDataEntityType(v.getRefenceKey().getRefEntityKey());
						String billName =  refMainType.getDisplayName().getLocaleValue();
						this.addMessage(cache.get(k), String.format(ResManager.loadKDString("%1$s的字段“价格维度”引用了此数据，不允许修改。", "PriceDimensionMemberPlugin_11", "mpscmm-msbd-pricemodel", new Object[0]),billName ));
					}
				});
			}else if("delete".equals(this.getOperateKey())) {
				refrenceResult.forEach((k, v) -> {
					if (v.isRefence()) {
						MainEntityType refMainType = EntityMetadataCache.getDataEntityType(v.getRefenceKey().getRefEntityKey());
						String billName =  refMainType.getDisplayName().getLocaleValue();
						this.addMessage(cache.get(k), String.format(ResManager.loadKDString("%1$s的字段“价格维度”引用了此数据，不允许删除。", "PriceDimensionMemberPlugin_12", "mpscmm-msbd-pricemodel", new Object[0]),billName ));
					}
				});
			}
		}
	}
}
