package com.ai.ipu.push.server.action;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushActionManager {
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static void executeActionByThreadPool(Runnable runnable) {
        threadPool.execute(runnable);
    }

}
