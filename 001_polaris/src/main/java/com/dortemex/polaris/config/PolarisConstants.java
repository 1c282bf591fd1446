/*
 * Central set of string constants shared by the agent: property keys under the polaris. prefix,
 * default file and directory locations, class names, trace event types and names, HTTP header
 * names and startup timing labels. Almost every value is a literal, which Java treats as a
 * constant variable and copies into each class that uses it, so changing one means rebuilding
 * every user. Only DEFAULT_POLARIS_HOME_LOCATION and LINE_SEPARATOR are computed when this class
 * initializes: the first appends VERSION.getVersionNumber() right after the trailing slash of its
 * base path, the second reads the line.separator system property. There is no instance state.
 */
package com.dortemex.polaris.config;

import com.dortemex.polaris.VERSION;

/**
 * @description: PolarisConstants
 */
public class PolarisConstants {

    /**
     * 系统环境变量：探针文件路径Key
     */
    public static final String POLARIS_AGENT_PATH_KEY = "polaris.agent.path";

    /**
     * 探针默认路径
     */
    public static final String DEFAULT_POLARIS_HOME_LOCATION = "/data/polaris/polaris-agent/" + VERSION.getVersionNumber();

    /**
     * 获取探针配置JVM参数属性Key
     */
    public static final String DEFAULT_POLARIS_FILE_KEY = "polaris.file";
    /**
     * 加载探针配置的默认文件名
     */
    public static final String DEFAULT_POLARIS_FILE = "polaris.properties";

    /**
     * 配置中心配置属性中获取探针配置更新间隔时间
     */
    public static final String POLARIS_CONFIG_REFRESH_INTERVAL = "polaris.config.refresh.interval";

    /**
     * ttl包名
     */
    public static final String POLARIS_TTL_AGENT_VERSION = "transmittable-thread-local";

    /**
     * sf-cat系统名称
     */
    public static final String CAT_HOME_KEY = "CAT_HOME";

    /**
     * Polaris Bootstrap类名
     */
    public static final String POLARIS_BOOTSTRAP_CLAZZ = "com.dortemex.polaris.Polaris";

    /**
     * Dolphin:数据库赋值模块 拓扑图标识
     */
    public static final String DOLPHIN_DATASOURCE_CLAZZ = "com/dortemex/dolphin/jdbc/datasource/ReadWriteDataSource";
    /**
     * Dolphin Key
     */
    public static final String DOLPHIN_DATASOURCE_FLAG = "polaris.dolphin.flag";

    /**
     * Orion:调用客户端拦截器 拓扑图标识
     */
    public static final String ORION_INTERCEPTOR_CLAZZ = "com/dortemex/orion/spring/interceptor/OrionFeignRequestInterceptor";

    /**
     * Held in slash-separated internal form, like ORION_INTERCEPTOR_CLAZZ and unlike the dotted
     * POLARIS_BOOTSTRAP_CLAZZ, so a comparison must use the same form as the name it is compared
     * with.
     */
    public static final String ORION_CONSUMER_FILTER_CLAZZ = "com/dortemex/orion/dubbo/filter/OrionDubboConsumerFilter";

    /**
     * Same slash form and package as the consumer filter above, differing only in the Provider
     * suffix, so a check keyed on the package prefix would match both.
     */
    public static final String ORION_PROVIDER_FILTER_CLAZZ = "com/dortemex/orion/dubbo/filter/OrionDubboProviderFilter";

    /**
     * Orion Key
     */
    public static final String ORION_INTERCEPTOR_FLAG = "polaris.orion.flag";

    /**
     * Polaris 增强类
     */
    public static final String POLARIS_ENHANCE_CLASS_SCOPE = "polaris.enhance.class.scope";
    /**
     * Its value is a prefix of POLARIS_ENHANCE_CLASS_SCOPE's value, so any lookup by key prefix
     * rather than exact key will see both.
     */
    public static final String POLARIS_ENHANCE_CLASS = "polaris.enhance.class";

    /**
     * Polaris线程池
     */
    public static final String POLARIS_ENHANCE_THREAD_POOL_CLASS = "polaris.enhance.thread.pool.class";

