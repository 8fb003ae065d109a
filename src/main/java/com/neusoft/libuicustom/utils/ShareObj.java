package com.neusoft.libuicustom.utils;

/**
 * What a share sends: a web page link with its title, description and thumbnail (a drawable id
 * or an image URL).
 */
public class ShareObj {

    public String webpageUrl;

    public String title;

    public String description;

    public int thumbImgId;

    public String thumbImgUrl;

}
