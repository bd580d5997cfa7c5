/*
 * Closes every channel currently in MappedEntityManager's client-to-channel map and returns a
 * fixed success message.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentMap;

/**
 * 断开所有连接
 */
public class DisconnectAllAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        ConcurrentMap<String, Channel> clientChannelMapped = MappedEntityManager.getClientChannelMapped();
        // The loop walks the live ConcurrentMap values, so clients added or removed during the
        // loop may or may not be seen. Netty's close() is asynchronous, so the message is returned
        // without waiting for the channels to close.
        for (Channel channel : clientChannelMapped.values()) {
            channel.close();
        }

        IData result = new DataMap();
        result.put("msg", "断开所有连接的任务成功");
        return result;
    }

}
