/*
 * Builds the readable quote log text and the metadata that goes with it. getQuoteResultAliasName
 * keeps only the merged scheme result aliases that a scheme actually returned.
 * getResultNameMapping turns those aliases into a sorted map from alias to display name.
 * getMultiResultDes and getResultDes then read a result Row through that map and join "name:value"
 * pieces. Smaller helpers build row keys, add missing quote-source columns to a DataSet, pick a
 * business date field, resolve terminate-field captions and wrap a Throwable in a KDBizException
 * with a shortened stack trace.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

public class QuoteLogHelper {

    /**
     * Matched as a substring of the entity inherit path in getBizDateField; either match makes
     * "bizdate" the date field with no field lookup.
     */
    private static final String INHERIT_TPL = "/S39P74P5==6";

    private static final String INHERIT_BASE_TPL = "/MN8E05AKBSU";

    /**
     * 获取报价实体成功取价的字段信息
     */
    public static TreeMap<String, String> getQuoteResultAliasName( QuoteStrategeColl quoteStrategeColl, String quoteBill, List<String> oneSchemeResultFields ){
        //从方案集获取返回字段
        List<String> quoteResultAliasSet = quoteStrategeColl.mergeQuoteResultAlias( new ArrayList<String>() );

        // The merged order is kept, and any alias missing from oneSchemeResultFields is dropped,
        // so fields that failed to get a price never reach the log.
        List<String> quoteResultAliasSetTo = new ArrayList<>(quoteResultAliasSet.size());
        for( String quoteResultAlias: quoteResultAliasSet ){
            if( oneSchemeResultFields.contains( quoteResultAlias ) ){
                //排除取价失败的字段信息
                quoteResultAliasSetTo.add( quoteResultAlias );
            }
        }

        //有组合方案的才可能有组合方案返回价
        String leftName = PriceHelper.getLeftName( "schemegroupprice" );
        // The scheme group price alias is checked on its own and added after the filtered aliases,
        // but only when the returned fields contain it.
        if( oneSchemeResultFields.contains( leftName )){
            quoteResultAliasSetTo.add( leftName );
        }

        // A TreeMap sorts the keys, so the log text lists fields in alias order rather than scheme
        // order.
        TreeMap<String, String> nameMapping = new TreeMap<>();
        //真正需要返回的字段映射
        getResultNameMapping( quoteBill, quoteResultAliasSetTo, nameMapping );

        return nameMapping;
    }

    /**
     * Fills nameMapping in place. The returned string is the bill's display name, which
     * getQuoteResultAliasName does not use.
     */
    public static String getResultNameMapping( String quoteBill, List<String> quoteResultAliasSet, TreeMap<String, String> nameMapping ){
        MainEntityType headType = EntityMetadataCache.getDataEntityType( quoteBill );

        Map<String, IDataEntityProperty> allFields = headType.getAllFields();

        String schemeGroupPriceDisplayName = ResManager.loadKDString( "取价方案组返回价格", "QuoteLogHelper_0", "mpscmm-msbd-pricemodel");
        String schemeGroupPriceField = PriceHelper.getLeftName( "schemegroupprice" );

        quoteResultAliasSet.forEach( qf -> {
            if( !schemeGroupPriceField.equals( qf )){
                // The part after the last "__" is the bill field; for example "grp1__price" looks
                // up "price", and an alias with no "__" is used whole.
                String[] subFields = qf.split( "__" );
                //别名最后一级才是字段,前面是组合方案名称
                String priceField = subFields[subFields.length - 1];
                IDataEntityProperty property = allFields.get( priceField );
                if( property != null ){
                    Class<?> propertyType = allFields.get( priceField ).getPropertyType();
                    // Integer and BigDecimal fields map the alias to the field caption. A tax rate
                    // basedata field gets the key alias + "bd_taxrate", so getResultDes can tell
                    // it apart and strip the suffix.
                    if( Integer.class.isAssignableFrom( propertyType ) || BigDecimal.class.isAssignableFrom( propertyType )){
                        nameMapping.put( qf, allFields.get( priceField ).getDisplayName().getLocaleValue() );
                    }else if( priceField.contains("tax") ){
                        IDataEntityProperty taxProperty = allFields.get( priceField );
                        if( taxProperty instanceof BasedataProp && "bd_taxrate".equals( ((BasedataProp)taxProperty).getBaseEntityId() )){
                            nameMapping.put( qf + "bd_taxrate", taxProperty.getDisplayName().getLocaleValue() );
                        }
                    }
                }
            }else{
                // The scheme group price has no bill field, so it gets the fixed localized
                // caption.
                nameMapping.put( qf, schemeGroupPriceDisplayName);
            }
        } );

        return headType.getDisplayName().toString();
    }

    /**
     * The prefix parts (source bill type, bill number, localized row label) are added only when
     * they are non-empty, and the parts are joined with "/". Keys marked "bd_taxrate" are skipped
     * here, so only numeric values appear; for example {"price":"Price"}, price 12.50, number
     * "PO1", seq "3" gives "PO1/<row 3 label>/Price:12.5".
     */
    public static String getMultiResultDes( TreeMap<String, String> nameMapping, Row row, String sourceBillTypeName ){
        List<String> quoteResultDescrip = new ArrayList<>(nameMapping.size());

        String sourceBillNo = row.getString( "quotesrcno" );
        String seq = row.getString( "quotesrcseq" );

        if( StringUtils.isNotEmpty( sourceBillTypeName ) ){
            quoteResultDescrip.add( sourceBillTypeName );
        }
        if( StringUtils.isNotEmpty( sourceBillNo ) ){
            quoteResultDescrip.add( sourceBillNo );
        }
        if( StringUtils.isNotEmpty( seq ) ){
            String seqStr = String.format( ResManager.loadKDString( "第%s行", "QuoteLogProxy_0", "mpscmm-msbd-pricemodel"), seq );
            quoteResultDescrip.add( seqStr );
        }

        nameMapping.forEach( (k,v) -> {
            if( !k.contains( "bd_taxrate" ) && row.get( k ) != null ){
                Number value = (Number) row.get( k );
                if( value == null ){
                    quoteResultDescrip.add( new StringBuilder(nameMapping.get( k )).append(":").toString());
                }else{
                    // The value goes through double and then stripTrailingZeros, and toPlainString
                    // avoids exponent form, so 100 prints as "100" instead of "1E+2".
                    BigDecimal rs = BigDecimal.valueOf( value.doubleValue() );
                    quoteResultDescrip.add( new StringBuilder(nameMapping.get( k )).append(":").append( rs.stripTrailingZeros().toPlainString() ).toString());
                }
            }
        } );

        return String.join("/", quoteResultDescrip );
    }

    /**
     * Parts are joined with ",". For a tax rate key the row holds the value under the alias
     * without the suffix, and that value is looked up in taxRates to print the rate's "number". A
     * rate that is missing from the map or has an empty number is left out entirely.
     */
    public static String getResultDes( TreeMap<String, String> nameMapping, Row row, Map<Object, DynamicObject> taxRates ){
        List<String> quoteResultDescrip = new ArrayList<>(nameMapping.size());
        nameMapping.forEach( (k,v) -> {
            if( k.contains( "bd_taxrate" ) ){
                StringBuilder descrip = new StringBuilder( nameMapping.get( k ) );
                k = k.replace( "bd_taxrate", "" );
                if( row.get( k ) != null ){
                    String value = taxRates.get( row.get( k ) ) != null ? taxRates.get( row.get( k ) ).getString( "number" ) : "";
                    if( StringUtils.isNotEmpty( value ) ){
                        quoteResultDescrip.add( descrip.append( ":" ).append( value == null ? "" : value ).toString() );
                    }
                }
            }else if( row.get( k ) != null ){
                Number value = (Number) row.get( k );
                if( value == null ){
                    quoteResultDescrip.add( new StringBuilder( nameMapping.get( k ) ).append( ":" ).toString() );
                }else{
                    BigDecimal rs = BigDecimal.valueOf( value.doubleValue() );
                    quoteResultDescrip.add( new StringBuilder( nameMapping.get( k ) ).append( ":" ).append( rs.stripTrailingZeros().toPlainString() ).toString() );
                }
            }
        } );

        return String.join(",", quoteResultDescrip );
    }

    /**
     * For example (1001, 5) gives "1001__5", while a null or non-positive entry ID gives just
     * "1001".
     */
    public static String generateUniqueKey( Long billID, Long billEntryID ){
        StringBuilder key = new StringBuilder( String.valueOf( billID ) );
        if( billEntryID != null && billEntryID > 0 ){
            key.append( "__" ).append( billEntryID );
        }

        return key.toString();
    }

    /**
     * 补全报价来源字段
     */
    public static DataSet completePriceSourceField( String priceSourceType, DataSet result, String priceSourceMessage ){
        // Each column is added only when it is absent, so values the source already carries are
        // kept. addField returns a new DataSet, which is why result is reassigned.
        if( !DataSetHelper.isIncludeField( "quotesrcbill", result ) ){
            result = result.addField( DataSetHelper.getDataSetValue( priceSourceType ), "quotesrcbill" );
        }
        if( !DataSetHelper.isIncludeField( "quotesrcno", result ) ){
            result = result.addField( DataSetHelper.getDataSetValue( priceSourceMessage ), "quotesrcno" );
        }
        if( !DataSetHelper.isIncludeField( "quotesrcseq", result ) ){
            result = result.addNullField( "quotesrcseq" );
        }
        return result;
    }

    /**
     * 获取单据实体的日期字段
     */
    public static String getBizDateField( MainEntityType headType ){
        String dateField = null;
        Map<String, IDataEntityProperty> allfields = headType.getAllFields();
        // The inherit path check wins first, then a "bizdate" field, then "biztime". The method
        // returns null when none of these applies.
        if( headType.getInheritPath().contains( INHERIT_TPL ) || headType.getInheritPath().contains( INHERIT_BASE_TPL ) ){
            dateField = "bizdate";
        }else if( allfields.containsKey( "bizdate" ) ){
            dateField = "bizdate";
        }else if( allfields.containsKey( "biztime" ) ){
            dateField = "biztime";
        }

        return dateField;
    }

    /**
     * 获取终止字段名称
     * @param quoteType 报价实体元数据
     * @param returnField 终止字段
     */
    public static String getTerminateFieldDisplayName( MainEntityType quoteType, String returnField ){
        // Only the last dotted segment is resolved, so "billentry.price" looks up "price". An
        // unknown field gives "".
        String[] returnfields = returnField.split( "\\." );
        String subField = returnfields[returnfields.length - 1];

        String displayName = "";
        if( "schemegroupprice".equals( subField ) ){
            displayName = ResManager.loadKDString( "取价方案组返回价格", "QuoteLogHelper_0", "mpscmm-msbd-pricemodel");
        }else{
            IDataEntityProperty featureProperty = quoteType.getAllFields().get( subField );
            if( featureProperty != null ){
                displayName = featureProperty.getDisplayName().getLocaleValue();
            }
        }

        return displayName;
    }


    public static KDBizException initialKDBizException( Throwable e, String message ){
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        // Copies at most the first 100 frames of e into the new exception; e itself is not
        // attached to it.
        int limit = Math.min( stackTraceElements.length, 100 );

        // 创建一个新的数组来存储限制后的堆栈跟踪信息
        StackTraceElement[] limitedStackTrace = new StackTraceElement[limit];
        System.arraycopy( stackTraceElements, 0, limitedStackTrace, 0, limit );

        // An empty message falls back to the localized default text under the error code
        // "quoteexp".
        if( StringUtils.isEmpty( message ) ){
            message = ResManager.loadKDString( "取价异常", "QuoteLogHelper_1", "mpscmm-msbd-pricemodel" );
        }

        KDBizException ee = new KDBizException( new ErrorCode( "quoteexp", message ), new Object[0] );
        ee.setStackTrace( limitedStackTrace );

        return ee;
    }
}
