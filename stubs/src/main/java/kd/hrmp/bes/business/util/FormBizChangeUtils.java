// Stand-in for the evaluation-service library's change marker: the stand-in view asks nothing about
// unsaved changes on close, so there is no change state to take the fields out of.
package kd.hrmp.bes.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class FormBizChangeUtils {
    private FormBizChangeUtils() {
    }

    public static void setBizChanged(DynamicObject dataEntity, String[] fields) {
    }
}
