/*
 * Closes one client's connection, found by the client_id parameter in MappedEntityManager, and in
 * cluster mode also removes that client's route registration through ServerRouteManager. The
 * returned message says whether a channel was found.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

/**
 * 断开某连接
 */
public class DisconnectByIdAction implements IPushAction {
    final transient ILogger log = IpuLoggerFactory.createLogger(getClass());

    @Override
    public IData doAction(IData params) {
        String clientId = params.getString("client_id");
        Channel channel = MappedEntityManager.getChannel(clientId);
        IData result = new DataMap();
        if (channel != null) {
            channel.close();
            result.put("msg", "断开任务成功[" + clientId + "]");
        } else {
            result.put("msg", "[" + clientId + "]无断开连接");
        }
        // In cluster mode the route is unregistered even when no local channel existed. Any
        // exception here is only logged, so the caller still gets the disconnect message.
        try {
            if (PushConfig.isCluster()) {
                ServerRouteManager.unregisterRouteServer(clientId);
            }
        } catch (Exception e) {
            log.error("判断是否集群模式异常", e);
        }

        return result;
    }

}
