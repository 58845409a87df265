/*
 * Builds preset advanced-filter JSON for price lists, price-list rows, contracts, base data and
 * bills, and provides small checks used around them. Each filter builder pairs a fixed set of
 * filter rows with a localized description from ResManager. The same description is spliced into
 * every text slot of the JSON, and getConditionExprDesc parses such JSON back into a CRCondition
 * to read its description. The rest resolves field names against entity metadata, builds dotted
 * field paths up a parent chain, tests codes against a character pattern, and checks a value
 * against min/max bounds read from numeric property types.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.advanceprice;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;

/**
 * @description 高级定价公共helper
 */
public class AdvancedPricingHelper {
    
    /**
     * @description 获取过滤条件的描述
     */
    public static String getConditionExprDesc(String filterJson) {
        // Parses the stored JSON through SerializationUtils before reading the description. For
        // JSON produced by the builders below, the exprDesc key holds the localized description.
        CRCondition condition = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
        return condition.getExprDesc();
    }
    
    /**
     * @description 获取价目表的高级过滤条件
     */
    public static String getPriceListFilterJson() {
        // The description is fetched once and written into exprTran, localeExprTran.zh_CN and
        // exprDesc, so all three match. The two rows, on status and enable, appear twice: once as
        // the filterCondition object and once as the escaped filterString. Editing a row means
        // changing both copies, and the description text as well, because nothing derives one from
        // the others.
        String chineseChar = getPriceListChineseChar();
        return
            "{\"expression\":\"\",\"exprTran\":\"" + chineseChar + "\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2WIFSEZ11I4/\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"status\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIFSEZ11IT9\",\"value\":\"C\"}],\"baseDataIds\":[]},{\"id\":\"2WIFSEZ11I40\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"enable\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIFSEZ11IT=\",\"value\":\"1\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2WIFSEZ11I4/\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"status\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIFSEZ11IT9\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIFSEZ11I40\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"enable\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIFSEZ11IT=\\\",\\\"value\\\":\\\"1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\""
                + chineseChar + "\"},\"exprDesc\":\"" + chineseChar + "\"}";
    }
    
    /**
     * @description 获取价目表分录行的高级过滤条件
     */
    public static String getDimensionPriceListFilterJson() {
        // Uses the same template and row ids as the price-list filter, but filters on rowstatus
        // and rowenable so the condition applies to entry rows. It reuses the price-list
        // description, so both filters show the same text.
        String chineseChar = getPriceListChineseChar();
        return
            "{\"expression\":\"\",\"exprTran\":\"" + chineseChar + "\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2WIFSEZ11I4/\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"rowstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIFSEZ11IT9\",\"value\":\"C\"}],\"baseDataIds\":[]},{\"id\":\"2WIFSEZ11I40\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"rowenable\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIFSEZ11IT=\",\"value\":\"1\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2WIFSEZ11I4/\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"rowstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIFSEZ11IT9\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIFSEZ11I40\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"rowenable\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIFSEZ11IT=\\\",\\\"value\\\":\\\"1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\""
                + chineseChar + "\"},\"exprDesc\":\"" + chineseChar + "\"}";
    }
    
    /**
     * Loads the text by key AdvancedPricingHelper_0 from resource project mpscmm-msbd-pricemodel,
     * with the literal as its default. Both price-list builders call this, so their descriptions
     * stay identical. The text is written by hand and must be kept in step with the rows.
     */
    public static String getPriceListChineseChar() {
        return ResManager.loadKDString("数据状态 等于 审核   and    使用状态 等于 可用",
            "AdvancedPricingHelper_0", "mpscmm-msbd-pricemodel", new Object[0]);
    }
    
