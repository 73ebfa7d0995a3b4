// Stand-in for the evaluation-service library's row of one anonymous evaluator while relations are adjusted.
package kd.hrmp.bes.business.domain.anonadjust;

import java.util.Date;

public class AnonEntryRow {
    private String evaluatorNumber;
    private String evalMainBody;
    private int evalMainBodySeq;
    private int completeEvalNum;
    private String accountAnon;
    private String passwordAnon;
    private Date generateTime;

    public String getEvaluatorNumber() {
        return evaluatorNumber;
    }

    public void setEvaluatorNumber(String evaluatorNumber) {
        this.evaluatorNumber = evaluatorNumber;
    }

    public String getEvalMainBody() {
        return evalMainBody;
    }

    public void setEvalMainBody(String evalMainBody) {
        this.evalMainBody = evalMainBody;
    }

    public int getEvalMainBodySeq() {
        return evalMainBodySeq;
    }

    public void setEvalMainBodySeq(int evalMainBodySeq) {
        this.evalMainBodySeq = evalMainBodySeq;
    }

    public int getCompleteEvalNum() {
        return completeEvalNum;
    }

    public void setCompleteEvalNum(int completeEvalNum) {
        this.completeEvalNum = completeEvalNum;
    }

    public String getAccountAnon() {
        return accountAnon;
    }

    public void setAccountAnon(String accountAnon) {
        this.accountAnon = accountAnon;
    }

    public String getPasswordAnon() {
        return passwordAnon;
    }

    public void setPasswordAnon(String passwordAnon) {
        this.passwordAnon = passwordAnon;
    }

    public Date getGenerateTime() {
        return generateTime;
    }

    public void setGenerateTime(Date generateTime) {
        this.generateTime = generateTime;
    }
}
