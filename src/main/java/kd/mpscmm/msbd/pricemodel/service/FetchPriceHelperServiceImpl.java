/*
 * Exposes three price operations of FetchPriceHelperService by passing each call's arguments
 * unchanged to the same-named static method of FetchPriceHelper and returning that result as is.
 * The class keeps no state, so its methods can be called in any order.
 */
package kd.mpscmm.msbd.pricemodel.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.sdk.mpscmm.msbd.algorithm.service.FetchPriceHelperService;

public class FetchPriceHelperServiceImpl implements FetchPriceHelperService {

	@Override
	public Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgs, String treeNumber,
			Map<String, Object> queryParam) {
		// Nothing is checked or copied here, so null or empty arguments reach the helper
		// untouched.
		return FetchPriceHelper.fetchPriceConditonKey(orgs, treeNumber, queryParam);
	}

	@Override
	public Map<Long, Map<String, Object>> integrationFetchPrice(Map<Long, List<DynamicObject>> orgMapRows,
			String treeNumber, Map<String, Object> queryParam) {
		// Rows arrive grouped under Long keys.
		return FetchPriceHelper.integrationFetchPrice(orgMapRows, treeNumber, queryParam);
	}

	@Override
	public Map<Long, Map<String, Object>> updateBillPriceInfo(Map<Long, List<DynamicObject>> orgMapRows,
			String treeNumber, Map<String, Object> queryParam) {
		// Same arguments as integrationFetchPrice, but routed to a different helper method.
		return FetchPriceHelper.updateBillPriceInfo(orgMapRows, treeNumber, queryParam);
	}

}
