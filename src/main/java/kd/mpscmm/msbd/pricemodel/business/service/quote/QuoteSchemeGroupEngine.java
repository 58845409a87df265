/*
 * Turns each quote policy's result data set into one flat map of price values. When the caller
 * puts a QuoteSchemeGroupInfo in the other-param map under "SCHEMEGROUP", it also records per-row
 * scheme-group outcomes there. buildResult walks every policy's rows: head-field values go through
 * the inherited arrangeHeadPriceValue, and entry-field values go under keys from generateKey. Each
 * row's termination-sign value, plus the feature value for configured schemes, is stored in the
 * group info under the row key. fillEmpty and suplusDataSet fill in group data for rows that got
 * no result, and every data set iterated is closed afterwards.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteProcessInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteInnerLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * Quote engine variant that fills scheme-group results as a side effect of building, emptying and
 * trimming quote results.
 */
public class QuoteSchemeGroupEngine
    extends QuoteEngine {
  private static final Log log = LogFactory.getLog(QuoteSchemeGroupEngine.class);

  public QuoteSchemeGroupEngine(QuoteInnerLogProxy logProxy) {
    super(logProxy);
  }

  /**
   * With no policies it returns an empty map without the "success" entry; otherwise the map mixes
   * price keys with a "success" entry set to TRUE.
   */
  @Override
  protected Map<String, Object> buildResult(List<AbstractPolicy> quotePolicys, QuoteParam quoteParam, QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege) {
    Map<String, Object> priceMapping = new HashMap<>();
    if (quotePolicys.size() == 0) {
      return priceMapping;
    }

    // Only a String value is parsed, and Boolean.parseBoolean accepts "true" in any case; a
    // non-String value or a missing key leaves the flag false.
    boolean is_return_headerfield = false;
    if (quoteParam.getOtherParam().get("is_renturn_headerfield") != null && quoteParam.getOtherParam().get("is_renturn_headerfield") instanceof String)
    {
      is_return_headerfield = Boolean.parseBoolean(quoteParam.getOtherParam().get("is_renturn_headerfield").toString());
    }
    // Index 0 holds the head result aliases and index 1 holds the entry result aliases.
    List<String>[] resultFieldsAliasArray = quoteStrategeColl.divideHeadAndEntryResultsAlias();
    List<String> headAliasFields = resultFieldsAliasArray[0];
    List<String> entryAliasFields = resultFieldsAliasArray[1];
    QuoteSchemeGroupInfo schemeGroupInfo = null;
    if (quoteParam.getOtherParam().get("SCHEMEGROUP") != null)
    {
      schemeGroupInfo = (QuoteSchemeGroupInfo)quoteParam.getOtherParam().get("SCHEMEGROUP");
    }



    Map<String, List<String>> allResultRecord = new HashMap<>();

    for (int i = 0; i < quotePolicys.size(); i++) {
      // The cast requires every policy in the list to be a QuotePolicy, or a ClassCastException is
      // thrown.
      QuotePolicy p = (QuotePolicy)quotePolicys.get(i);
      DataSet result = p.getQuotePolicyParam().getResultSet();
      try {
        // Only alias fields that exist as columns in this result set are read, so absent fields
        // are skipped rather than failing on row.get.
        List<String> includeHeadAliasFields = DataSetHelper.getIncludeFields(headAliasFields, result);
        List<String> includeEntryAliasFields = DataSetHelper.getIncludeFields(entryAliasFields, result);
        for (Row row : result) {
          // The row key ties group results to the source row, so a later policy producing the same
          // key overwrites an earlier entry.
          String mainKey = PriceHelper.generateRowKey(quoteParam.getQccInfo(), row);
          if (schemeGroupInfo != null) {
            // result columns are the prefixed alias of the termination sign field path
            String terminationSignX = p.getQuoteSchemeInfo().getTerminationSignX();
            // Dots in the path become double underscores behind PriceConst.LEFT, so a sign path
            // "a.b" is read from column PriceConst.LEFT + "a__b"; suplusDataSet builds the same
            // name.
            terminationSignX = new StringBuffer(PriceConst.LEFT).append(terminationSignX.replaceAll("\\.", "__")).toString();
            schemeGroupInfo.getGroupResult().put(mainKey, row.get(terminationSignX));

            if (p.getQuoteSchemeInfo().isConfigure()) {
              schemeGroupInfo.getFeatureResult().put(mainKey, row.get("featurevalue"));
            }
          }


          if (includeHeadAliasFields.size() > 0) {
            for (String headAliasField : includeHeadAliasFields) {

              // The price field is the last "__" segment, so the alias "x__y__price" yields
              // "price", and an alias without "__" is used whole.
              String[] subFields = headAliasField.split("__");
              String priceField = subFields[subFields.length - 1];

              // Head keys depend only on the row and the price field, so several rows can feed one
              // key, and arrangeHeadPriceValue decides how they are merged.
              String key = generateHeadKey(row, priceField);
              Object priceResult = row.get(headAliasField);
              arrangeHeadPriceValue(priceMapping, key, priceResult);

              // When the flag is set, the head value is also written under the entry-level key for
              // the row; rows whose entry key is empty are skipped.
              if (is_return_headerfield) {
                String entryKey = generateKey(quoteParam.getQccInfo(), row, priceField);
                if (StringUtils.isNotEmpty(entryKey)) {
                  priceMapping.put(entryKey, priceResult);
                }
              }
            }
          }




          if (includeEntryAliasFields.size() > 0) {
            for (String entryAliasField : includeEntryAliasFields) {
              String[] subFields = entryAliasField.split("__");
              String priceField = subFields[subFields.length - 1];
              // An empty key means the row has no entry mapping, so its value is dropped; rows or
              // policies sharing a key overwrite each other.
              String key = generateKey(quoteParam.getQccInfo(), row, priceField);
              if (StringUtils.isNotEmpty(key)) {
                Object priceResult = row.get(entryAliasField);
                priceMapping.put(key, priceResult);
              }
            }
          }
        }
      } catch (Throwable throwable) {
        // The result set is closed on both normal and exceptional exit, and a failure while
        // closing is attached as suppressed to the original throwable.
        if (result != null) try { result.close(); } catch (Throwable throwable1) { throwable.addSuppressed(throwable1); }  throw throwable;
      }  if (result != null) result.close();
    }
    quoteParam.getOtherParam().put("KEYRELATIONGROUP", allResultRecord);

    priceMapping.put("success", Boolean.TRUE);
    return priceMapping;
  }


  /**
   * Registers the origin data set as the missed-record set on the log proxy, logging a fixed
   * message before and after. With a group info present, it puts a null group result for every
   * origin row key.
   */
  @Override
  protected void fillEmpty(QuoteParam quoteParam) {
    QuoteSchemeGroupInfo schemeGroupInfo = null;
    if (quoteParam.getOtherParam().get("SCHEMEGROUP") != null) {
      schemeGroupInfo = (QuoteSchemeGroupInfo)quoteParam.getOtherParam().get("SCHEMEGROUP");
    }
    log.info("\u586b\u5145\u7a7a\u503c\u5f00\u59cb\uff1a\u65b0\u8fd4\u56de\u63a5\u53e3\u5c06\u4e0d\u8fd4\u56de\u7a7a\u503c\uff0c\u53ea\u8bb0\u5f55\u65e5\u5fd7");
    DataSet quoteOriginDataSet = quoteParam.getQuoteOriginDataSet();
    try {
      this.logProxy.setMissedRecDataSet(quoteOriginDataSet);
      if (schemeGroupInfo != null)
      {
        for (Row row : quoteOriginDataSet) {

          String mainKey = PriceHelper.generateRowKey(quoteParam.getQccInfo(), row);
          schemeGroupInfo.getGroupResult().put(mainKey, null);
        }
      }
    } catch (Throwable throwable) {
      if (quoteOriginDataSet != null) try { quoteOriginDataSet.close(); } catch (Throwable throwable1) { throwable.addSuppressed(throwable1); }  throw throwable;
    }  if (quoteOriginDataSet != null) quoteOriginDataSet.close();
    log.info("\u586b\u5145\u7a7a\u503c\u7ed3\u675f\uff1a\u65b0\u8fd4\u56de\u63a5\u53e3\u5c06\u4e0d\u8fd4\u56de\u7a7a\u503c\uff0c\u53ea\u8bb0\u5f55\u65e5\u5fd7");
  }

  /**
   * Before the parent handles the policy result, it reads the rows whose termination-sign column
   * is null. For configured schemes their feature value is still stored in the group info under
   * the row key.
   */
  @Override
  protected void suplusDataSet(QuoteParam quoteParam, QuotePolicyParam quotePolicyParam, QuoteProcessInfo quoteProcessInfo) {
    QuoteSchemeGroupInfo schemeGroupInfo = null;
    if (quoteParam.getOtherParam().get("SCHEMEGROUP") != null) {
      schemeGroupInfo = (QuoteSchemeGroupInfo)quoteParam.getOtherParam().get("SCHEMEGROUP");
    }
    // The cast requires the process info to be a QuoteSchemeInfo, because isConfigure is read from
    // it.
    QuoteSchemeInfo quoteSchemeInfo = (QuoteSchemeInfo)quoteProcessInfo;

    String terminationSign = quoteProcessInfo.getTerminationSignX();
    terminationSign = new StringBuffer(PriceConst.LEFT).append(terminationSign.replaceAll("\\.", "__")).toString();
    // Builds a filter such as "<prefixed column> is null" on the same column name buildResult
    // reads.
    String filterStr_no = new StringBuffer(terminationSign).append(" ").append("is null").toString();
    DataSet noResult = quotePolicyParam.getResultSet().copy().where(filterStr_no);
    try {
      for (Row removeRow : noResult) {
        String mainKey = PriceHelper.generateRowKey(quoteParam.getQccInfo(), removeRow);
        if (schemeGroupInfo != null && quoteSchemeInfo.isConfigure()) {
          schemeGroupInfo.getFeatureResult().put(mainKey, removeRow.get("featurevalue"));
        }
      }
    } catch (Throwable throwable) {
      if (noResult != null) try { noResult.close(); } catch (Throwable throwable1) { throwable.addSuppressed(throwable1); }  throw throwable;
    }  if (noResult != null) noResult.close();
    // The parent runs only after the feature values have been recorded and the filtered data set
    // closed.
    super.suplusDataSet(quoteParam, quotePolicyParam, quoteProcessInfo);
  }
}
