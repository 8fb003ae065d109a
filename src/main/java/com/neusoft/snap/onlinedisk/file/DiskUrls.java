/*
 * Holds the online disk endpoint URLs as static strings, each built by appending an endpoint name
 * to one of two base URLs from ApiUrls: getPfileUrl for the plain fields and getStaticUrl for the
 * Alt fields. The concatenation runs once when the class is initialized, so a later change in what
 * ApiUrls returns is not reflected here unless a field is reassigned.
 */
package com.neusoft.snap.onlinedisk.file;

import com.neusoft.nmaf.im.avatar.ApiUrls;

/**
 * 存放网盘的url地址
 */
public class DiskUrls {
    //获取文件列表
    public static String filelistUrl = ApiUrls.getPfileUrl() + "filelist";
    /**
     * Same endpoint name as filelistUrl, built on the static base instead of the pfile base.
     */
    public static String filelistAltUrl = ApiUrls.getStaticUrl() + "filelist";


    //修改文件名称
    public static String renameUrl = ApiUrls.getPfileUrl() + "rename";
    //修档文件夹名称
    public static String renameDirUrl = ApiUrls.getPfileUrl() + "renamedir";
    //api修改文件（文件夹）名称的url
    public static String renameAltUrl = ApiUrls.getStaticUrl() + "rename";
    //api修改文件（文件夹）名称的url
    public static String renameDirAltUrl = ApiUrls.getStaticUrl() + "renamedir";


    //删除文件夹
    public static  String deleteDirUrl = ApiUrls.getPfileUrl() + "mdeletedir";
    //删除文件
    public static  String deleteUrl = ApiUrls.getPfileUrl() + "mdelete";
    //api删除文件夹的url
    public static  String deleteDirAltUrl = ApiUrls.getStaticUrl() + "mdeletedir";
    //api删除文件的url
    public static  String deleteAltUrl = ApiUrls.getStaticUrl() + "mdelete";


    //移动文件夹
    public static String moveDirUrl = ApiUrls.getPfileUrl() + "mmovedir";
    //移动文件
    public static String moveUrl = ApiUrls.getPfileUrl() + "mmove";
    //api移动文件夹的url
    public static String moveDirAltUrl = ApiUrls.getStaticUrl() + "mmovedir";
    //api移动文件的url
    public static String moveAltUrl = ApiUrls.getStaticUrl() + "mmove";


    //下载文件
    public static String downloadUrl = ApiUrls.getPfileUrl() + "download";
    //api下载文件
    public static String downloadAltUrl = ApiUrls.getStaticUrl() + "download";


    //搜索文件和文件夹
    public static String searchUrl = ApiUrls.getPfileUrl() + "search";
    /**
     * Same endpoint name as searchUrl on the static base; batch upload has only a pfile variant
     * and fileInfo only a static one.
     */
    public static String searchAltUrl = ApiUrls.getStaticUrl() + "search";


    //批量上传文件
    public static String batchUploadUrl = ApiUrls.getPfileUrl() + "uploadfile/batch";

    //获取个人云文档空间的基本信息
    public static String fileInfoAltUrl = ApiUrls.getStaticUrl() + "fileInfo";
}
