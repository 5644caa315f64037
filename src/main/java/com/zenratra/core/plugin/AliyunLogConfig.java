/*
 * Plain record of the log service's keys, endpoint, topic, source and project name, filled from
 * the cloud config.
 */
package com.zenratra.core.plugin;

/**
 * 云端配置 aliyun_log_service 中的阿里云日志服务参数。
 */
public class AliyunLogConfig {
    public String accessKeyId;
    public String accessKeySecret;
    public String endpoint;
    public String logTopic;
    public String logSource;
    public String projectName;
}
