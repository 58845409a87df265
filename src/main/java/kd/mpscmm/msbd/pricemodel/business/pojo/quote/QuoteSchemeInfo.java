/*
 * Turns a stored pricing-scheme record into index-aligned lists of field keys, captions and query
 * aliases that later source-data queries use. The public generateSchemeInfo first sets the
 * price-source type and rewrites the termination sign. It then runs the parent's processing and
 * fills the lists through one of two private paths: one reads the scheme's field keys directly,
 * the other translates generic price-model keys through the strategy's field maps. Afterwards it
 * resolves the termination result field, lets extensions reset the filters and checks that every
 * condition has a source field. mergeQuoteSourceFields and mergeQuoteSourceAlias then build
 * de-duplicated select lists. Nothing here clears the lists, so a second generate call appends to
 * the entries left by the first.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.OrderEnum;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

/**
 * 取价方案数据封装
 */
public class QuoteSchemeInfo extends QuoteProcessInfo {
	/**
	 * Scheme record being read; it is also handed to extensions through QuoteFilterParam, and in
	 * field-mapping mode a quoteentity value is written into it.
	 */
	private DynamicObject quoteScheme;

    // 取价维度
    private List<String> quoteDimensions = new ArrayList<>();
    /**
     * Captions of the ordinary (non-configured) condition fields on the quote entity,
     * index-aligned with quoteDimensions, quoteAlias, quoteSourceDimensions and operators.
     */
    private List<String> quoteDimensionsDes = new ArrayList<>();
    /**
     * In direct mode this gets the same caption as quoteDimensionsDes, for non-configured rows
     * only. In mapping mode it gets the price-model field caption for every mapping row,
     * configured rows included.
     */
    private List<String> quoteDimensionsDes_pricemodel = new ArrayList<>();
    private List<String> quoteAlias = new ArrayList<>();
    // 取价维度（固定值）
    private List<String> configureDimension = new ArrayList<>();
    /**
     * Left-side aliases of the configured-row target fields, aligned with configureDimension.
     */
    private List<String> configureAlias = new ArrayList<>();
    private List<String> configureDimensionDes = new ArrayList<>();
    // 取价维度来源（固定值）
    private List<String> configureSourceDimension = new ArrayList<>();
    /**
     * Right-side aliases of the configured-row source fields, aligned with
     * configureSourceDimension.
     */
    private List<String> configureSourceAlias = new ArrayList<>();
    private List<String> configureSourceDimensionDes = new ArrayList<>();
    // 取价维度来源
    private List<String> quoteSourceDimensions = new ArrayList<>();
    /**
     * Captions of the source fields on the price-source entity, aligned with
     * quoteSourceDimensions.
     */
    private List<String> quoteSourceDimensionsDes = new ArrayList<>();
    private List<String> quoteSourceAlias = new ArrayList<>();

    // 取价结果来源
    private List<String> quoteSourceResult = new ArrayList<>();
    /**
     * Right-side aliases of the source result fields, aligned one-to-one with quoteResults and
     * quoteResultsAlias from the parent.
     */
    private List<String> quoteSourceResultAlias = new ArrayList<>();
    // 取价来源主键信息
    private PriceSourceKeyInfo priceSourceKeyInfo;

    /**
     * matchflag of each non-configured condition row, in the same order as quoteDimensions.
     */
    private List<String> operators = new ArrayList<>();
    /**
     * Holds only the CONFIGURED flag value, once per configured row, so its size equals
     * configureDimension's.
     */
    private List<String> configureOperators = new ArrayList<>();

    // 排序字段
    private List<String> sortSignFields = new ArrayList<>();
    /**
     * Source-entity captions of the sort fields; sortSignFields, sortSignsDes, sortSignAlias and
     * sortOrders always grow together.
     */
    private List<String> sortSignsDes = new ArrayList<>();
    private List<String> sortSignAlias = new ArrayList<>();
    // 排序规则
    private List<String> sortOrders = new ArrayList<>();

