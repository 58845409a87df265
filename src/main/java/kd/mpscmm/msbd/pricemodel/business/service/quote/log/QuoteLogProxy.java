/*
 * Collects a trace of one quoting run and, on close, hands it off for output. When the open flag
 * is false every recording method does nothing, so callers can always call them. Each recording
 * call reads the rows of a DataSet copy, builds a row key from the entity key info and records
 * scheme IDs or result text under that key in maps kept on this object. The quote-scheme path
 * moves a scheme ID from missSchemeCache to missPriceCache to shootPriceCache (or
 * multiPriceCache), and the calculation path moves it through its own three maps. The constructor
 * stamps the start time, and close() stamps the end time before output.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.AdvancedPricingProInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.DimensionMatchInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteRowInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

/**
 * 报价日志采集proxy
 */
public class QuoteLogProxy implements AutoCloseable {
    /**
     * Shared by every instance; start() and end() write the collection times here.
     */
    private static final Log log = LogFactory.getLog(QuoteLogProxy.class);

    /**
     * 开启日志采集
     */
    private boolean open;

    /**
     * 报价组织
     */
    private Long quoteOrgID;

    /**
     * 开始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * 报价单
     */
    private String quoteBill;

    /**
     * 分录关键字段描述信息，用于拼接行号
     */
    private PriceEntityKeyInfo qccInfo;

    /**
     * 报价策略方案
     */
    QuoteStrategeColl quoteStrategeColl;
    DynamicObject quoteStratege;

    /**
     * Row key to the scheme IDs recorded at the first stage; missPriceCache takes IDs out of these
     * lists, so what is left shows where each row stopped.
     */
    private Map<String, List<String>> missSchemeCache = new HashMap<>();
    /**
     * Row key to the scheme IDs moved here from missSchemeCache; shootPriceCache and
     * multiPriceSchemeCache take IDs back out.
     */
    private Map<String, List<String>> missPriceCache = new HashMap<>();
    private Map<String, List<String>> shootPriceCache = new HashMap<>();
    //计算组件报价
    private Map<String, List<String>> missCalcStrategeCache = new HashMap<>();
    /**
     * Calculation-path counterpart of missPriceCache, fed from missCalcStrategeCache and drained
     * by shootPriceCache for non-scheme log classes.
     */
    private Map<String, List<String>> missCalPriceCache = new HashMap<>();
    private Map<String, List<String>> shootCalPriceCache = new HashMap<>();
    /**
     * Row key to the scheme IDs that multiPriceSchemeCache moved out of missPriceCache.
     */
    private Map<String, List<String>> multiPriceCache = new HashMap<>();
    /**
     * key为分录主键  值为 Map<价格方案,LIst<维度>>
     */
    private Map<String, Map<String, List<DimensionMatchInfo>>> dimensionMatchCache = new HashMap<>();
    /**
     * One QuoteRowInfo per addShootSourceCache call, kept in call order.
     */
    private List<QuoteRowInfo> shootSourceCache = new ArrayList<>();
    /**
     * Scheme ID to (row key to result descriptions); a later call with the same scheme ID replaces
     * the earlier map.
     */
    private Map<String, Map<String, List<String>>> matchAllPriceCache = new HashMap<>();
    /**
     * Stays null unless setMissedRecDataSet is called while collection is open.
     */
    private QuoteRowInfo missedRecDataSet;
    /**
     * When true, output() skips both the log task and the pricing-process save.
     */
    private boolean isCancle;

    /**
     * 价格计算过程信息
     */
    private Map<String, AdvancedPricingProInfo> priceProcessMap = new HashMap<>();

    /**
     * 是否自动
     */
    private boolean isAuto = false;

    /**
     * The entityType argument is stored as quoteBill, and start() runs last so startTime is set
     * once the fields are assigned.
     */
    public QuoteLogProxy(boolean open,Long quoteOrgID, String entityType, PriceEntityKeyInfo qccInfo, QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege) {
        this.open = open;
        this.qccInfo = qccInfo;
        this.quoteStrategeColl = quoteStrategeColl;
        this.quoteStratege = quoteStratege;
        this.quoteOrgID = quoteOrgID;
        this.quoteBill = entityType;
        start();
    }


