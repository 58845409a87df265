/*
 * Mirrors SchemeLogBuilderFactory: non-scheme scenes get a new CalcStrategyLogBuilder, while
 * scheme scenes and unknown codes give null.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

/**
 * 按场景取计算策略日志的构建器；取价方案的场景返回null
 */
public class StrategyLogBuilderFactory {

    public static QuoteCalLogBuilder getBuilder(String sceneType) {
        SceneTypeEnum scene = SceneTypeEnum.getEnum(sceneType);
        if (scene == null || scene.isScheme()) {
            return null;
        }
        return new CalcStrategyLogBuilder(scene);
    }
}