    // 是否区分组织
    private boolean orgDivide;
    
    
    
    
    /**
     * Direct-mode loader: every key in the scheme's entries is already a field of the quote or
     * source entity. quoteSrcType must be set before this runs, which the public
     * generateSchemeInfo does.
     */
    private QuoteSchemeInfo generateSchemeInfo(DynamicObject quoteScheme) {

        this.quoteScheme = quoteScheme;
        DynamicObjectCollection mappingEntry = quoteScheme.getDynamicObjectCollection("entryentity");
        // Entity metadata is needed for the full captions of the field keys; target keys resolve
        // against the quote entity and source keys against the price-source entity.
        quoteEntityType = EntityMetadataCache.getDataEntityType(this.getQuoteType());
        quoteSrcEntityType = EntityMetadataCache.getDataEntityType(this.getQuoteSrcType());
        String matchFlag;
        String quoteSign;
        String sourceSign;
        String quoteSignDes;
        String sourceSignDes;
        for(DynamicObject mappingInfo : mappingEntry) {
            matchFlag = mappingInfo.getString("matchflag");
            quoteSign = mappingInfo.getString("quotesign");
            sourceSign = mappingInfo.getString("sourcesign");
            quoteSignDes = QuoteOtherHelper.getFullCaption(quoteEntityType, quoteSign);
            sourceSignDes = QuoteOtherHelper.getFullCaption(quoteSrcEntityType, sourceSign);
            // A CONFIGURED row is a fixed-value condition and goes to the configure* lists; any
            // other flag is an ordinary match condition. Target keys get left-side aliases and
            // source keys get right-side aliases.
            if(OperatorEnum.CONFIGURED.getValue().equals(matchFlag)) {
                configureDimension.add(quoteSign);
                configureDimensionDes.add(quoteSignDes);
                configureSourceDimension.add(sourceSign);
                configureSourceDimensionDes.add(sourceSignDes);
                configureAlias.add(PriceHelper.getLeftName(quoteSign));
                configureSourceAlias.add(PriceHelper.getRightName(sourceSign));
                configureOperators.add(matchFlag);
            }else {
                quoteDimensions.add(quoteSign);
                quoteDimensionsDes.add(quoteSignDes);
                quoteDimensionsDes_pricemodel.add(quoteSignDes);
                quoteAlias.add(PriceHelper.getLeftName(quoteSign));
                quoteSourceDimensions.add(sourceSign);
                quoteSourceDimensionsDes.add(sourceSignDes);
                quoteSourceAlias.add(PriceHelper.getRightName(sourceSign));
                operators.add(matchFlag);
            }
        }
        
        DynamicObjectCollection resultEntry = quoteScheme.getDynamicObjectCollection("entryresult");
        for(DynamicObject resultInfo : resultEntry) {
            quoteSign = resultInfo.getString("quotesignr");
            sourceSign = resultInfo.getString("sourcesignr");
            // A blank quotesignr falls back to the "schemegroupprice" field, so each result row
            // still adds exactly one target entry and stays aligned with quoteSourceResult.
            if (StringUtils.isNotEmpty(quoteSign)) {
                quoteResults.add(quoteSign);
                quoteResultsAlias.add(PriceHelper.getLeftName(quoteSign));
            }else {
                quoteResults.add("schemegroupprice");
                quoteResultsAlias.add(PriceHelper.getLeftName("schemegroupprice"));
            }
            quoteSourceResult.add(sourceSign);
            quoteSourceResultAlias.add(PriceHelper.getRightName(sourceSign));
        }
        
        // Runs after the condition and result lists are filled, so anything the helper reads from
        // this instance already holds them.
        this.priceSourceKeyInfo = QuoteHelper.getQuoteSrcCommonConst(this.quoteSrcType, this);

        DynamicObjectCollection sortEntry = quoteScheme.getDynamicObjectCollection("pricesortentity");
        String sortSignName;
        for(DynamicObject sortInfo : sortEntry) {
            // Rows with an empty sortsign are skipped whole, which keeps the four sort lists the
            // same length.
            if (StringUtils.isNotEmpty(sortInfo.getString("sortsign"))) {
                sortSignFields.add(sortInfo.getString("sortsign"));
                // Sort fields live on the price source, so their captions come from the source
                // entity type.
                sortSignName = QuoteOtherHelper.getFullCaption(quoteSrcEntityType, sortInfo.getString("sortsign"));
                sortSignsDes.add(sortSignName);
                sortOrders.add(OrderEnum.getProptery(sortInfo.getString("order")));
                sortSignAlias.add(PriceHelper.getRightName(sortInfo.getString("sortsign")));
            }
        }
        this.orgDivide = quoteScheme.getBoolean("orgdivide");
        this.use = quoteScheme.getString("use");

        return this;
    }
    
