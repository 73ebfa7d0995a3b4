// Stand-in for the evaluation-service library's thread pools: the stand-in has no threads, so a task runs at once.
package kd.hrmp.bes.business.thread;

public final class BESThreadExecutor {
    private BESThreadExecutor() {
    }

    public static void execute(Runnable task, BESUnifiedTaskTypeEnum pool) {
        task.run();
    }
}
