package kd.mpscmm.msbd.pricemodel.common.consts.basedata;

/**
 * 销售/采购维度报价表标识
 *
 */
public class DimensionPriceListConst {
    /**
     * id
     */
    public static final String PK = "id";
    /**
     * 单位
     */
    public static final String UNIT = "unit";
    /**
     * 基本单位
     */
    public static final String BASEUNIT = "baseunit";
    /**
     * 型号
     */
    public static final String MODEL = "model";
    /**
     * 辅助属性
     */
    public static final String AUXPTY = "auxpty";
    /**
     * 行ID：组织
     */
    public static final String ROW_ORG = "roworg";
    /**
     * 行ID：维度
     */
    public static final String ROW_DIMENSION = "rowdimension";
    /**
     * 行ID：币别
     */
    public static final String ROWCURRENCY = "rowcurrency";
    /**
     * 物料
     */
    public static final String MATERIAL = "material";
    /**
     * 单价
     */
    public static final String PRICE = "price";
    /**
     * 含税单价
     */
    public static final String PRICEANDTAX = "priceandtax";
    /**
     * 税率：ID
     */
    public static final String TAXRATEID = "taxrateid";
    /**
     * 税率：%
     */
    public static final String TAXRATE = "taxrate";
    /**
     * 是否含税
     */
    public static final String ISTAX = "istax";
    /**
     * 价目表类型
     */
    public static final String PRICE_LIST_TYPE = "pricelisttype";
    /**
     * 生效日期
     */
    public static final String PRICE_EFFECT_TIME = "priceeffecttime";
    /**
     * 失效日期
     */
    public static final String PRICE_EXPIRY_TIME = "priceexpirytime";
    /**
     * 价目表镜像主键
     */
    public static final String PRICE_UNIQUE_KEY = "priceuniquekey";
    /**
     * 维度镜像主键
     */
    public static final String DIMENSION_KEY = "dimensionkey";
    /**
     * 申请单ID
     */
    public static final String APPLYID = "applyid";
    /**
     * 数据状态
     */
    public static final String ROWENABLE = "rowenable";
    /**
     * 数据校验状态
     */
    public static final String ROWSTATUS = "rowstatus";
    /**
     * 创建人_价目表
     */
    public static final String ROWCREATOR = "rowcreator";
    /**
     * 创建时间_价目表
     */
    public static final String ROWCREATETIME = "rowcreatetime";
    /**
     * 修改人_价目表
     */
    public static final String ROWMODIFIER = "rowmodifier";
    /**
     * 修改时间_价目表
     */
    public static final String ROWMODIFYTIME = "rowmodifytime";
    /**
     * 审核人_价目表
     */
    public static final String ROWAUDITOR = "rowauditor";
    /**
     * 审核时间_价目表
     */
    public static final String ROWAUDITTIME = "rowaudittime";
    /**
     * 利润中心
     */
    public static final String PROFITCENTER = "profitcenter";

}