    /**
     * 基于字段映射生成取价数据。
     * @param quoteScheme 取价方案。
     * @param quoteStrategySeqInfo 字段映射信息
     * @return 取价方案。
     */
    private QuoteSchemeInfo generateSchemeInfoByMapping(DynamicObject quoteScheme, QuoteStrategySeqInfo quoteStrategySeqInfo){

        // Field-mapping loader: scheme keys name fields of the generic msbd_pricetax_expenses
        // model and are translated to concrete quote and source fields through the strategy's two
        // maps.
        this.quoteScheme = quoteScheme;
        DynamicObject sourceEntity = quoteScheme.getDynamicObject("pricesourceentity");
        // Sets the same source type as the public entry point, so the source metadata lookup below
        // does not depend on call order.
        this.quoteSrcType = sourceEntity.getString("number");
        DynamicObjectCollection mappingEntry = quoteScheme.getDynamicObjectCollection("entryentity");
        Map<String, String> quoteFieldMapping = quoteStrategySeqInfo.getQuoteFieldMapping();
        Map<String, String> sourceFieldMapping = quoteStrategySeqInfo.getSourceFieldMapping();
        quoteEntityType = EntityMetadataCache.getDataEntityType(this.getQuoteType());
        quoteSrcEntityType = EntityMetadataCache.getDataEntityType(this.getQuoteSrcType());
        // Captions of the untranslated keys come from the price-model entity and are used both in
        // the quoteDimensionsDes_pricemodel list and in the error messages.
        MainEntityType priceModelType = EntityMetadataCache.getDataEntityType("msbd_pricetax_expenses");
        String matchFlag;
        String quoteSign;
        String sourceSign;
        String quoteSignDes;
        String sourceSignDes;
        for(DynamicObject mappingInfo : mappingEntry) {
            matchFlag = mappingInfo.getString("matchflag");
            quoteSign = mappingInfo.getString("quotesign");
            sourceSign = mappingInfo.getString("sourcesign");
            quoteSignDes = QuoteOtherHelper.getFieldDes(priceModelType, quoteSign);
            // Added before validation and for every row. In this path, therefore, the list has one
            // entry per mapping row rather than one per non-configured row.
            this.quoteDimensionsDes_pricemodel.add(quoteSignDes);
            sourceSignDes = QuoteOtherHelper.getFieldDes(priceModelType, sourceSign);
            // Translation to concrete keys. A key missing from the map gives null, and the check
            // below rejects it.
            quoteSign = quoteFieldMapping.get(quoteSign);
            sourceSign = sourceFieldMapping.get(sourceSign);
            // A missing target mapping aborts the whole scheme with a business exception naming
            // the scheme, the quote entity and the price-model field.
            if (StringUtils.isEmpty(quoteSign)) {
				String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_1", "mpscmm-msbd-pricemodel", new Object[0]),
					this.getName(), this.quoteEntityType.getDisplayName(), quoteSignDes);
            	throw new KDBizException(message);
            }
            if (StringUtils.isEmpty(sourceSign)) {
				String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_2", "mpscmm-msbd-pricemodel", new Object[0]),
					this.getName(), this.quoteSrcEntityType.getDisplayName(), sourceSignDes);
            	throw new KDBizException(message);
            }
            // Captions are recomputed on the concrete entities now that the keys are translated,
            // so the *Des lists show quote- and source-entity captions.
            quoteSignDes = QuoteOtherHelper.getFullCaption(quoteEntityType, quoteSign);
            sourceSignDes = QuoteOtherHelper.getFullCaption(quoteSrcEntityType, sourceSign);

