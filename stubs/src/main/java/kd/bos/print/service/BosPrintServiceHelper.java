// Stand-in for the platform's print service: each task of the work is printed by the runner's print host
// (the scenario's print template of that id) into a file; the result names the task and the file.
package kd.bos.print.service;

import java.nio.file.Path;

import com.alibaba.fastjson.JSONObject;

import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.runner.Session;

public final class BosPrintServiceHelper {
    private BosPrintServiceHelper() {
    }

    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach(work.getPageId() + "-print-" + (Session.current().prints().size() + 1));
        for (PrintTask task : work.getTaskList()) {
            JSONObject printed = Session.current().print(task.getTplId(), task.getPkIds(), work.getExpType());
            attach.getAttachDetail().add(new PrtAttach.AttachDetail(Path.of(printed.getString("file")).getFileName().toString()));
        }
        return attach;
    }
}
