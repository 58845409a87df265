/*
 * Builds the data set for a price-fetch log report. For each selected quote bill type it reads
 * normal log rows from plat_quotelog and groups the logged bill ids by price position. It then
 * queries the matching bill header or entry columns for each position and inner-joins them to the
 * logs on bill id and entry id. Exception log rows for the same type are left-joined to the same
 * bill rows and appended, and every column is put in one fixed order. The per-type results are
 * unioned and sorted; a failure while reading bills is reported through the "alert" entry of
 * AppCache and ends the query with no rows.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogViewConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;

//取价日志查询界面数据获取
public class QuoteLogQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Written to only when building bill data fails with an exception other than KDBizException.
     */
    private static final Log log = LogFactory.getLog(QuoteLogQueryPlugin.class);
    /**
     * Bill-side join keys, matched index by index with logKeys. The entry-id key is joined only
     * when the bill data set actually has that column.
     */
    private static final List<String> billKeys = Arrays.asList("quotebillid", "quotebillentryid");

    /**
     * Log-side join keys; they carry the same names as billKeys because the bill selector aliases
     * its id columns to the log's column names.
     */
    private static final List<String> logKeys = Arrays.asList("quotebillid", "quotebillentryid");

    @Override
    public DataSet query(ReportQueryParam queryParam, Object object) {
    	//取过滤信息
        FilterInfo filterInfo = queryParam.getFilter();
        // Each element's primary key is the entity number of one quote bill type and drives one
        // pass of the main loop.
        DynamicObjectCollection quoteBills = filterInfo.getDynamicObjectCollection("quotebillfield");
        // Bill numbers may be split by an ASCII comma or a full-width comma, so "A,B，C" gives A, B
        // and C. Pieces are not trimmed and empty pieces are kept.
        List<String> billNoList = new ArrayList<>();
		String billNoStr = filterInfo.getString("quotebillnofield");
		if (StringUtils.isNotEmpty(billNoStr.trim())) {
			String [] billNos = billNoStr.split(",");
			for(String subBillNo : billNos) {
				String [] subBillNos = subBillNo.split("，");
				for(String billNo: subBillNos) {
					billNoList.add(billNo);
				}
			}
		}
		// Filled only when a start date is given. The start moves to 00:00:00 and the end to
		// 23:59:59, so whole days are covered; the bill query reads index 0 and 1.
		List<Date> quoteBillDates = new ArrayList<>(2);
		Date quotebillDate_start = filterInfo.getDate("quotedatefield_startdate");
		Date quoteDate_end = filterInfo.getDate("quotedatefield_enddate");
		if(quotebillDate_start != null){
			quoteBillDates.add(this.getStartOrEndDate(quotebillDate_start,false));
			quoteBillDates.add(this.getStartOrEndDate(quoteDate_end,true));
		}
		
		// Master ids of the chosen materials; an empty list means the bill query adds no material
		// filter.
		List<Long> materialList = new ArrayList<>();
		DynamicObjectCollection materialColl = filterInfo.getDynamicObjectCollection("materialfield");
		if(materialColl != null && materialColl.size() > 0){
			materialColl.forEach(m-> materialList.add(m.getLong("masterid")));
		}
		
		// Both bounds are always added, even when null, so the list always holds two entries and
		// the log queries test each one for null separately.
		List<Date> quoteStartTimes = new ArrayList<>(2);
		Date quoteStartTime_start = filterInfo.getDate("quotestarttimefield_start");
		Date quoteStartTime_end = filterInfo.getDate("quotestarttimefield_end");
		quoteStartTimes.add(quoteStartTime_start);
		quoteStartTimes.add(quoteStartTime_end);
        //最终数据集
		DataSet totaldataSet4AllBill = null;
		//排序字段
		List<String> orderFields = QuoteLogViewConst.getORDERKEYS();
	   	// One pass per bill type; each pass that reaches the join adds its rows to
	   	// totaldataSet4AllBill.
	   	for (DynamicObject quoteBill : quoteBills) {
	   		String quoteBillType = (String)quoteBill.getPkValue();
	   		// A type with no default price position is skipped. The default position is also used
	   		// for log rows that record no position.
	   		String  defaultPosition  = QuoteHelper.getDefaultPricePosition(quoteBillType, false);
	   		if (StringUtils.isEmpty(defaultPosition)) {
	   			continue;
	   		}
	   		MainEntityType quoteType = EntityMetadataCache.getDataEntityType(quoteBillType);
	   		DataSet quoteLogDataSet = this.queryQuoteLog4SingleQuoteType(filterInfo,quoteStartTimes,quoteBillType);
			// When the bill entity has no alias, the raw normal-log rows of this type are returned
			// at once. No bill columns, exception logs or later types are added.
			if(StringUtils.isEmpty(quoteType.getAlias())){
				return quoteLogDataSet;
			}
			Map<String, Set<Long>>  positionRecords = new HashMap<>();
			// The copy is what gets iterated, which leaves quoteLogDataSet itself for the join
			// below; the copy is closed in the finally block.
			DataSet quoteLogDataSetCopy = quoteLogDataSet.copy();
			try {
				// Example: rows (position empty, bill 1), (billentry, bill 2), (empty, bill 3)
				// with default position billentry give {billentry: [1, 2, 3]}, so one bill query
				// covers all three.
				for(Row row : quoteLogDataSetCopy){
					String pricePosition = row.getString("priceposition");
					Long quoteBillID = row.getLong("quotebillid");
					if (StringUtils.isEmpty(pricePosition)){
						Set<Long> positionBillIds =  positionRecords.computeIfAbsent(defaultPosition,key->new HashSet<>());
						positionBillIds.add(quoteBillID);
					} else {
						Set<Long> positionBillIds =  positionRecords.computeIfAbsent(pricePosition, key->new HashSet<>());
						positionBillIds.add(quoteBillID);
					}
				}
			} finally {
				if (quoteLogDataSetCopy != null) {
					quoteLogDataSetCopy.close();
				}
			}
			//根据价格位置查询相关字段
			String headPricePosition = String.format(ResManager.loadKDString("单据头", "QuoteLogQueryPlugin_1", "mpscmm-msbd-pricemodel"));
			DataSet quoteBillDataSet = null;
			try {
				Set<Map.Entry<String,Set<Long>>> positionBills= positionRecords.entrySet();
				// With no log rows, the bills are still queried with the default position and an
				// empty id set. This keeps quoteBillDataSet non-null, so the joins below still
				// produce correctly shaped columns.
				if (positionBills.size() == 0) {
					quoteBillDataSet = queryBillInfo4SingleQuoteType(defaultPosition, defaultPosition, new HashSet<>(), billNoList, quoteBillDates, materialList, quoteBillType);
				}else {
					for(Map.Entry<String, Set<Long>> entry : positionBills) {
						String pricePosition = entry.getKey();
						String pricePositionName = "";
						Set<Long> billids = entry.getValue();
						// The position name comes from the entity's display name when the position
						// is one of the bill's entities, and from the header label otherwise.
						if (quoteType.getAllEntities().containsKey(pricePosition)) {
							pricePositionName = quoteType.getAllEntities().get(pricePosition).getDisplayName().getLocaleValue();
						} else {
							pricePositionName = headPricePosition;
						}
						DataSet minQuoteBillDataSet = queryBillInfo4SingleQuoteType(pricePosition, defaultPosition, billids, billNoList, quoteBillDates, materialList, quoteBillType);
						// For a header position the selector fills quotebillentryid with
						// Long.MAX_VALUE; it becomes 0 here. Together with the null-as-zero hint,
						// header rows then join to log rows whose entry id is 0 or null.
						if(!FetchPriceHelper.isEntryPosition(pricePosition) && Arrays.stream(minQuoteBillDataSet.getRowMeta().getFieldNames()).anyMatch(f-> f.equals(billKeys.get(1)))){
							minQuoteBillDataSet = minQuoteBillDataSet.updateField(billKeys.get(1),"cast(0 as long)");
						} 
						// A constant column naming the position. Every position's query yields the
						// same aliases, so the union lines up column by column.
						minQuoteBillDataSet = minQuoteBillDataSet.addField(DataSetHelper.getDataSetValue(pricePositionName), "pricepositionname");
						
						if (quoteBillDataSet == null) {
							quoteBillDataSet = minQuoteBillDataSet;
						}else {
							quoteBillDataSet = quoteBillDataSet.union(minQuoteBillDataSet);
						}
					
					}	
				}
			} catch (Exception ex) {
				String infoMsg = "";
				if(ex instanceof KDBizException) {
					AppCache.get("alert").put("alert", ex.getMessage());
				} else {
					infoMsg = String.format(ResManager.loadKDString("取价日志查询时发生异常，请查看后台日志。", "QuoteLogQueryPlugin_0", "mpscmm-msbd-pricemodel"));
					log.error(infoMsg, ex);
					AppCache.get("alert").put("alert", infoMsg);
				}
				// The filter keeps the log columns but no rows. Returning here also drops any
				// types already collected and any not yet processed.
				quoteLogDataSet = quoteLogDataSet.filter("1!=1");
				return quoteLogDataSet;
			}
			
			//单据信息和日志合并
			if (quoteBillDataSet != null) {
				
				// The inner join keeps only log rows whose bill still passes the bill-number, date
				// and material filters.
				JoinDataSet joinDataSet = quoteBillDataSet.join(quoteLogDataSet, JoinType.INNER);
				JoinHint hint = new JoinHint();
				//解决关联空值问题
				hint.setNullAsZero(true);
				// The entry-id key is joined only if the bill set has that column; otherwise the
				// join is on bill id alone.
				for(int i = 0; i < billKeys.size(); ++i){
					int index = i;
					if(Arrays.stream(quoteBillDataSet.getRowMeta().getFieldNames()).anyMatch(f-> f.equals(billKeys.get(index)))){
						joinDataSet = joinDataSet.on(billKeys.get(i),logKeys.get(i)).hint(hint);
					}
				}
				
	            // Bill columns come first, then the log view columns.
	            DataSet totalLogDataSet = joinDataSet.select(quoteBillDataSet.getRowMeta().getFieldNames(), QuoteLogViewConst.getQuotelogviewLogfields()).finish();
	            
	            //异常处理
	            DataSet quoteExpLogDataSet = queryQuoteExpLog4SingleQuoteType(filterInfo,quoteStartTimes,quoteBillType);
	            // The left join keeps exception rows that have no matching bill; their bill
	            // columns stay empty.
	            JoinDataSet joinExpDataSet = quoteExpLogDataSet.join(quoteBillDataSet, JoinType.LEFT);
	            for(int i = 0; i < billKeys.size(); ++i){
	            	int index = i;
		            if(Arrays.stream(quoteBillDataSet.getRowMeta().getFieldNames()).anyMatch(f-> f.equals(billKeys.get(index)))){
		            	joinExpDataSet = joinExpDataSet.on(logKeys.get(i),billKeys.get(i)).hint(hint);
		            }
	            }
	            
	            //保持列顺序一致
	            DataSet totalExpLogDataSet = (DataSet) joinExpDataSet.select(QuoteLogViewConst.getQuotelogviewLogfields(), quoteBillDataSet.getRowMeta().getFieldNames()).finish();	            
	           
	            // The exception select put log columns first. Reselecting in totalLogDataSet's
	            // order is needed because the union pairs columns by position.
	            totalExpLogDataSet = totalExpLogDataSet.select(totalLogDataSet.getRowMeta().getFieldNames());
	            DataSet totalDataSet = totalLogDataSet.union(totalExpLogDataSet);
	            
	            //保持不同日志类型列顺序一致
	            String [] existsFields = totalDataSet.getRowMeta().getFieldNames();
	            List<String> arrangeFields = new ArrayList<>(QuoteLogViewConst.getQuotelogviewBillfields().length + QuoteLogViewConst.getQuotelogviewBillfields().length);
	            for(String field : QuoteLogViewConst.getQuotelogviewBillfields()){
	            	if(Arrays.stream(existsFields).noneMatch(f-> f.equals(field))){
	            		arrangeFields.add(new StringBuilder("null as ").append(field).toString());
	            	} else {
	            		arrangeFields.add(field);
	            	}
	            }
	            for(String field : QuoteLogViewConst.getQuotelogviewLogfields()){
	            	if(Arrays.stream(existsFields).noneMatch(f-> f.equals(field))){
	            		arrangeFields.add(new StringBuilder("null as ").append(field).toString());
	            	} else {
	            		arrangeFields.add(field);
	            	}
	            }
	            
	            totalDataSet = totalDataSet.select(arrangeFields.toArray(new String[arrangeFields.size()]));
	            // The first type's set starts the result; each later type is unioned onto it.
	            if (totaldataSet4AllBill == null) {
	            	 totaldataSet4AllBill = totalDataSet;
	            }else {
	            	 totaldataSet4AllBill = totaldataSet4AllBill.union(totalDataSet);
	            }
			}
	   	}
	   		 //按排序字段排序
	        if(totaldataSet4AllBill != null) {
		   		List<String> orderAgainFields = new ArrayList<>(orderFields.size());
		   		String [] totalAllFields = totaldataSet4AllBill.getRowMeta().getFieldNames();
		   		// Only keys whose first word names an existing column are kept, so "x asc" is
		   		// checked as x. quotestarttime gets " desc" so the newest fetch comes first.
		   		for(String orderField : orderFields){
		   			if(Arrays.stream(totalAllFields).anyMatch(f-> f.equals(orderField.split(" ")[0]))){
	            		//取价时间倒序
	            		if("quotestarttime".equals(orderField)){
	            			orderAgainFields.add(new StringBuilder(orderField).append(" desc").toString());
	            		} else {
	            			orderAgainFields.add(orderField);
	            		}
	            	} 
		   		}
	            totaldataSet4AllBill = totaldataSet4AllBill.orderBy(orderAgainFields.toArray(new String[orderAgainFields.size()]));
	        }
	   	
		// With no type producing data, an empty set with no columns is returned instead of null.
		if (totaldataSet4AllBill == null){
			totaldataSet4AllBill = DataSetHelper.createDataSet("QuoteLogQueryPlugin.empty",new RowMeta(new Field[0]),new ArrayList<Object[]>());
		}
		return totaldataSet4AllBill;
	}
	
    //查询单据详情
	private DataSet queryBillInfo4SingleQuoteType(String pricePosition, String defaultPosition, Set<Long> quoteBillIds, List<String> billNoList, List<Date> quoteBillDates, List<Long> materialList, String quoteBillType) {
		// Queries one bill type for one price position. It returns columns aliased as the log join
		// expects, plus unit, auxpty, materialnum and materialname.
		MainEntityType  headType = EntityMetadataCache.getDataEntityType(quoteBillType);
		Map<String,IDataEntityProperty>  allfields = headType.getAllFields(); 
    	// billno is preferred over number. If neither exists, the bill-number filter is skipped
    	// and quotebillno is selected as null.
    	String billNoField = "";
    	if(headType.getAllFields().containsKey("billno")) {
    		billNoField="billno";
    	} else if(headType.getAllFields().containsKey("number")) {
    		billNoField = "number";
    	}
		List<QFilter> quoteBillfilters = new ArrayList<QFilter>();
		if (billNoList.size() > 0 && StringUtils.isNotEmpty(billNoField)) {
			QFilter billNoFilter = new QFilter(billNoField, "in", billNoList);
			quoteBillfilters.add(billNoFilter);
		}
		// The date filter applies only when the type has a business date field and a range was
		// given.
		String dateField = QuoteLogHelper.getBizDateField(headType);
		if (StringUtils.isNotEmpty(dateField) && quoteBillDates.size() > 0) {
			QFilter quotebillDateStartFilter = new QFilter(dateField, ">=", quoteBillDates.get(0));
			QFilter quotebillDateEndFilter = new QFilter(dateField, "<=", quoteBillDates.get(1));
			quoteBillfilters.add(quotebillDateStartFilter);
			quoteBillfilters.add(quotebillDateEndFilter);
		}	
		
		// Besides returning the material column path, this appends the material filter to
		// quoteBillfilters when materials were chosen.
		String materialProp = setMaterialFilter(pricePosition, allfields, quoteBillfilters, materialList);
		// Always added, restricting the result to the bill ids found in this position's log rows.
		QFilter billIDFilter = new QFilter("id", "in", quoteBillIds);
		quoteBillfilters.add(billIDFilter);
		
		List<String> selectBillFields = getQuoteBillSelector(pricePosition, billNoField, dateField, allfields);
		
		String unitInitField = "";
		// The fixed-name unit field is tried only when the position is the default entry position.
		// It is kept as position.name only if both the field and its parent have an alias and the
		// field belongs to that entry; otherwise it is cleared.
		if(pricePosition.equals(defaultPosition) && FetchPriceHelper.isEntryPosition(pricePosition)){
			unitInitField = getUnit(allfields);
			if(StringUtils.isNotEmpty(unitInitField)){
				IDataEntityProperty unitInitProp = allfields.get(unitInitField);
				IDataEntityType unitInitParent = unitInitProp.getParent();
				if(StringUtils.isNotEmpty(unitInitParent.getAlias()) && StringUtils.isNotEmpty(unitInitProp.getAlias()) && pricePosition.equals(unitInitParent.getName())){
					unitInitField = new StringBuilder(pricePosition).append('.').append(unitInitProp.getName()).toString();
				} else {
					unitInitField = "";
				}
			}
		} 
		// Fallback: the first UnitProp on this position, selected as "path as unit", or "null as
		// unit" when there is none.
		if(StringUtils.isEmpty(unitInitField)){
			unitInitField = addExtraFieldSelector(pricePosition, allfields, "unit", property->{
				return property instanceof UnitProp;
			});
		}
		if(StringUtils.isNotEmpty(unitInitField)){
			selectBillFields.add(unitInitField);
		}
		
		String auxptyInitField = "";
		// Same scheme as the unit: first the fixed-name field on the default entry position, then
		// the first FlexProp on the position as auxpty.
		if(pricePosition.equals(defaultPosition) && FetchPriceHelper.isEntryPosition(pricePosition)
				&& pricePosition.equals(defaultPosition) && FetchPriceHelper.isEntryPosition(pricePosition)){
			auxptyInitField = getAuxpty(allfields);
			if(StringUtils.isNotEmpty(auxptyInitField)){
				IDataEntityProperty auxptyInitProp = allfields.get(auxptyInitField);
				IDataEntityType auxptyInitParent = auxptyInitProp.getParent();
				if(StringUtils.isNotEmpty(auxptyInitParent.getAlias()) && StringUtils.isNotEmpty(auxptyInitProp.getAlias()) && pricePosition.equals(auxptyInitParent.getName())){
					auxptyInitField = new StringBuilder(pricePosition).append('.').append(auxptyInitProp.getName()).toString();
				} else {
					auxptyInitField = "";
				}
			}
		} 
		if(StringUtils.isEmpty(auxptyInitField)){
			auxptyInitField = addExtraFieldSelector(pricePosition, allfields, "auxpty", property->{
				return property instanceof FlexProp;
			});
		}

		if(StringUtils.isNotEmpty(auxptyInitField)){
			selectBillFields.add(auxptyInitField);
		}
		
		//加入物料字段
		if (StringUtils.isNotEmpty(materialProp)) {	
			selectBillFields.add(new StringBuilder(materialProp).append(" as ").append("materialnum").toString());
			selectBillFields.add(new StringBuilder(materialProp).append(" as ").append("materialname").toString());
		} else {
			selectBillFields.add(new StringBuilder("null as ").append("materialnum").toString());
			selectBillFields.add(new StringBuilder("null as ").append("materialname").toString());
		}
		// Runs the bill query, joining the selectors into one comma-separated field list.
		String selectBillStr = String.join(",", selectBillFields);
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteBillType,selectBillStr, quoteBillfilters.toArray(new QFilter[quoteBillfilters.size()]), null);
	}
	
	private List<String> getQuoteBillSelector(String pricePosition, String billNoField, String dateField, Map<String,IDataEntityProperty>  allfields){
		// Example: position billentry gives "billentry.id as quotebillentryid" and "billentry.seq
		// as quotebillseq". A header position gives Long.MAX_VALUE and null in those two columns,
		// so entry and header sets have the same columns.
		List<String> selectorSet = new ArrayList<>(32);
		selectorSet.add(new StringBuilder("id").append(" as ").append("quotebillid").toString());
		if (StringUtils.isNotEmpty(billNoField)) {
			selectorSet.add(new StringBuilder(billNoField).append(" as ").append("quotebillno").toString());
		}else {
			selectorSet.add(new StringBuilder("null as ").append("quotebillno").toString());
		}
		if (StringUtils.isNotEmpty(dateField)) {
			selectorSet.add(new StringBuilder(dateField).append(" as ").append("quotebillbizdate").toString());
		}else {
			selectorSet.add(new StringBuilder("null as ").append("quotebillbizdate").toString());
		}
		if (FetchPriceHelper.isEntryPosition(pricePosition)) {
			selectorSet.add(new StringBuilder(pricePosition).append('.').append("id as ").append("quotebillentryid").toString());
			selectorSet.add(new StringBuilder(pricePosition).append('.').append("seq as ").append("quotebillseq").toString());
		}else {
			selectorSet.add(new StringBuilder(Long.MAX_VALUE + "").append(" as ").append("quotebillentryid").toString());
			selectorSet.add(new StringBuilder("null as ").append("quotebillseq").toString());
		}	
		return selectorSet;
	}
	
	//查询日志
	private DataSet queryQuoteLog4SingleQuoteType(FilterInfo filterInfo, List<Date> quoteStartTimes,String quoteBillType){
		// Normal logs are limited to the selected org and this bill type.
		List<QFilter> logQFilters = new ArrayList<>();
		QFilter quoteOrgFitler = new QFilter("quoteorg", "=",
                filterInfo.getDynamicObject("quoteorgfield").getPkValue());
		logQFilters.add(quoteOrgFitler);
		QFilter quoteBillFitler = new QFilter("quotebill", "=",quoteBillType);
		logQFilters.add(quoteBillFitler);
		QFilter logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.NORMAL.getValue());
		// A non-zero bill id narrows the logs to one logkey built from the bill and entry ids; the
		// entry id may be null.
		Long billID = filterInfo.getLong("quotebillidfield");
    	Long billEntryID = filterInfo.getLong("quotebillentryidfield");
		if(billID != null && !Long.valueOf("0").equals(billID)) {
			String logKey = QuoteLogHelper.generateUniqueKey(billID,billEntryID);
			QFilter uniqueKeyFilter = new QFilter("logkey", "=", logKey);        
			logQFilters.add(uniqueKeyFilter);
		}
		// With a calc strategy chosen, the logs must match it and, if a factor is also chosen,
		// quoteschemegroup. Without a strategy only logs with strategy 0 are returned.
		if (filterInfo.getDynamicObject("calstrategyfield") != null) {
			Long calStrategyID = filterInfo.getDynamicObject("calstrategyfield").getLong("id");
			QFilter calcStrategyFilter = new QFilter("calstrategy","=",calStrategyID);
			logQFilters.add(calcStrategyFilter);
			if (filterInfo.getDynamicObject("calfactorfield")!= null) {
				Long calFactorID = filterInfo.getDynamicObject("calfactorfield").getLong("id");
				QFilter calcFactorFilter = new QFilter("quoteschemegroup","=",calFactorID);
				logQFilters.add(calcFactorFilter);
				}
		} else {
			QFilter calcStrategy_IsNull_Filter = new QFilter("calstrategy","=",0L);
			logQFilters.add(calcStrategy_IsNull_Filter);
		}
		logQFilters.add(logTypeFilter);
        // Each time bound is optional and applied on its own.
        if (quoteStartTimes.size() > 0) {
        	if (quoteStartTimes.get(0) != null) {
        		QFilter quoteStartTimeFilter_start = new QFilter("quotestarttime", ">=", quoteStartTimes.get(0));
        		logQFilters.add(quoteStartTimeFilter_start);
        	}
        	if (quoteStartTimes.get(1) != null) {
        		QFilter quoteStartTimeFilter_end = new QFilter("quotestarttime", "<=", quoteStartTimes.get(1));
        		logQFilters.add(quoteStartTimeFilter_end);
        	}
        }
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "plat_quotelog",getQuoteLogSelector(), logQFilters.toArray(new QFilter[logQFilters.size()]), null);

	}
	//异常日志查询
	private DataSet queryQuoteExpLog4SingleQuoteType(FilterInfo filterInfo, List<Date> quoteStartTimes,String quoteBillType){
		// Same org, bill type and time filters as the normal-log query, but for exception-type
		// logs and with no strategy or bill key filters.
		List<QFilter> logQFilters = new ArrayList<>();
		QFilter quoteOrgFitler = new QFilter("quoteorg", "=",
                filterInfo.getDynamicObject("quoteorgfield").getPkValue());
		logQFilters.add(quoteOrgFitler);
		QFilter quoteBillFitler = new QFilter("quotebill", "=",quoteBillType);
		logQFilters.add(quoteBillFitler);
		QFilter logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
		logQFilters.add(logTypeFilter);
        if (quoteStartTimes.size() > 0) {
        	if (quoteStartTimes.get(0) != null) {
        		QFilter quoteStartTimeFilter_start = new QFilter("quotestarttime", ">=", quoteStartTimes.get(0));
        		logQFilters.add(quoteStartTimeFilter_start);
        	}
        	if (quoteStartTimes.get(1) != null) {
        		QFilter quoteStartTimeFilter_end = new QFilter("quotestarttime", "<=", quoteStartTimes.get(1));
        		logQFilters.add(quoteStartTimeFilter_end);
        	}
        }
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "plat_quotelog",getQuoteLogSelector(), logQFilters.toArray(new QFilter[logQFilters.size()]), null);
	}
	 
	/**
	 * Both log queries read the same column list, which keeps their columns alike.
	 */
	private String getQuoteLogSelector() {
		return String.join(",", QuoteLogConst.getQUOTELOGFIELDS());
	}
	
	//过滤物料
	private String setMaterialFilter(String pricePositon, Map<String, IDataEntityProperty> allfields, List<QFilter> quoteBillfilters,List<Long> materialList) {
		// Returns the first property that has an alias, lies on the price position (the named
		// entry, or the header for non-entry positions) and points to material base data. The
		// choice follows the map's iteration order.
		Set<Map.Entry<String, IDataEntityProperty>>  entrySet = allfields.entrySet();
		for(Map.Entry<String, IDataEntityProperty> valueEntry : entrySet) {
    		IDataEntityProperty property = valueEntry.getValue();
    		if (StringUtils.isNotEmpty(property.getAlias()) && (FetchPriceHelper.isEntryPosition(pricePositon) && pricePositon.equals(property.getParent().getName()) || (!FetchPriceHelper.isEntryPosition(pricePositon) && !(property.getParent() instanceof EntryType)))) {
    		// A material property on bd_material is filtered by its own value; one on another base
    		// entity is filtered by its masterid sub-field.
    		if (property instanceof MaterielProp) {
    			StringBuilder materialProp = new StringBuilder();
    			if (FetchPriceHelper.isEntryPosition(pricePositon)) {
    				materialProp.append(pricePositon);
    				materialProp.append('.');
    			}
    			materialProp.append(property.getName());
    			String baseEntityId = ((MaterielProp)property).getBaseEntityId();
    			if("bd_material".equals(baseEntityId)) {
    				if (materialList.size() > 0) {
    					QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
    					quoteBillfilters.add(materialFilter);
    				}
    				return materialProp.toString();
    			} else {	
    				materialProp.append('.').append("masterid");
    				if (materialList.size() > 0) {
    					QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
    					quoteBillfilters.add(materialFilter);
    				}
    				return materialProp.toString();
    			}
    		} else if (property instanceof BasedataProp) {
				StringBuilder materialProp = new StringBuilder();
    			if (FetchPriceHelper.isEntryPosition(pricePositon)) {
    				materialProp.append(pricePositon);
    				materialProp.append('.');
    			}
    			materialProp.append(property.getName());
    			String baseEntityId = ((BasedataProp)property).getBaseEntityId();   			
    			if ("bd_material".equals(baseEntityId)){
    				if (materialList.size() > 0) {
    					QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
    					quoteBillfilters.add(materialFilter);
    				}
    				return materialProp.toString();
    			} else if (StringUtils.isNotEmpty(baseEntityId) && baseEntityId.startsWith("bd_material")){
    				materialProp.append('.').append("masterid");
    				if (materialList.size() > 0) {
    					QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
    					quoteBillfilters.add(materialFilter);
    				}
    				return materialProp.toString();
    			}
    		}
    	  }
    	}
		// No material field on this position: no filter is added, and the caller selects null
		// material columns.
		return "";
	}
	
	/**
	 * Returns the first of these keys that exists, in this fixed order, or an empty string when
	 * none is present.
	 */
	protected String getUnit(Map<String, IDataEntityProperty> allFields) {
        if (allFields.containsKey("unit")) {
            return "unit";
        }
        if (allFields.containsKey("e_measureunit")) {
            return "e_measureunit";
        }
        if (allFields.containsKey("measureunit")) {
            return "measureunit";
        }
        if (allFields.containsKey("oprunit")) {
            return "oprunit";
        }
        return "";
    }

    /**
     * Same fixed-priority lookup as getUnit, for the auxiliary property field.
     */
    protected String getAuxpty(Map<String, IDataEntityProperty> allFields) {
        if (allFields.containsKey("auxpty")) {
            return "auxpty";
        }
        if (allFields.containsKey("e_assistantattr")) {
            return "e_assistantattr";
        }
        if (allFields.containsKey("auxptyid")) {
            return "auxptyid";
        }
        return "";
    }
    
    /**
     * Returns the first property with an alias that passes matchCase and lies on the position, as
     * "entry.field as alias" for entries or "field as alias" for the header. Otherwise it returns
     * "null as alias", so the column always exists.
     */
    private String addExtraFieldSelector(String pricePostion, Map<String, IDataEntityProperty> allfields, String alias, Function<IDataEntityProperty,Boolean> matchCase) {
    	for (Map.Entry<String, IDataEntityProperty> entry : allfields.entrySet()) {
    		IDataEntityProperty property = entry.getValue();
    		if (StringUtils.isNotEmpty(property.getAlias()) && matchCase.apply(property)) {
				IDataEntityType propertyParent = property.getParent();
				if(FetchPriceHelper.isEntryPosition(pricePostion)){
					if(pricePostion.equals(propertyParent.getName())){
						String field = new StringBuilder(propertyParent.getName()).append('.').append(property.getName()).toString();
						return new StringBuilder(field).append(" as ").append(alias).toString();
					}
				} else {
					if(!(propertyParent instanceof EntryType)){
						String field = property.getName();
						return new StringBuilder(field).append(" as ").append(alias).toString();
					}
				}
			}
		}
		return new StringBuilder("null as ").append(alias).toString();
    }
    
	/**
	 * The default isMatch returns null; implementers override it to supply a result.
	 */
	public interface IMatchTypePlugin<T,R>{
		
		default R isMatch(T t){
			return null;
		}
	}
	
	/**
	 * Example: a time of 14:35:12.345 becomes 00:00:00 of the same day as a start, or 23:59:59 as
	 * an end.
	 */
	private Date getStartOrEndDate(Date date, Boolean isEnd)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (isEnd)
        {
           
            // The end of the range becomes 23:59:59 on the same day.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } else
        {
           
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }
        // Formatting to whole seconds and parsing back drops the milliseconds that the Calendar
        // still held, so the bound lands exactly on the second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = formatter.format(cal.getTime());
        try
        {
            return formatter.parse(dateStr);
        }
        catch (ParseException e)
        {
        	 // The checked parse error is rethrown as a KDBizException; in query this happens
        	 // outside the try block, so it propagates out of the report query.
        	 throw new KDBizException(e.getMessage());
        }
    }
}
