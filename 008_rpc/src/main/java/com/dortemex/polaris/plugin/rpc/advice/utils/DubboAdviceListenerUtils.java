/*
 * Static helpers for Dubbo advice listeners: one classifies a thrown exception into an error event
 * point, and one picks the first call argument of a given type.
 */
package com.dortemex.polaris.plugin.rpc.advice.utils;

import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.dubbo.rpc.RpcException;
import com.dortemex.polaris.api.Point;
import com.dortemex.polaris.plugin.rpc.config.DubboConstants;

public class DubboAdviceListenerUtils {
  public static Point buildThrownPoint(Throwable throwable, String dubboTypeStatus) {
    Point crossResultPoint = Point.event().type(dubboTypeStatus).build();
    // This is an exact class match, so subclasses of RpcException skip this branch and are
    // classified by the checks below.
    if (RpcException.class == throwable.getClass()) {
      Throwable cause = throwable.getCause();
      if (cause != null && cause.getClass() == TimeoutException.class) {
        crossResultPoint.setName(DubboConstants.DUBBO_TIMEOUT_ERROR);
      } else {
        crossResultPoint.setName(DubboConstants.DUBBO_REMOTING_ERROR);
      }
    } else if (RemotingException.class.isAssignableFrom(throwable.getClass())) {
      crossResultPoint.setName(DubboConstants.DUBBO_REMOTING_ERROR);
    } else {
      crossResultPoint.setName(DubboConstants.DUBBO_BIZ_ERROR);
    }
    crossResultPoint.setStatus("ERROR");
    return crossResultPoint;
  }

  /**
   * Null elements never match. For example, args {null, "x", 5} with String.class yields "x", and
   * null is returned when nothing matches.
   */
  public static <T> T parseArgs(Object[] args, Class clazz) {
    for (Object arg : args) {
      if (clazz.isInstance(arg)) {
        return (T) clazz.cast(arg);
      }
    }
    return null;
  }
}