    /**
     * Polaris 拦截过滤类
     */
    public static final String POLARIS_EXCLUDE_CLASS_SCOPE = "polaris.exclude.class.scope";
    /**
     * A polaris setting name, distinct from POLARIS_SKIP_ENHANCE_CLASS_KEY below, which holds an
     * AspectJ weaver property name instead.
     */
    public static final String POLARIS_SKIP_ENHANCE_CLASS = "polaris.skip.enhance.class";

    /**
     * aj.weaving.loadersToSkip is an AspectJ load-time weaving system property listing class
     * loaders the weaver skips.
     */
    public static final String POLARIS_SKIP_ENHANCE_CLASS_KEY = "aj.weaving.loadersToSkip";

    /**
     * org.aspectj.weaver.loadtime.configuration is the AspectJ system property naming the aop.xml
     * resources the load-time weaver reads.
     */
    public static final String POLARIS_ASPECTJ_CONFIG_KEY = "org.aspectj.weaver.loadtime.configuration";

    /**
     * aop信息
     */
    public static final String POLARIS_ASPECTJ_JOIN_POINT_CLASS = "polaris.join.point.class";
    /**
     * Keys for the join point's class, method and signature share the polaris.join.point. prefix.
     */
    public static final String POLARIS_ASPECTJ_JOIN_POINT_METHOD = "polaris.join.point.method";
    /**
     * The method key's value is a prefix of this one, so prefix matching on keys cannot tell them
     * apart.
     */
    public static final String POLARIS_ASPECTJ_JOIN_POINT_METHOD_SIGNATURE = "polaris.join.point.methodSignature";

    /**
     * 日志属性Key
     */
    public static final String LOG_REFRESH_PROPERTY = "polaris.logging.refresh";
    /**
     * Logging keys all use the polaris.logging. prefix, keeping them apart from the
     * polaris.profiler. switches.
     */
    public static final String LOG_LEVEL_PROPERTY = "polaris.logging.level";
    /**
     * Distinct from DEFAULT_POLARIS_FILE_KEY (polaris.file), which names the agent's settings file
     * rather than a log file.
     */
    public static final String LOG_FILE_PROPERTY = "polaris.logging.file";

    /**
     * Polaris AgentID
     */
    public static final String POLARIS_AGENT_ID = "polaris.agentId";
    /**
     * Polaris 当前应用环境变量
     */
    public static final String POLARIS_APP_ENV = "polaris.env";

    /**
     * Polaris 当前是否使用DEV
     */
    public static final String POLARIS_IS_DEV = "polaris.devmode";

    /**
     * Polaris 当前应用名称
     */
    public static final String POLARIS_APP_ID = "polaris.appId";

    /**
     * Polaris 探针启动标识
     */
    public static final String POLARIS_PROFILER_ENABLE = "polaris.profiler.enable";

    /**
     * Polaris 探针是否支持单机多实例
     */
    public static final String POLARIS_MULTI_INSTANCES_ENABLE = "polaris.profiler.multi.instances";

    /**
     * Polaris 是否启用记录DubboTrace-Args
     */
    public static final String POLARIS_PROFILER_ARGS_ENABLE = "polaris.profiler.args.enable";

    /**
     * Polaris 是否启用记录DubboTrace-Result
     */
    public static final String POLARIS_PROFILER_RESULT_ENABLE = "polaris.profiler.result.enable";

    /**
     * Polaris 是否启用记录DubboTrace-Error
     */
    public static final String POLARIS_PROFILER_ERROR_ENABLE = "polaris.profiler.error.enable";

    /**
     * Polaris 是否启用记录SpringBoot 启动时信息
     */
    public static final String POLARIS_PROFILER_START_UP_ENABLE = "polaris.profiler.spring.startup.enable";

    /**
     * Polaris 是否记录调用链元信息、系统信息，默认开启
     */
    public static final String POLARIS_PROFILER_META_INFO_ENABLE = "polaris.profiler.metainfo.enable";
    /**
     * A separate key from the metainfo switch above, so metadata and system-information recording
     * are set independently.
     */
    public static final String POLARIS_PROFILER_SYS_INFO_ENABLE = "polaris.profiler.sysinfo.enable";

    /**
     * Polaris 排除埋点的URL，以及Trace排除路径(ExcludePathFilter的模式)，均以逗号分隔
     */
    public static final String POLARIS_PROFILER_EXCLUDE_URLS = "polaris.profiler.exclude.urls";
    /**
     * Its comma-separated form matches ExcludePathFilter.DEFAULT_FORMAT_SEPARATOR, so such a value
     * can be passed to the one-argument ExcludePathFilter constructor; an unset or blank value
     * gives a filter that excludes nothing.
     */
    public static final String POLARIS_PROFILER_EXCLUDE_PATH = "polaris.profiler.exclude.path";

