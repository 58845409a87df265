/*
 * Returns a new SchemeLogBuilder for scheme scenes, and null for unknown codes and for the scenes
 * StrategyLogBuilderFactory handles.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

/**
 * 按场景取取价方案日志的构建器；不是取价方案的场景返回null
 */
public class SchemeLogBuilderFactory {

    public static QuoteLogBuilder getBuilder(String sceneType) {
        SceneTypeEnum scene = SceneTypeEnum.getEnum(sceneType);
        if (scene == null || !scene.isScheme()) {
            return null;
        }
        return new SchemeLogBuilder(scene);
    }
}
