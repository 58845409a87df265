/*
 * Drives a list of price list entries grouped under a tree of price dimensions. The tree is
 * limited by a use filter chosen from the list entity's application. The focused dimension filters
 * the list rows by rowdimension and decides which list columns stay visible, using that
 * dimension's members and a field mapping. The page cache carries state between requests: an
 * initialization counter, the focused node id that is kept through refreshes, a refresh marker,
 * and the pending id list and needcheck flag of the two-pass adjust confirmation. The new and
 * adjust operations are cancelled and replaced by opening an apply or adjust form, while viewapply
 * and viewadjust open the linked apply bill or the adjust-record list. When an opened apply or
 * adjust form closes with action listoperation, the column listener is added again and the list is
 * refreshed.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.pricelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.DimensionPriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.adjust.DimensionPriceAdjustConst;
import kd.mpscmm.msbd.pricemodel.common.consts.basedata.PriceDimensionMemberSign;

public class PriceListTemplateTreePlugin extends TemplateTreePlugin implements TreeNodeClickListener {

	/**
	 * Page-cache key that holds "1" from the start of a refresh operation in beforeDoOperation
	 * until afterDoOperation removes it; treeNodeClick reads it to restore the earlier focus when
	 * the refresh lands on the root.
	 */
	public static final String FROMREFRESH = "fromrefresh";

	/**
	 * Page-cache key for a counter: it is absent before the first initialize, set to "1" there,
	 * and incremented on each later initialize; registerListener reads it to decide when to
	 * register the column listener and node-click listener.
	 */
	private static String INITFLAG = "initflag";

	/**
	 * Page-cache key for the id of the last focused tree node; where it is set, it wins over the
	 * tree state's focus in setFilter, treeNodeClick, commonDisplay, the new operation and
	 * initApplyBillShowParameter.
	 */
	private static String FOCUS_NODE = "foucsnode";

	/**
	 * Used three ways: as the confirm callback id, as the operation key invoked again after
	 * confirmation, and as the page-cache key for the list of adjustable entry ids.
	 */
	private static String OP_ADJUST_CONFIRMCALLBACK_KEY = "adjust";

	@Override
	public void initialize() {
		super.initialize();

		BillList ap = this.getControl("billlistap");
		TreeListModel model = (TreeListModel) getTreeListView().getTreeModel();

		if (this.getPageCache().get(INITFLAG) == null) {
			ap.addCreateListColumnsListener(args -> dynamicsDisplayDimension(args, null));

			this.getPageCache().put(INITFLAG, "1");
		} else {
			// Example: a cached value of "2" becomes "3"; parseInt needs the cached value to stay
			// numeric.
			int next = Integer.parseInt(this.getPageCache().get(INITFLAG));
			next++;
			this.getPageCache().put(INITFLAG, String.valueOf(next));
		}

		model.getQueryParas().put("order", getTreeDefaultOrder());
		// 去除树上的禁用过滤
		List<QFilter> treeFilters = this.getTreeModel().getTreeFilter();
		treeFilters.removeIf(qFilter -> "enable".equals(qFilter.getProperty()));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BillList ap = this.getControl("billlistap");

		if (this.getPageCache().get(INITFLAG) != null) {
			Integer count = Integer.parseInt(this.getPageCache().get(INITFLAG));
			count++;
			if (count > 2 && count % 2 == 0) {
				commonDisplay(ap);
				getTreeListView().getTreeView().addTreeNodeClickListener(this);

			}

		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);

		String focusNodeID = String.valueOf(e.getNodeId());
		String cacheDimensionID = focusNodeID;

		if (StringUtils.isNotEmpty(this.getPageCache().get(FOCUS_NODE))) {
			cacheDimensionID = this.getPageCache().get(FOCUS_NODE);
		}

		if ("1".equals(this.getPageCache().get(FROMREFRESH)) && isRoot(focusNodeID)
				&& !cacheDimensionID.equals(focusNodeID)) {
			TreeListModel model = (TreeListModel) getTreeListView().getTreeModel();
			TreeNode focusNode = model.getRoot().getTreeNode(cacheDimensionID);
			this.getTreeListView().getTreeView().focusNode(focusNode);
		} else {
			this.getPageCache().put(FOCUS_NODE, String.valueOf(e.getNodeId()));
		}

	}

	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		setTreeFilter();
	}

	public void beforeBindData(EventObject e) {

		// 该处逻辑是处理禁用节点的变更

		if (getTreeListView().getTreeModel() != null) {
			TreeListModel model = (TreeListModel) getTreeListView().getTreeModel();
			if (model.getRoot() != null && model.getRoot().getChildren() != null
					&& model.getRoot().getChildren().size() > 0) {
				String tips = ResManager.loadKDString("（已禁用）", "PriceListTemplateTreePlugin_1",
						"mpscmm-msbd-pricemodel");

				List<TreeNode> children = model.getRoot().getChildren();

				List<Long> dimensionIDs = children.stream().map(treeNode -> Long.valueOf(treeNode.getId()))
						.collect(Collectors.toList());

				// Dimensions missing from the result map are left unmarked; only a loaded
				// dimension whose enable value is "0" gets the suffix.
				Map<Object, DynamicObject> dimensionCache = BusinessDataServiceHelper
						.loadFromCache("msbd_pricedimension", "enable", new QFilter("id", "in", dimensionIDs).toArray());

				children.forEach(node -> {
					if (dimensionCache.get(Long.valueOf(node.getId())) != null
							&& "0".equals(dimensionCache.get(Long.valueOf(node.getId())).getString("enable"))
							&& !node.getText().contains(tips)) {
						node.setText(new StringBuilder(node.getText()).append(tips).toString());
					}
				});

				// Used only when the tree state has no focus. The first child is focused and also
				// cached, so setFilter and the new operation pick it up.
				if (StringUtils
						.isEmpty(this.getTreeListView().getTreeView().getTreeState().getFocusNodeId())
						&& model.getRoot() != null && model.getRoot().getChildren() != null
						&& model.getRoot().getChildren().size() > 0) {
					this.getTreeListView().getTreeView().focusNode(model.getRoot().getChildren().get(0));
					this.getPageCache().put(FOCUS_NODE, String.valueOf(model.getRoot().getChildren().get(0).getId()));
				}

			}
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		BillList billList = this.getControl("billlistap");
		String billFormID = billList.getBillFormId();
		BillShowParameter billShowParameter = new BillShowParameter();

		switch (key) {
		case "new": {
			// 取消默认新增操作,校验当前维度后打开申请单
			args.setCancel(true);
			// The dimension check is skipped when no node is cached or the root is cached; the
			// apply form then opens without SELECT_DIMENSION. A failed check returns without
			// opening anything.
			String dimensionID = this.getPageCache().get(FOCUS_NODE);
			if (StringUtils.isNotEmpty(dimensionID) && !isRoot(dimensionID)) {
				DynamicObject focusDimension = BusinessDataServiceHelper.loadSingle(Long.valueOf(dimensionID),
						"msbd_pricedimension", "id,entryentity.pricedimmem");
				// 价目表的维度成员字段映射
				Map<String, String> fieldMapping = DimensionPriceAdjustHelper.getFieldMapping(billFormID);
				if (!DimensionPriceAdjustHelper.checkDimension(fieldMapping, focusDimension, this.getView())) {
					return;
				}
			}
			// With no apply entity mapped for this list entity, only a message is shown.
			String applyFormID = DimensionPriceAdjustHelper.getApplyEntityByPriceListEntity(billFormID);
			if (StringUtils.isNotEmpty(applyFormID)) {
				billShowParameter.setFormId(applyFormID);
				billShowParameter.setStatus(OperationStatus.ADDNEW);
				billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				billShowParameter.setCustomParam("BILLFORMID", billFormID);
				initApplyBillShowParameter(billShowParameter);
				this.getView().showForm(billShowParameter);
			} else {
				String msg = ResManager.loadKDString("未初始化维度价目表和价目表申请单之间的实体关系。", "PMP-W-632685",
						"mpscmm-msbd-pricemodel");
				this.getView().showMessage(msg);
			}
			
            break;
        }
		case "adjust": {
			// Second pass after confirmation: confirmCallBack puts needcheck "false" and invokes
			// adjust again. This branch consumes that flag and the cached ids and opens the adjust
			// form without running the checks again. If the id list is absent, nothing opens.
			String needcheck = this.getPageCache().get("needcheck");
			if("false".equals(needcheck)) {
				this.getPageCache().remove("needcheck");
				args.setCancel(true);
				String adjustIDStr = this.getPageCache().get(OP_ADJUST_CONFIRMCALLBACK_KEY);
				if(StringUtils.isNotEmpty(adjustIDStr)) {
					// The cached value is what String.valueOf gives for the id set, for example
					// "[101, 102]", and it is read back as a list of Long.
					List<Long> canAdjustIDs = SerializationUtils.fromJsonStringToList(adjustIDStr,Long.class);
					this.getPageCache().remove(OP_ADJUST_CONFIRMCALLBACK_KEY);
					showAdjustBillEdit(billShowParameter, canAdjustIDs);
				}
				return;
			}
			// 检查调价单值一致性
			ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
			// Selected primary keys are collected into a set, so duplicates collapse; the same set
			// drives the load and the in-progress query.
			Set<Object> primaryKeyValues = listSelectedRows.stream()
					.map(selectedRow -> selectedRow.getPrimaryKeyValue()).collect(Collectors.toSet());
			StringBuilder selectStr = new StringBuilder("id").append(',').append("roworg").append(',')
					.append("rowdimension").append(',').append("rowstatus");
			// Only this list entity carries profitcenter, so the field is loaded just for it and
			// checked in the block after the dimension and org loop.
			if ("pca_dimensionpricelist".equals(billFormID)) {
				selectStr.append(',').append("profitcenter");
			}
			DynamicObject[] dataEntities = BusinessDataServiceHelper.load(billFormID, selectStr.toString(),
					new QFilter("id", "in", primaryKeyValues).toArray());
			// Every other row is compared against row 0. With no row loaded, nothing is compared
			// and the message below that no row may be adjusted is shown.
			DynamicObject rowDimension = dataEntities.length > 0 ? dataEntities[0].getDynamicObject("rowdimension") : null;
			DynamicObject rowOrg = dataEntities.length > 0 ? dataEntities[0].getDynamicObject("roworg") : null;
			
			// A comparison is skipped when either side's dimension or org is null. Example:
			// dimensions 5, 5, 7 stop at the third row with the multi-dimension tip and the
			// operation is cancelled.
			for (int i = 1; i < dataEntities.length; i++) {
				DynamicObject rowDimensionX = dataEntities[i].getDynamicObject("rowdimension");
				if (rowDimension != null && rowDimensionX != null
						&& !rowDimension.getPkValue().equals(rowDimensionX.getPkValue())) {
					String msg = ResManager.loadKDString("系统不支持多个维度调价，请选择一个维度进行调价。", "PMP-W-144386",
							"mpscmm-msbd-pricemodel", new Object[0]);
					this.getView().showTipNotification(msg);
					args.setCancel(true);
					return;
				}
				DynamicObject rowOrgX = dataEntities[i].getDynamicObject("roworg");
				if (rowOrg != null && rowOrgX != null && !rowOrg.getPkValue().equals(rowOrgX.getPkValue())) {
					String msg = ResManager.loadKDString("系统不支持多个组织调价，请选择一个组织进行调价。", "PMP-W-236772",
							"mpscmm-msbd-pricemodel", new Object[0]);
					this.getView().showTipNotification(msg);
					args.setCancel(true);
					return;
				}
			}
			// Same first-row comparison for profit center. The message fills both placeholders
			// with the field's display name from metadata.
			if ("pca_dimensionpricelist".equals(billFormID)) {
				IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(billFormID).getFields()
						.get("profitcenter");
				DynamicObject rowProfitCenter = dataEntities.length > 0 ? dataEntities[0].getDynamicObject("profitcenter") : null;
				for (int i = 1; i < dataEntities.length; i++) {
					DynamicObject rowProfitCenterX = dataEntities[i].getDynamicObject("profitcenter");
					if (rowProfitCenter != null && rowProfitCenterX != null
							&& !rowProfitCenter.getPkValue().equals(rowProfitCenterX.getPkValue())) {
						String msg = String.format(
								ResManager.loadKDString("系统不支持多个%1$s调价，请选择一个%2$s进行调价。", "MSBD-W-442388",
										"mpscmm-msbd-pricemodel", new Object[0]),
								prop.getDisplayName().toString(), prop.getDisplayName().toString());
						this.getView().showTipNotification(msg);
						args.setCancel(true);
						return;
					}
				}
			}

			// Entries referenced by adjust rows whose validstatus is "A" are treated as currently
			// being adjusted.
			QFilter adjustCheckFilter = new QFilter(DimensionPriceAdjustConst.FULLPATH_PRICELISTENTRYID, "in",
					primaryKeyValues);
			adjustCheckFilter.and("validstatus", "=", "A");

			String adjustFormID = DimensionPriceAdjustHelper.getAdjustEntityByPriceListEntity(billFormID);

			Set<Long> adjustingIDs = new HashSet<>();

			// try-with-resources closes the DataSet even if reading a row fails.
			try (DataSet adjustingRecord = QueryServiceHelper.queryDataSet(this.getClass().getName(), adjustFormID,
					DimensionPriceAdjustConst.FULLPATH_PRICELISTENTRYID, adjustCheckFilter.toArray(), null)) {
				for (Row row : adjustingRecord) {
					adjustingIDs.add(row.getLong(DimensionPriceAdjustConst.FULLPATH_PRICELISTENTRYID));
				}
			}

			// 下面循环,是为了检查可以调整的数量,如果是没有的话,提示不能调整
			int count = 0;
			Set<Long> canAdjustID = new HashSet<>();
			for (int i = 0; i < dataEntities.length; i++) {
				String rowStatus = dataEntities[i].getString("rowstatus");
				Long id = dataEntities[i].getLong("id");

				if (!"C".equals(rowStatus) || adjustingIDs.stream().anyMatch(x -> x.equals(id))) {
					count++;
				} else {
					canAdjustID.add(dataEntities[i].getLong("id"));
				}

			}
			// Also true when no row was loaded, since 0 >= 0, so an empty selection gets this tip.
			if (count >= dataEntities.length) {
				String msg = ResManager.loadKDString("只有数据状态为“已审核”且不正在调价的价目表允许进行调价。", "PMP-W-863662",
						"mpscmm-msbd-pricemodel", new Object[0]);
				this.getView().showTipNotification(msg);
				args.setCancel(true);
				return;
			}

			// Partial case: ask for confirmation, cache the adjustable ids and cancel. The Yes
			// answer arrives in confirmCallBack, which re-invokes adjust.
			if (count > 0 && count < dataEntities.length) {
				String msg = ResManager.loadKDString("只有数据状态为“已审核”且不正在调价的价目表允许进行调价，有部分数据不满足要求，是否继续对满足要求的数据进行调价？", "PMP-W-052472",
						"mpscmm-msbd-pricemodel", new Object[0]);
				this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Wait,
						new ConfirmCallBackListener(OP_ADJUST_CONFIRMCALLBACK_KEY, this));

				args.setCancel(true);
				this.getPageCache().put(OP_ADJUST_CONFIRMCALLBACK_KEY, String.valueOf(canAdjustID));
				return;
			}

			// Every loaded row is adjustable, so the adjust form opens directly with all ids.
			args.setCancel(true);
			showAdjustBillEdit(billShowParameter, new ArrayList<>(canAdjustID));
            break;
        }
        case "viewapply": {
            // Works on the current row only. A null or zero applyid shows the message that the
            // price came from an adjust bill, and nothing opens.
            ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
            DynamicObject currRowData = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), billFormID, "applyid");
            Long applyID = currRowData.getLong("applyid");
            if (applyID == null || applyID == 0) {
            	String msg = ResManager.loadKDString("此价目由调整单新增生成，请查看调整记录。", "MSBD-W-750815", "mpscmm-msbd-pricemodel",
						new Object[0]);
				this.getView().showMessage(msg);
                return;
            }
            
            String viewApplyFormID = DimensionPriceAdjustHelper.getApplyEntityByPriceListEntity(billFormID);
            if (StringUtils.isNotEmpty(viewApplyFormID)) {
                billShowParameter.setFormId(viewApplyFormID);
                billShowParameter.setPkId(applyID);
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("BILLFORMID", billFormID);
                // The page id joins the apply form id, the apply bill id and the current user id
                // with "__".
                String pageID = new StringBuilder(viewApplyFormID).append("__").append(applyID).append("__").append(RequestContext.get().getCurrUserId()).toString();
                billShowParameter.setPageId(pageID);
                initApplyBillShowParameter(billShowParameter);
                this.getView().showForm(billShowParameter);
            } else {
                String msg = ResManager.loadKDString("未初始化维度价目表和价目表申请单之间的实体关系。", "PMP-W-632685", "mpscmm-msbd-pricemodel", new Object[0]);
                this.getView().showMessage(msg);
            }
            break;
        }
        case "viewadjust": {
            // Opens the adjust-record list filtered through custom params for the entry id, its
            // dimension and the view mode.
            ListSelectedRow viewSelectedRow = billList.getCurrentSelectedRowInfo();
            String adjustFormID = DimensionPriceAdjustHelper.getAdjustEntityByPriceListEntity(billFormID);
            if (StringUtils.isNotEmpty(adjustFormID)) {
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(adjustFormID);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setCustomParam("pricelistentryid", viewSelectedRow.getPrimaryKeyValue());

                // Stays 0 when the entry is not found; with several rows the last one read wins.
                Long selectDimensionID = 0L;
                try (DataSet result = QueryServiceHelper.queryDataSet(this.getClass().getName(), billFormID,
						"rowdimension",
						new QFilter("id", "=", viewSelectedRow.getPrimaryKeyValue()).toArray(), null)) {
					for (Row row : result) {
						selectDimensionID = row.getLong("rowdimension");
					}
				}
             
                listShowParameter.setCustomParam("viewmodel", "viewadjust");
                listShowParameter.setCustomParam("rowdimension", selectDimensionID);
                                  
                String pageID = new StringBuilder(adjustFormID).append("__").append(viewSelectedRow.getPrimaryKeyValue()).append("__").append(RequestContext.get().getCurrUserId()).toString();
                listShowParameter.setPageId(pageID);
                // The fixed caption is set for every list entity except pca_dimensionpricelist.
                if(!"pca_dimensionpricelist".equals(billFormID)) {
                	listShowParameter.setCaption(ResManager.loadKDString("维度价目调整记录", "PriceListTemplateTreePlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));                	
                }                
                this.getView().showForm(listShowParameter);
            } else {
                String msg = ResManager.loadKDString("未初始化维度价目表和价目表调价单之间的实体关系。", "MSBD-W-055686", "mpscmm-msbd-pricemodel", new Object[0]);
                this.getView().showMessage(msg);
            }
            break;
        }
        case "refresh":
        	// 标记刷新来源,点击树节点时保持原来的焦点维度
        	this.getPageCache().put(FROMREFRESH, "1");
        	
        	// The use filter is applied again before the tree view is refreshed. The refresh
        	// marker set above is removed in afterDoOperation.
        	setTreeFilter();
        	
        	this.getTreeListView().refreshTreeView();
        	
        	break;
        default:
        	break;
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		if ("refresh".equals(afterDoOperationEventArgs.getOperateKey())) {
			this.getPageCache().remove(FROMREFRESH);
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Acts only on Yes for the adjust callback. The flag is put in the page cache before
		// invoking, because the adjust branch of beforeDoOperation reads the cache, not the
		// operation option.
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (StringUtils.equals(OP_ADJUST_CONFIRMCALLBACK_KEY, callBackId)
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			this.getPageCache().put("needcheck", "false");
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("needcheck", "false");
			this.getView().invokeOperation(OP_ADJUST_CONFIRMCALLBACK_KEY,operateOption);
		}
		
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		BillList ap = this.getControl("billlistap");
		if ("listoperation".equals(closedCallBackEvent.getActionId())) {
			// 重新设置列表列的动态显示并刷新
			commonDisplay(ap);
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String focusNodeID = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
		String dimensionID = focusNodeID;
		if (StringUtils.isNotEmpty(this.getPageCache().get(FOCUS_NODE))) {
			dimensionID = this.getPageCache().get(FOCUS_NODE);
		}

		if (StringUtils.isNotEmpty(dimensionID) && !dimensionID.equals(focusNodeID)) {
			TreeListModel model = (TreeListModel) getTreeListView().getTreeModel();
			TreeNode focusNode = model.getRoot().getTreeNode(dimensionID);
			this.getTreeListView().getTreeView().focusNode(focusNode);
		}

		if (StringUtils.isNotEmpty(dimensionID) && !isRoot(dimensionID)) {
			e.getQFilters().add(new QFilter("rowdimension", "=", Long.parseLong(dimensionID)));
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(false, "btnnew");
	}

	private void dynamicsDisplayDimension(BeforeCreateListColumnsArgs args, DynamicObject focusDimension) {

		BillList ap = this.getControl("billlistap");
		TreeListModel model = (TreeListModel) getTreeListView().getTreeModel();
		// The tree filter no longer holds enable filters after initialize, so a disabled dimension
		// can be the first one.
		DynamicObject[] dimensions = BusinessDataServiceHelper.load("msbd_pricedimension", "id,entryentity.pricedimmem",
				model.getTreeFilter().toArray(new QFilter[model.getTreeFilter().size()]), getTreeDefaultOrder());

		if (dimensions.length > 0) {
			if (focusDimension == null) {
				focusDimension = dimensions[0];
			}
			// 拿到当前选中的维度设置
			DynamicObjectCollection dimensionEntry = focusDimension.getDynamicObjectCollection("entryentity");
			List<DynamicObject> dimensionFields = new ArrayList<>(dimensionEntry.size());
			// Entry rows without a member are skipped.
			dimensionEntry.forEach(e -> {
				if (e.getDynamicObject("pricedimmem") != null) {
					dimensionFields.add(e.getDynamicObject("pricedimmem"));
				}
			});

			// 拿到所有的维度字段
			Set<String> allDimensionFields = QuoteHelper.getAllDimensionMembers();

			// 拿到维度成员配置项
			Map<String, String> fieldMapping = DimensionPriceAdjustHelper.getFieldMapping(ap.getBillFormId());
			if (fieldMapping != null) {
				List<String> displayDimensions = new ArrayList<>();
				List<String> displayDimensionKeys = new ArrayList<>();
				List<String> lackMappingFields = new ArrayList<>();

				// 收集缺少映射的维度成员
				for (DynamicObject dimension : dimensionFields) {
					String dimensionSign = dimension.getString("sign");
					String dimensionName = dimension.getString("signname");
					if (StringUtils.isEmpty(fieldMapping.get(dimensionSign))) {
						lackMappingFields.add(dimensionName);
					}
				}
				// Each missing member name is wrapped in corner quotes and joined with "、".
				// Example: members A and B give “A”、“B” in the tip.
				if (lackMappingFields.size() > 0) {
					for (int i = 0; i < lackMappingFields.size(); i++) {
						lackMappingFields.set(i, new StringBuilder("“").append(lackMappingFields.get(i)).append("”")
								.toString());
					}

					String lackMappingFieldStr = String.join("、", lackMappingFields);
					String msg = String.format(ResManager.loadKDString(
							"请在当前价目表上增加维度成员%s字段，并维护与价格模型的通用映射配置。", "PMP-W-181636",
							"mpscmm-msbd-pricemodel", new Object[0]), lackMappingFieldStr);
					this.getView().showTipNotification(msg);
				}

				// Only mapped members are shown; their signs are kept so the material check below
				// can decide on unit and model.
				for (DynamicObject dimension : dimensionFields) {
					String dimensionSign = dimension.getString("sign");
					// 加上映射值,过滤不能映射的字段
					if (StringUtils.isNotEmpty(fieldMapping.get(dimensionSign))) {
						displayDimensions.add(fieldMapping.get(dimensionSign));
						// 记录维度标识,用于判断是否显示单位、型号
						displayDimensionKeys.add(dimensionSign);
					}

				}
				// 要隐藏的维度
				List<String> allDimensions = new ArrayList<>();
				// Each known member sign maps to its list field, or stays as the sign itself when
				// unmapped. The shown fields are then removed, leaving the ones to hide.
				allDimensionFields.forEach(e -> {
					if (StringUtils.isNotEmpty(fieldMapping.get(e))) {
						allDimensions.add(fieldMapping.get(e));
					} else {
						allDimensions.add(e);
					}
				});

				allDimensions.removeIf(e -> displayDimensions.contains(e));

				List<IListColumn> listColumns = args.getListColumns();

				// Walking backwards keeps unvisited indices stable when a column is removed. The
				// break stops column i from being matched again after removal.
				for (int i = listColumns.size() - 1; i >= 0; i--) {
					for (String hiddenDimension : allDimensions) {
						// 单位、型号不在此处隐藏,放到下一个循环根据维度设置决定是否显示
						if (!DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(), "unit")
								&& !DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(),
										"model")
								&& DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(),
										hiddenDimension)) {
							listColumns.remove(i);
							break;
						}
					}
				}

				// 维度中没有物料时, 需要隐藏 单位、型号
				if (!displayDimensionKeys.contains(PriceDimensionMemberSign.MATERIAL)) {
					for (int i = listColumns.size() - 1; i >= 0; i--) {
						// 隐藏掉单位
						if (DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(), "unit")) {
							listColumns.remove(i);
						}
					}

					for (int i = listColumns.size() - 1; i >= 0; i--) {
						// 隐藏掉型号
						if (DimensionPriceAdjustHelper.matchDimension(listColumns.get(i).getListFieldKey(), "model")) {
							listColumns.remove(i);
						}
					}
				}
			}
		}

	}

	/**
	 * 树节点默认按编码排序
	 */
	private String getTreeDefaultOrder() {
		return "number";
	}

	/**
	 * 设置申请单的打开参数:选中的组织、当前维度、全部维度及关闭回调
	 * 
	 * @param parameter
	 */
	private void initApplyBillShowParameter(FormShowParameter parameter) {

		// An org is passed only when exactly one main org is selected.
		IListView listView = (IListView) getView();

		List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
		if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
			parameter.setCustomParam("SELECT_ORG_ID", selectedMainOrgIds.get(0).toString());
		}

		// ALL_DIMENSION joins the ids of every root child with commas, for example "11,12,13". It
		// is set only when a focus is cached, and SELECT_DIMENSION is left out for the root.
		if (StringUtils.isNotEmpty(this.getPageCache().get(FOCUS_NODE))) {
			String dimensionID = this.getPageCache().get(FOCUS_NODE);
			if (StringUtils.isNotEmpty(dimensionID) && !isRoot(dimensionID)) {
				parameter.setCustomParam("SELECT_DIMENSION", dimensionID);
			}

			List<TreeNode> childrenNodes = getTreeModel().getRoot().getChildren();
			String dimensionIds = childrenNodes.stream().map(TreeNode::getId).collect(Collectors.joining(","));
			parameter.setCustomParam("ALL_DIMENSION", dimensionIds);
		}

		// The listoperation action makes closedCallBack reset the columns and refresh the list
		// when the apply form closes.
		CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
		parameter.setCloseCallBack(closeCallBack);
		parameter.setCustomParam("ADJUST_MODEL", "apply");
	}

	private void showAdjustBillEdit(BillShowParameter billShowParameter, List<Long> primaryKeyValues) {

		BillList billList = this.getControl("billlistap");
		String billFormID = billList.getBillFormId();
		// 调价单实体标识
		String adjustFormID = DimensionPriceAdjustHelper.getAdjustEntityByPriceListEntity(billFormID);
		if (StringUtils.isEmpty(adjustFormID)) {
			String msg = ResManager.loadKDString("未初始化维度价目表和价目表调价单之间的实体关系。", "MSBD-W-055686",
					"mpscmm-msbd-pricemodel", new Object[0]);
			this.getView().showMessage(msg);
			return;
		}
		billShowParameter.setFormId(adjustFormID);
		billShowParameter.setStatus(OperationStatus.ADDNEW);
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setCustomParam("BILLFORMID", billFormID);
		billShowParameter.setCustomParam("ADJUST_PRIMARY_KEY", primaryKeyValues);
		CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
		billShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(billShowParameter);
	}

	/**
	 * 判断是否为树的根节点
	 */
	private boolean isRoot(String dimensionID) {
		// A null or empty id is never the root.
		TreeListModel treeModel = (TreeListModel) getTreeListView().getTreeModel();
		return StringUtils.isNotEmpty(dimensionID) && treeModel.getRoot().getId().equals(dimensionID);
	}

	private void setTreeFilter() {
		// Runs only when the tree has a group property. pm and pmp give use pur, sm and pms give
		// sal, pca_dimensionpricelist gives pca, and any other entity uses its app id. The filter
		// is appended to the tree's filter list.
		if (this.getTreeModel().getGroupProp() != null) {
			BillList billList = this.getControl("billlistap");
			String billFormID = billList.getBillFormId();
			MainEntityType billtype = EntityMetadataCache.getDataEntityType(billFormID);
			if ("pm".equals(billtype.getAppId()) || "pmp".equals(billtype.getAppId())) {
				this.getTreeModel().getTreeFilter().add(new QFilter("use", "=", "pur"));
			} else if ("sm".equals(billtype.getAppId()) || "pms".equals(billtype.getAppId())) {
				this.getTreeModel().getTreeFilter().add(new QFilter("use", "=", "sal"));
			} else {
				// pca_dimensionpricelist 的用途为 pca
				if ("pca_dimensionpricelist".equals(billtype.getName()))
					this.getTreeModel().getTreeFilter().add(new QFilter("use", "=", "pca"));
				else
					this.getTreeModel().getTreeFilter().add(new QFilter("use", "=", billtype.getAppId()));
			}
		}
	}

	private void commonDisplay(BillList ap) {
		// Adds another column listener. A root focus leaves the columns as they are, an empty id
		// falls back to the first dimension, and any other id loads that dimension's members.
		ap.addCreateListColumnsListener(args -> {
			String dimensionID = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
			if (StringUtils.isNotEmpty(this.getPageCache().get(FOCUS_NODE))) {
				dimensionID = this.getPageCache().get(FOCUS_NODE);
			}
			if (!isRoot(dimensionID)) {
				if (StringUtils.isNotEmpty(dimensionID)) {
					DynamicObject focusDimension = BusinessDataServiceHelper.loadSingle(dimensionID,
							"msbd_pricedimension", "id,entryentity.pricedimmem");
					dynamicsDisplayDimension(args, focusDimension);
				} else {
					dynamicsDisplayDimension(args, null);
				}
			}
		});
	}
}
