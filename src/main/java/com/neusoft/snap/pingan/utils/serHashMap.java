package com.neusoft.snap.pingan.utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Wraps one invite row so it can travel in a Bundle as a Serializable ("map" extra).
 */
public class serHashMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private HashMap<String, String> map;

    public HashMap<String, String> getMap() {
        return map;
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }
}
