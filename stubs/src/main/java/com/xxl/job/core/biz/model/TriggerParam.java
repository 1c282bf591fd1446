/*
 * Stand-in for XXL-JOB's TriggerParam (what the scheduler hands a job handler): the served
 * xxl-job-core lacks the message ids of the triggering trace, so only those members are here.
 */
package com.xxl.job.core.biz.model;

public class TriggerParam {

    private String rootMessageId;
    private String parentMessageId;
    private String currentMessageId;

    public String getRootMessageId() {
        return rootMessageId;
    }

    public void setRootMessageId(String rootMessageId) {
        this.rootMessageId = rootMessageId;
    }

    public String getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(String parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public String getCurrentMessageId() {
        return currentMessageId;
    }

    public void setCurrentMessageId(String currentMessageId) {
        this.currentMessageId = currentMessageId;
    }
}