    /**
     * @description 获取合同的高级过滤条件
     */
    public static String getContractFilterJson() {
        // Three rows, on rowclosestatus "A", billstatus "C" and validstatus "B", each with the
        // same compareType and logic values as the other builders. As with the others,
        // filterCondition and filterString must carry identical rows.
        String chineseChar = getContractChineseChar();
        return
            "{\"expression\":\"\",\"exprTran\":\"" + chineseChar + "\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2WIHQPDNHP67\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"rowclosestatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIHQPDNHOHZ\",\"value\":\"A\"}],\"baseDataIds\":[]},{\"id\":\"2WIHQPDNHP68\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIHQPDNHOI+\",\"value\":\"C\"}],\"baseDataIds\":[]},{\"id\":\"2WIHQPDNHP69\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"validstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIHQPDNHOI/\",\"value\":\"B\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2WIHQPDNHP67\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"rowclosestatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIHQPDNHOHZ\\\",\\\"value\\\":\\\"A\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIHQPDNHP68\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIHQPDNHOI+\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIHQPDNHP69\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"validstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIHQPDNHOI/\\\",\\\"value\\\":\\\"B\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\""
                + chineseChar + "\"},\"exprDesc\":\"" + chineseChar + "\"}";
    }

    /**
     * Key AdvancedPricingHelper_1. The text names three conditions in the same order as the
     * contract filter's rows.
     */
    public static String getContractChineseChar() {
        return ResManager.loadKDString("物料明细.行关闭状态 等于 正常   and    单据状态 等于 已审核   and    生效状态 等于 已生效",
            "AdvancedPricingHelper_1", "mpscmm-msbd-pricemodel", new Object[0]);
    }
    
    /**
     * @description 获取基础数据的高级过滤条件
     */
    public static String getBaseDataFilterJson() {
        // Single row: enable with value "1", duplicated in filterString.
        String chineseChar = getBaseDataChineseChar();
        return
            "{\"expression\":\"\",\"exprTran\":\"" + chineseChar + "\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2X5=U3XWJ2CE\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"enable\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2X5=U3XWIPJS\",\"value\":\"1\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2X5=U3XWJ2CE\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"enable\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2X5=U3XWIPJS\\\",\\\"value\\\":\\\"1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\""
                + chineseChar + "\"},\"exprDesc\":\"" + chineseChar + "\"}";
    }
    
    /**
     * Key AdvancedPricingHelper_2. This is the description for the single-row base-data filter.
     */
    public static String getBaseDataChineseChar() {
        return ResManager.loadKDString("使用状态 等于 可用", "AdvancedPricingHelper_2",
            "mpscmm-msbd-pricemodel", new Object[0]);
    }
    
    /**
     * @description 获取单据的高级过滤条件
     */
    public static String getBillFilterJson() {
        // Single row: billstatus with value "C", duplicated in filterString.
        String chineseChar = getBillChineseChar();
        return
            "{\"expression\":\"\",\"exprTran\":\"" + chineseChar + "\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2X5ACG3UKG9U\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2X5ACG3UK2G6\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2X5ACG3UKG9U\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2X5ACG3UK2G6\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\""
                + chineseChar + "\"},\"exprDesc\":\"" + chineseChar + "\"}";
    }
    
    /**
     * Key AdvancedPricingHelper_3. This is the description for the single-row bill filter.
     */
    public static String getBillChineseChar() {
        return ResManager.loadKDString("单据状态 等于 已审核"
            , "AdvancedPricingHelper_3", "mpscmm-msbd-pricemodel", new Object[0]);
    }

    /**
     * @description 查找实体里字段对应的属性名
     * @return 没有实体类型时原样返回字段标识，找不到属性时返回null
     */
    public static String subEntryField(String fieldKey, MainEntityType mainType) {
        // With no entity type there is nothing to search, so the key is returned as given.
        if (mainType == null) {
            return fieldKey;    
        }
        // The lookup goes through DataSetHelper by fieldKey. The returned property's name is used,
        // so the result can differ from the key passed in.
        IDataEntityProperty findProperty = DataSetHelper.findPropertys(mainType, fieldKey);
        if (findProperty != null) {
            return findProperty.getName();
        } else {
            // Null means "not found", which differs from the null-type case above, where the key
            // itself comes back.
            return null;
        }
    }
    
