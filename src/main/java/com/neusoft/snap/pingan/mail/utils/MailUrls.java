/*
 * Holds the mail server's REST endpoint addresses and one check for its return codes. Each
 * endpoint string is built by appending a path to baseUrl, so callers use the ready-made fields
 * instead of joining paths themselves. isZero tells whether a returned status string equals the
 * success code "0".
 */
package com.neusoft.snap.pingan.mail.utils;

/**
 * @Description 邮件服务器接口类
 */
public class MailUrls {
    /**
     * The endpoint fields below are concatenated from this value once, during class
     * initialization, in declaration order. Reassigning baseUrl afterwards changes none of them,
     * so pointing at another server would mean reassigning each field too.
     */
    public static String baseUrl = "http://mailserver.example/mailclient/mail/";

    /** 邮件接口_1:验证(保存)邮箱 */
    public static String firstLoginMailboxUrl = baseUrl + "userconfig/rest/isFirstLoginMailbox";
    /** 邮件接口_2:保存用户设置 */
    public static String saveUserConfigUrl = baseUrl + "userconfig/rest/saveUserConfig";
    /** 邮件接口_3:获取邮件数量 */
    public static String mailNumUrl = baseUrl + "sender/rest/getMailNum";
    /** 邮件接口_4:接收邮件 */
    public static String receiveUrl = baseUrl + "receiver/rest/receive";
    /** 邮件接口_5:查询收件箱列表 */
    public static String receiverListUrl = baseUrl + "receiver/rest/getList";
    /** 邮件接口_6:查询收件箱邮件内容 */
    public static String receiverContentUrl = baseUrl + "receiver/rest/getContent";
    /** 邮件接口_7:获取草稿箱、发件箱列表 */
    public static String senderListUrl = baseUrl + "sender/rest/getList";
    /** 邮件接口_8:查询草稿箱、发件箱邮件内容 */
    public static String senderContentUrl = baseUrl + "sender/rest/getContent";
    /** 邮件接口_9:查询附件列表 */
    public static String attachmentListUrl = baseUrl + "attachment/rest/getMailAttachmentList";
    /** 邮件接口_10:发送邮件 */
    public static String sendMailUrl = baseUrl + "sender/rest/sendMail";
    /** 邮件接口_11:保存邮件草稿 */
    public static String saveDraftUrl = baseUrl + "sender/rest/saveMailDraft";
    /** 邮件接口_12:设置星标 */
    public static String setReceiveStarUrl = baseUrl + "receiver/rest/setReceiveStar";
    /** 邮件接口_13:删除收件箱邮件 */
    public static String deleteReceiveUrl = baseUrl + "receiver/rest/deleteReceive";
    /** 邮件接口_14:删除发件箱、草稿箱邮件 */
    public static String deleteSenderUrl = baseUrl + "sender/rest/delete";
    /** 邮件接口_15:删除收件箱邮件 */
    public static String deleteReceiverUrl = baseUrl + "receiver/rest/delete";
    /** 邮件接口_16:上传附件 */
    public static String uploadAttachmentUrl = baseUrl + "attachment/rest/upload";
    /** 邮件接口_17:下载附件 */
    public static String downloadAttachmentUrl = baseUrl + "attachment/rest/download";
    /** 邮件接口_18:上盘 */
    public static String uploadPanUrl = baseUrl + "attachment/rest/uploadPanUrl";
    /** 邮件接口_19:删除附件 */
    public static String deleteAttachmentUrl = baseUrl + "attachment/rest/deleteAttachment";
    /** 邮件接口_20:查询邮箱列表 */
    public static String mailUserListUrl = baseUrl + "receiver/rest/getMailUserList";
    /** 邮件接口_21:查询收件箱(模糊搜索) */
    public static String searchMailReceiveUrl = baseUrl + "receiver/rest/searchMailReceive";
    /** 邮件接口_22:mongodb到盘 */
    public static String attMongoToPanUrl = baseUrl + "attachment/rest/attMongoToPan";
    /** 邮件接口_23:修改用户设置 */
    public static String setUserConfigUrl = baseUrl + "userconfig/rest/setUserConfig";

    /** 如果返回值为0，则表示返回值正确 */
    public static String zeroValue = "0";

    /**
     * 判断返回值之用
     *
     * @param value 返回值
     * @return true：成功 false：失败
     */
    public static boolean isZero(String value) {
        // The comparison calls equals on the argument, so value must not be null or a
        // NullPointerException is thrown. For example "0" gives true, while "00" or " 0" give
        // false. Because zeroValue is a public non-final field, changing it changes what counts as
        // success here.
        return value.equals(zeroValue);
    }
}
