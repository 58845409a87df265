/*
 * Records how one priced bill row went through a calculation strategy, and persists a batch of
 * these records. The constructor fixes the org, bill type, row key, strategy ids and quote time.
 * addStep appends text steps and setSuccess marks the outcome. savePricingProcessInfoList converts
 * each record with toDynamicObject, deletes older stored records for the same bill and row keys,
 * then saves the new ones in one call. Steps and success are read only at conversion time, so they
 * must be filled before saving.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceEntityConst;

/**
 * 计算策略的定价过程信息：一行取价单据在一个计算策略中的各方案组取值、公式计算和结果，由计算策略取价时填入取价日志proxy，日志关闭时保存
 */
public class AdvancedPricingProInfo {

	private Long quoteOrgID;

	/**
	 * Bill type of the pricing bill; it is stored on the record and also scopes the delete of
	 * older records.
	 */
	private String quoteBill;

	/** 行主键：单据主键 或 单据主键__分录主键__分录序号 */
	private String rowKey;

	private Object quoteStrategyID;

	private Object calStrategyID;

	private boolean success;

	/** 定价过程的每一步 */
	private List<String> steps = new ArrayList<>();

	/**
	 * Time of this quote; besides being stored, the first record's value is the cutoff for
	 * deleting older records.
	 */
	private Date quoteTime;

	public AdvancedPricingProInfo(Long quoteOrgID, String quoteBill, String rowKey, Object quoteStrategyID,
			Object calStrategyID, Date quoteTime) {
		this.quoteOrgID = quoteOrgID;
		this.quoteBill = quoteBill;
		this.rowKey = rowKey;
		this.quoteStrategyID = quoteStrategyID;
		this.calStrategyID = calStrategyID;
		this.quoteTime = quoteTime;
	}

	public void addStep(String step) {
		steps.add(step);
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * 保存定价过程；同一取价单据行之前的定价过程被替换。只执行取价方案时没有定价过程，列表为空
	 */
	public static void savePricingProcessInfoList(List<AdvancedPricingProInfo> processList) {
		// A null or empty list returns before any metadata lookup, delete or save.
		if (processList == null || processList.isEmpty()) {
			return;
		}
		// Metadata is fetched once and shared by every record built in the loop.
		MainEntityType type = EntityMetadataCache.getDataEntityType(PriceEntityConst.MSBD_PRICINGPROCESS);
		DynamicObject[] processes = new DynamicObject[processList.size()];
		List<String> logKeys = new ArrayList<>(processList.size());
		for (int i = 0; i < processList.size(); i++) {
			processes[i] = processList.get(i).toDynamicObject(type);
			// Log keys are read back from the built objects, so they come from the ids parsed out
			// of each rowKey.
			logKeys.add(processes[i].getString("logkey"));
		}
		// Only the first record's bill type and quote time enter the delete filter; the log keys
		// cover every record in the list.
		AdvancedPricingProInfo first = processList.get(0);
		// Delete runs before save so earlier records for the same rows are replaced; the strict
		// "<" on quotetime leaves records stamped at the same or a later time untouched.
		DeleteServiceHelper.delete(PriceEntityConst.MSBD_PRICINGPROCESS,
				new QFilter[] { new QFilter("quotebill", "=", first.quoteBill), new QFilter("logkey", "in", logKeys),
						new QFilter("quotetime", "<", first.quoteTime) });
		SaveServiceHelper.save(type, processes);
	}

	private DynamicObject toDynamicObject(MainEntityType type) {
		DynamicObject process = new DynamicObject(type);
		process.set("quoteorg", quoteOrgID);
		process.set("quotebill", quoteBill);
		// 行主键为 单据主键__分录主键__分录序号 或 单据主键
		String[] subKeys = rowKey.split("__");
		// Long.valueOf throws NumberFormatException if the head part is not numeric. Example:
		// "1001__2002__3" gives id 1001, entry 2002 and seq 3, while "1001" gives only id 1001.
		process.set("quotebillid", Long.valueOf(subKeys[0]));
		// Any split length other than 3 leaves the entry id and seq fields unset, so a head-only
		// key never fills them.
		if (subKeys.length == 3) {
			process.set("quotebillentryid", Long.valueOf(subKeys[1]));
			process.set("quotebillseq", Integer.valueOf(subKeys[2]));
		}
		// The entry id is read back from the object, so a head-only row passes whatever the unset
		// entry field returns.
		process.set("logkey", QuoteLogHelper.generateUniqueKey(process.getLong("quotebillid"), process.getLong("quotebillentryid")));
		process.set("quotestrategy", quoteStrategyID);
		process.set("calstrategy", calStrategyID);
		process.set("success", success);
		// Steps are joined with newlines; with no steps the description is an empty string.
		process.set("processdesc", String.join("\n", steps));
		process.set("quotetime", quoteTime);
		return process;
	}
}
