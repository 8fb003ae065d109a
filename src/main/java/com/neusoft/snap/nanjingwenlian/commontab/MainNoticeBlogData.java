/*
 * Serializable blog entry holding its id, title, author and image URLs.
 */
package com.neusoft.snap.nanjingwenlian.commontab;

import java.io.Serializable;

public class MainNoticeBlogData implements Serializable {

    public String blogId;

    public String title;

    public String author;

    public String[] imageUrl;
}