            if (OperatorEnum.CONFIGURED.getValue().equals(matchFlag)) {
                configureDimension.add(quoteSign);
                configureDimensionDes.add(quoteSignDes);
                configureSourceDimension.add(sourceSign);
                configureSourceDimensionDes.add(sourceSignDes);
                configureAlias.add(PriceHelper.getLeftName(quoteSign));
                configureSourceAlias.add(PriceHelper.getRightName(sourceSign));
                configureOperators.add(matchFlag);
            }else {
                quoteDimensions.add(quoteSign);
                quoteDimensionsDes.add(quoteSignDes);
                quoteAlias.add(PriceHelper.getLeftName(quoteSign));
                quoteSourceDimensions.add(sourceSign);
                quoteSourceDimensionsDes.add(sourceSignDes);
                quoteSourceAlias.add(PriceHelper.getRightName(sourceSign));
                operators.add(matchFlag);
            }
        }
        
        DynamicObjectCollection resultEntry = quoteScheme.getDynamicObjectCollection("entryresult");
        for(DynamicObject resultInfo : resultEntry) {
            quoteSign = resultInfo.getString("quotesignr");
            sourceSign = resultInfo.getString("sourcesignr");
            // Result rows are translated the same way; any untranslatable target or source key
            // throws before a list is touched.
            quoteSignDes = QuoteOtherHelper.getFieldDes(priceModelType, quoteSign);
            sourceSignDes = QuoteOtherHelper.getFieldDes(priceModelType, sourceSign);
            quoteSign = quoteFieldMapping.get(quoteSign);
            sourceSign = sourceFieldMapping.get(sourceSign);
            if (StringUtils.isEmpty(quoteSign)) {
				String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_3", "mpscmm-msbd-pricemodel", new Object[0]),
					this.getName(), this.quoteEntityType.getDisplayName(), quoteSignDes);
                throw new KDBizException(message);
            }
            if (StringUtils.isEmpty(sourceSign)) {
				String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_4", "mpscmm-msbd-pricemodel", new Object[0]),
					this.getName(), this.quoteSrcEntityType.getDisplayName(), sourceSignDes);
                throw new KDBizException(message);
            }
            if (StringUtils.isNotEmpty(quoteSign)) {
                quoteResults.add(quoteSign);
                quoteResultsAlias.add(PriceHelper.getLeftName(quoteSign));
            }else {
                quoteResults.add("schemegroupprice");
                quoteResultsAlias.add(PriceHelper.getLeftName("schemegroupprice"));
            }
            quoteSourceResult.add(sourceSign);
            quoteSourceResultAlias.add(PriceHelper.getRightName(sourceSign));
        }
        
        // As in direct mode, runs once the condition and result lists are complete.
        this.priceSourceKeyInfo = QuoteHelper.getQuoteSrcCommonConst(this.quoteSrcType, this);

        DynamicObjectCollection sortEntry = quoteScheme.getDynamicObjectCollection("pricesortentity");
        String sortSignName;
        for(DynamicObject sortInfo : sortEntry) {
            if (StringUtils.isNotEmpty(sortInfo.getString("sortsign"))) {
                sortSignFields.add(sortInfo.getString("sortsign"));
                sortSignName = QuoteOtherHelper.getFullCaption(quoteSrcEntityType, sortInfo.getString("sortsign"));
                sortSignsDes.add(sortSignName);
                sortOrders.add(OrderEnum.getProptery(sortInfo.getString("order")));
                sortSignAlias.add(PriceHelper.getRightName(sortInfo.getString("sortsign")));
            }
        }
        this.orgDivide = quoteScheme.getBoolean("orgdivide");
        this.use = quoteScheme.getString("use");

        return this;
    }


    public QuoteSchemeInfo generateSchemeInfo(DynamicObject quoteScheme, QuoteStrategySeqInfo quoteStrategySeqInfo) {
    	// Set first: both private loaders look up the source entity metadata from it, and
    	// getQuoteSrcType returns it.
    	this.quoteSrcType = quoteScheme.getDynamicObject("pricesourceentity").getString("number");
    	// Rewrites the strategy's termination sign in place: dots become "__" and PriceConst.RIGHT
    	// is prefixed, so "a.b" becomes RIGHT + "a__b". The passed object is changed, so a second
    	// call on it would add the prefix again.
    	if (StringUtils.isNotEmpty(quoteStrategySeqInfo.getTerminationSign())) {
    		StringBuffer subStr = new StringBuffer(PriceConst.RIGHT).append(quoteStrategySeqInfo.getTerminationSign().replaceAll("\\.", "__"));
            quoteStrategySeqInfo.setTerminationSign(subStr.toString());
        }
    	// Parent processing runs before the field lists are filled and receives the rewritten
    	// termination sign.
    	super.generateProcessInfo(quoteScheme, quoteStrategySeqInfo);
		// 基于取价方案映射分录
		if (!QuoteHelper.isDimensionMode(quoteScheme)){
            this.generateSchemeInfo(quoteScheme);
        }

		// 基于字段映射方式，需设置取价条件实体标识。
		else {
			this.generateSchemeInfoByMapping(quoteScheme, quoteStrategySeqInfo);
			// Builds a bos_entityobject whose number and id are both the quote type and stores it
			// on the scheme record as its quoteentity.
			DynamicObject quoteEntity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
			quoteEntity.set("number", this.quoteType);
			quoteEntity.set("id", this.quoteType);
			quoteScheme.set("quoteentity", quoteEntity);
		}

		// Finds the first source result alias equal to the initial termination sign and records
		// the target result field at the same index as terminationSignX. For example, a match at
		// index 2 takes quoteResults[2]. With no match terminationSignX is left unchanged.
		List<String> quoteSourceResultAliases = getQuoteSourceResultAlias();
		String terminationSignInit = getTerminationSignInit();
		List<String> results = getQuoteResults();
		for (int i = 0; i < quoteSourceResultAliases.size(); i++) {
			if (quoteSourceResultAliases.get(i).equals(terminationSignInit)) {
				terminationSignX = results.get(i);
				break;
			}
		}

		// The event carries the price position, the pre-filter, the source filter and the scheme
		// to the filter-reset extensions; its last argument is passed as null.
		QuoteFilterParam event = new QuoteFilterParam(this.getPricePosition(), this.getQuotePreFilter(), this.getQuoteSrcFilter(), this.getQuoteScheme(), null);
		List<Boolean> extResult = QuoteExtHelper.callResetFilter(event);
		// A non-null, non-empty result list is treated as extensions having run. The filters are
		// then copied back from the event.
		if (extResult != null && extResult.size() > 0) {
			setQuoteSrcFilter(event.getSourceFilter());
			setQuotePreFilter(event.getQuotePreFilter());
			// The extension's description is appended with " and ". For example, an existing "A"
			// plus event text "B" gives "A and B".
			if(StringUtils.isEmpty(this.quotePreConditonDesc)) {
				this.quotePreConditonDesc = event.getQuotePreFilterDesc();
			}else {
				this.quotePreConditonDesc = new StringBuilder(this.quotePreConditonDesc).append(" ").append("and").append(" ").append(event.getQuotePreFilterDesc()).toString();
			}
			// The pre-filter QFilters are rebuilt from the event's pre-filter so they match the
			// replaced filter.
			this.quotePreFilters = PriceHelper.transferToQFilters(event.getQuotePreFilter());
		}
		// The completeness check is skipped when the quote is replaced by an extension. Otherwise
		// any empty source dimension, possible in direct mode, stops the scheme with an exception.
		if (!QuoteExtHelper.isReplaceQuote(this) && isLackSourceField()){
			String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”维护不完整，可能方案拓展场景存在逻辑变更。", "QuoteSchemeInfo_0", "mpscmm-msbd-pricemodel", new Object[0]),
				this.getName());
			throw new KDBizException(message);
		}

		return this;
    }
    
    /**
     * 获取方案来源字段和结果字段并集，作为获取取价来源数据过滤字段
     * @return 来源字段列表
     */
    public List<String> mergeQuoteSourceFields(){
        // Order is match source fields, then configured source fields, result source fields and
        // sort fields; duplicates keep their first position. Only the two dimension lists drop
        // empty keys; result and sort keys are added as they are.
        List<String> allSourceSelectFields = new ArrayList<>();
        this.getQuoteSourceDimensions().forEach(q ->{
            if (!allSourceSelectFields.contains(q) && StringUtils.isNotEmpty(q)){
                allSourceSelectFields.add(q);
            }
        });

        this.getConfigureSourceDimension().forEach(q ->{
            if (!allSourceSelectFields.contains(q) && StringUtils.isNotEmpty(q)){
                allSourceSelectFields.add(q);
            }
        });
        this.getQuoteSourceResult().forEach(q ->{
            if (!allSourceSelectFields.contains(q)){
                allSourceSelectFields.add(q);
            }
        });
        this.getSortSignFields().forEach(q ->{
            if (!allSourceSelectFields.contains(q)){
                allSourceSelectFields.add(q);
            }
        });

        return allSourceSelectFields;
    }

    /**
     * Alias counterpart of mergeQuoteSourceFields, built in the same group order. A dimension
     * alias is kept only if PriceHelper.backRightName turns it back into a non-empty name. Result
     * and sort aliases are kept as long as they are not already present.
     */
    public List<String> mergeQuoteSourceAlias(){
        List<String> allAliasSelectFields = new ArrayList<>();
        this.getQuoteSourceAlias().forEach(q ->{
            String qback = PriceHelper.backRightName(q);
            if (!allAliasSelectFields.contains(q) && StringUtils.isNotEmpty(qback)){
                allAliasSelectFields.add(q);
            }
        });
        
        this.getConfigureSourceAlias().forEach(q ->{
            String qback = PriceHelper.backRightName(q);
            if (!allAliasSelectFields.contains(q) && StringUtils.isNotEmpty(qback)){
                allAliasSelectFields.add(q);
            }
        });

        this.getQuoteSourceResultAlias().forEach(q ->{
            if (!allAliasSelectFields.contains(q)){
                allAliasSelectFields.add(q);
            }
        });

        this.getSortSignAlias().forEach(q ->{
            if (!allAliasSelectFields.contains(q)){
                allAliasSelectFields.add(q);
            }
        });

        return allAliasSelectFields;
    }

    /**
     * True once at least one configured (fixed-value) row has been loaded, so it reflects state
     * only after generateSchemeInfo.
     */
    public boolean isConfigure() {
        return this.configureDimension.size() > 0 ? true : false;
    }
    
    /**
     * 判断维护信息是否完整
     * @return 存在未维护的来源字段时返回 true
     */
    public boolean isLackSourceField(){
        // Only the match and configured source dimensions are checked; result and sort fields are
        // not. In mapping mode empty keys have already thrown during loading.
        for(String quoteSourceDimension : this.getQuoteSourceDimensions()) {
            if (StringUtils.isEmpty(quoteSourceDimension)) {
                return true;
            }
        }
        for(String sourceDimension : this.getConfigureSourceDimension()) {
            if (StringUtils.isEmpty(sourceDimension)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns the value set from the scheme's pricesourceentity number in generateSchemeInfo.
     */
    @Override
    public String getQuoteSrcType() {
		return this.quoteSrcType;
	}

    /**
     * This getter and the list getters below return the internal lists themselves, so changes made
     * by a caller alter this instance's state.
     */
    public List<String> getQuoteDimensions() {
		return quoteDimensions;
	}

	public List<String> getQuoteSourceDimensions() {
		return quoteSourceDimensions;
	}

    public List<String> getQuoteSourceResult() {
        return quoteSourceResult;
    }

    public List<String> getQuoteAlias() {
		return quoteAlias;
	}

	public List<String> getQuoteSourceAlias() {
		return quoteSourceAlias;
	}

	public List<String> getQuoteSourceResultAlias() {
		return quoteSourceResultAlias;
	}

	public List<String> getOperators() {
		return operators;
	}

	public List<String> getSortSignFields() {
		return sortSignFields;
	}

	public List<String> getSortOrders() {
		return sortOrders;
	}

	public List<String> getSortSignAlias() {
		return sortSignAlias;
	}

	public PriceSourceKeyInfo getPriceSourceKeyInfo() {
		return priceSourceKeyInfo;
	}

	public List<String> getSortSignsDes() {
		return sortSignsDes;
	}

	public List<String> getQuoteDimensionsDes() {
		return quoteDimensionsDes;
	}
	
	/**
	 * Holds price-model captions in mapping mode, which differs from getQuoteDimensionsDes there.
	 */
	public List<String> getQuoteDimensionsDes_pricemodel() {
		return quoteDimensionsDes_pricemodel;
	}

	public List<String> getQuoteSourceDimensionsDes() {
		return quoteSourceDimensionsDes;
	}

	public boolean isOrgDivide() {
		return orgDivide;
	}

	/**
	 * Overrides the orgdivide value read from the scheme during generation.
	 */
	public void setOrgDivide(boolean orgDivide) {
		this.orgDivide = orgDivide;
	}

	public List<String> getConfigureDimension() {
		return configureDimension;
	}

	public List<String> getConfigureAlias() {
		return configureAlias;
	}

	public List<String> getConfigureDimensionDes() {
		return configureDimensionDes;
	}

	public List<String> getConfigureSourceDimension() {
		return configureSourceDimension;
	}

	public List<String> getConfigureSourceAlias() {
		return configureSourceAlias;
	}

	public List<String> getConfigureSourceDimensionDes() {
		return configureSourceDimensionDes;
	}

	public DynamicObject getQuoteScheme() {
		return quoteScheme;
	}

	/**
	 * Replaces only the reference; the lists built from the previous scheme are kept.
	 */
	public void setQuoteScheme(DynamicObject quoteScheme) {
		this.quoteScheme = quoteScheme;
	}

	/**
	 * One CONFIGURED entry per configured row, in the same order as getConfigureDimension.
	 */
	public List<String> getConfigureOperators() {
		return configureOperators;
	}

}