    /**
     * @description 匹配实体字段全名
     * @param tgtMainType 实体类型
     * @param fieldId 字段标识
     * @param srcBillId 追溯终止的实体标识
     * @param parentName 字段所在的父级名称
     * @return 以父级名称逐级拼接的字段全名
     */
    public static String getEntryFullField(MainEntityType tgtMainType ,String fieldId, String srcBillId, String parentName) {
        // Walks up the parent chain, prefixing each parent name, until parentName equals
        // srcBillId. Example: fieldId "qty", parentName "entry", srcBillId "bill", with entry's
        // parent named "bill". The first pass gives "entry.qty" and moves parentName to "bill", so
        // the loop stops and returns "entry.qty". If parentName already equals srcBillId, fieldId
        // comes back unchanged.
        while (!srcBillId.equals(parentName)) {
            fieldId = parentName.concat(".").concat(fieldId);
            IDataEntityProperty parentProp = tgtMainType.findProperty(parentName);
            // The prefix for this level is already added before this check, so a chain that ends
            // without reaching srcBillId still includes its topmost name.
            if (parentProp.getParent() == null) {
                break;
            }
            parentName = parentProp.getParent().getName(); // 继续向父级追溯
        }
        return fieldId;
    }
    
    public static boolean checkEngLetter(String number) {
        // matches() must cover the whole input, and * allows zero characters. So "" and "ab_1"
        // return true, while "a-b" or any non-ASCII letter returns false.
        String reg = "[0-9A-Za-z_]*";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(number);
        if (matcher.matches()) {
            return true;
        }
        return false;
    }
    
    /**
     * @description 描述数据范围
     */
    public static String getRange(BigDecimal min, BigDecimal max) {
        // Each bound is formatted through its toString, so min 0 and max 100 give "[0,100]", and a
        // null bound prints as "null".
        return String.format("[%s,%s]", min, max);
    }
    
    /**
     * @description 数据是否在范围内
     * @return true | false
     */
    public static boolean checkRange(BigDecimal min, BigDecimal max, BigDecimal price) {
        // A null bound or a null price counts as passing that side, so a null price always passes.
        // Both bounds are inclusive, and compareTo ignores scale, so 20.0 equals 20.
        boolean minVerify = false;
        if (min == null || price == null) {
            minVerify = true;
        } else if (min != null && price != null) {
            // Example: min 10 and max 20 pass a price of 20, but a price of 20.01 fails the max
            // side.
            if (price.compareTo(min) >= 0) {
                minVerify = true;
            }
        }
        
        boolean maxVerify = false;
        if (max == null || price == null) {
            maxVerify = true;
        } else if (max != null && price != null) {
            if (price.compareTo(max) <= 0) {
                maxVerify = true;
            }
        }
        return minVerify && maxVerify;
    }
    
    /**
     * @description 获取属性的最小值
     */
    public static BigDecimal getFieldPropertyMin(IDataEntityProperty property) {
        // Only the six listed numeric property types report their own minimum. Any other property
        // gets ZERO, which checkRange treats as a real bound, not as "no bound".
        if (property instanceof PriceProp ) {
            return ((PriceProp) property).getMin();
        } else if (property instanceof AmountProp ){
            return ((AmountProp) property).getMin();
        } else if (property instanceof BigIntProp ){
            return ((BigIntProp) property).getMin();
        } else if (property instanceof IntegerProp ){
            return ((IntegerProp) property).getMin();
        } else if (property instanceof QtyProp ){
            return ((QtyProp) property).getMin();
        } else if (property instanceof DecimalProp ){
            return ((DecimalProp) property).getMin();
        } else {
            return BigDecimal.ZERO;
        }
    }
    
    /**
     * @description 获取属性的最大值
     */
    public static BigDecimal getFieldPropertyMax(IDataEntityProperty property) {
        // Other property types get ZERO here too, so checkRange with that max rejects every
        // positive price, for example 5.
        if (property instanceof PriceProp ) {
            return ((PriceProp) property).getMax();
        } else if (property instanceof AmountProp ){
            return ((AmountProp) property).getMax();
        } else if (property instanceof BigIntProp ){
            return ((BigIntProp) property).getMax();
        } else if (property instanceof IntegerProp ){
            return ((IntegerProp) property).getMax();
        } else if (property instanceof QtyProp ){
            return ((QtyProp) property).getMax();
        } else if (property instanceof DecimalProp ){
            return ((DecimalProp) property).getMax();
        } else {
            return BigDecimal.ZERO;
        }
    }
}
