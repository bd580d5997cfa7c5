/*
 * Serves each aggregated HTTP request, whatever its method. The path less its leading character
 * names an action in PushActionManager, and the query parameters are passed to that action. The
 * result is written as plain text, and the connection is closed after every response.
 */
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;
import java.util.Map;

/**
 * GET /&lt;action name&gt;?&lt;params&gt; runs that action and answers its result map as text: 404
 * for an unknown name, 500 with the message when the action throws.
 */
public class ActionHttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        // For example "/PublishById" gives "PublishById", and "/" gives an empty name, which finds
        // no action and is answered 404.
        String name = decoder.path().substring(1);
        IPushAction action = PushActionManager.getAction(name);
        HttpResponseStatus status = HttpResponseStatus.OK;
        String body;
        if (action == null) {
            status = HttpResponseStatus.NOT_FOUND;
            body = "unknown action: " + name;
        } else {
            IData params = new DataMap();
            for (Map.Entry<String, List<String>> param : decoder.parameters().entrySet()) {
                // Only the first value of a repeated parameter is kept: ?msg=a&msg=b passes msg=a.
                params.put(param.getKey(), param.getValue().get(0));
            }
            try {
                // String.valueOf turns a null result into the text "null" rather than failing.
                body = String.valueOf(action.doAction(params));
            } catch (Exception e) {
                status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
                // A null exception message likewise becomes "null".
                body = String.valueOf(e.getMessage());
            }
        }
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body, CharsetUtil.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        // Content-Length counts the UTF-8 bytes, not the characters.
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        // Because the connection closes after the write, each request needs its own connection.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
