/*
 * Small helpers for quote schemes and for quote field captions on forms. loadCaption(IDataModel,
 * ...) walks every row of an entry, builds each caption with loadCaption(EntityType, String) and
 * writes it back while raising the shared change flag. The caption builder shortens entry paths,
 * and for the tax dimension entity reduceFieldName trims the first caption segment. Other methods
 * build scheme keys, test scheme modes, resolve the price source entity, build field descriptions
 * and return today's date at midnight.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.util.StringUtils;

public class QuoteOtherHelper {

    /**
     * For example pk 42 and seq 3 give "42__3".
     */
    public static String generateSchemeKey( Object pk, int seq ){
        StringBuilder key = new StringBuilder();
        key.append(pk.toString())
                .append("__").append(seq);
        return key.toString();
    }

    /**
     * 分录字段判断
     */
    public static boolean isEntryPriceField( String resultField, List<String> entryNames ){
        // This is a plain substring test, not a prefix test, so any entry name that occurs
        // anywhere in the field path counts.
        for( String entryName :entryNames ){
            if( resultField.contains( entryName ) ){
                return true;
            }
        }
        return false;
    }

    /**
     *  是否为税率维度取价模式
     *  @param quoteScheme 报价方案
     */
     public static boolean isDimensionMode( DynamicObject quoteScheme ){
         // True only when quoteentity is set and its number is exactly the tax dimension entity.
         if( quoteScheme.getDynamicObject( "quoteentity" ) != null && "msbd_pricetax_expenses".equals( quoteScheme.getDynamicObject( "quoteentity" ).getString( "number" ))){
             return true;
         }
    	 return false;
     }

    /**
     *  获取取价来源实体
     */
    public static String getPriceSourceEntity( DynamicObject quoteScheme ){
        // Returns null whenever pricesourceentity is unset, even in dimension mode. When it is
        // set, dimension mode replaces its number with the tax dimension entity.
        if( quoteScheme.getDynamicObject( "pricesourceentity" ) != null ){
            String sourceEntity = quoteScheme.getDynamicObject( "pricesourceentity" ).getString( "number" );
            if( isDimensionMode( quoteScheme ) ) {
                sourceEntity = "msbd_pricetax_expenses";
            }
            return sourceEntity;
        }
        return null;
    }


    /**
     *  是否为新引擎模式
     */
    public static boolean isNewMode( DynamicObject quoteStrategy ){
        // True only when the "isnewmode" flag reads as true.
        if( Boolean.TRUE.equals( quoteStrategy.getBoolean( "isnewmode" ) ) ){
            return true;
        }

        return false;
    }

    /**
     * 生成完整字段说明
     */
    public static String getFullCaption( MainEntityType quoteBillType, String quoteSign ){
        String quoteSignDes = "";
        String[] quoteSignParts = quoteSign.split( "\\." );

        // 目标字段存在点号时，需要分段显示
        if( quoteSignParts.length > 1 ) {
            String quoteSignHead = quoteSignParts[0];
            // When the first segment names an entity of the bill, it is dropped; for example
            // "billentry.price" is captioned as "price". Otherwise the whole dotted path is
            // captioned.
            if( quoteBillType.getAllEntities().containsKey( quoteSignHead ) ) {
                int index = quoteSign.indexOf('.', 0);
                quoteSign = quoteSign.substring(index + 1);
                quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
            }else {
                quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
            }
        }else {
            quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
        }

        return quoteSignDes;
    }

    /**
     *  载入取价字段说明
     *  @param model 页面模型
     *  @param entryName 分录名称
     *  @param quotesign 取价字段字段名称
     *  @param quoteSignNameField 取价字段说明字段名称
     *  @param change 是否更改
     */
    public static void  loadCaption( IDataModel model, String quoteentity, String entryName, String quotesign, String quoteSignNameField, AtomicBoolean change ){
        // quoteentity names the model field that holds the quote bill; when that field is empty,
        // no row is touched and change stays as it was.
        DynamicObject quoteBill = (DynamicObject)model.getValue( quoteentity );
        if( quoteBill != null ){
            String quoteBillNum = quoteBill.getString( "number" );
            EntityType quoteType = EntityMetadataCache.getDataEntityType( quoteBillNum );

            // Every row is overwritten and change is set per row, so any entry with at least one
            // row marks the model changed.
            for (int row = 0 ; row < model.getEntryRowCount(entryName) ; row ++) {
                String quoteSign = (String)model.getValue( quotesign, row );
                String quoteSignName	= loadCaption( quoteType, quoteSign );

                model.setValue(quoteSignNameField, quoteSignName, row );

                change.set( true );		// 修改标志
            }
        }
    }

    /**
     * For an entry path ending in "id" or "seq", the result is the entry caption plus the last
     * segment of the full caption, for example "billentry.seq" gives "<entry name>.<seq caption>".
     * Deeper paths such as "billentry.material.name" recurse on "material.name".
     */
    public static String  loadCaption( EntityType quoteType, String quoteSign ){
        String[] quoteSign_sub;
        // This full caption is kept as the result for a dotted path whose first segment is not an
        // entry.
        String quoteSignName	= EntityParseHelper.buildPropFullCaption( quoteType, quoteSign );

        //分录字段显示分录名和子字段名称
        quoteSign_sub = quoteSign.split( "\\." );
        if( quoteSign_sub.length > 1 ){
            String tempFieldId = quoteSign_sub[0];
            IDataEntityProperty findProperty = quoteType.findProperty( tempFieldId );
            if( findProperty instanceof EntryProp ){
                int index = quoteSign.indexOf( '.', 0 );
                quoteSign = quoteSign.substring( index + 1 );

                if( "id".equals( quoteSign ) || "seq".equals( quoteSign ) ) {
                    String[] quoteName_sub = quoteSignName.split("\\.");
                    quoteSignName = new StringBuilder(findProperty.getDisplayName().getLocaleValue())
                            .append('.')
                            .append(quoteName_sub[quoteName_sub.length - 1] ).toString();
                }else{
                    quoteSign_sub = quoteSign.split( "\\." );
                    if( quoteSign_sub.length > 1 ){
                        // Deeper paths recurse on the remainder after the entry name, whose
                        // caption is already reduced.
                        return loadCaption( quoteType, quoteSign );
                    }else{
                        quoteSignName = EntityParseHelper.buildPropFullCaption( quoteType, quoteSign );
                    }
                }
            }
        }else{
            quoteSignName = EntityParseHelper.buildPropFullCaption( quoteType, quoteSign );
        }

        quoteSignName = reduceFieldName( quoteType.getName(), quoteSignName );

        return quoteSignName;
    }

    /**
     * Applies only to the tax dimension entity; for example "Dimension.Rate" becomes "Rate", and a
     * caption with no dot is unchanged.
     */
    private static String reduceFieldName( String quoteBillNum, String fieldCaption ){
        if( "msbd_pricetax_expenses".equals( quoteBillNum ) ){
            String[]  fieldCaption_sub = fieldCaption.split( "\\." );
            if( fieldCaption_sub.length >= 2 ) {
                //税率取价维度实体去除第一个点号前面内容
                int index = fieldCaption.indexOf( '.', 0 );
                fieldCaption = fieldCaption.substring( index + 1 );
            }
        }
        return fieldCaption;
    }

    /**
     * 获取字段描述, 去除第一个点号前面内容
     */
    public static String getFieldDes( MainEntityType priceModelType, String sign ){
        // An empty caption gives "". Otherwise everything up to the first dot is removed, so
        // "A.B.C" becomes "B.C".
        String fieldCaption = EntityParseHelper.buildPropFullCaption( priceModelType, sign );
        if( StringUtils.isNotEmpty( fieldCaption ) ){
            String[]  fieldCaption_sub = fieldCaption.split( "\\." );
            if( fieldCaption_sub.length >= 2 ) {
                int index = fieldCaption.indexOf( '.', 0 );
                fieldCaption = fieldCaption.substring( index + 1 );
            }

            return fieldCaption;
        }

        return "";
    }

    /**
     * 获取当前时间-日期类型, 只到天
     */
    public static Date today(){
        // Midnight at the start of today in the JVM default time zone.
        LocalDateTime startOfDay = LocalDate.now().atStartOfDay();
        return Date.from( startOfDay.atZone( ZoneId.systemDefault() ).toInstant() );
    }
}
