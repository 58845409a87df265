/*
 * Holds the settings of one restoration strategy step: names, sequence, preconditions and source
 * conditions, both as strings and as parsed QFilter objects, plus result field lists and extra
 * limiting filters. generateProcessInfo fills most fields from a strategy header DynamicObject and
 * a QuoteStrategySeqInfo. It parses the precondition against quoteType and the source condition
 * against quoteSrcType, then returns the same instance. quotePreFilter and quoteSrcFilter start as
 * the always-true filter "1=1", onto which parsed conditions are combined. The implicit limit
 * filter builds up across setter calls, while every other setter replaces its field outright.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;

/**
 * @description: 还原过程信息
 */
public abstract class QuoteProcessInfo
{
    /** 策略序列内部名称 */
    protected String name;
    /** 策略序列内部编号 */
    protected String number;
    /** 序号 */
    protected int seq;
    /** 价格所在单据体 */
    private String pricePosition;
    /** 还原的字段名 */
    protected List<String> quoteResults = new ArrayList<>();
    /** 还原的字段别名集合 */
    protected List<String> quoteResultsAlias = new ArrayList<>();

    /** 还原策略ID */
    protected String id;
    /** 是否启用 */
    protected String use;

    /** 前置条件 */
    protected String quotePreConditon;
    /** 前置条件描述 */
    protected String quotePreConditonDesc;
    /** 前置过滤条件 */
    protected List<QFilter> quotePreFilters = new ArrayList<>();
    /** 初始终止符 */
    protected String terminationSignInit;

    /** 终止符变量 */
    protected String terminationSignX;
    /** 还原层前置条件过滤filter */
    protected QFilter quotePreFilter = QFilter.of("1=1");
    /** 还原层原始还原对象标识 */
    protected String quoteType;
    /** 还原层原始还原对象类型 */
    protected MainEntityType quoteEntityType;

    /** 还原源还原条件 */
    protected String quoteSrcConditon;
    /** 还原源还原过滤条件 */
    protected QFilter quoteSrcFilter = QFilter.of("1=1");
    /** 还原源过滤条件的描述 */
    protected String quoteSrcFilterDes;
    /** 还原源还原对象所属组织数据隔离过滤条件 */
    private QFilter quoteSrcMainOrgDivideFilter = null;
    /**还原源还原对象所属组织数据隔离过滤条件描述*/
    private String quoteSrcMainOrgDivideFilterDes;
    /**定价策略序列单据相关隐含限定过滤条件*/
    private QFilter implicitLimitFilter=null;
    /** 终止标记名称 */
    private String terminationSignName;
    /**定价策略序列单据相关隐含限定过滤条件描述*/
    private String implicitLimitFilterDes;

    /**还原源还原对象标识*/
    protected String quoteSrcType;
    /**还原源元数据主实体*/
    protected MainEntityType quoteSrcEntityType;


    /**
     * Returns null until setImplicitLimitFilter has been called at least once.
     */
    public QFilter getImplicitLimitFilter() {
        return implicitLimitFilter;

    }

    /**
     * Combines rather than replaces: the first call stores the given filter, and each later call
     * ANDs it onto the stored one. For example, calls with A and then B leave A.and(B); nothing in
     * this class clears it again.
     */
    public void setImplicitLimitFilter(QFilter implicitLimitFilterPush) {
        if(implicitLimitFilter==null)
        {
            this.implicitLimitFilter=implicitLimitFilterPush;
        }else
            this.implicitLimitFilter=implicitLimitFilter.and(implicitLimitFilterPush);

    }

    public String getImplicitLimitFilterDes() {
        return implicitLimitFilterDes;
    }

    /**
     * The description is replaced on every call, so it does not build up the way the filter does.
     */
    public void setImplicitLimitFilterDes(String implicitLimitFilterDes) {
        this.implicitLimitFilterDes = implicitLimitFilterDes;
    }