    /**
     * Polaris 是否发送WARNING级别的告警PMC指标
     */
    public static final String POLARIS_CAT_ERROR_ENABLE = "polaris.cat.error.enable";

    /**
     * Polaris 是否发送WARNING级别的告警PMC计数指标
     */
    public static final String POLARIS_CAT_ERROR_COUNT = "polaris.cat.error.count";

    /**
     * Polaris 是否允许修改CAT_HOME
     */
    public static final String POLARIS_CAT_ENV_CHANGE_ENABLE = "polaris.change.cat.home.enable";

    /**
     * Polaris 需要添加到各调用链路之间传递的标签
     */
    public static final String META_POLARIS_PASSTHOUGH_TAGS_INCLUDE = "polaris.passthough.tags.include";

    /**
     * Polaris 无需添加到各调用链路之间传递的标签，排除
     */
    public static final String META_POLARIS_PASSTHOUGH_TAGS_EXCLUDE = "polaris.passthough.tags.exclude";

    /**
     * Polaris trace 自定义requestId和messageId
     */
    public static final String POLARIS_TRACE_REQUESTID = "Polaris.RequstId";
    /**
     * These trace keys start with capital "Polaris.", unlike the lowercase "polaris." property
     * keys, and string keys match only with exact case.
     */
    public static final String POLARIS_TRACE_MESSAGEID = "Polaris.MessageId";
    /**
     * Parent and root ids have keys separate from the current message id, so all three can be
     * stored side by side.
     */
    public static final String POLARIS_TRACE_PARENT_MESSAGEID = "Polaris.ParentId";
    public static final String POLARIS_TRACE_ROOT_MESSAGEID = "Polaris.RootId";

    /**
     * URL交易
     */
    public static final String TYPE_URL = "URL";
    /**
     * URL方法
     */
    public static final String TYPE_URL_METHOD = "URL.method";
    /**
     * URL客户端地址
     */
    public static final String TYPE_URL_CLIENT = "URL.client";
    /**
     * URL转发到的服务端地址
     */
    public static final String TYPE_URL_FORWARD = "URL.forward";
    /**
     * URL 状态
     */
    public static final String TYPE_URL_STATUS = "URL.status";

    /**
     * 数据库SQL交易
     */
    public static final String TYPE_SQL = "SQL";
    /**
     * DAO实例
     */
    public static final String TYPE_SQL_DAO = "Mybatis.Mapper";
    /**
     * DB 连接实例
     */
    public static final String TYPE_SQL_DB_CONNECTION = "SQL.Connection";
    /**
     * DB实例
     */
    public static final String TYPE_SQL_DB_INSTANCE = "SQL.DBInstance";
    /**
     * DB 类型
     */
    public static final String TYPE_SQL_DB_TYPE = "SQL.DBType";

    /**
     * 执行SQL执行
     */
    public static final String SQL_EXECUTE_COMMAND = "SQL.ExecuteSQL";

    /**
     * 缓存交易
     */
    public static final String TYPE_CACHE = "Cache";
    /**
     * Cache方法
     */
    public static final String TYPE_CACHE_METHOD = "Cache.method";
    /**
     * 缓存客户端地址
     */
    public static final String TYPE_CACHE_CLIENT = "Cache.client";

    /**
     * Call 交易
     */
    public static final String TYPE_CALL = "Call";
    /**
     * Call Http交易
     */
    public static final String TYPE_CALL_HTTP = "Call.Http";
    /**
     * Call 交易名称
     */
    public static final String TYPE_CALL_URL = "Call.Url";
    /**
     * Call 交易类名+方法名
     */
    public static final String TYPE_CALL_METHOD = "";
    /**
     * Consumer HTTP调用请求Server名称(如:127.0.0.1)
     */
    public static final String TYPE_CONSUMER_CALL_SERVER = "Call.server";
    /**
     * Consumer HTTP调用请求目的应用名称(如:abc-web)
     */
    public static final String TYPE_CONSUMER_CALL_APP = "Call.app";
    /**
     * Consumer HTTP调用请求目的端口号(如:8080)
     */
    public static final String TYPE_CONSUMER_CALL_PORT = "Call.port";

