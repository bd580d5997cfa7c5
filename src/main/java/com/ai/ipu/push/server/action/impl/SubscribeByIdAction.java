/*
 * Subscribes a connected client to a topic on the caller's behalf by passing the client's channel,
 * the topic and a QoS to MappedEntityManager.subscribe. The outcome is reported under
 * X_RESULT_INFO.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 为用户添加订阅
 */
public class SubscribeByIdAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        String clientId = params.getString("client_id");
        String topic = params.getString("topic");
        String qosName = params.getString("qos");
        if (topic == null) {
            IpuUtility.error("参数异常：订阅主题为空!");
        }

        IData result = new DataMap();
        MqttQoS qos;
        // MqttQoS.valueOf expects an enum constant name such as AT_LEAST_ONCE. A null, unknown or
        // numeric qos value such as 1 throws, and the code falls back to QoS 0.
        try {
            qos = MqttQoS.valueOf(qosName);
        } catch (Exception e) {
            // 默认为qos0
            qos = MqttQoS.AT_MOST_ONCE;
        }
        Channel channel = MappedEntityManager.getChannel(clientId);

        // A client with no channel is not subscribed; only the result message records this.
        if (channel == null) {
            result.put("X_RESULT_INFO", clientId + "客户端无连接状态");
        } else {
            MappedEntityManager.subscribe(channel, topic, qos);
            result.put("X_RESULT_INFO", clientId + "订阅主题成功:" + topic);
        }

        return result;
    }

}