    /**
     * Reads name and number from quoteInfo, and reads quoteSrcType as it stands when called,
     * because this method does not assign it.
     */
    protected QuoteProcessInfo generateProcessInfo(DynamicObject quoteInfo,QuoteStrategySeqInfo quoteStrategySeqInfo)
    {
        //前置条件
        quotePreConditon =quoteStrategySeqInfo.getPreCondition();
        quotePreConditonDesc = quoteStrategySeqInfo.getPreConditionDesc();
        //终止符
        if(StringUtils.isNotEmpty(quoteStrategySeqInfo.getTerminationSign()))
        {
            // A non-empty sign is kept as given.
            terminationSignInit =quoteStrategySeqInfo.getTerminationSign();
        }else
        {
            // A null or empty sign becomes "", so getTerminationSignInit never returns null after
            // this method runs.
            terminationSignInit ="";
        }
        //序号
        seq = quoteStrategySeqInfo.getSeq();
        //内码
        id = QuoteOtherHelper.generateSchemeKey(quoteInfo.getPkValue(), seq);
        name = quoteInfo.getString("name");
        number = quoteInfo.getString("number");
        //定价策略对象标识
        quoteType=quoteStrategySeqInfo.getOrigialQuoteType();
        // quoteType must be assigned before this parse, because the condition is read against that
        // object type.
        FilterBuilder quotePreBuilder = PriceHelper.convertFullStringToQFilter(quotePreConditon, quoteType);
        // With no builder, no filter is added and quotePreFilters keeps whatever list it held
        // before.
        if(quotePreBuilder!=null)
        {
            quotePreFilter.and(quotePreBuilder.getQFilter());
            // Replaces the list with the builder's filters instead of appending to it.
            quotePreFilters = quotePreBuilder.getQFilters();
        }
        //还原源查询过滤条件
        quoteSrcConditon = quoteStrategySeqInfo.getSourceCondition();
        quoteSrcFilterDes = quoteStrategySeqInfo.getSourceConditionDesc();
        // quoteSrcType decides how the source condition string is parsed here.
        FilterBuilder quoteSrcBuilder = PriceHelper.convertFullStringToQFilter(quoteSrcConditon, quoteSrcType);
        if(quoteSrcBuilder!=null)
        {
            quoteSrcFilter.and(quoteSrcBuilder.getQFilter());
        }
        //设置还原定位信息
        setPricePosition(quoteStrategySeqInfo.getPricePosition());
        // Returns the same instance so a caller can use it directly.
        return this;
    }


    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public int getSeq()
    {
        return seq;
    }

    public void setSeq(int seq)
    {
        this.seq = seq;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUse()
    {
        return use;
    }

    public void setUse(String use)
    {
        this.use = use;
    }


    public String getQuotePreConditonDesc() {
        return quotePreConditonDesc;
    }

    public List<QFilter> getQuotePreFilters() {
        return quotePreFilters;
    }

    public String getTerminationSignInit() {
        return terminationSignInit;
    }

    public QFilter getQuotePreFilter() {
        return quotePreFilter;
    }

    public String getQuoteType() {
        return quoteType;
    }

    /**
     * Starts as "1=1", so it is non-null unless the setter is handed null.
     */
    public QFilter getQuoteSrcFilter() { return quoteSrcFilter; }

    public String getQuoteSrcFilterDes() {
        return quoteSrcFilterDes;
    }

    public String getQuoteSrcType() {
        return quoteSrcType;
    }

    /**
     * Replaces the whole filter, including anything generateProcessInfo combined into it.
     */
    public void setQuoteSrcFilter(QFilter quoteSrcFilter) {
        this.quoteSrcFilter = quoteSrcFilter;
    }

    /**
     * Returns the list field itself, so entries a caller adds show up in later reads.
     */
    public List<String> getQuoteResults() {
        return quoteResults;
    }

    /**
     * Returns the alias list itself; it is a separate list from quoteResults, and this class does
     * not keep the two the same length.
     */
    public List<String> getQuoteResultsAlias() {
        return quoteResultsAlias;
    }

    public String getTerminationSignX() {
        return terminationSignX;
    }

    /**
     * Replaces the filter outright, dropping the "1=1" base and any parsed precondition.
     */
    public void setQuotePreFilter(QFilter quotePreFilter) {
        this.quotePreFilter = quotePreFilter;
    }

    public String getPricePosition() {
        return pricePosition;
    }

    public void setPricePosition(String pricePosition) {
        this.pricePosition = pricePosition;
    }

    /**
     * Null unless set through the setter below.
     */
    public QFilter getQuoteSrcMainOrgDivideFilter() {
        return quoteSrcMainOrgDivideFilter;
    }

    public void setQuoteSrcMainOrgDivideFilter(QFilter quoteSrcMainOrgDivideFilter) {
        this.quoteSrcMainOrgDivideFilter = quoteSrcMainOrgDivideFilter;
    }

    public String getQuoteSrcMainOrgDivideFilterDes() {
        return quoteSrcMainOrgDivideFilterDes;
    }

    public void setQuoteSrcMainOrgDivideFilterDes(String quoteSrcMainOrgDivideFilterDes) {
        this.quoteSrcMainOrgDivideFilterDes = quoteSrcMainOrgDivideFilterDes;
    }

    public MainEntityType getQuoteEntityType() {
        return quoteEntityType;
    }

    public MainEntityType getQuoteSrcEntityType() {
        return quoteSrcEntityType;
    }

    /**
     * 获取 终止标记名称
     */
    public String getTerminationSignName()
    {
        return terminationSignName;
    }

    /**
     * 设置 终止标记名称
     */
    public void setTerminationSignName(String terminationSignName)
    {
        this.terminationSignName = terminationSignName;
    }
}