    /**
     * Dubbo Call 交易
     */
    public static final String TYPE_DUBBO_CALL = "Call";

    /**
     * Dubbo Consumer 异常
     */
    public static final String TYPE_DUBBO_CONSUMER_STATUS = "Dubbo.ConsumerStatus";

    /**
     * Dubbo Provider Group
     */
    public static final String TYPE_DUBBO_GROUP = "Dubbo.Group";
    /**
     * Dubbo Provider 提供服务交易
     */
    public static final String TYPE_DUBBO_PROVIDER = "Service";

    /**
     * Dubbo Provider 异常
     */
    public static final String TYPE_DUBBO_PROVIDER_STATUS = "Dubbo.ProviderStatus";

    /**
     * Service 被调用交易
     */
    public static final String TYPE_SERVICE = "Service";
    /**
     * Service 被调用客户端IP(如:127.0.0.1)
     */
    public static final String TYPE_PROVIDER_CALL_SERVER = "Service.client";
    /**
     * Service 被调用端应用名称(如:order-web交易)
     */
    public static final String TYPE_PROVIDER_CALL_APP = "Service.app";
    /**
     * Service 被调用端端口号(如:8080)
     */
    public static final String TYPE_PROVIDER_CALL_PORT = "Service.Port";

    /**
     * Controller方法名
     */
    public static final String TYPE_COMPONENT_CONTROLLER = "Controller";
    /**
     * Same value "Service" as TYPE_SERVICE and TYPE_DUBBO_PROVIDER, so a string comparison cannot
     * tell these types apart, just as TYPE_CALL and TYPE_DUBBO_CALL share "Call" and
     * TYPE_CALL_METHOD equals EMPTY_STRING.
     */
    public static final String TYPE_COMPONENT_BIZ_SERVICE = "Service";
    /**
     * Producer, Consumer, Controller and JDBC labels are single words with no dotted suffix.
     */
    public static final String TYPE_COMPONENT_PRODUCER = "Producer";
    public static final String TYPE_COMPONENT_CONSUMER = "Consumer";
    /**
     * The JDBC label differs from TYPE_SQL ("SQL"), so the two stay distinct values.
     */
    public static final String TYPE_COMPONENT_JDBC = "JDBC";

    /**
     * 空字符串
     */
    public static final String EMPTY_STRING = "";

    /**
     * 注解埋点
     */
    public static final String TYPE_POLARIS = "@PolarisTrace";

    /**
     * Async 交易
     */
    public static final String TYPE_ASYNC = "Async";

    /**
     * XXL-JOB
     */
    public static final String TYPE_XXL_JOB = "XXL-JOB.Handler";

    /**
     * Zookeeper 交易
     */
    public static final String TYPE_ZOO = "Zookeeper";

    /**
     * 方法入参
     */
    public static final String EVENT_META_TRACE = "Event.Trace";
    /**
     * Has no "Event." prefix, unlike its neighbours; it pairs in naming with
     * EVENT_META_TRACE_RETURNING, "method.result".
     */
    public static final String EVENT_META_TRACE_ARGS = "method.arguments";
    /**
     * Uses the "Event." prefix but, unlike Event.Trace.entrance and Event.Trace.processing, not
     * "Event.Trace.".
     */
    public static final String EVENT_META_TRACE_METHOD_INFO = "Event.methodInfo";
    /**
     * Event.Trace.entrance 调用起点
     */
    public static final String EVENT_META_TRACE_ENTRANCE = "Event.Trace.entrance";
    /**
     * Event.Trace.processing 代码执行逻辑点
     */
    public static final String EVENT_META_TRACE_PROCESSING = "Event.Trace.processing";
    /**
     * method.result
     */
    public static final String EVENT_META_TRACE_RETURNING = "method.result";

    /**
     * Success is the string "0", so status checks compare text, e.g. "0".equals(status), never a
     * numeric 0.
     */
    public static final String MESSAGE_SUCCESS = "0";
    /**
     * Error status is the word ERROR in upper case; string equality is case-sensitive, so "error"
     * would not match.
     */
    public static final String MESSAGE_ERROR = "ERROR";

    /**
     * 调用链标签
     */
    public static final String TRACE_TAG = "Trace.Tags";

    /**
     * 远程调用。
     */
    public static final String TYPE_REMOTE_CALL = "RemoteCall";

