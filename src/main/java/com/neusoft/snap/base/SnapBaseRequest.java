package com.neusoft.snap.base;

import java.io.Serializable;

/**
 * Base of the request objects whose fields are sent as form parameters or JSON.
 */
public class SnapBaseRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
