/*
 * Sends the msg parameter to every connected client as an MQTT publish on topic all at QoS 0. Each
 * channel in MappedEntityManager's client-to-channel map gets its own task on the
 * PushActionManager thread pool. doAction therefore returns its fixed success message before any
 * delivery finishes.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentMap;

/**
 * 推送消息给所有用户
 */
public class PublishAllAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        String content = params.getString("msg");
        ConcurrentMap<String, Channel> clientChannelMapped = MappedEntityManager.getClientChannelMapped();
        try {
            for (final Channel channel : clientChannelMapped.values()) {
                PushActionManager.executeActionByThreadPool(new Runnable() {

                    @Override
                    public void run() {
                        // The message id for each publish is the value IpUtil.getRemotePort
                        // returns for that channel, so it depends on the client's connection.
                        int messageId = IpUtil.getRemotePort(channel);
                        MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage("all", messageId, content,
                                MqttQoS.AT_MOST_ONCE);
                        try {
                            // A send failure only prints a stack trace inside the pool task. It
                            // never reaches the outer catch, which sees only errors raised while
                            // submitting tasks.
                            NettyMqttUtil.publishMessage(channel, publishMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            IpuUtility.error("推送消息异常" + e.getMessage());
        }
        IData result = new DataMap();
        result.put("msg", "推送消息给所有人的任务成功");
        return result;
    }

}