    /**
     * HTTP请求响应使用的RootID
     */
    public static final String CAT_HTTP_HEADER_ROOT_MESSAGE_ID = "x-polaris-cat-root-id";

    /**
     * HTTP请求响应使用的父MessageID
     */
    public static final String CAT_HTTP_HEADER_PARENT_MESSAGE_ID = "x-polaris-cat-parent-id";

    /**
     * HTTP请求响应使用的当前MessageID
     */
    public static final String CAT_HTTP_HEADER_CHILD_MESSAGE_ID = "x-polaris-cat-message-id";

    /**
     * Snake-case key, unlike the hyphenated lowercase x-polaris-* header names around it; HTTP
     * header names are case-insensitive, but this key's exact spelling matters wherever it is
     * looked up as a plain string.
     */
    public static final String SINGLE_CURRENT_POLARIS_MESSAGE_ID = "single_current_polaris_message_id";

    /**
     * Polaris-Http-Header中的请求标识Key
     */
    public static final String POLARIS_REQUEST_ID_HEADER_KEY = "RequestID";

    /**
     * Polaris-Http-Header中的调用方应用名称Key
     */
    public static final String POLARIS_CONSUMER_APP_HEADER_KEY = "x-polaris-consumer-app";
    /**
     * Polaris-Http-Header中的调用方应用地址Key
     */
    public static final String POLARIS_CONSUMER_ADDR_HEADER_KEY = "x-polaris-consumer-addr";
    /**
     * Polaris-Http-Header中的服务方应用名称Key
     */
    public static final String POLARIS_PROVIDER_APP_HEADER_KEY = "x-polaris-provider-app";
    /**
     * Polaris-Http-Header中的服务方应用地址Key
     */
    public static final String POLARIS_PROVIDER_ADDR_HEADER_KEY = "x-polaris-provider-addr";

    /**
     * X-Polaris-Do-Not-Trace
     */
    public static final String POLARIS_DO_NOT_TRACE = "x-polaris-do-not-trace";

    /**
     * X-Polaris-Trace-Debug
     */
    public static final String POLARIS_TRACE_DEBUG = "x-polaris-trace-debug";

    /**
     * 回车分隔符
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");


    /**
     * 跟踪信息
     */
    public static final String SPRING_INIT_START = "spring-init-start";
    /**
     * Startup timing labels come in start/end/cost triples per phase: spring, polaris, tracer and
     * class-load.
     */
    public static final String SPRING_INIT_END = "spring-init-end";
    /**
     * Only the Java name has mixed case; the value spring-init-cost follows the same lowercase
     * hyphenated form as the rest.
     */
    public static final String Spring_INIT_COST = "spring-init-cost";

    /**
     * Separate labels from spring-init-*, so each phase's timing is recorded under its own names.
     */
    public static final String POLARIS_INIT_START = "polaris-init-start";
    public static final String POLARIS_INIT_END = "polaris-init-end";
    public static final String POLARIS_INIT_COST = "polaris-init-cost";

    /**
     * tracer-init-* is another start/end/cost triple with the same naming pattern.
     */
    public static final String TRACER_INIT_START = "tracer-init-start";
    public static final String TRACER_INIT_END = "tracer-init-end";
    public static final String TRACER_INIT_COST = "tracer-init-cost";

    /**
     * Class loading has a count label besides its start, end and cost.
     */
    public static final String CLASS_LOAD_START = "class-load-start";
    public static final String CLASS_LOAD_END = "class-load-end";
    public static final String CLASS_LOAD_COST = "class-load-cost";
    /**
     * Counts are labelled alongside times, so values under these keys mix durations and counts.
     */
    public static final String CLASS_LOAD_COUNT = "class-load-count";
    /**
     * The Java name lacks COUNT but the value ends in -count, so it is a count like
     * CLASS_LOAD_COUNT.
     */
    public static final String ASPECTJ_TRANS_WEAVER = "aspectJ-trans-weaver-count";
    /**
     * Cost counterpart for AspectJ weaving; unlike the phase triples it has no start or end label.
     */
    public static final String ASPECTJ_TRANS_COST = "aspectJ-trans-weaver-cost";

    /**
     * Plugin loading has only a cost label, with no start or end pair.
     */
    public static final String PLUGINS_LOAD_COST = "plugins-load-cost";

}
