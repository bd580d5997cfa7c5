/*
 * Sends the msg parameter to the single client named by client_id, as an MQTT publish at QoS 0
 * whose topic is the client id itself. Unlike the broadcast and topic actions, it sends on the
 * calling thread.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 推送消息给指定用户
 */
public class PublishByIdAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        String content = params.getString("msg");
        String clientId = params.getString("client_id");

        Channel channel = MappedEntityManager.getChannel(clientId);
        if (channel != null) {
            // The message id is the value IpUtil.getRemotePort returns for this channel.
            int messageId = IpUtil.getRemotePort(channel);
            MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(clientId, messageId, content,
                    MqttQoS.AT_MOST_ONCE);
            // A send failure is passed to IpuUtility.error. If that call returns normally, the
            // method still reports success below.
            try {
                NettyMqttUtil.publishMessage(channel, publishMessage);
            } catch (Exception e) {
                IpuUtility.error("推送消息给指定人的任务失败:" + e.getMessage());
            }
            IData result = new DataMap();
            result.put("msg", "推送消息给指定人的任务成功");
            return result;
        } else {
            IData result = new DataMap();
            result.put("msg", "推送消息给指定人的任务失败:[" + clientId + "]客户端不存在");
            return result;
        }
    }

}
