/*
 * Reports connection counts for the push server: the channel count from ServerMetricsCollector,
 * plus the sizes of the client-to-channel and topic-to-client maps held by MappedEntityManager.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.metrics.ServerMetricsCollector;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/**
 * 查询Channel的状态信息
 */
public class ChannelStatusAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        // The params argument is not read, and each call builds a new result map.
        IData result = new DataMap();
        result.put("channel_count", ServerMetricsCollector.countChannel());
        result.put("channel_entity_count", MappedEntityManager.getClientChannelMapped().size());
        result.put("topic_entity_count", MappedEntityManager.getTopicClientMapped().size());
        return result;
    }

}
