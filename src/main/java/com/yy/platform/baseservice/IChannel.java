package com.yy.platform.baseservice;

/**
 * The service channel that YYServiceCore.init, initWithGSLB and getInstance hand out.
 */
public interface IChannel {
}
