/*
 * Holds one scheme group inside a calc info. It keeps the group's identity, its quote field with a
 * precomputed alias, its price source, a to-do flag and its result type, plus containers for
 * group, feature and feature-value results. As a QuoteSchemeColl, it also holds the schemes
 * applied to it. It extends the inherited dimension and alias merges with its own quote field.
 * updateFeatureResult keeps, for each main key, one record per feature value.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;

public class QuoteSchemeGroupInfo extends QuoteSchemeColl{

    //方案考核组id
    private Long id;

    //编号
    private String number;

    //名称
    private String name;

    //乘单价
    private String mulPrice;

    //报价字段
    private String quoteFieldSign;

    //报价字段别名
    private String quoteFieldSignAlias;

    //价格来源
    private String priceSource;

    //是否必填
    private boolean isRequire;

    //是否启用和已审核
    private boolean isTodo = true;

    //结果的数据类型，默认是金额
    private DataType resultType = DataType.BigDecimalType;

    //组结果
    private Map<String, Object> groupResult = new HashMap<>();

    //存储特征进行计算后的结果至该容器
    private Map<String, Object> featureResult = new HashMap<>();

    //存储特征和参数值的结果
    private Map<String, List<FeatureValueInfo>> featureValueResult = new HashMap<>();

    /**
     * Leaves resultType at the BigDecimal default. The alias is derived from the quote field once,
     * here at construction.
     */
    public QuoteSchemeGroupInfo(DynamicObject quoteStratege, Long id, String number, String name, String mulprice, String quoteFieldSign, String pricesource, boolean isRequire){
        super(quoteStratege);

        this.id = id;

        this.number = number;

        this.mulPrice = mulprice;

        this.quoteFieldSign = quoteFieldSign;

        this.quoteFieldSignAlias = PriceHelper.getLeftName(quoteFieldSign);

        this.priceSource = pricesource;

        this.isRequire = isRequire;

        this.name = name;
    }

    /**
     * Same as the other constructor, except the result type is set from the given data type.
     */
    public QuoteSchemeGroupInfo(DynamicObject quoteStratege, Long id, String number, String name, String mulprice, String quoteFieldSign, String pricesource, boolean isRequire, DataType dataType){
        super(quoteStratege);

        this.id = id;

        this.number = number;

        this.mulPrice = mulprice;

        this.quoteFieldSign = quoteFieldSign;

        this.quoteFieldSignAlias = PriceHelper.getLeftName(quoteFieldSign);

        this.priceSource = pricesource;

        this.isRequire = isRequire;

        this.name = name;

        this.resultType = dataType;
    }

    /**
     * The inherited dimensions are added first, then this group's quote field if it is non-empty
     * and not already present.
     */
    @Override
    public List<String> mergeDimension(List<String> dimensionSet){
        super.mergeDimension(dimensionSet);
        if(StringUtils.isNotEmpty(quoteFieldSign)
                && !dimensionSet.contains(quoteFieldSign)){
            dimensionSet.add(quoteFieldSign);
        }
        return dimensionSet;
    }

    @Override
    public List<String> mergeAlias(List<String> alias){
        super.mergeAlias(alias);
        // The emptiness check is on the field, but the duplicate check is on its alias.
        if(StringUtils.isNotEmpty(quoteFieldSign)
                && !alias.contains(quoteFieldSignAlias)){
            alias.add(quoteFieldSignAlias);
        }
        return alias;
    }

    public String getMulPrice() {
        return mulPrice;
    }

    public void setMulPrice(String mulPrice) {
        this.mulPrice = mulPrice;
    }

    public String getQuoteFieldSign() {
        return quoteFieldSign;
    }

    /**
     * Leaves quoteFieldSignAlias as it was; only the constructors derive it.
     */
    public void setQuoteFieldSign(String quoteFieldSign) {
        this.quoteFieldSign = quoteFieldSign;
    }

    public String getPriceSource() {
        return priceSource;
    }

    public void setPricesource(String pricesource) {
        this.priceSource = pricesource;
    }

    public Long getId() {
        return id;
    }

    public String getQuoteFieldSignAlias() {
        return quoteFieldSignAlias;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getGroupResult() {
        return groupResult;
    }

    public boolean isRequire() {
        return isRequire;
    }

    public Map<String, Object> getFeatureResult() {
        return featureResult;
    }

    public Map<String, List<FeatureValueInfo>> getFeatureValueResult() {
        return featureValueResult;
    }

    public DataType getResultType() {
        return resultType;
    }


    /**
     * 此处更新特征值的结果信息：
     * 同一mainKey下特征值相同的记录被新值替换，不存在时追加新记录。
     */
    public void updateFeatureResult(FeatureValueInfo newValue, String mainKey){
        // Creates the list for a new main key on first use. A null feature value and an empty one
        // compare equal, both as "". Every record that matches is replaced, since the loop does
        // not stop at the first match; for example, with records [null, "red"], a new "" value
        // replaces the first record, while a new "blue" value is appended.
        List<FeatureValueInfo> records = getFeatureValueResult().computeIfAbsent(mainKey, s -> new ArrayList<>());
        boolean isExists = false;
        for(int i = 0; i < records.size(); ++i){
            FeatureValueInfo existRecord = records.get(i);
            if((StringUtils.isEmpty(existRecord.getFeatureValue()) ? "" : existRecord.getFeatureValue())
                    .equals(StringUtils.isEmpty(newValue.getFeatureValue()) ? "" : newValue.getFeatureValue())){
                records.set(i, newValue);
                isExists = true;
            }
        }
        if(!isExists){
            records.add(newValue);
        }
    }

    public void setResultType(DataType resultType){
        this.resultType = resultType;
    }

    public boolean isTodo() {
        return isTodo;
    }

    public void setTodo(boolean todo) {
        isTodo = todo;
    }
}
