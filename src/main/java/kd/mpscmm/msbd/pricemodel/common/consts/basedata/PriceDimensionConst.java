package kd.mpscmm.msbd.pricemodel.common.consts.basedata;

/**
 * @Description 价格维度 标识
 * 
 */
public class PriceDimensionConst {

    /**
     * 价格维度
     */
    public static final String DT = "msbd_pricedimension";

    /**
     * ID：
     */
    public static final String ID = "id";
    /**
     * 编码：
     */
    public static final String NUMBER = "number";

    /**
     * 启用状态
     */
    public static final String ENABLE = "enable";

    /**
     * 序号：
     */
    public static final String SEQ = "seq";

    /**
     * 标识名称：
     */
    public static final String SIGNNAME = "name";

    /**
     * 描述：
     */
    public static final String DESCRIPTION = "description";
    /**
     * 是否预置：
     */
    public static final String ISPRESET = "ispreset";

    /**
     * 在用状态：
     */
    public static final String USE = "use";
    /**
     * 修改时间：
     */
    public static final String MODIFYTIME = "modifytime";
    /**
     * 维度成员分录：
     */
    public static final String ENTRYENTITY = "entryentity";
    /**
     * 维度成员：
     */
    public static final String PRICEDIMMEM = "pricedimmem";

}
