/*
 * Gson model of one pushed message, with JSON keys set by @SerializedName. Besides the plain
 * fields, it derives values on demand. getContentObj parses content into a ContentObj for media
 * types, and getContentData picks that object's first data entry. getAndroidExtrasArray parses the
 * AND string into a cached JsonArray that getBadge scans, and getSendDate turns the inherited TS
 * timestamp into a Date.
 */
package com.neusoft.saca.cloudpush.sdk.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class CloudPushMessage extends BaseMessage {

    @SerializedName("AID")
    private String appKey;
    /** 消息Id */
    @SerializedName("MsgId")
    private String messageId;
    /**  消息标题，该字段可为空 */
    @SerializedName("TI")
    private String title;
    /** 通知内容 */
    @SerializedName("CNTT")
    private String content;
    /** 通知类型：
     1-通知类信息（应用默认），
     2-指令类信息，
     3-自定义信息（延伸类）
     */
    @SerializedName("TP")
    private int type;
    /**
     * 需回执的消息的所在状态，
     * 0-已收到；
     * 1-接收到消息 （对于推送流通点击，单点ACK置为1）；
     * 2-已点击推送消息（WEB-LINK）；
     * 3-确认推送（回执）
     */
    @SerializedName("ACK")
    private int ack;
    /** 0-打开首页；
     * 1-打开程序指定界面；
     * 2-打开特定网页;
     * 4-打开广播 */
    @SerializedName("FLG")
    private int actionFlg;
    /** 错误代号 */
    @SerializedName("COD")
    private int code;
    /** 扩展对象 */
    @SerializedName("EXT")
    private String extras;
    /** 安卓终端扩展对象（该字段值为JSON Array对象）  */
    @SerializedName("AND")
    private String androidExtras;

    /** 是否加密标记 */
    @SerializedName("ENC")
    private int encrypt;

    /**
     * Parsed form of androidExtras, filled lazily by getAndroidExtrasArray; it stays null until a
     * parse yields an array.
     */
    private JsonArray extrasArray;
    private JsonArray androidExtrasArray;
    
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAck() {
        return ack;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    public int getActionFlg() {
        return actionFlg;
    }

    public void setActionFlg(int flg) {
        this.actionFlg = flg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getAndroidExtras() {
        return androidExtras;
    }
    
    public ContentObj getContentObj() {
    	// Only types from WEBLINK (65) upward carry structured content. For example, type 66
    	// (IMAGE) is parsed, while types 1 to 4 return null without any parsing.
    	if(type >= MessageType.WEBLINK.value()){
    		return JsonUtil.fromJson(content, ContentObj.class);
    	}
		return null;
    }
    
    public ContentObj.DataObj getContentData(){
    	ContentObj obj = getContentObj();
    	// Returns the first DTL entry, or null when content was not parsed or DTL is absent or
    	// empty.
    	if(obj != null && obj.getDataList() != null && obj.getDataList().size() > 0){
    		return obj.getDataList().get(0);
    	}
    	return null;
    }

    public JsonArray getAndroidExtrasArray() {
        // Null or empty input yields null without touching the cache.
        if (StringUtil.isEmpty(androidExtras)) {
            return null;
        }
        // A successful parse is kept and reused. A syntax error or a non-array value leaves the
        // cache null, so the next call parses again.
        if (androidExtrasArray == null) {
            JsonParser parser = new JsonParser();
            try {
                JsonElement element = parser.parse(androidExtras);
                if (element.isJsonArray()) {
                    androidExtrasArray = element.getAsJsonArray();
                }
            } catch (JsonSyntaxException ignored) {
            }
        }
        return androidExtrasArray;
    }


    public void setAndroidExtras(String androidExtras) {
        this.androidExtras = androidExtras;
    }

    public int getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    /**
     * 返回消息推送的日期
     */
    public Date getSendDate() {
    	Calendar calendar = Calendar.getInstance();
    	Date data = null;
    	// A timestamp of 0 (the default when TS is missing) or a negative one yields null rather
    	// than the epoch; TS 1000 gives a Date one second after the epoch.
    	if(timeStamp > 0){
    		calendar.setTimeInMillis(timeStamp);
    		data = calendar.getTime();
    	}
    	return data;
    }
    
    public int getBadge() {
        JsonArray andExtras = getAndroidExtrasArray();
        if (andExtras != null) {
            // Scans the elements in order and returns the first badge found, read as an int;
            // [{"x":1},{"badge":5}] gives 5. Each element must be a JSON object, or the cast
            // throws ClassCastException.
            Iterator<JsonElement> iterator = andExtras.iterator();
            while (iterator.hasNext()) {
                JsonObject element = (JsonObject) iterator.next();
                JsonElement badgeEl = element.get("badge");
                if (badgeEl != null) {
                    return badgeEl.getAsInt();
                }
            }
        }
        // -1 means there is no AND array, or no element has a badge key.
        return -1;
    }



}
