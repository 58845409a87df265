package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.util.List;

/**
 * 计算策略的定价过程信息，由计算策略取价时填入取价日志proxy，日志关闭时保存
 */
public class AdvancedPricingProInfo {

	/**
	 * 保存定价过程；只执行取价方案时没有定价过程，列表为空
	 */
	public static void savePricingProcessInfoList(List<AdvancedPricingProInfo> processList) {
		// 取价方案不产生定价过程，计算策略的定价过程及其保存随计算策略一起提供
	}
}
