/*
 * Writes the log for grouped scheme quoting, with one tree node per entry in the proxy's group
 * result. The target quote field sign is cut to its last dot-separated segment and looked up among
 * the quote entity's fields. Nodes are built and passed to createSchemeGrpQuoteLog only when that
 * field exists. Each node takes its sequence from the group key and describes a numeric result
 * with the field's display name. Exceptions are recorded in an exception log proxy instead of
 * being thrown.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogTreeNodeHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteLogBillGroupNode;

public class QuoteSchemeGrpLogRunnable implements Runnable {

	private QuoteSchemeGrpLogProxy proxy;

	private static final Log LOGGER = LogFactory.getLog(QuoteSchemeGrpLogRunnable.class);

	public QuoteSchemeGrpLogRunnable(QuoteSchemeGrpLogProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public void run() {
		try {
			List<TreeNode> totalLogTreeNodes = new ArrayList<TreeNode>(16);// 取价日志树节点

			// Every node uses this localized label in place of a source bill number.
			String quoteSrcNo = ResManager.loadKDString("当前取价单据", "QuoteSchemeGrpLogRunnable_0",
					"mpscmm-msbd-pricemodel", new Object[0]);// 单据号
			
			String quoteResultDescrip= ResManager.loadKDString("未找到匹配的价格。", "QuoteLogRunnable_0",
					"mpscmm-msbd-pricemodel", new Object[0]);// 结果描述
			
			String quoteFieldSign = proxy.getQuoteSchemeGroupInfo().getQuoteFieldSign();// 目标取价字段
			
			if (StringUtils.isNotEmpty(quoteFieldSign)) {
				MainEntityType headType = EntityMetadataCache.getDataEntityType(proxy.getQuoteCalcInfo().getQuoteType());
				Map<String, IDataEntityProperty> allFields = headType.getAllFields();
				String[] subFields = quoteFieldSign.split("\\.");
				// For example, a sign "entry.price" yields "price"; a sign without dots is used
				// whole.
				String priceField = subFields[subFields.length - 1];
				IDataEntityProperty property = allFields.get(priceField);
				
				if (property != null) {
					proxy.getGroupResult().forEach((key, value) -> {
						// Group keys are split on "__" and the last part is the sequence, e.g.
						// "1001__3" gives "3"; a key without "__" leaves the sequence empty.
						String[] keyList = key.split("__");
						String seq = "";
						if (keyList.length > 1) {
							seq = keyList[keyList.length - 1];
						}
						
						String resultDesc = "";
						Class<?> propertyType = property.getPropertyType();
						// Only Integer and BigDecimal fields get a description; for other types
						// resultDesc stays empty and value passes through unchanged.
						if (Integer.class.isAssignableFrom(propertyType)
								|| BigDecimal.class.isAssignableFrom(propertyType)) {
							if (value == null) {
								resultDesc = quoteResultDescrip;
							} else {
								// The value is re-parsed from its string form and replaced by the
								// stripped plain string, e.g. 10.500 becomes "10.5", so the node's
								// value is a String for numeric fields. A non-numeric value throws
								// NumberFormatException, which the generic catch handles.
								BigDecimal rs = new BigDecimal(String.valueOf(value));
		
								value = (rs.stripTrailingZeros().toPlainString());
								
								resultDesc = new StringBuilder(property.getDisplayName().getLocaleValue()).append(":").
										append(value).toString();
							}
						}
						// 构建每个叶子节点(取价日志Node)的值（一层）
						QuoteLogBillGroupNode node = new QuoteLogBillGroupNode(quoteSrcNo,
								proxy.getQuoteCalcInfo().getQuoteType(), seq, null, resultDesc, value);
						// 构建业务树根节点(如物料id1)
						TreeNode treeRoot = getSchemeGroupNode(key, node, property.getDisplayName().getLocaleValue());
	
						totalLogTreeNodes.add(treeRoot);
					});
					
					// Runs once every group entry has a node; when the field sign is empty or
					// names no known field, nothing is written and no error entry is made.
					QuoteLogTreeNodeHelper.createSchemeGrpQuoteLog(totalLogTreeNodes, proxy);
				}
			}
		} catch (KDBizException e) {
			this.close();
			try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, proxy.getQuoteOrgID(), proxy.getQuoteBill())) {
				String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常3：", "QuoteStrategeLogRunnable_1",
						"mpscmm-msbd-pricemodel", new Object[0]);
				expLogProxy.setCancle(false);
				expLogProxy.setLogResult((new StringBuilder(quoteLogExp).append(e.getMessage())).toString());
			}
		} catch (Exception e) {
			LOGGER.info(e.getMessage());
			this.close();
			try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, proxy.getQuoteOrgID(),
					this.proxy.getQuoteBill())) {
				String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常4：", "QuoteStrategeLogRunnable_2",
						"mpscmm-msbd-pricemodel", new Object[0]);
				expLogProxy.setCancle(false);
				expLogProxy.setLogResult(new StringBuilder(quoteLogExp).append(e.getClass()).append(e.getMessage())
						.toString());
			}
		}
	}

	private void close() {
		return;
	}

	private TreeNode getSchemeGroupNode(String key, QuoteLogBillGroupNode node, String groupInfo) {
		TreeNode schemeGroupNode = new TreeNode();
		// The node's id is the quote calc info id, its type the full group key and its text the
		// field's display name.
		schemeGroupNode.setId(proxy.getQuoteCalcInfo().getId());
		schemeGroupNode.setType(key);
		schemeGroupNode.setText(groupInfo);
		schemeGroupNode.setData(node);
		return schemeGroupNode;
	}

}
