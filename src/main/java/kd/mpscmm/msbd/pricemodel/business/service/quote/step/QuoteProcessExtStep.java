/*
 * Produces an empty result set shaped like a normal one for schemes whose pricing an extension
 * took over.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 扩展子过程：扩展替代了该方案的取价时执行。取价扩展点没有提供价格结果，结果集只有取价单据主键和取价结果字段，没有数据行，
 * 取价单据数据全部留给后续方案
 */
public class QuoteProcessExtStep extends QuoteStep {

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
        // filter("1!=1") keeps the schema but no rows, and select trims it to the LEFTIDFIELDS key
        // columns.
        DataSet resultSet = quotePolicyParam.getQuoteDataSet().filter("1!=1")
                .select(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().toArray(new String[0]));
        for (String resultAlias : quoteSchemeInfo.getQuoteResultsAlias()) {
            // Result aliases already among the key columns are not added twice; the rest are added
            // as null columns.
            if (!DataSetHelper.isIncludeField(resultAlias, resultSet)) {
                resultSet = resultSet.addNullField(resultAlias);
            }
        }
        quotePolicyParam.setResultSet(resultSet);
    }

}
