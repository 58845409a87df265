/*
 * Resolves the entity names that link a dimension price list to its apply and adjust bills, and
 * works out which price-dimension fields exist on those bills' entry rows. It also writes
 * adjust-bill rows back to the price list. Entity names are first derived from a naming convention
 * (the "_apply" and "_adjust" suffixes) and checked against the metadata cache. When that check
 * throws, the names are read from msbd_pricelistadjust_rel relation records instead. Field
 * mappings from QuoteHelper turn dimension member signs into bill field keys;
 * getAccurateDimensionFields, checkDimension and isAdjustEntryField combine them to choose the
 * fields that identify a row. syncAdjustToPriceList sorts bills by creation time, splits their
 * entry rows into chunks, and either updates linked price-list rows or creates new ones.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.basedata.PriceDimensionMemberSign;

public class DimensionPriceAdjustHelper {
	//价目表调价时的一些调整属性
	private static String EXTRAKEYFIELD = "extraKeyField";

	/**
	 * @param priceListEntity
	 * @return
	 * @see #getPriceListEntityByApplyEntity(String)
	 */
	public static String getApplyEntityByPriceListEntity(String priceListEntity) {
		// A null or empty name returns null before any lookup.
		if (StringUtils.isEmpty(priceListEntity)) {
			return null;
		}
		StringBuilder applyEntityBuilder = new StringBuilder(priceListEntity);
		applyEntityBuilder.append("_apply");
		String applyEntity = applyEntityBuilder.toString();
		// The suffixed name, e.g. "msbd_dimensionpricelist" becoming
		// "msbd_dimensionpricelist_apply", is only checked for existence here; any exception from
		// the metadata lookup sends control to the relation table instead.
		try {
			EntityMetadataCache.getDataEntityType(applyEntity);
			return applyEntity;
		} catch (Exception e) {
			// The fallback reads the dimensionpriceapply column of the relation record whose
			// dimensionprice equals the price-list name; null when there is no record or the
			// column is empty.
			DynamicObject relation = BusinessDataServiceHelper.loadSingle("msbd_pricelistadjust_rel", "dimensionpriceapply", new QFilter("dimensionprice", "=", priceListEntity).toArray());
			if (relation != null && StringUtils.isNotEmpty(relation.getString("dimensionpriceapply"))) {
				return relation.getString("dimensionpriceapply");
			} else {
				return null;
			}
		}
	}

	/**
	 * Same resolution as the apply case, with the "_adjust" suffix and the dimensionpriceadjust
	 * column of the relation record.
	 */
	public static String getAdjustEntityByPriceListEntity(String priceListEntity) {
		if (StringUtils.isEmpty(priceListEntity)) {
			return null;
		}
		StringBuilder adjustEntityBuilder = new StringBuilder(priceListEntity);
		adjustEntityBuilder.append("_adjust");
		String adjustEntity = adjustEntityBuilder.toString();
		try {
			EntityMetadataCache.getDataEntityType(adjustEntity);
			return adjustEntity;
		} catch (Exception e) {
			DynamicObject relation = BusinessDataServiceHelper.loadSingle("msbd_pricelistadjust_rel", "dimensionpriceadjust", new QFilter("dimensionprice", "=", priceListEntity).toArray());
			if (relation != null && StringUtils.isNotEmpty(relation.getString("dimensionpriceadjust"))) {
				return relation.getString("dimensionpriceadjust");
			} else {
				return null;
			}
		}
	}

	public static String getPriceListEntityByApplyEntity(String applyEntity) {
		if (StringUtils.isEmpty(applyEntity)) {
			return null;
		}
		// replace removes every "_apply" occurrence, not only a trailing one; if the derived name
		// does not load, the relation table is searched by the full apply name.
		String priceListEntity = applyEntity.replace("_apply", "");
		try {
			EntityMetadataCache.getDataEntityType(priceListEntity);
			return priceListEntity;
		} catch (Exception e) {
			DynamicObject relation = BusinessDataServiceHelper.loadSingle("msbd_pricelistadjust_rel", "dimensionprice", new QFilter("dimensionpriceapply", "=", applyEntity).toArray());
			if (relation != null && StringUtils.isNotEmpty(relation.getString("dimensionprice"))) {
				return relation.getString("dimensionprice");
			} else {
				return null;
			}
		}
	}

	public static String getPriceListEntityByAdjustEntity(String adjustEntity) {
		// Strips every "_adjust" and checks the result in metadata; on failure, the relation
		// record keyed by dimensionpriceadjust supplies the price-list name, else null.
		String priceListEntity = adjustEntity.replace("_adjust", "");
		try {
			EntityMetadataCache.getDataEntityType(priceListEntity);
			return priceListEntity;
		} catch (Exception e) {
			DynamicObject relation = BusinessDataServiceHelper.loadSingle("msbd_pricelistadjust_rel", "dimensionprice", new QFilter("dimensionpriceadjust", "=", adjustEntity).toArray());
			if (relation != null && StringUtils.isNotEmpty(relation.getString("dimensionprice"))) {
				return relation.getString("dimensionprice");
			} else {
				return null;
			}
		}
	}

	/**
	 * @param fieldMapping          实体字段映射关系
	 * @param adjustBillEntityType 调价单据实体
	 * @return
	 */
	public static List<String> getAllDimensionFields(Map<String, String> fieldMapping, MainEntityType adjustBillEntityType) {
		// For each dimension member sign, the trimmed mapped field key is used when one is
		// configured, otherwise the sign itself. The key is kept only if it exists under the
		// adjust bill's entryentity, e.g. a sign mapped to " customer " is checked as
		// "entryentity.customer". Result order follows the set's iteration order.
		Set<String> allDimensionFields = QuoteHelper.getAllDimensionMembers();
		List<String> allDimension_Adjust_fields = new ArrayList<>();
		allDimensionFields.forEach(field -> {
			if (StringUtils.isNotEmpty(fieldMapping.get(field))) {
				String fieldCheck = fieldMapping.get(field);
				fieldCheck = fieldCheck.trim();
				//判断字段是否在单据实体中存在
				String currentEntityType = adjustBillEntityType.getName();
				if (isAdjustEntryField(fieldCheck, currentEntityType)) {
					allDimension_Adjust_fields.add(fieldCheck);
				}
			} else {
				String currentEntityType = adjustBillEntityType.getName();
				if (isAdjustEntryField(field, currentEntityType)) {
					allDimension_Adjust_fields.add(field);
				}
			}
		});
		return allDimension_Adjust_fields;
	}

	/**
	 * 获取唯一键的字段,需要记录产品、销售组织、客户
	 *
	 * @param currentDimension dimensionpricelist
	 * @param adjustBillformID msbd_dimensionpricelist_apply
	 * @return
	 */
	public static Set<String> getAccurateDimensionFields(String adjustBillformID, DynamicObject currentDimension) {
		// A set, so two signs mapped to the same field give one entry.
		Set<String> currentDimension_Adjust_fields = new HashSet<>();
		//判断价目表和调价表之间是否建立实体关联
		String dimensionPriceListEntity = getPriceListEntity(adjustBillformID);
		if (StringUtils.isNotEmpty(dimensionPriceListEntity) && null != currentDimension) {
			//获取当前维度的字段
			Map<String, String> fieldMapping = getFieldMapping(dimensionPriceListEntity);
			if (null != fieldMapping) {
				//获取当前价目表中维度的entry
				DynamicObjectCollection currentDimensionEntry = currentDimension.getDynamicObjectCollection("entryentity");
				List<DynamicObject> currentDimensionFields = new ArrayList<>(currentDimensionEntry.size());
				// Entry rows without a pricedimmem are skipped.
				currentDimensionEntry.forEach(entry -> {
					if (null != entry.getDynamicObject("pricedimmem"))
						currentDimensionFields.add(entry.getDynamicObject("pricedimmem"));
				});
				for (DynamicObject dimension : currentDimensionFields) {
					String dimensionSign = dimension.getString("sign");
					if (StringUtils.isNotEmpty(fieldMapping.get(dimensionSign))) {
						String fieldCheck = fieldMapping.get(dimensionSign);
						fieldCheck = fieldCheck.trim();
						if (isAdjustEntryField(fieldCheck, adjustBillformID)) {
							currentDimension_Adjust_fields.add(fieldCheck);
						}
					} else {
						if (isAdjustEntryField(dimensionSign, adjustBillformID)) {
							currentDimension_Adjust_fields.add(dimensionSign);
						}
					}
				}
			}
			// "unit" is added whenever the material dimension is present, without the entry-field
			// existence check applied to the other keys.
			if (isIncludeMaterialDim(currentDimension)) {
				//增加计价单位字段作为唯一键字段
				currentDimension_Adjust_fields.add("unit");
			}
		}
		return currentDimension_Adjust_fields;
	}

	/**
	 * 调价申请和调价单单独生成
	 *
	 * @param billFormID
	 * @return
	 */
	public static String getPriceListEntity(String billFormID) {
		// Whether the bill is treated as an adjust bill depends on its inherit path containing a
		// fixed marker id; any other bill is resolved as an apply bill.
		String inheritPath = MetadataServiceHelper.getDataEntityType(billFormID).getInheritPath();
		String priceListFormID;
		//如果是调价单
		if (inheritPath.contains("5238PFCNV0QN")) {
			priceListFormID = DimensionPriceAdjustHelper.getPriceListEntityByAdjustEntity(billFormID);
			//如果未初始化调目表维度价目表调价单之间的实体关系
			if (StringUtils.isEmpty(priceListFormID)) {
				// Both branches throw KDBizException with a localized message instead of returning
				// null, so callers get either a non-empty name or an exception.
				String msg = ResManager.loadKDString("未初始化维度价目表和价目表调价单之间的实体关系。", "MSBD-W-055686",
						"mpscmm-msbd-pricemodel");
				throw new KDBizException(msg);
			}
		} else {
			priceListFormID = DimensionPriceAdjustHelper.getPriceListEntityByApplyEntity(billFormID);
			if (StringUtils.isEmpty(priceListFormID)) {
				String msg = ResManager.loadKDString("未初始化维度价目表和价目表申请单之间的实体关系。", "PMP-W-632685",
						"mpscmm-msbd-pricemodel");
				throw new KDBizException(msg);
			}
		}
		return priceListFormID;
	}

	/**
	 * 检查当前单据明细表中是否存在需要在价目表中添加的字段标识
	 *
	 * @param focusDimension 该表可能为调价单，可能为调价申请单
	 */
	public static boolean checkDimension(Map<String, String> fieldMapping, DynamicObject focusDimension, IFormView view) {
		DynamicObjectCollection dimensionEntry = focusDimension.getDynamicObjectCollection("entryentity");
		List<DynamicObject> dimensionFields = new ArrayList<>(dimensionEntry.size());
		dimensionEntry.forEach(e -> {
			if (null != e.getDynamicObject("pricedimmem")) {
				dimensionFields.add(e.getDynamicObject("pricedimmem"));
			}
		});
		// With a null mapping no check takes place and true is returned.
		if (null != fieldMapping) {
			List<String> lackMappingFields = new ArrayList<>();
			for (DynamicObject dimension : dimensionFields) {
				String dimensionSign = dimension.getString("sign");
				String dimensionName = dimension.getString("signname");
				// A member counts as missing when its sign has no non-empty mapped field; its
				// display name from signname is collected for the message.
				if (StringUtils.isEmpty(fieldMapping.get(dimensionSign)))
					lackMappingFields.add(dimensionName);
			}
			if (lackMappingFields.size() > 0) {
				// Each name is wrapped in Chinese quotation marks and joined with "、", e.g. names
				// A and B give “A”、“B”; the tip is shown on the view and false is returned.
				for (int i = 0; i < lackMappingFields.size(); i++) {
					lackMappingFields.set(i, new StringBuilder("“").append(lackMappingFields.get(i)).append("”").toString());
				}
				String lackMappingFieldStr = String.join("、", lackMappingFields);
				String msg = String.format(ResManager.loadKDString("请在当前价目表上增加维度成员%s字段，并维护与价格模型的通用映射配置。", "PMP-W-181636",
						"mpscmm-msbd-pricemodel"), lackMappingFieldStr);
				view.showTipNotification(msg);
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取维度的
	 *
	 * @param listFieldKey         字段列表的前置条件,
	 * @param hiddenDimension,隐藏表单上和列表相关 的字段标识
	 * @return
	 */
	public static boolean matchDimension(String listFieldKey, String hiddenDimension) {
		// Equal keys match. Otherwise only the first dot-separated segment is compared, so
		// "material.number" matches "material.name" but not "materialx". An empty or null argument
		// on either side gives false.
		if (StringUtils.isNotEmpty(listFieldKey) && StringUtils.isNotEmpty(hiddenDimension)) {
			if (listFieldKey.equals(hiddenDimension)) {
				return true;
			}
			// 字段分割
			String[] listFieldParts = listFieldKey.split("\\.");
			// 字段分割
			String[] hiddenFieldParts = hiddenDimension.split("\\.");
			if (listFieldParts[0].equals(hiddenFieldParts[0])) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * 判断字段是否存在于单据分录中
	 *
	 * @param fieldCheck
	 * @param adjustBillEntityType 调价单据实体
	 * @return
	 */
	public static boolean isAdjustEntryField(String fieldCheck, String adjustBillEntityType) {
		//判断字段是否在单据实体中存在
		MainEntityType adjustBillEntity = EntityMetadataCache.getDataEntityType(adjustBillEntityType);
		// The field is always looked up under entryentity, so "unit" is checked as
		// "entryentity.unit" and a header field is not found this way; a null result from
		// findPropertys means absent.
		fieldCheck = new StringBuilder("entryentity").append('.').append(fieldCheck).toString();
		if (null != DataSetHelper.findPropertys(adjustBillEntity, fieldCheck)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断字段是否存在于价目表实体中
	 *
	 * @param fieldCheck
	 * @param priceListEntityType 维度价目表实体
	 * @return
	 */
	public static boolean isPriceListField(String fieldCheck, String priceListEntityType) {
		//判断字段是否在单据实体中存在
		MainEntityType priceListEntity = EntityMetadataCache.getDataEntityType(priceListEntityType);
		// The path is checked as given, with no entry prefix, so it must be relative to the
		// price-list entity.
		if (null != DataSetHelper.findPropertys(priceListEntity, fieldCheck)) {
			return true;
		}
		return false;
	}

	/**
	 * 将调价的结果迁移给实体表
	 *
	 * @param dataEntities
	 * @param billEntityType
	 */
	public static void syncAdjustToPriceList(DynamicObject[] dataEntities, MainEntityType billEntityType) {
		// The target price list comes from the adjust bill name; fieldKeys collects every entry
		// field with a non-empty alias.
		String priceListEntity = getPriceListEntityByAdjustEntity(billEntityType.getName());
		List<String> fieldKeys = new ArrayList<>();
		billEntityType.getAllFields().values().forEach(field -> {
			if (null != field.getParent() && "entryentity".equals(field.getParent().getName()) && StringUtils.isNotEmpty(field.getAlias())) {
				fieldKeys.add(field.getName());
			}
		});
		//按创建时间排序单据
		Arrays.sort(dataEntities, Comparator.comparing(obj -> obj.getDate("createtime"), Comparator.nullsLast(Comparator.naturalOrder())));
		List<DynamicObject> adjustEntryList = new ArrayList<>();
		for (DynamicObject adjustBill : dataEntities) {
			adjustBill.getDynamicObjectCollection("entryentity").forEach(adjustEntry -> {
				adjustEntryList.add(adjustEntry);
			});
		}
		//获取所有调整字段
		List<String> adjustFieldKeys = fieldKeys.stream().filter(fieldKey -> fieldKey.endsWith("_adj") && DimensionPriceAdjustHelper.isPriceListField(fieldKey.replaceAll("_adj", ""), priceListEntity)).collect(Collectors.toList());
		//获取所有存在字段
		Set<String> existsFieldKeys = fieldKeys.stream().filter(fieldKey -> DimensionPriceAdjustHelper.isPriceListField(fieldKey, priceListEntity)).collect(Collectors.toSet());
		existsFieldKeys.remove("rowcreatetime");
		existsFieldKeys.remove("rowcreator");
		//获取修改主数据的字段
		List<String> priceFieldKeys = new ArrayList<>(adjustFieldKeys.size());
		adjustFieldKeys.forEach(adjustFieldKey -> {
			priceFieldKeys.add(adjustFieldKey.replaceAll("_adj", "").toLowerCase());
		});
		// Chunks of at most 10000 rows bound each "in" filter and each save, e.g. 25000 rows give
		// chunks of 10000, 10000 and 5000.
		List<DynamicObject[]> splitArray = split(adjustEntryList, 10000);
		for (int i = 0; i < splitArray.size(); i++) {
			Object[] adjustEntryInfos = splitArray.get(i);
			Set<Long> priceListPK = new HashSet<>(adjustEntryInfos.length);
			//将修改记录存起来
			Map<Long, DynamicObject> adjustEntryMap = new HashMap<>(adjustEntryInfos.length);
			//新增的主数据
			List<DynamicObject> addDimensionPriceLists = new ArrayList<>();
			DynamicObject currentUser = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
			for (int j = 0; j < adjustEntryInfos.length; j++) {
				// A pricelistentryid above zero marks a row linked to an existing price-list
				// record; null or zero creates a new record.
				Long priceListEntryId = ((DynamicObject) adjustEntryInfos[j]).getLong("pricelistentryid");
				//已关联价目表行的，更新原价目表数据
				if (null != priceListEntryId && priceListEntryId > 0) {
					priceListPK.add(priceListEntryId);
					adjustEntryMap.put(priceListEntryId, (DynamicObject) adjustEntryInfos[j]);
				} else {
					//新增主数据
					DynamicObject addDimensionPriceList = BusinessDataServiceHelper.newDynamicObject(priceListEntity);
					for (String fieldKey : existsFieldKeys) {
						addDimensionPriceList.set(fieldKey, ((DynamicObject) adjustEntryInfos[j]).get(fieldKey));
					}
					//将修改字段存起来
					for (int k = 0; k < priceFieldKeys.size(); k++) {
						addDimensionPriceList.set(priceFieldKeys.get(k), ((DynamicObject) adjustEntryInfos[j]).get(adjustFieldKeys.get(k)));
					}
					// The new price-list record takes the adjust entry row's id as its own primary
					// key.
					addDimensionPriceList.set("id", ((DynamicObject) adjustEntryInfos[j]).get("id"));
					addDimensionPriceList.set("rowcreator", currentUser);
					addDimensionPriceList.set("rowcreatetime", TimeServiceHelper.now());
					addDimensionPriceLists.add(addDimensionPriceList);
				}
			}
			// Only the fields in existsFieldKeys are loaded for the linked ids; each loaded record
			// then receives its entry's copied fields followed by its adjusted values.
			DynamicObject[] adjustDimensionPriceLists = BusinessDataServiceHelper.load(priceListEntity, String.join(",", existsFieldKeys), new QFilter("id", "in", priceListPK).toArray(), null);
			for (int j = 0; j < adjustDimensionPriceLists.length; j++) {
				DynamicObject adjustDimensionPriceList = adjustDimensionPriceLists[j];
				if (null != adjustEntryMap.get(adjustDimensionPriceList.getLong("id"))) {
					DynamicObject adjustEntry = adjustEntryMap.get(adjustDimensionPriceList.getLong("id"));
					for (String fieldKey : existsFieldKeys) {
						adjustDimensionPriceList.set(fieldKey, adjustEntry.get(fieldKey));
					}
					for (int k = 0; k < priceFieldKeys.size(); k++) {
						adjustDimensionPriceList.set(priceFieldKeys.get(k), adjustEntry.get(adjustFieldKeys.get(k)));
					}
				}
			}
			//将调价的结果写回主数据
			if (adjustDimensionPriceLists.length > 0) {
				SaveServiceHelper.save(adjustDimensionPriceLists);
			}
			if (addDimensionPriceLists.size() > 0) {
				SaveServiceHelper.save(addDimensionPriceLists.toArray(new DynamicObject[addDimensionPriceLists.size()]));
			}
			adjustEntryMap.clear();
			priceListPK.clear();
		}
	}

	/**
	 * 判断物料是否属于维度
	 *
	 * @param currentDimension
	 * @return
	 */
	public static boolean isIncludeMaterialDim(DynamicObject currentDimension) {
		// Only entry rows with a pricedimmem are considered; an empty entry gives false, and the
		// first sign equal to MATERIAL gives true.
		DynamicObjectCollection currentDimensionEntry = currentDimension.getDynamicObjectCollection("entryentity");
		List<DynamicObject> currentDimensionFields = new ArrayList<>(currentDimensionEntry.size());
		currentDimensionEntry.forEach(entry -> {
			if (null != entry.getDynamicObject("pricedimmem")) {
				currentDimensionFields.add(entry.getDynamicObject("pricedimmem"));
			}
		});
		//判断维度成员中是否包含物料
		for (DynamicObject dimension : currentDimensionFields) {
			String dimensionSign = dimension.getString("sign");
			if (PriceDimensionMemberSign.MATERIAL.equals(dimensionSign)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取价目表字段的映射关系
	 *
	 * @param billFormId
	 * @return
	 */
	public static Map<String, String> getFieldMapping(String billFormId) {
		//获取启用的实体字段映射关系
		Set<String> mustMappingBills = new HashSet<>();
		// Mappings for the given bill and for msbd_dimensionpricelist are requested together. The
		// bill's own mappings are added after the generic ones, so for the same sign the
		// bill-specific field wins. The result is empty when neither is present.
		mustMappingBills.add(billFormId);
		mustMappingBills.add("msbd_dimensionpricelist");
		Map<String, Map<String, String>> mappingResult = QuoteHelper.buildBillMapping(mustMappingBills);
		//获取字段的映射关系
		Map<String, String> fieldMapping = new HashMap<>();
		if (null != mappingResult && mappingResult.get("msbd_dimensionpricelist") != null) {
			fieldMapping = mappingResult.get("msbd_dimensionpricelist");
		}
		if (null != mappingResult && mappingResult.get(billFormId) != null) {
			fieldMapping.putAll(mappingResult.get(billFormId));
		}
		return fieldMapping;
	}

	/**
	 * 构建引用的唯一维度
	 *
	 * @param dimensionFields
	 * @param entry
	 * @return
	 */
	public static StringBuilder genDimensionKey(Set<String> dimensionFields, DataType dataType, DynamicObject entry) {
		// Each field path is split on dots and its value read from the entry, and the values are
		// joined with "_". E.g. fields {material, unit} with values 100 and 5 give "100_5", in the
		// set's iteration order, and a null value appears as "null".
		List<String> dimensionFieldsList = new ArrayList<>(dimensionFields);
		StringBuilder dimensionKeyBuilder = new StringBuilder();
		for (int i = 0; i < dimensionFieldsList.size(); i++) {
			String sign = dimensionFieldsList.get(i);
			if (i != dimensionFieldsList.size() - 1) {
				Object dimMemValue = DataSetHelper.getValue(sign.split("\\."), 0, entry, dataType);
				dimensionKeyBuilder.append(dimMemValue).append("_");
			} else {
				Object dimMemValue = DataSetHelper.getValue(sign.split("\\."), 0, entry, dataType);
				dimensionKeyBuilder.append(dimMemValue);
			}
		}
		return dimensionKeyBuilder;
	}

	public static String genUniqueKey(Object... param) {
		//以下划线拼接参数后生成唯一键
		StringBuilder priceKeyBuilder = new StringBuilder();
		// At least one argument is required; e.g. ("a", 1) is joined to "a_1", and the SHA-256
		// digest of that string is returned in Base64.
		priceKeyBuilder.append(param[0]);
		for (int i = 1; i < param.length; i++) {
			priceKeyBuilder.append("_").append(param[i]);
		}
		return CommonUtils.getSHA256Base64Str(priceKeyBuilder.toString());
	}

	/**
	 * Copies consecutive slices of at most chunkSize; an empty list gives an empty result, and
	 * chunkSize must be positive for i to advance. The arrays are Object[] at runtime, so callers
	 * read elements by casting, as syncAdjustToPriceList does.
	 */
	private static <T> List<T[]> split(List<T> sourceList, int chunkSize) {
		int totalSize = sourceList.size();
		List<T[]> result = new ArrayList<>(16);
		for (int i = 0; i < totalSize; i += chunkSize) {
			int end = Math.min(totalSize, i + chunkSize);
			T[] chunk = (T[]) new Object[end - i];
			for (int j = i; j < end; j++) {
				chunk[j - i] = sourceList.get(j);
			}
			result.add(chunk);
		}
		return result;
	}

	public static Set<String> getExtraFieldList(OperateOption option, String entityKey) {
		Set<String> extraKeyFieldList = new HashSet<>();
		if (option.containsVariable(EXTRAKEYFIELD)) {
			String extraKeyField = option.getVariableValue(EXTRAKEYFIELD);
			if (StringUtils.isNotEmpty(extraKeyField)) {
				// The option value is split on dots, not commas, e.g. "a.b" gives {a, b}, and
				// empty pieces are dropped.
				String[] extraKeyFields = extraKeyField.split("\\.");
				extraKeyFieldList = Arrays.stream(extraKeyFields).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			}
		}
		// pca 维度价目表申请单和调价单额外增加表头利润中心字段
		if ("pca_dimpricelist_apply".equals(entityKey) || "pca_dimpricelist_adjust".equals(entityKey)) {
			extraKeyFieldList.add("headprofitcenter");
		}
		return extraKeyFieldList;
	}
}
