/*
 * Form plugin for the sales and purchase price adjust bills that manages the stair price sub-entry
 * subentryentity_a under rows of priceentryentity. The four stair buttons are switched together
 * and follow the isstairprice_adj flag of the focused price row; bind, row click, row add and
 * delete, and property changes each reset them. After binding, it disables the "_src" copies of
 * extension fields. New stair rows take their unit and start quantity from the model. Turning the
 * stair flag off goes through a confirm dialog whose answer is handled in confirmCallBack under
 * the flag's own key.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.adjust;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.mpscmm.msbd.pricemodel.business.helper.StairPriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.adjust.AdjustPriceStairConst;

/**
 * Implements RowClickEventListener so that entryRowClick receives clicks from the price entry
 * grid.
 */
public class AdjustPriceCommonPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks reach itemClick and beforeItemClick, which act on staircheck and bar_addrow.
        addItemClickListeners("isstairprice_adj");
		// The stair check button's clicks arrive through this toolbar.
		final Toolbar stairToolbar = this.getView().getControl("advcontoolbarap1");
		stairToolbar.addItemClickListener(this);
        EntryGrid priceentryentity = this.getView().getControl("priceentryentity");
        // If the grid is missing from the layout, no row listener is added and entryRowClick never
        // fires.
        if (priceentryentity != null) {
        	priceentryentity.addRowClickListener(this);       	
        }
    }

	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The buttons start disabled and are enabled only once a stair-flagged row is focused or
        // the flag is switched on.
        updateStairToolbar(Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	MainEntityType type = this.getModel().getDataEntityType();
    	Map<String,List<String>> map = new HashMap<>();
        // Only the two adjust bill types fill the map; the purchase branch passes null for the
        // customer entry field because only the sales bill uses that entry.
        if (type != null) {
            if ("sm_salepriceadjust".equals(type.getName())) {
            	Set<String> excludeFields = PriceAdjustHelper.getExtWritebackExcludeFields(
                		AdjustPriceStairConst.SAL_HEAD_FIELD, AdjustPriceStairConst.CUSTOME_ENTRY_FIELD, AdjustPriceStairConst.SAL_PRICE_ENTRY_FIELD);
        		map = PriceAdjustHelper.getExtFiledGroupByFieldPropertyParent("sm_salepriceadjust", "sm_salepricelist", excludeFields);
            }
            if ("pm_purpriceadjust".equals(type.getName())) {
            	Set<String> excludeFields = PriceAdjustHelper.getExtWritebackExcludeFields(
                		AdjustPriceStairConst.PUR_HEAD_FIELD, null, AdjustPriceStairConst.PUR_PRICE_ENTRY_FIELD);
        		map = PriceAdjustHelper.getExtFiledGroupByFieldPropertyParent("pm_purpriceadjust", "pm_purpricelist", excludeFields);
            }
        }
        
        // Other bill types, or bills with no extension fields, leave the map empty and nothing is
        // locked.
        if (map.isEmpty()) {
			return;
		}
		// source-value copies of extension fields are read-only
		for (Map.Entry<String,List<String>> fieldMap : map.entrySet()) {
			String key = fieldMap.getKey();
			List<String> list = fieldMap.getValue();				
			// Entry-level fields are disabled with row index -1, and header fields use the
			// overload without a row.
			if ("priceentryentity".equals(key) || "customerentryentity".equals(key) ){
				for (String value : list) {
	                // A field "price" in the price entry has its copy "price_src" disabled.
	                getView().setEnable(false,-1,new String[]{value + "_src"});
				}				
			}else {
				for (String value : list) {
	                getView().setEnable(false, new String[]{value + "_src"});
				}							
			}	
		}
        
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();    
    	// A negative row means no price row is selected, so the buttons are turned off.
    	if (row < 0) {
    		updateStairToolbar(Boolean.FALSE);	
    		
            return;
        }
        IDataModel model = getModel();
        DynamicObjectCollection priceentryentitys = model.getEntryEntity("priceentryentity");
    	// A row past the end of the collection leaves the buttons unchanged.
    	if (row >= priceentryentitys.size()) {
    		return;
    	}
    	DynamicObject priceentryentity = priceentryentitys.get(row);
    	// The buttons follow the clicked row's stair flag.
    	updateStairToolbar((Boolean) priceentryentity.get("isstairprice_adj"));
    	
        
    }
    
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String keyName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (keyName) {
            case "subentryentity_a":
            	// New stair rows take the unit of the currently focused price row, if it has one.
            	int entryRowIndex = model.getEntryCurrentRowIndex("priceentryentity");
            	DynamicObject unit = (DynamicObject) model.getValue("unit",entryRowIndex);
                for (RowDataEntity rowDataEntity:rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    if (unit != null) {
                        model.setValue("unitid_a", unit, rowIndex);
                    }
                    // Start quantities chain: row 0 starts at zero and each later row starts at
                    // the previous row's end. If row 1 ends at 100, a new row 2 starts at 100.
                    if (rowIndex == 0) {
                        model.setValue("stairqtystart_a", BigDecimal.ZERO, 0);
                    }
                    if (rowIndex != 0) {
                        model.setValue("stairqtystart_a", model.getValue("stairqtyend_a", rowIndex - 1), rowIndex);
                    }
                }
                model.updateCache();
                break;
            case "priceentryentity":
        		// A newly added price row turns the buttons off.
        		updateStairToolbar(Boolean.FALSE);  
                break;
            default:
                break;
        }
    }
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String keyName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (keyName) {
            case "priceentryentity":
                DynamicObjectCollection priceentryentitys = model.getEntryEntity("priceentryentity");
                // With no price rows left, the buttons are turned off; otherwise they follow the
                // stair flag of the row that now has focus, and an out-of-range index leaves them
                // unchanged.
                if (priceentryentitys.size() == 0) {
            		updateStairToolbar(Boolean.FALSE);  
                }else {
                    int row = getModel().getEntryCurrentRowIndex("priceentryentity");  
                	if (row < priceentryentitys.size() && row >= 0) {
                		DynamicObject priceentryentity = priceentryentitys.get(row);
                    	updateStairToolbar((Boolean) priceentryentity.get("isstairprice_adj"));	
                		
                	}
                }
                break;
            default:
                break;
        }
    }
    
	private void updateStairToolbar(Boolean flag) {		
		// staircheck, stairaddrow, stairinsertrow and stairdeletrow are always switched together.
		this.getView().setEnable(flag, "staircheck","stairaddrow","stairinsertrow","stairdeletrow");
	}
	
	@Override
    public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
        String itemKey = e.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = getView();
        switch (itemKey) {
            case "staircheck" :  
            	// Floor and ceiling come from the focused price row, and the helper checks the
            	// stair rows against them. It returns 0 when no error is found, and any other code
            	// is turned into a message by getDetailMsg.
            	int entryRowIndex = model.getEntryCurrentRowIndex("priceentryentity");
            	DynamicObjectCollection purStairPrices = (DynamicObjectCollection) model.getValue("subentryentity_a");
        		BigDecimal minPrice = (BigDecimal) model.getValue("adjpricefloor",entryRowIndex);
        		BigDecimal maxPrice = (BigDecimal) model.getValue("adjpriceceiling",entryRowIndex);
            	int checkStairPrice = StairPriceHelper.getCheckStairPrice(minPrice, maxPrice, purStairPrices);
            	// The stair grid is refreshed before any message is shown.
            	view.updateView("subentryentity_a");
                if (checkStairPrice != 0) {
                	String msg = StairPriceHelper.getDetailMsg(checkStairPrice);
                    view.showErrorNotification(msg); 
                }else {
                    view.showSuccessNotification(ResManager.loadKDString("未发现错误。", "PurPriceListPlugin_4", "scmc-pm-formplugin"));                           	
                }
                break;
            case "bar_addrow" :  

                // The toolbar add button turns the stair buttons off.
                updateStairToolbar(Boolean.FALSE);  

                break;

            default:
                break;
        }
    }
	
    @Override
    public void beforeItemClick(BeforeItemClickEvent e){
        String itemKey = e.getItemKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection purStairPrices = (DynamicObjectCollection) model.getValue("subentryentity_a");
        switch (itemKey) {
            case "staircheck":  
            	// The check is cancelled when there are no stair rows, so itemClick never runs
            	// staircheck on an empty sub-entry.
            	if (purStairPrices.size() < 1) {
            		getView().showTipNotification(ResManager.loadKDString("阶梯价格分录需要至少有1行数据。", "PurPriceListPlugin_5", "scmc-pm-formplugin"));
            		e.setCancel(true);
            		return;
            	}
                break;
            default:
                break;
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        IDataModel model = getModel();
        DynamicObjectCollection stairPriceSubEntrys = (DynamicObjectCollection) model.getValue("subentryentity_a");
        switch (key) {
            case "unit":
            	DynamicObject unit = (DynamicObject) newValue;
                // A unit change is copied to every stair row; with no stair rows there is nothing
                // to do.
                if (stairPriceSubEntrys.size() == 0) {
                	return;
                }
                for (int i = 0; i < stairPriceSubEntrys.size(); i++) {
                    model.setValue("unitid_a", unit, i);
                }
                break;
            case "isstairprice_adj":
            	isStairPriceChange((Boolean) newValue,stairPriceSubEntrys,key);
                break;
            case "isstair":
            	isStairChange((Boolean) newValue);
                break;
            default:
                break;
        }
    }
    

    private void isStairChange(Boolean newValue) {
    	// Switching the bill-level stair flag on turns the buttons off until a stair-flagged row
    	// is focused.
    	if (newValue != null && newValue == true ) {
    		updateStairToolbar(Boolean.FALSE);    		
    	}
		// Switching the flag off is refused while any price row keeps a stair price. The flag is
		// then set back to TRUE and the buttons are enabled. The enable comes after setValue, so
		// it is the last toolbar state set here.
		if (newValue != null && newValue == false ) {
	    	DynamicObjectCollection priceentryentitys = this.getModel().getEntryEntity("priceentryentity");
			boolean isError = false;
			for (DynamicObject priceentryentity : priceentryentitys) {
	        	Boolean isstairprice = (Boolean) priceentryentity.get("isstairprice_adj");
	        	if (isstairprice) {
	        		isError = true;
	        		break;
	        	}
	        	 
			}
			if (isError) {
				getView().showTipNotification(ResManager.loadKDString("仅当所有行均不维护阶梯价格时，允许修改为“否”。", "PurPriceListPlugin_6", "scmc-pm-formplugin"));
				getModel().setValue("isstair",Boolean.TRUE);
				updateStairToolbar(Boolean.TRUE);
				return;
			}else {
				updateStairToolbar(Boolean.FALSE);    
			}
		}
	}
    
    private void isStairPriceChange(Boolean newValue,DynamicObjectCollection purStairPrices,String key) {
    	// Turning the row flag on enables the buttons and adds one stair row if none exist, so
    	// there is a row to edit.
    	if (newValue != null && newValue == true ) {
    		updateStairToolbar(Boolean.TRUE);    		
    		if (purStairPrices.size() == 0) {
    			 this.getModel().insertEntryRow("subentryentity_a", 1);
                 this.getView().updateView("subentryentity_a");
    		}    		
    	}
		// Turning the flag off, or clearing it, disables the buttons. Existing stair rows stay
		// until the user answers the dialog, and the callback id is the property key that
		// confirmCallBack switches on.
		if (newValue == null || newValue == false ) {
			updateStairToolbar(Boolean.FALSE);    
	    	if (purStairPrices.size() != 0) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key,this);
				String confirmTip = ResManager.loadKDString("切换将清空阶梯价格数据，是否继续？", 
	            "PurPriceListPlugin_2", "scmc-pm-formplugin");
	            this.getView().showConfirm(confirmTip,MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
	            return;
			}
		}
	}

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "isstairprice_adj":
            	// Yes keeps the flag off and deletes the stair rows. Any other answer sets the
            	// flag back to TRUE, which keeps the rows.
            	if (evt.getResult() == MessageBoxResult.Yes) {
            		OperateOption operateOption = OperateOption.create();
            		operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            		this.getModel().setValue("isstairprice_adj",Boolean.FALSE);
                    this.getModel().deleteEntryData("subentryentity_a");
            	}else {
            		this.getModel().setValue("isstairprice_adj",Boolean.TRUE);
            	}
                break;          
            default:
                break;
        }
    }
}
