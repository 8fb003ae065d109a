package com.neusoft.nmaf.im.ui.event;

import java.util.HashMap;
import java.util.Map;

public class BaseUIEvent {
	
	protected Map<String, Object> dataMap = new HashMap<String, Object>();

    public void putData(String key, Object dataObj){
        dataMap.put(key, dataObj);
    }

    public boolean hasData(String key){
        return dataMap.containsKey(key);
    }

    /**
     * Unchecked cast, so a type mismatch throws ClassCastException where the caller assigns the
     * result.
     */
    public <T> T getData(String key){
        return (T) dataMap.get(key);
    }

    /**
     * 获取int数据
     * @param key
     * @return
     */
    public int getInt(String key){
        // Unboxing throws NullPointerException when the key is absent or maps to null, and
        // ClassCastException when the stored value has another type.
        return (Integer)getDataEx(key);
    }

    /**
     * 获取long数据
     * @param key
     * @return
     */
    public long getLong(String key){
        return (Long) getDataEx(key);
    }

    /**
     * 获取bool数据
     * @param key
     * @return
     */
    public boolean getBoolean(String key){
        return (Boolean) getDataEx(key);
    }

    /**
     * 获取String数据
     * @param key
     * @return
     */
    public String getString(String key){
        return (String) getDataEx(key);
    }

    /**
     * 通用数据获取方法, 未存放该key的对象返回null
     * @param key
     * @param <T>
     * @return
     */
    private <T> T getDataEx(String key){
        return hasData(key) ? (T)getData(key) : null;
    }
}
