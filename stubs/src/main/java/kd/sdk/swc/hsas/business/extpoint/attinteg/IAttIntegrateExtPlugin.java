// Stand-in of the SDK's extension point of the attendance push.
package kd.sdk.swc.hsas.business.extpoint.attinteg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAttIntegrateExtPlugin {
    /**
     * Called with the biz data that an integration has just saved.
     */
    default void afterCreateBizData(List<DynamicObject> bizDataList) {
    }
}
