/*
 * Returns the topics one client has subscribed to as one comma-separated string under topics, read
 * from the client-to-topic map in MappedEntityManager.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.MappedEntityManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/**
 * 查询指定用户订阅的主题
 */
public class QueryTopicByIdAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        String clientId = params.getString("client_id");
        // A missing client_id is passed to IpuUtility.error, and the lookup below runs only if
        // that call returns.
        if (clientId == null) {
            IpuUtility.error("参数异常：客户端ID为空!");
        }

        IData result = new DataMap();
        ClientMappedEntity clientMappedEntity = MappedEntityManager.getClientTopicMapped().get(clientId);
        StringBuilder buff = new StringBuilder();
        if (clientMappedEntity != null) {
            for (String topic : clientMappedEntity.getTopics()) {
                buff.append(topic).append(",");
            }
        }
        // Drops the trailing comma, so topics a and b give a,b. An unknown client, or one with no
        // topics, yields an empty string.
        if (buff.length() > 0) {
            buff.setLength(buff.length() - 1);
        }
        result.put("topics", buff.toString());
        return result;
    }

}
