package com.neusoft.nmaf.im;

/**
 * Where a result handed to a callback came from: the local cache or the server.
 */
public enum GetDataSource {
    Local,
    Server
}
