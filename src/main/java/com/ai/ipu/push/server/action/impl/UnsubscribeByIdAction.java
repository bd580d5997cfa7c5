/*
 * Removes one topic subscription for a connected client by passing its channel and the topic to
 * MappedEntityManager.unsubscribe. The outcome is reported under X_RESULT_INFO.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

/**
 * 为用户取消某订阅
 */
public class UnsubscribeByIdAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        String clientId = params.getString("client_id");
        String topic = params.getString("topic");

        // A null topic is passed to IpuUtility.error, and the steps below run only if that call
        // returns.
        if (topic == null) {
            IpuUtility.error("参数异常：取消订阅主题为空!");
        }

        IData result = new DataMap();
        Channel channel = MappedEntityManager.getChannel(clientId);
        // With no channel for the client id, nothing is unsubscribed and only the message differs.
        if (channel == null) {
            result.put("X_RESULT_INFO", clientId + "客户端无连接状态");
        } else {
            MappedEntityManager.unsubscribe(channel, topic);
            result.put("X_RESULT_INFO", clientId + "取消订阅主题成功:" + topic);
        }

        return result;
    }

}
