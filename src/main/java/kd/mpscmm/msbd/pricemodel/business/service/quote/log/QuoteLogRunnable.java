/*
 * Turns the match results gathered on a quote log proxy into a list of log tree nodes and passes
 * that list to QuoteLogTreeNodeHelper. Each result row becomes one root node keyed by its row key,
 * whether a scheme priced it or no price was found. The root's children are the strategy nodes
 * followed by the scheme nodes, built from the proxy's per-key caches. For an inner grouping
 * proxy, feature value nodes sharing each root's key are added after the roots, and the inner
 * writer is used instead. Exceptions are recorded as an error entry through an exception log proxy
 * instead of being thrown.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogTreeNodeHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteLogNode;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteRowInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.FeatureValueInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

/**
 * Reads all of its input from the proxy given to the constructor, so the proxy's caches must be
 * filled before run is called.
 */
public class QuoteLogRunnable implements Runnable {

	private QuoteLogProxy proxy;

	private static final Log LOGGER = LogFactory.getLog(QuoteLogRunnable.class);

	public QuoteLogRunnable(QuoteLogProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public void run() {
		try {
			List<TreeNode> totalLogTreeNodes = new ArrayList<TreeNode>();
			// The 1=1 filter matches every tax rate record, loaded with only id and number and
			// keyed by primary key; it is loaded once per run and shared by every getResultDes
			// call instead of once per row.
			Map<Object, DynamicObject> taxRates = BusinessDataServiceHelper.loadFromCache("bd_taxrate","id,number",
					new QFilter[] {QFilter.of("1=1", new Object[0])});
			// 取价方案命中的取价日志
			if (proxy.getShootSourceCache() != null) {
				for (int i = 0; i < proxy.getShootSourceCache().size(); i++) {
					QuoteRowInfo quoteRowInfo = proxy.getShootSourceCache().get(i);
					List<String> oneSchemeResultFields = Arrays.asList(quoteRowInfo.getRowMeta().getFieldNames());
					// The alias mapping depends on the field names of this scheme's result set, so
					// it is rebuilt for each QuoteRowInfo but reused for all of its rows.
					TreeMap<String, String> nameMapping = QuoteLogHelper.getQuoteResultAliasName(
							proxy.getQuoteStrategeColl(), proxy.getQuoteBill(), oneSchemeResultFields);
					for (Row row : quoteRowInfo.getRows()) {
						String resultDes = QuoteLogHelper.getResultDes(nameMapping, row, taxRates);
						// Source number, bill and sequence come from the row's quotesrcno,
						// quotesrcbill and quotesrcseq columns, so each scheme result set is
						// expected to carry them.
						QuoteLogNode node = new QuoteLogNode(row.getString("quotesrcno"), row.getString("quotesrcbill"),
								row.getString("quotesrcseq"), row, resultDes);
						TreeNode treeRoot = getStrategyNode(row, node);
						totalLogTreeNodes.add(treeRoot);
					}
				}
			}
			// 未找到价格的取价日志
			if (proxy.getMissedRecDataSet() != null) {
				QuoteRowInfo missedRowInfo = proxy.getMissedRecDataSet();
				for (Row row : missedRowInfo.getRows()) {
					String quoteResultDescrip = ResManager.loadKDString("未找到匹配的价格。", "QuoteLogRunnable_0",
							"mpscmm-msbd-pricemodel", new Object[0]);
					// A missed row has no price source, so the node holds nulls for source and row
					// and only the fixed not-found text; the row is still used to compute the key
					// in getStrategyNode.
					QuoteLogNode node = new QuoteLogNode(null, null, null, null, quoteResultDescrip);
					TreeNode treeRoot = getStrategyNode(row, node);
					totalLogTreeNodes.add(treeRoot);
				}
			}
			// 内部分组方案取价日志
			if (proxy instanceof QuoteInnerLogProxy) {
				// Feature value nodes go into a separate list and are appended after the loop,
				// because adding to totalLogTreeNodes while iterating it with for-each would throw
				// ConcurrentModificationException.
				List<TreeNode> featureValueLogTreeNodes = new ArrayList<TreeNode>();
				QuoteInnerLogProxy innerProxy = (QuoteInnerLogProxy) proxy;
				MainEntityType quoteType = EntityMetadataCache.getDataEntityType(innerProxy.getQuoteCalcInfo().getQuoteType());
				for (TreeNode treeRoot : totalLogTreeNodes) {
					// The root's type holds the row key set in getStrategyNode, which is also the
					// key of the feature value result map.
					String key = treeRoot.getType();
					List<FeatureValueInfo> featureValueInfos = innerProxy.getQuoteSchemeGroupInfo().getFeatureValueResult().get(key);
					if (featureValueInfos != null && featureValueInfos.size() > 0) {
						featureValueInfos.forEach(featureValueInfo -> {
							String returnField = featureValueInfo.getReturnField();
							String displayName = QuoteLogHelper.getTerminateFieldDisplayName(quoteType, returnField);
							String quoteResultDescrip = ResManager.loadKDString("未找到匹配的价格。", "QuoteLogRunnable_0",
									"mpscmm-msbd-pricemodel", new Object[0]);
							// Without a value the text stays not-found; otherwise it is the
							// display name, a colon and the value with trailing zeros stripped,
							// e.g. 12.5000 gives "<name>:12.5" and 1E+2 gives "<name>:100".
							if (featureValueInfo.getValue() != null) {
								quoteResultDescrip = new StringBuilder(displayName).append(":")
										.append(
												featureValueInfo.getValue().stripTrailingZeros().toPlainString())
										.toString();
							}
							QuoteLogNode node = new QuoteLogNode(featureValueInfo.getQuoteSrcNo(),
									featureValueInfo.getQuoteSrcbill(), featureValueInfo.getQuoteSrcSeq(), null,
									quoteResultDescrip);
							node.setFeatureValue(featureValueInfo.getFeatureValue());
							// Each feature value node reuses the root's key and strategy id but
							// has no children, so it matches its root only by type key and id.
							TreeNode featureValueNode = getFeatureValueNode(key, node);
							featureValueLogTreeNodes.add(featureValueNode);
						});
					}
				}
				totalLogTreeNodes.addAll(featureValueLogTreeNodes);
				QuoteLogTreeNodeHelper.createInnerQuoteLog(totalLogTreeNodes, innerProxy);
			} else {
				QuoteLogTreeNodeHelper.createQuoteLog(totalLogTreeNodes, proxy);
			}
		} catch (KDBizException e) {
			// Business exceptions are recorded with their message in an exception log proxy opened
			// as enabled for the same org and bill; try-with-resources closes it after the result
			// is set.
			try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, proxy.getQuoteOrgID(), proxy.getQuoteBill())) {
				String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常1：", "QuoteLogRunnable_1",
						"mpscmm-msbd-pricemodel", new Object[0]);
				expLogProxy.setCancle(false);
				expLogProxy.setLogResult((new StringBuilder(quoteLogExp).append(e.getMessage())).toString());
			}
		} catch (Exception e) {
			// Any other exception is logged at info level and recorded with its class and message.
			// This includes a NumberFormatException from parsing node long numbers.
			LOGGER.info(e.getMessage());
			try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, this.proxy.getQuoteOrgID(),
					this.proxy.getQuoteBill())) {
				String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常2：", "QuoteLogRunnable_2",
						"mpscmm-msbd-pricemodel", new Object[0]);
				expLogProxy.setCancle(false);
				expLogProxy.setLogResult(new StringBuilder(quoteLogExp).append(e.getClass()).append(e.getMessage())
						.toString());
			}
		}
	}

	/**
	 * The row key from the proxy's key info selects entries from three strategy caches and four
	 * scheme caches, each passed to its builder with the matching scene type. The strategy caches
	 * hold missed strategy, missed price calculation and hit price calculation; the scheme caches
	 * hold missed scheme, missed price, hit price and multiple prices. Map.get returns null for a
	 * key absent from a cache, and that null is passed on to the builder as it is.
	 */
	private TreeNode getStrategyNode(Row row, QuoteLogNode node) {
		String key = PriceHelper.generateRowKey(this.proxy.getQccInfo(), row);
		List<TreeNode> allNodes = new ArrayList<TreeNode>();

		List<String> missStratege = this.proxy.getMissCalcStrategeCache().get(key);
		List<String> missCalPrice = this.proxy.getMissCalPriceCache().get(key);
		List<String> shootCalPrice = this.proxy.getShootCalPriceCache().get(key);

		List<TreeNode> strategeNodes = new ArrayList<TreeNode>();
		strategeNodes.addAll(QuoteLogTreeNodeHelper.buildStrategeNode(key, missStratege,
				this.proxy.getQuoteStrategeColl().getQuoteCalcColl(this.proxy.getQuoteStratege()),
				SceneTypeEnum.TYPE_MISSSTRATEGE, this.proxy.getMatchAllPriceCache()));
		strategeNodes.addAll(QuoteLogTreeNodeHelper.buildStrategeNode(key, missCalPrice,
				this.proxy.getQuoteStrategeColl().getQuoteCalcColl(this.proxy.getQuoteStratege()),
				SceneTypeEnum.TYPE_MISSCALPRICE, this.proxy.getMatchAllPriceCache()));
		strategeNodes.addAll(QuoteLogTreeNodeHelper.buildStrategeNode(key, shootCalPrice,
				this.proxy.getQuoteStrategeColl().getQuoteCalcColl(this.proxy.getQuoteStratege()),
				SceneTypeEnum.TYPE_SHOOTCALPRICE, this.proxy.getMatchAllPriceCache()));
		// Long numbers are compared as integers, so "10" sorts after "9"; a non-numeric long
		// number throws NumberFormatException, which run records as an error entry.
		strategeNodes.sort((o1, o2) -> {
			if (Integer.parseInt(o1.getLongNumber()) > Integer.parseInt(o2.getLongNumber())) {
				return 1;
			}
			return -1;
		});

		List<String> missSchemes = this.proxy.getMissSchemeCache().get(key);
		List<String> missPrice = this.proxy.getMissPriceCache().get(key);
		List<String> shootPrice = this.proxy.getShootPriceCache().get(key);
		List<String> multiPrice = this.proxy.getMultiPriceCache().get(key);
		List<TreeNode> schemesNodes = new ArrayList<TreeNode>();
		schemesNodes.addAll(QuoteLogTreeNodeHelper.buildSchemeNode(key, missSchemes,
				this.proxy.getQuoteStrategeColl().getQuoteSchemeColl(this.proxy.getQuoteStratege()),
				SceneTypeEnum.TYPE_MISSSCHEMES, this.proxy.getMatchAllPriceCache(), this.proxy.getDimensionMatchCache()));
		schemesNodes.addAll(QuoteLogTreeNodeHelper.buildSchemeNode(key, missPrice,
				this.proxy.getQuoteStrategeColl().getQuoteSchemeColl(this.proxy.getQuoteStratege()),
				SceneTypeEnum.TYPE_MISSPRICE, this.proxy.getMatchAllPriceCache(), this.proxy.getDimensionMatchCache()));
		schemesNodes.addAll(QuoteLogTreeNodeHelper.buildSchemeNode(key, shootPrice,
				this.proxy.getQuoteStrategeColl().getQuoteSchemeColl(this.proxy.getQuoteStratege()),
				SceneTypeEnum.TYPE_SHOOTPRICE, this.proxy.getMatchAllPriceCache(), this.proxy.getDimensionMatchCache()));
		schemesNodes.addAll(QuoteLogTreeNodeHelper.buildSchemeNode(key, multiPrice,
				this.proxy.getQuoteStrategeColl().getQuoteSchemeColl(this.proxy.getQuoteStratege()),
				SceneTypeEnum.TYPE_MULTIPRICE, this.proxy.getMatchAllPriceCache(), this.proxy.getDimensionMatchCache()));
		// Scheme nodes are sorted only among themselves, so every strategy node stays ahead of
		// every scheme node among the root's children.
		schemesNodes.sort((o1, o2) -> {
			if (Integer.parseInt(o1.getLongNumber()) > Integer.parseInt(o2.getLongNumber())) {
				return 1;
			}
			return -1;
		});
		allNodes.addAll(strategeNodes);
		allNodes.addAll(schemesNodes);

		TreeNode treeRoot = new TreeNode();
		// The root id is the current strategy's primary key, so every root built in one run shares
		// it; only the type, holding the row key, tells the rows apart.
		treeRoot.setId(String.valueOf(this.proxy.getQuoteStratege().getPkValue()));
		treeRoot.setType(key);
		treeRoot.setData(node);
		treeRoot.addChildren(allNodes);
		return treeRoot;
	}

	/**
	 * Uses the same id and type as a strategy root but carries only the data node, with no
	 * children.
	 */
	private TreeNode getFeatureValueNode(String key, QuoteLogNode node) {
		TreeNode schemeGroupNode = new TreeNode();
		schemeGroupNode.setId(String.valueOf(this.proxy.getQuoteStratege().getPkValue()));
		schemeGroupNode.setType(key);
		schemeGroupNode.setData(node);
		return schemeGroupNode;
	}

}
