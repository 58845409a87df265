/*
 * Writes strategy log trees for two batches of strategy keys held by the proxy: keys that found no
 * price, and the keys of the multi-strategy map. Each key becomes one root TreeNode whose data
 * carries only the localized "no matching price found" text. Each non-empty batch is passed to
 * QuoteLogTreeNodeHelper tagged "NONE" or "MULTI". Any exception is written instead as an entry in
 * a QuoteExpLogProxy opened for the same org and bill.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogTreeNodeHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteLogNode;

public class QuoteStrategeLogRunnable implements Runnable {

    private QuoteStrategeLogProxy proxy;
    private static final Log LOGGER = LogFactory.getLog(QuoteStrategeLogRunnable.class);

    public QuoteStrategeLogRunnable(QuoteStrategeLogProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void run() {
        try {
            List<TreeNode> totalLogTreeNodes = new ArrayList<>(16);
            for (String key : proxy.getMissedStrategeKeys()) {
                String quoteResultDescrip = ResManager.loadKDString("未找到匹配的价格。",
                        "QuoteStrategeLogRunnable_0", "mpscmm-msbd-pricemodel");
                QuoteLogNode node = new QuoteLogNode(null, null, null, null, quoteResultDescrip);
                TreeNode treeRoot = getStrategyNode(key, node);
                totalLogTreeNodes.add(treeRoot);
            }

            // The helper is called only when at least one key was collected, so an empty key set
            // writes no log.
            if (!totalLogTreeNodes.isEmpty()) {
                QuoteLogTreeNodeHelper.createQuoteStrategeLog(totalLogTreeNodes, proxy, "NONE");
            }

            // The same list is reused for the second batch, so clearing it keeps the NONE nodes
            // out of the MULTI log.
            totalLogTreeNodes.clear();
            // Only the key of each entry goes into a node; the entry's value list is not read
            // here.
            for (Map.Entry<String, List<String>> entry : proxy.getMultiStrategeMap().entrySet()) {
                String key = entry.getKey();
                String quoteResultDescrip = ResManager.loadKDString("未找到匹配的价格。",
                        "QuoteStrategeLogRunnable_0", "mpscmm-msbd-pricemodel");
                QuoteLogNode node = new QuoteLogNode(null, null, null, null, quoteResultDescrip);
                TreeNode treeRoot = getStrategyNode(key, node);
                totalLogTreeNodes.add(treeRoot);
            }

            if (!totalLogTreeNodes.isEmpty()) {
                QuoteLogTreeNodeHelper.createQuoteStrategeLog(totalLogTreeNodes, proxy, "MULTI");
            }

        } catch (KDBizException e) {
            // Business exceptions are logged with only their message after the localized prefix;
            // try-with-resources closes the exception proxy once the result is set.
            this.close();
            try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, this.proxy.getQuoteOrgID(),
                    this.proxy.getQuoteBill())) {
                String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常3：",
                        "QuoteStrategeLogRunnable_1", "mpscmm-msbd-pricemodel");
                expLogProxy.setCancle(false);
                expLogProxy.setLogResult(new StringBuilder(quoteLogExp).append(e.getMessage()).toString());
            }

        } catch (Exception e) {
            // Any other exception also has its class appended before the message, so unexpected
            // failures can be told apart from business ones.
            LOGGER.info(e.getMessage());
            this.close();
            try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, this.proxy.getQuoteOrgID(),
                    this.proxy.getQuoteBill())) {
                String quoteLogExp = ResManager.loadKDString("取价日志采集过程出现异常4：",
                        "QuoteStrategeLogRunnable_2", "mpscmm-msbd-pricemodel");
                expLogProxy.setCancle(false);
                expLogProxy.setLogResult(new StringBuilder(quoteLogExp).append(e.getClass()).append(e.getMessage()).toString());
            }
        }
    }

    private void close() {

    }

    /**
     * Every root gets id "0", so roots from one batch differ only by their type, which holds the
     * strategy key.
     */
    private TreeNode getStrategyNode(String key, QuoteLogNode quoteLogNode) {
        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");
        treeRoot.setType(key);
        treeRoot.setData(quoteLogNode);
        return treeRoot;
    }

}
