// Stand-in of the platform's CodeRuleHelper: a new number on each call.
package kd.swc.hsbp.business.coderule;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    public static String getNumber(DynamicObject object, Long orgId) {
        return object.getEntityName() + "-" + System.currentTimeMillis() + "-" + SEQUENCE.incrementAndGet();
    }
}
