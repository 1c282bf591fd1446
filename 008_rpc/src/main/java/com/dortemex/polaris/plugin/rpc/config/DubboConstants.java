/*
 * Names that label Dubbo call outcomes on event points, plus keys for the provider's application
 * name and port and the consumer's application name.
 */
package com.dortemex.polaris.plugin.rpc.config;

public class DubboConstants {
  /**
   * The timeout, remoting and business error names are the ones chosen by
   * DubboAdviceListenerUtils.buildThrownPoint.
   */
  public static final String DUBBO_BIZ_ERROR = "DUBBO_BIZ_ERROR";
  public static final String DUBBO_TIMEOUT_ERROR = "DUBBO_TIMEOUT_ERROR";
  public static final String DUBBO_REMOTING_ERROR = "DUBBO_REMOTING_ERROR";
  public static final String DUBBO_ASYNC_KNOWN = "DUBBO_ASYNC_KNOWN";
  public static final String DUBBO_SUCCESS = "DUBBO_SUCCESS";

  /**
   * 服务生产者的服务名
   */
  public static final String PROVIDER_APPLICATION_NAME_KEY = "serverApplicationName";

  /**
   * 服务生产者的端口
   */
  public static final String PROVIDER_APPLICATION_PORT_KEY = "serverApplicationPort";


  /**
   * 服务消费者的服务名
   */
  public static final String CONSUMER_APPLICATION_NAME_KEY = "consumerApplicationName";
}
