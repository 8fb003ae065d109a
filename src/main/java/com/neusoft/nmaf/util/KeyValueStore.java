/*
 * Keeps string and boolean settings in an in-memory map that is saved as JSON to a per-name file,
 * optionally encrypted with a device-bound AES cipher. Constructors set the storage and encryption
 * flags and then call load, which reads and decrypts the file into values. Getters read values
 * directly. Editor writes into the same map, so changes show at once but reach the file only on
 * commit. A file AES can't decrypt is tried with the DES cipher, and the next commit rewrites it
 * with AES.
 */
package com.neusoft.nmaf.util;

import android.text.TextUtils;

import com.neusoft.androidlib.crypto.DeviceAesCipher;
import com.neusoft.nmaf.crypto.DesCipherUtil;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.utils.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用加密KEY VALUE存储类，可以指定存储名称和是否使用外置SD卡作为存储介质
 *
 */
public class KeyValueStore {

    /**
     * 是否使用外部存储，默认保存在内部存储区
     */
    private boolean useExternalStorage = false;

    /**
     * 是否加密保存
     */
    private boolean encrypt = true;

    /**
     * 存储名称，用于生成文件名
     */
    private String name = "default";

    private Map<String,Object> values = new HashMap<>();

    /**
     * The flags are set before load because getFile and the decryption step read them.
     */
    public KeyValueStore(String name,boolean useExternalStorage,boolean encrypt){
        this.useExternalStorage = useExternalStorage;
        this.encrypt = encrypt;
        this.load(name);
    }

    public KeyValueStore(String name){
        this(name,false);
    }

    public KeyValueStore(String  name,boolean useExternalStorage){
        this(name,useExternalStorage,true);
    }

    public void load(String name){
        this.name = name;

        File file = getFile(name);
        // When no file exists, values keeps its current contents, so calling load again with
        // another name keeps the old entries.
        if(file.exists()){
            String fileText = FileUtils.readText(file);
            String jsonString = fileText;
            if(encrypt){
                jsonString = DeviceAesCipher.getInstance(SnapApplication.getInstance()).decrypt(fileText);
                //解密失败时尝试旧的DES方式解密
                if(TextUtils.isEmpty(jsonString)){
                    jsonString = DesCipherUtil.decrypt(DesCipherUtil.getDeviceKey(SnapApplication.getInstance()),fileText);
                }
            }

            if(StringUtils.isNotBlank(jsonString)){
                values = JsonUtils.fromJson(jsonString,Map.class);
            }

            if(values == null){
                values = new HashMap<String,Object>();
            }
        }
    }

    public File getFile(String name){
        File dir;
        if(useExternalStorage){
            dir = AppPaths.getExternalDir();
        }else{
            dir = AppPaths.getDefaultDir();
        }

        return new File(dir, "keyvalue_" + name + ".txt");
    }

    public String getString(String key,String defVal){
        // A value stored under key that isn't a String makes this cast throw ClassCastException.
        String val = (String)values.get(key);
        if(val != null){
            return val;
        }

        return defVal;
    }

    public boolean getBoolean(String key,boolean defVal){
        Boolean val = (Boolean)values.get(key);
        if(val==null){
            return defVal;
        }

        return val;
    }

    private Editor editor = null;
    /**
     * One Editor is created lazily and reused. It holds no state of its own and writes straight
     * into values.
     */
    public Editor edit(){
        if(editor == null){
            editor = new Editor();
        }
        return editor;
    }

    public class Editor{
        public Editor putString(String key, String value){
            values.put(key,value);
            return this;
        }

        public Editor putBoolean(String key,boolean value){
            values.put(key,value);
            return this;
        }

        /**
         * Writes the whole map each time, encrypting only with AES when encrypt is set, never with
         * DES.
         */
        public Editor commit(){
            File file = getFile(name);
            String jsonString = JsonUtils.toJson(values);
            if(encrypt){
                jsonString = DeviceAesCipher.getInstance(SnapApplication.getInstance()).encrypt(jsonString);
            }
            FileUtils.saveText(file,jsonString);

            return this;
        }

        public Editor remove(String key){
            values.remove(key);

            return this;
        }
    }
}
