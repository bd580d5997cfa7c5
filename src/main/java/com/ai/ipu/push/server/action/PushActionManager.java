/*
 * Holds the admin actions by name, built once in the static initializer and only read afterwards.
 * It also offers a shared cached thread pool on which callers can run work off their own thread.
 */
package com.ai.ipu.push.server.action;

import com.ai.ipu.push.server.action.impl.ChannelStatusAction;
import com.ai.ipu.push.server.action.impl.DisconnectAllAction;
import com.ai.ipu.push.server.action.impl.DisconnectByIdAction;
import com.ai.ipu.push.server.action.impl.PublishAllAction;
import com.ai.ipu.push.server.action.impl.PublishByIdAction;
import com.ai.ipu.push.server.action.impl.PublishByTopicAction;
import com.ai.ipu.push.server.action.impl.QueryTopicByIdAction;
import com.ai.ipu.push.server.action.impl.SubscribeByIdAction;
import com.ai.ipu.push.server.action.impl.UnsubscribeByIdAction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushActionManager {
    /**
     * A cached pool makes threads as tasks arrive and reuses idle ones, with no fixed bound.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static final Map<String, IPushAction> actions = new HashMap<String, IPushAction>();

    static {
        IPushAction[] all = { new ChannelStatusAction(), new DisconnectAllAction(), new DisconnectByIdAction(),
                new PublishAllAction(), new PublishByIdAction(), new PublishByTopicAction(), new QueryTopicByIdAction(),
                new SubscribeByIdAction(), new UnsubscribeByIdAction() };
        for (IPushAction action : all) {
            String name = action.getClass().getSimpleName();
            // Strips the "Action" suffix, so "QueryTopicByIdAction" gives "QueryTopicById";
            // lookups are case sensitive.
            actions.put(name.substring(0, name.length() - "Action".length()), action);
        }
    }

    public static void executeActionByThreadPool(Runnable runnable) {
        // Returns at once; a failure inside runnable is not reported to the caller.
        threadPool.execute(runnable);
    }

    /**
     * The action named by its class's simple name less "Action", e.g. "PublishById"; null if none.
     */
    public static IPushAction getAction(String name) {
        return actions.get(name);
    }

}