    /**
     * 通过dataSet缓存命中策略
     */
    public void addShootSourceCache(DataSet shootDataSet) {
        if (open) {
            // The DataSet is wrapped in a QuoteRowInfo at call time, and each call adds one more
            // element to the list.
            shootSourceCache.add(new QuoteRowInfo(shootDataSet));
        }
    }

    /**
     * 存储匹配结果
     */
    public void addMatchAllPriceCache(String schemeID, DataSet matchDataSet,boolean isRecordSource,LogClassEnum logClass) {
        if (open) {
            // Rows are read from a copy, which the try block closes, rather than from the caller's
            // DataSet.
            try (DataSet quoteDataSetCopy = matchDataSet.copy()) {
                //存储报价明细 key:分录主键+行号,value:结果描述
                Map<String, List<String>> row2Result = new HashMap<>();
                //字段名称映射
                TreeMap<String, String> nameMapping = new TreeMap<>();
                // Per-source result descriptions are built only when isRecordSource is set and the
                // log class is the quote scheme. Every other call uses the alias mapping of the
                // result fields.
                if (isRecordSource && LogClassEnum.QUOTESCHEME.getValue().equals(logClass.getValue())){
                    // Looks up the scheme definition by ID under the current strategy so its
                    // source type and result alias can drive the name mapping filled below.
                    QuoteSchemeInfo schemeInfo = quoteStrategeColl.getQuoteSchemeColl(quoteStratege).getQuoteSchemes(schemeID);
                    //获取名称映射表，多级名称
                    String sourceBillTypeName = QuoteLogHelper.getResultNameMapping(schemeInfo.getQuoteSrcType(), schemeInfo.getQuoteSourceResultAlias(), nameMapping);

                    for (Row row : quoteDataSetCopy) {
                        //获取行的关键字段的值，获取唯一主键｜即为分录主键+行号
                        String key = PriceHelper.generateRowKey(qccInfo, row);
                        String multiResultDes = QuoteLogHelper.getMultiResultDes(nameMapping,row,sourceBillTypeName);
                        List<String> results = row2Result.computeIfAbsent(key, k -> new ArrayList<>());
                        // Each row key keeps at most ten descriptions plus a single "......"
                        // marker. With 12 rows under one key, rows 1 to 10 are added, row 11 sees
                        // size 10 and adds the marker, and row 12 sees size 11 and is dropped.
                        if (results.size() < 10){
                            results.add(multiResultDes);
                        }else if (results.size() == 10){
                            results.add("......");
                        }
                    }
                }else{
                    // The name mapping comes from the field names of this DataSet, so it follows
                    // whatever columns the caller's query returned.
                    List<String> oneSchemeResultFields = Arrays.asList(quoteDataSetCopy.getRowMeta().getFieldNames());
                    nameMapping = QuoteLogHelper.getQuoteResultAliasName(quoteStrategeColl, (getQuoteBill()), oneSchemeResultFields);
                    for (Row row : quoteDataSetCopy) {
                        String key = PriceHelper.generateRowKey(qccInfo, row);
                        String multiResultDes = QuoteLogHelper.getMultiResultDes(nameMapping,row,null);
                        List<String> results = row2Result.computeIfAbsent(key, k -> new ArrayList<>());
                        // This branch has no cap, so every matching row adds one description.
                        results.add(multiResultDes);
                    }
                }
                getMatchAllPriceCache().put(schemeID,row2Result);
            }
        }
    }

    /**
     * A log class equal to QUOTESCHEME goes to missSchemeCache, and every other log class goes to
     * the calculation-path map. The qccInfo argument, not the field, builds the row keys.
     */
    public void missSchemeCache(DataSet quoteDataSet, String schemeID, PriceEntityKeyInfo qccInfo, LogClassEnum logClass) {
        if (LogClassEnum.QUOTESCHEME.getValue().equals(logClass.getValue())) {
            handleSingleCache(quoteDataSet, schemeID, qccInfo, this.missSchemeCache);
        } else {
            handleSingleCache(quoteDataSet, schemeID, qccInfo, this.missCalcStrategeCache);
        }

    }

