// Stand-in for the evaluation-service library's result of a check: whether it passed, its messages, how to
// show them (0 tip, 1 message, 2 confirm) and the function a confirmed "Yes" runs with its parameters.
package kd.hrmp.bes.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.fun.KdBiFunction;

public class CheckValidateMsg {
    private boolean pass = true;
    private List<String> msgList = new ArrayList<>();
    private int noteType;
    private KdBiFunction<DynamicObject, Map<String, Object>, Object> callBackFun;
    private Map<String, Object> callBackFunParam;

    public boolean getPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<String> msgList) {
        this.msgList = msgList;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public KdBiFunction<DynamicObject, Map<String, Object>, Object> getCallBackFun() {
        return callBackFun;
    }

    public void setCallBackFun(KdBiFunction<DynamicObject, Map<String, Object>, Object> callBackFun) {
        this.callBackFun = callBackFun;
    }

    public Map<String, Object> getCallBackFunParam() {
        return callBackFunParam;
    }

    public void setCallBackFunParam(Map<String, Object> callBackFunParam) {
        this.callBackFunParam = callBackFunParam;
    }
}
