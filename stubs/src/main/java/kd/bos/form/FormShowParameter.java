// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/** What to open: the form, how, with which custom parameters, and who hears its closing. */
public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** Pages here are known by their view, so the page id is not kept. */
    public void setPageId(String pageId) {
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The parameter as JSON: form, show type, caption and custom parameters. */
    @Override
    public String toString() {
        JSONObject json = new JSONObject(true);
        json.put("formId", formId);
        json.put("showType", openStyle.getShowType());
        json.put("caption", caption);
        json.put("customParams", customParams);
        return json.toJSONString();
    }
}
