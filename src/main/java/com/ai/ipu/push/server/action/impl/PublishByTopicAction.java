/*
 * Publishes the msg parameter to every client subscribed to the given topic. The topic's
 * TopicMappedEntity supplies the subscriber ids and each subscriber's QoS. One pool task per
 * subscriber looks up the channel, builds the message and sends it, so the success message is
 * returned before any delivery completes.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicMappedEntity;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.HashSet;

/**
 * 推送消息给主题
 */
public class PublishByTopicAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        final String content = params.getString("msg");
        final String topic = params.getString("topic");
        IData result = new DataMap();

        // 推送消息
        final TopicMappedEntity topicMappedEntity = MappedEntityManager.getTopicMappedEntity(topic);
        // An unknown topic returns early with a no-topic message, and no tasks are queued.
        if (topicMappedEntity == null) {
            result.put("msg", "无推送主题");
            return result;
        }

        HashSet<String> clientIds = topicMappedEntity.getClientIds();
        // The id set is walked on the calling thread, while the tasks run later. Each task
        // therefore looks up its channel at run time, not at submission.
        for (final String clientId : clientIds) {
            PushActionManager.executeActionByThreadPool(new Runnable() {

                @Override
                public void run() {
                    Channel channel = MappedEntityManager.getChannel(clientId);
                    int messageId = IpUtil.getRemotePort(channel);
                    // Each subscriber gets the QoS it subscribed with, taken from the entity's
                    // per-client map, instead of the fixed QoS 0 used by the other publish
                    // actions.
                    MqttQoS qos = topicMappedEntity.getQosMap().get(clientId);
                    MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(topic, messageId, content, qos);
                    try {
                        NettyMqttUtil.publishMessage(channel, publishMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        result.put("msg", "推送消息给指定主题的任务成功");
        return result;
    }

}
