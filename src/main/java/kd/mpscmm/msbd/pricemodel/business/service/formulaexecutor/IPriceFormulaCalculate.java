package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import java.util.Map;

import kd.bos.algo.DataType;

/**
 * 价格计算引擎接口
 */
public interface IPriceFormulaCalculate {

    /**
     * 执行运算
     *
     * @param paramInfo 变量信息（可数可集合）
     */
    Object calculate(Map<String, Object> paramInfo, Map<String, DataType> valueTypeMap);

    /**
     * @return 被赋值字段
     */
    String getTargetField();

}
