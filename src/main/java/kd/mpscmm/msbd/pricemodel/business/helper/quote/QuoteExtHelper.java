/*
 * Each call loads the IQuoteExtPlugin providers anew through ServiceLoader and asks every one of
 * them in turn. isReplaceQuote folds the answers of callIsReplaceQuote into one boolean.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.sdk.mpscmm.msbd.expoint.quote.IQuoteExtPlugin;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

/**
 * Calls the quote extensions (IQuoteExtPlugin implementations found on the class path). With no
 * extension, the lists are empty, so nothing is reset or replaced.
 */
public class QuoteExtHelper {

    /**
     * One result per extension, each having been given the chance to change the filters in param.
     */
    public static List<Boolean> callResetFilter(QuoteFilterParam param) {
        List<Boolean> results = new ArrayList<>();
        // A new ServiceLoader on each call creates fresh provider instances, so instances are not
        // reused between calls.
        for (IQuoteExtPlugin plugin : ServiceLoader.load(IQuoteExtPlugin.class)) {
            results.add(plugin.resetFilter(param));
        }
        return results;
    }

    /**
     * 任一扩展返回true，则只执行扩展子过程
     */
    public static List<Boolean> callIsReplaceQuote(QuoteSchemeInfo quoteSchemeInfo) {
        List<Boolean> results = new ArrayList<>();
        for (IQuoteExtPlugin plugin : ServiceLoader.load(IQuoteExtPlugin.class)) {
            results.add(plugin.isReplaceQuote(quoteSchemeInfo.getQuoteScheme()));
        }
        return results;
    }

    public static boolean isReplaceQuote(QuoteSchemeInfo quoteSchemeInfo) {
        // Every extension is asked before any answer is checked, and null counts as false.
        // Example: false, null, true gives true.
        for (Boolean result : callIsReplaceQuote(quoteSchemeInfo)) {
            if (Boolean.TRUE.equals(result)) {
                return true;
            }
        }
        return false;
    }
}
