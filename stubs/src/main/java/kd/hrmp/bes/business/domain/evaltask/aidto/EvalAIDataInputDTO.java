// Stand-in for the evaluation-service library's AI input of one evaluation content: the text handed to the AI.
package kd.hrmp.bes.business.domain.evaltask.aidto;

public class EvalAIDataInputDTO {
    private final String inputInfoStr;

    public EvalAIDataInputDTO(String inputInfoStr) {
        this.inputInfoStr = inputInfoStr;
    }

    public String getInputInfoStr() {
        return inputInfoStr;
    }
}
