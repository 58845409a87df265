/*
 * Fills a new price adjust bill from price list entries and keeps each row's two adjusted prices
 * consistent. On new data, the price list form id and entry ids come from the form's custom
 * params. The plugin loads those entries and adds one adjust row per entry. Each row gets the
 * fields both forms share, plus every "_adj" field set to the original value of its price list
 * field. New rows get today as effective date. Editing a price, price with tax or tax rate id
 * recomputes the other price from the row's tax rate percentage; the row's istax flag chooses the
 * direction.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.pricelist;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.DimensionPriceAdjustHelper;

/**
 * @Description 调价模板
 */
public class PriceListAdjustTemplatePlugin extends AbstractBillPlugIn {




    /**
     * Row audit, modify and create fields are left out of the copy, and each new adjust row gets
     * them set to null.
     */
    private static List<String> NO_SYN_FIELDS = Arrays.asList("rowauditor","rowaudittime","rowmodifier","rowmodifytime","rowcreator","rowcreatetime");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String priceListFormID = (String) formShowParameter.getCustomParam("BILLFORMID");
        //通过source id 获取调价明细
        JSONArray primaryKeyJson = (JSONArray) formShowParameter.getCustomParam("ADJUST_PRIMARY_KEY");
        // These ids form the "id in" filter that decides which price list entries are loaded.
        Object[] primaryKeyValues = primaryKeyJson.stream().toArray();

        Set<String> fieldKeys = new HashSet<>();

        //物价明细字段
        MainEntityType priceListType = EntityMetadataCache.getDataEntityType(priceListFormID);
        // Every price list field with a non-empty alias is kept; this set is also the select list
        // for the load below.
        priceListType.getAllFields().values().forEach(field -> {
            if(StringUtils.isNotEmpty(field.getAlias()))
                fieldKeys.add(field.getName());
        });

        //过滤调价模板中存在的字段
        Set<String> existsFieldKeys = fieldKeys.stream().filter(fieldKey -> DimensionPriceAdjustHelper.isAdjustEntryField(fieldKey
        , getModel().getDataEntityType().getName())).collect(Collectors.toSet());

        //去除不需要同步的字段
        NO_SYN_FIELDS.forEach(existsFieldKeys::remove);
        // Names of all adjust template fields with a non-empty alias, from which the "_adj" fields
        // are picked.
        List<String> adjustFieldKeys = new ArrayList<>();

        //所有调价模板字段
        getModel().getDataEntityType().getAllFields().values().forEach(field->{
            if(StringUtils.isNotEmpty(field.getAlias()))
                adjustFieldKeys.add(field.getName());
        });

        //以_adj结尾，且字段在物价中存在
        List<String> adjustFieldKeysNew = adjustFieldKeys.stream().filter(fieldKey->
            fieldKey.endsWith("_adj") &&
            DimensionPriceAdjustHelper.isPriceListField(fieldKey.replaceAll("_adj",""),priceListFormID)).collect(Collectors.toList());

        // After the removeIf below, index k here names the price list source field of index k in
        // adjustFieldKeysNew; the copy loop relies on this pairing.
        List<String> priceFieldKeys = new ArrayList<>(adjustFieldKeysNew.size());
        //去除_adj后面的是物价里的字段
        adjustFieldKeysNew.removeIf(adjustFieldKey -> {
            // Every "_adj" is removed and the result lowercased, so "Price_adj" looks up "price"
            // in the price list fields.
            String originPriceField = adjustFieldKey.replaceAll("_adj","").toLowerCase();
            // Adjust fields whose price list field does not exist or has no alias get no source
            // field, and are taken out so that both lists stay paired by index.
            if(priceListType.getFields().get(originPriceField) == null || StringUtils.isEmpty(priceListType.getFields().get(originPriceField).getAlias()))
                return true;

            priceFieldKeys.add(originPriceField);
            return false;
        });

        // If material is selected, material.masterid is also requested so the loaded material
        // reference carries that property.
        String selectStr = String.join(",", fieldKeys);
        if(fieldKeys.contains("material"))
            selectStr = new StringBuilder(selectStr).append(",").append("material").append('.').append("masterid").toString();

        //加载物价明细
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(priceListFormID, selectStr, new QFilter("id", "in", primaryKeyValues).toArray());

        // If nothing is loaded, the bill is left without entry rows and without org or dimension.
        if(CommonUtils.isNull(dataEntities))
           return;

        //添加新行
        DynamicObject dimension = dataEntities[0].getDynamicObject("rowdimension");
        // Org and dimension come from the first loaded entry only and are set once on the bill
        // header.
        DynamicObject roworg = dataEntities[0].getDynamicObject("roworg");
        DynamicObject adjustBill = getModel().getDataEntity(true);
        adjustBill.set("org", roworg);
        adjustBill.set("dimension", dimension);

