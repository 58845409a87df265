package kd.mpscmm.msbd.pricemodel.common.consts.basedata;

/**
 * @Description 价格维度成员标识
 * 
 */
public class PriceDimensionMemberSign {
    /**
     * 物料
     */
    public static String MATERIAL = "material";

}
