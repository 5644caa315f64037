// Stand-in for the Aliyun log client's log group: logs under one topic and source, sent as JSON
// {"topic": .., "source": .., "logs": [{field: value, ..}, ..]}.
package com.aliyun.sls.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogGroup {
    private final String topic;
    private final String source;
    private final List<Log> logs = new ArrayList<Log>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void PutLog(Log log) {
        logs.add(log);
    }

    public String LogGroupToJsonString() {
        try {
            JSONArray array = new JSONArray();
            for (Log log : logs) {
                JSONObject item = new JSONObject();
                for (Map.Entry<String, String> e : log.GetContent().entrySet()) {
                    item.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
                }
                array.put(item);
            }
            return new JSONObject().put("topic", topic).put("source", source).put("logs", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
