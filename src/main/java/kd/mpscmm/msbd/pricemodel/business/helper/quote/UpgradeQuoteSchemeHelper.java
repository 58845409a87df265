/*
 * Data upgrade routines for quote strategies and quote factors; each is called on its own and
 * reads its inputs fresh. updateQuoteStrategy inserts creating and using org rows into
 * T_plat_QuoteStrategy_u for strategies under control strategy 7 that have no row yet.
 * updateQuoteStrategy_org gives preset strategies without a source creating org the org with id
 * 100000. updateQuoteFactor fills empty price positions with direct SQL and then clears the factor
 * entity cache, so later cached loads see the new values.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class   UpgradeQuoteSchemeHelper {

    private static final Log LOGGER = LogFactory.getLog( UpgradeQuoteSchemeHelper.class);


    public static void updateQuoteStrategy() {
        LOGGER.info("start update T_plat_QuoteStrategy_u......");
        //对已进行更新的取价方案做标识，避免重复更新。
        Set<Object> ids = new HashSet<>();
        // Strategies that already have a row here are skipped below, so running this again inserts
        // nothing new.
        try (DataSet quoteStrategy_u = DB.queryDataSet("UpgradeQuoteSchemeHelper",
                DBRoute.of("scm"), "select fdataid from T_plat_QuoteStrategy_u")) {
            for (Row row : quoteStrategy_u) {
                ids.add(row.getLong("fdataid"));
            }
        }
        List<Object[]> updateParamsList = new LinkedList<Object[]>();
        //只更新控制策略为7并指定了创建组织的取价方案。
        QFilter filter = QFilter.of("1=1");
        filter.and(new QFilter("ctrlstrategy", "=", "7"));
        try (DataSet strategyDataSet = QueryServiceHelper.queryDataSet("UpgradeQuoteSchemeHelper",
                "plat_quotestrategy", "id, createorg", new QFilter[]{filter}, null)) {
            for (Row row : strategyDataSet) {
                Long id = row.getLong("id");
                Long orgID = row.getLong("createorg");
                // Strategies with a null or zero creating org are skipped. The parameters follow
                // the insert columns, with orgID used for both the creating and the using org.
                if (orgID != null && !orgID.equals(Long.valueOf("0")) && !ids.contains(id)) {
                    Object[] updateObjectParam = new Object[]{id, orgID, orgID};
                    updateParamsList.add(updateObjectParam);
                }
            }
        }
        // Returning here avoids running an empty batch.
        if (updateParamsList.isEmpty()) {
            LOGGER.info("don't have init quoteStrategy_u");
            return;
        }
        //初始化取价方案的创建组织和使用组织。
        DB.executeBatch(DBRoute.of("scm"), "insert into T_plat_QuoteStrategy_u(fdataid,fcreateorgid,fuseorgid) " +
                "values(?,?,?)", updateParamsList);
        LOGGER.info("init success");
    }


    //将预置取价方案中srccreateorg为空的数据赋值为根组织100000L
    public static void updateQuoteStrategy_org() {
        try{
            // Any failure is logged with the exception, so the method never throws.
            DynamicObject[] quoteStrategys = BusinessDataServiceHelper.load("plat_quotestrategy","srccreateorg", new QFilter("ispreset","=",true).toArray());
            List<DynamicObject> updateQuoteStrategys = new ArrayList<>();
            // Only the id is set, so the strategies refer to the org with id 100000 by primary
            // key.
            DynamicObject rootOrg = BusinessDataServiceHelper.newDynamicObject("bos_org");
            rootOrg.set("id", 100000L);
            for (DynamicObject quoteStrategy : quoteStrategys){
                if(quoteStrategy.get("srccreateorg") == null){
                    quoteStrategy.set("srccreateorg", rootOrg);
                    updateQuoteStrategys.add(quoteStrategy);
                }
            }
            // Saving happens only when at least one strategy had no srccreateorg.
            if (updateQuoteStrategys.size() > 0)
                SaveServiceHelper.update(quoteStrategys);
        } catch (Exception e){
            LOGGER.error("update quoteStrategy‘s srccreateorg fail", e);
        }
    }


    /**
     * 为价格位置为空的取价因子赋值priceposition(headposition或分录名)
     */
    public static void updateQuoteFactor(){

        String selector = "id,quotebill,priceposition,entryentity.quotefactornumber";

        // The filter "1=1" loads every quote factor through the cache.
        Map<Object, DynamicObject> quoteFactorMap = BusinessDataServiceHelper.
                loadFromCache("plat_quotefactor", selector, new QFilter[]{QFilter.of("1=1")});

        List<DynamicObject> quoteFactors = new ArrayList<>( quoteFactorMap.size() );
        quoteFactorMap.forEach( (key,value) -> {
            // A factor is a candidate only if its price position is empty, its quote bill is set
            // and it has at least one entry row.
            if( StringUtils.isEmpty( value.getString( "priceposition" ) )
                    && value.getDynamicObject( "quotebill" ) != null && value.getDynamicObjectCollection( "entryentity" ) != null
                    && value.getDynamicObjectCollection( "entryentity" ).size() > 0 ){
                quoteFactors.add( value );
            }
        });
        // 需要更新价格位置的取价因子
        if( quoteFactors.size() > 0 ){
            List<Object[]> updateParamsList = new ArrayList<>( quoteFactors.size() );
            for( DynamicObject quoteFactor : quoteFactors ){
                String billType = quoteFactor.getDynamicObject( "quotebill" ).getString( "number" );
                // The bill's default price position is used first; the factor-field scan below
                // runs only when there is none.
                String position = QuoteHelper.getDefaultPricePosition( billType, false );

                if( StringUtils.isEmpty( position ) ) {
                    MainEntityType billEntity = EntityMetadataCache.getDataEntityType(billType);

                    DynamicObjectCollection  entrys =  quoteFactor.getDynamicObjectCollection("entryentity");

                    // The first factor field that lives on an entry sets that entry's name and
                    // stops the scan. A header field sets "headposition" but the scan continues,
                    // so a later entry field wins; for example [qty(head), material(billentry)]
                    // gives "billentry". Unknown fields are logged and skipped.
                    for( DynamicObject entry : entrys ){
                        String quoteField = entry.getString("quotefactornumber");
                        if( StringUtils.isNotEmpty( quoteField ) ){
                            IDataEntityProperty property = billEntity.getAllFields().get( quoteField );
                            if( property != null ) {
                                if( property.getParent() instanceof  EntryType ) {
                                    position = property.getParent().getName();
                                    break;
                                } else {
                                    position = "headposition";
                                }
                            }else {
                                LOGGER.info( new StringBuilder( billEntity.getName() ).append( "'factor property=" ).append( quoteField ).append( " is null" ).toString() );
                            }
                        }
                    }
                }

                // Factors that still have no position are left out of the update.
                if( StringUtils.isNotEmpty( position ) ){
                    // The parameter order follows the placeholders: the position first, then the
                    // fid.
                    Object[] updateObjectParam = new Object[]{ position, quoteFactor.get("id") };
                    updateParamsList.add( updateObjectParam );
                }
            }

            if (updateParamsList.isEmpty()) {
                LOGGER.info("don't have update quoteFactor");
                return;
            }
            //更新取价因子的价格位置。
            DB.executeBatch(DBRoute.of("scm"), "update t_plat_quotefactor set fpriceposition=? where fid = ?", updateParamsList);
            LOGGER.info("update quoteFactor success");

            // The SQL update bypassed the ORM, so the cached factor data is cleared; otherwise
            // loadFromCache could keep returning empty positions.
            MainEntityType billEntity = EntityMetadataCache.getDataEntityType( "plat_quotefactor" );
            DataEntityCacheManager cacheManager = new DataEntityCacheManager( billEntity );
            cacheManager.removeByDt();
            cacheManager.removeByFilterDt();
        }
    }
}
