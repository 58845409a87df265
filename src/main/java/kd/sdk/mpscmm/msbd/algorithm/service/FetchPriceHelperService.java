package kd.sdk.mpscmm.msbd.algorithm.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取价服务：其他模块按组织为单据取价
 */
public interface FetchPriceHelperService {

	/**
	 * 每个组织取价需要传入的单据头字段、分录字段和结果字段
	 *
	 * @param orgs       取价组织
	 * @param treeNumber 取价单据标识
	 * @param queryParam 取价参数
	 * @return 组织 -> 取价字段信息
	 */
	Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgs, String treeNumber, Map<String, Object> queryParam);

	/**
	 * 按组织为单据取价
	 *
	 * @param orgMapRows 组织 -> 取价单据
	 * @param treeNumber 取价单据标识
	 * @param queryParam 取价参数
	 * @return 组织 -> 取价结果（键为“行主键$$字段”）
	 */
	Map<Long, Map<String, Object>> integrationFetchPrice(Map<Long, List<DynamicObject>> orgMapRows, String treeNumber,
			Map<String, Object> queryParam);

	/**
	 * 按组织为单据取价，并按价格覆盖规则把价格写回传入的单据
	 *
	 * @param orgMapRows 组织 -> 取价单据
	 * @param treeNumber 取价单据标识
	 * @param queryParam 取价参数
	 * @return 组织 -> 取价结果
	 */
	Map<Long, Map<String, Object>> updateBillPriceInfo(Map<Long, List<DynamicObject>> orgMapRows, String treeNumber,
			Map<String, Object> queryParam);
}
