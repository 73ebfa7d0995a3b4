// Stand-in for the platform's operation, as a plugin sees it: the source of the operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final OperateOption option;
    private final IFormView view;

    protected AbstractOperate(String operateKey, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }
}