    public void multiPriceSchemeCache(DataSet quoteDataSet, String schemeID, PriceEntityKeyInfo qccInfo) {
        // Moves each row's scheme ID from missPriceCache into multiPriceCache, so missPriceCache
        // must already hold an entry for those row keys.
        handleDoubleCache(quoteDataSet, schemeID, qccInfo, this.multiPriceCache, this.missPriceCache);
    }

    public void missPriceCache(DataSet quoteDataSet, String schemeID, PriceEntityKeyInfo qccInfo, LogClassEnum logClass) {
        if (LogClassEnum.QUOTESCHEME.getValue().equals(logClass.getValue())) {
            // Requires missSchemeCache (or missCalcStrategeCache) to have been filled for the same
            // rows first, since handleDoubleCache removes the ID from that map.
            handleDoubleCache(quoteDataSet, schemeID, qccInfo, this.missPriceCache, this.missSchemeCache);
        } else {
            handleDoubleCache(quoteDataSet, schemeID, qccInfo, this.missCalPriceCache, this.missCalcStrategeCache);
        }
    }

    public void shootPriceCache(DataSet quoteDataSet, String schemeID, PriceEntityKeyInfo qccInfo, LogClassEnum logClass) {
        if (LogClassEnum.QUOTESCHEME.getValue().equals(logClass.getValue())) {
            // Expects missPriceCache (or missCalPriceCache) to hold these rows already, so the
            // stages have to be recorded in order.
            handleDoubleCache(quoteDataSet, schemeID, qccInfo, this.shootPriceCache, this.missPriceCache);
        } else {
            handleDoubleCache(quoteDataSet, schemeID, qccInfo, this.shootCalPriceCache, this.missCalPriceCache);
        }
    }


    /**
     * The parameter names hide the fields. The ID is added to whichever map comes third and
     * removed from whichever comes fifth.
     */
    private void handleDoubleCache(DataSet quoteDataSet, String schemeID, PriceEntityKeyInfo qccInfo, Map<String, List<String>> shootPriceCache, Map<String, List<String>> missPriceCache) {
        if (open) {
            try (DataSet quoteDataSetCopy = quoteDataSet.copy()) {
                for (Row row : quoteDataSetCopy) {
                    //获取行的关键字段的值，获取唯一主键｜即为分录主键+行号
                    String key = PriceHelper.generateRowKey(qccInfo, row);

                    List<String> schemeIDs = shootPriceCache.computeIfAbsent(key, k -> new ArrayList<>());
                    schemeIDs.add(schemeID);

                    //获取missPriceCache中未命中价格trace记录，通过key查询并删除该记录
                    List<String> missSchemeRecord = missPriceCache.get(key);
                    // List.remove(Object) drops only the first equal ID, so an ID added twice for
                    // the same key leaves one copy behind.
                    missSchemeRecord.remove(schemeID);

                }
            }
        }
    }

    /**
     * 方案缓存操作
     */
    private void handleSingleCache(DataSet quoteDataSet, String schemeID, PriceEntityKeyInfo qccInfo, Map<String, List<String>> missSchemeCache) {
        if (open) {
            try (DataSet quoteDataSetCopy = quoteDataSet.copy()) {
                for (Row row : quoteDataSetCopy) {
                    //获取行的关键字段的值，获取唯一主键｜即为分录主键+行号
                    String key = PriceHelper.generateRowKey(qccInfo, row);
                    // Appends without checking for duplicates, so a row reported twice for the
                    // same scheme lists the ID twice.
                    List<String> schemeIDs = missSchemeCache.computeIfAbsent(key, k -> new ArrayList<>());
                    schemeIDs.add(schemeID);
                }
            }
        }
    }


    public void addMissDimensionCache(String rowKey, String schemeID, List<DimensionMatchInfo> missInfoList) {
        if (open) {
            // Null or empty lists are ignored, so no empty scheme entry is created for a row.
            if (missInfoList == null || missInfoList.isEmpty()) {
                return;
            }
            Map<String, List<DimensionMatchInfo>> schemeMap = dimensionMatchCache.computeIfAbsent(rowKey, k -> new HashMap<>());
            List<DimensionMatchInfo> existing = schemeMap.computeIfAbsent(schemeID, k -> new ArrayList<>());
            // Appends to any list already stored for this row and scheme, so repeated calls build
            // up rather than replace.
            existing.addAll(missInfoList);
        }
    }

