// Stand-in for the evaluation-service library's conversion of evaluation relations, handed on to fastjson.
package kd.hrmp.bes.business.domain.evaltask;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.hrmp.bes.common.dto.evalrel.EvalObjectDto;

public final class EvalRelationConvert {
    private EvalRelationConvert() {
    }

    /** Maps with the objects' properties (evalObjType, evalObjId, depEmpFid, evalObjectInfo: {name, phone, ...}). */
    public static List<EvalObjectDto> convertEvalObjMapToDto(List<Map<String, Object>> evalObjects) {
        return JSON.parseArray(JSON.toJSONString(evalObjects), EvalObjectDto.class);
    }
}
