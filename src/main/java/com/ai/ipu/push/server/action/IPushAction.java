package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

/**
 * An admin action run on an operator's behalf.
 */
public interface IPushAction {

    IData doAction(IData params);

}
