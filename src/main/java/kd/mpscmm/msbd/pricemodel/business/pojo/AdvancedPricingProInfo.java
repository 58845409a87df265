package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.util.List;

/**
 * 计算策略的定价过程信息，取价日志关闭时保存
 */
public class AdvancedPricingProInfo {

	/**
	 * 保存定价过程；没有定价过程时不做任何事
	 */
	public static void savePricingProcessInfoList(List<AdvancedPricingProInfo> processList) {
		if (processList == null || processList.isEmpty()) {
			return;
		}
	}
}
