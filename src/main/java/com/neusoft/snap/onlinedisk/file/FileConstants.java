/*
 * Groups constants for the online disk: sort direction strings, integer API error codes with a
 * Chinese message for each code, and two comparators over FileVO upload times. errorMessages is
 * filled once in a static block and is looked up by code. The two comparators differ only in
 * direction when both entries have an upload time, ascending in one and descending in the other,
 * while entries without a time sort first in both.
 */
package com.neusoft.snap.onlinedisk.file;

import com.neusoft.snap.vo.FileVO;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FileConstants {

    /**
     * The int fields below name codes -4006 through -4017; codes -4001 to -4005 appear only in
     * errorMessages.
     */
    public static String sortAsc = "asc";
    public static String sortDesc = "desc";
    //父文件夹不在群组中 -4006
    public static int parentNotInGroupCode = -4006;
    //不能移动到自己 -4007
    public static int moveIntoSelfCode = -4007;
    //文件名相同 -4008
    public static int sameNameCode = -4008;
    //没有权限 -4009
    public static int noPermissionCode = -4009;
    //每次只能传一个文件 -4010
    public static int singleUploadCode = -4010;
    //其他错误 -4011
    public static int otherErrorCode = -4011;
    //文件服务器错误 -4012
    public static int fileServerErrorCode = -4012;
    //获取文件页数错误
    public static int pageCountErrorCode = -4013;
    //文件夹已经存在了
    public static int folderExistsCode = -4014;
    //文件不存在了
    public static int fileNotExistCode = -4015;
    //文件已经存在了
    public static int fileExistsCode = -4016;
    //超出网盘限制
    public static int overQuotaCode = -4017;

    /**
     * 存放接口错误码的错误信息
     */
    public static final Map<Integer, String> errorMessages = new HashMap<>();
    static {
        // Keys are the negative codes boxed as Integer; looking up a code not listed here, such as
        // -4018, gives null from the HashMap.
        errorMessages.put(-4001, "文件名错误包含非法字符");
        errorMessages.put(-4002, "access_token错误");
        errorMessages.put(-4003, "用户不在组中");
        errorMessages.put(-4004, "文件夹不存在");
        errorMessages.put(-4005, "父文件夹不存在");
        errorMessages.put(-4006, "父文件夹不在组中");
        errorMessages.put(-4007, "不能移动到自己或自己的子文件夹中");
        errorMessages.put(-4008, "文件名相同");
        errorMessages.put(-4009, "没有权限");
        errorMessages.put(-4010, "每次只能传一个文件");
        errorMessages.put(-4011, "其他错误");
        errorMessages.put(-4012, "文件服务器错误");
        errorMessages.put(-4013, "获取文件页数错误");
        errorMessages.put(-4014, "文件夹已经存在");
        errorMessages.put(-4015, "文件不存在");
        errorMessages.put(-4016, "文件已经存在");
        errorMessages.put(-4017, "超出网盘限制");
    }

    public static final class NewestFirstComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            // Both arguments are cast to FileVO, so sorting a collection that holds any other type
            // throws ClassCastException.
            return compareUploadTime((FileVO) object1, (FileVO) object2);
        }

        /**
         * Despite the name, earlier upload times come first (the ascending order). Entries without
         * a time (folders) come first and compare equal to each other.
         */
        public int compareUploadTime(FileVO file1, FileVO file2) {
            // The uploadTime values' own compareTo is used only when both are present.
            if (file2.getUploadTime() != null && file1.getUploadTime() != null) {
                return file1.getUploadTime().compareTo(file2.getUploadTime());
            } else {
                // File1 missing and file2 present gives 0 - 1 = -1, putting file1 first, while
                // both missing gives 1 - 1 = 0.
                return (file2.getUploadTime() == null ? 1 : 0) - (file1.getUploadTime() == null ? 1 : 0);
            }
        }
    }

    /**
     * Shares the null handling of NewestFirstComparator but reverses the order of entries that
     * both have a time.
     */
    public static final class NewestFirstNullSafeComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            // As in the other comparator, both arguments are cast to FileVO, so non-FileVO
            // elements throw ClassCastException.
            return compareUploadTimeNullSafe((FileVO) object1, (FileVO) object2);
        }

        public int compareUploadTimeNullSafe(FileVO file1, FileVO file2) {
            // With both times present the result is file2 compared with file1, so later upload
            // times come first. Entries without a time (folders) come first.
            if (file2.getUploadTime() != null && file1.getUploadTime() != null) {
                return (file2.getUploadTime().compareTo(file1.getUploadTime()));
            } else {
                // File1 present and file2 missing gives 1 - 0 = 1, so file2 sorts first.
                return (file2.getUploadTime() == null ? 1 : 0) - (file1.getUploadTime() == null ? 1 : 0);
            }
        }
    }
}