        for (DynamicObject priceList : dataEntities) {
            // One adjust row is added per loaded entry, in load order.
            DynamicObject adjustEntryInfo = adjustBill.getDynamicObjectCollection("entryentity").addNew();
            //同步数据
            for (String existsFieldKey : existsFieldKeys)
                adjustEntryInfo.set(existsFieldKey, priceList.get(existsFieldKey));

            //同步记录的原始值
            for (int k = 0; k < adjustFieldKeysNew.size(); k++)
                adjustEntryInfo.set(adjustFieldKeysNew.get(k), priceList.get(priceFieldKeys.get(k)));

            // Stores the source entry's primary key on the row, linking it back to the price list
            // entry it came from.
            adjustEntryInfo.set("pricelistentryid", priceList.getPkValue());

            // These fields were already removed from the copy set, so this only sets them to null
            // on the new row.
            NO_SYN_FIELDS.forEach(field->{
                adjustEntryInfo.set(field, null);
            });
        }

        // The rows were added to the data entity directly, so the model cache is updated to match
        // them.
        getModel().updateCache();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        switch(entryName){
            case "entryentity":
                // 生效日期
                if(rowDataEntities != null && rowDataEntities.length > 0){
                    // Every added row gets the same date, taken once before the loop.
                    Date today = TimeServiceHelper.today();
                    for (RowDataEntity rowDataEntity : rowDataEntities) {
                        rowDataEntity.getDataEntity().set("priceeffecttime_adj", today);
                        // Below 100 rows, each date cell is refreshed on its own (3 rows give 3
                        // cell updates); at 100 or more, the whole entry grid is refreshed once
                        // after the loop instead.
                        if (rowDataEntities.length < 100) {
                            getView().updateView("priceeffecttime_adj",rowDataEntity.getRowIndex());
                        }
                    }
                    if (rowDataEntities.length >= 100) {
                        getView().updateView("entryentity");
                    }
                }

                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A stop flag in the page cache skips all handling, including the base class call.
        if(PropertyChangeHelper.isStopChange(getPageCache()))
            return;

        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        for (ChangeData changeData:valueSet){
            // 未真正变化值则不处理
            if (!CommonUtils.isRealChanged(changeData)) {
                continue;
            }
            Object newValue = changeData.getNewValue();

            switch(fieldName){
                case "price_adj": //不含税单价
                case "priceandtax_adj": //含税单价
                    // Either price edit recomputes the other price of the same row.
                    int rowIndex = changeData.getRowIndex();
                    calculatePrice(rowIndex);
                    break;
                case "taxrateid_adj":
                    int taxRateRowIndex = changeData.getRowIndex();
                    // The rate is copied before recalculating, so calculatePrice reads the new
                    // rate.
                    changeTaxRateID(newValue, taxRateRowIndex);
                    calculatePrice(taxRateRowIndex);
                    break;
                default:
                    break;
            }
        }
    }


    private void calculatePrice(int rowIndex) {
        int precision = 10;
        // Tax rate is stored as a percentage; a null rate counts as 0, so both prices become
        // equal.
        BigDecimal price = (BigDecimal) getModel().getValue("price_adj",rowIndex);
        BigDecimal priceAndTax = (BigDecimal) getModel().getValue("priceandtax_adj",rowIndex);
        BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate_adj",rowIndex);
        if (taxRate==null) {
            taxRate = BigDecimal.ZERO;
        }
        // Turns the percentage into a fraction: 13 becomes 0.13.
        taxRate = taxRate.divide(new BigDecimal(100));
        Boolean istax = (Boolean) getModel().getValue("istax",rowIndex);
        // With istax set, the price with tax drives the price without tax; otherwise the reverse.
        // A null side leaves the row unchanged.
        if(istax) {// 含税
            if(priceAndTax != null) {
                // Example: 113 with rate 13 gives 113 / 1.13 = 100.0000000000, rounded half up to
                // 10 decimals.
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), precision, BigDecimal.ROUND_HALF_UP);
                getModel().setValue("price_adj", price,rowIndex);
            }
        }else{// 无税
            if (price != null) {
                // Multiplying needs no rounding: 100 with rate 13 gives 113.00.
                priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                getModel().setValue("priceandtax_adj", priceAndTax,rowIndex);
            }
        }
    }

    private void changeTaxRateID(Object newValue, int rowIndex) {
        IDataModel model = getModel();
        if (newValue instanceof DynamicObject) {
            DynamicObject taxRate = (DynamicObject) newValue;
            // Copies the rate percentage from the selected tax rate object.
            model.setValue("taxrate_adj", taxRate.get("taxrate"),rowIndex);
        } else {
            // A cleared tax rate or a value that is not an object sets the rate to 0.
            model.setValue("taxrate_adj", 0,rowIndex);
        }
    }


}
