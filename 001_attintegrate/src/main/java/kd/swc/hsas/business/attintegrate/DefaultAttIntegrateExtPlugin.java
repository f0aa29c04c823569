package kd.swc.hsas.business.attintegrate;

import kd.sdk.swc.hsas.business.extpoint.attinteg.IAttIntegrateExtPlugin;

/**
 * 考勤集成扩展点的默认实现，不做任何扩展
 */
public class DefaultAttIntegrateExtPlugin implements IAttIntegrateExtPlugin {
}