    public Map<String, Map<String, List<DimensionMatchInfo>>> getDimensionMatchCache() {
        return dimensionMatchCache;
    }

    private void output() {
        if (open && !this.isCancle) {
            QuoteLogRunnable logRunnable = new QuoteLogRunnable(this);
            // The log runnable holds this proxy itself and runs on the SCMC quotation thread pool.
            final SCMCThread quotationThread = SCMCThread.get(SCMCTaskType.SCMC_QUOTATION);
            quotationThread.execute(logRunnable);

            // Collects the stored process objects in HashMap iteration order and saves them as one
            // list.
            List<AdvancedPricingProInfo> processList = new ArrayList<>(this .priceProcessMap .size());
            Set<Map.Entry<String,AdvancedPricingProInfo>> process = this .priceProcessMap .entrySet();
            Iterator<Map.Entry<String,AdvancedPricingProInfo>> it = process .iterator();
            while (it.hasNext()) {
                processList .add(it .next() .getValue());
            }
            AdvancedPricingProInfo.savePricingProcessInfoList(processList);
        }
    }

    public boolean isOpen() {
        return this.open;
    }

    @Override
    public void close() {
        // The end time must be set before output() so the submitted runnable sees both timestamps.
        end();
        output();
    }

    public Date getEndTime() {
        return endTime;
    }


    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    private final void start() {
        this.startTime = TimeServiceHelper.now();
        log.info("开始采集日志：" + this.startTime);
    }

    private void end() {
        this.endTime = TimeServiceHelper.now();
        log.info("结束采集日志：" + this.endTime);
    }

    public Long getQuoteOrgID() {
        return quoteOrgID;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getQuoteBill() {
        return quoteBill;
    }

    public List<QuoteRowInfo> getShootSourceCache() {
        return shootSourceCache;
    }

    public QuoteRowInfo getMissedRecDataSet() {
        return missedRecDataSet;
    }

    public void setMissedRecDataSet(DataSet missedRecDataSet) {
        // When collection is closed the DataSet is not wrapped and the field stays null.
        if (this.open) {
            this.missedRecDataSet = new QuoteRowInfo(missedRecDataSet);
        }
    }

    public boolean isCancle() {
        return isCancle;
    }

    public void setCancle(boolean cancle) {
        // Must be set before close() to stop output. Setting it afterwards has no effect.
        this.isCancle = cancle;
    }

    /**
     * Returns the live map, so callers that change it also change what the log task reads.
     */
    public Map<String, Map<String, List<String>>> getMatchAllPriceCache() {
        return matchAllPriceCache;
    }

    public PriceEntityKeyInfo getQccInfo() {
        return qccInfo;
    }

    public QuoteStrategeColl getQuoteStrategeColl() {
        return quoteStrategeColl;
    }

    public DynamicObject getQuoteStratege() {
        return quoteStratege;
    }

    public Map<String, List<String>> getMissSchemeCache() {
        return this.missSchemeCache;
    }

    public Map<String, List<String>> getMissPriceCache() {
        return this.missPriceCache;
    }

    public Map<String, List<String>> getShootPriceCache() {
        return this.shootPriceCache;
    }

    public Map<String, List<String>> getMultiPriceCache() {
        return this.multiPriceCache;
    }

    public void setAuto(boolean auto) {
        isAuto = auto;
    }

    public boolean isAuto() {
        return isAuto;
    }

    /**
     * The map is only read at output time. Callers fill it directly through this live reference.
     */
    public Map<String, AdvancedPricingProInfo> getPriceProcessMap() {
        return this.priceProcessMap;
    }

    public Map<String, List<String>> getMissCalcStrategeCache() {
        return this.missCalcStrategeCache;
    }

    public Map<String, List<String>> getMissCalPriceCache() {
        return this.missCalPriceCache;
    }

    public Map<String, List<String>> getShootCalPriceCache() {
        return this.shootCalPriceCache;
    }
}
