/*
 * Drives the app's online-disk screens under Robolectric against an in-process stub server, then
 * checks what the screens show and what the server's disk spaces and cloud files hold afterwards.
 * Each test logs in through AppSession and either reaches the disk list through the "mine" tab
 * (openDisk) or starts a disk activity directly with its intent extras. It then taps, types and
 * pulls through the Screens driver. Results are read from the list adapter (rows), on-screen texts
 * (count, text), the latest toast or the stub's data (stored, uid). start() rebuilds the server's
 * spaces before each test, so quotas lowered or files added by one test do not reach the next.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.snap.activities.onlinedisk.GroupFileActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskSelectCallback;
import com.neusoft.snap.activities.onlinedisk.ShareFolderActivity;
import com.neusoft.snap.onlinedisk.detail.FileDetailActivity;
import com.neusoft.snap.onlinedisk.detail.NetFileDetailActivity;
import com.neusoft.snap.onlinedisk.file.DiskHelper;
import com.neusoft.snap.vo.FileVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.Disk;
import stub.StubServer;

/** The online disk's jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DiskJobTest {

    /**
     * Comes from StubServer.get() in start(); its disk spaces are reset there before each test.
     */
    private StubServer server;
    private AndroidHost host;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        // Wraps the Robolectric application so tests can switch device states through host.device,
        // such as slow, online, screen-off and unlock.
        host = new AndroidHost(RuntimeEnvironment.getApplication());
        // The Screens driver returned here finds views by id or text, taps, types, holds and
        // settles (waits) for the rest of each test.
        screens = AppSession.open(host);
        // each test starts from the seeded disks
        server.disk.spaces.clear();
        // The spaces of a newly built Disk are copied into the existing map rather than replacing
        // it, so the same map object stays in place and only its contents start over.
        server.disk.spaces.putAll(new Disk(server.cloud).spaces);
    }

    @Test
    public void personalDiskListsSearchesSortsRefreshesAndOpensAFolder() throws Exception {
        openDisk("zhangsan", "zs123456");
        assertTrue(screens.top() instanceof OnlineDiskActivity);
        String title = ((TextView) screens.find("title")).getText().toString();
        // The title carries the used bytes and the fixed 1.0G limit, for example 网盘(2048b/1.0G);
        // the pattern accepts any byte count, so the seeded files' exact sizes do not matter here.
        assertTrue(title, title.matches("网盘\\(\\d+b/1\\.0G\\)"));
        // Folders come before files; the two files swap places after the sort button below, which
        // shows that the default order and the oldest-first order differ for them.
        assertEquals("[工作, 照片, 会议纪要.doc, 年度总结.txt]", rows().toString());

        screens.tap("iv_file_sort");
        assertEquals("oldest first", "[工作, 照片, 年度总结.txt, 会议纪要.doc]", rows().toString());

        screens.type("onlineDiskSearchEdt", "方案");
        // The search runs only after the text has settled, hence the wait; its one hit, 展览方案.pdf,
        // lives inside 工作, as the last step of this test shows, so the search reaches beyond the
        // level shown.
        screens.settle(1000);
        assertEquals("[展览方案.pdf]", rows().toString());
        screens.type("onlineDiskSearchEdt", "");
        // Clearing the field and settling brings back the full root list before the refresh check.
        screens.settle(500);

        // This folder is added on the server only, not through the app, so the list can show it
        // only after the pull-to-refresh below fetches the list again.
        Disk.Folder added = new Disk.Folder();
        added.id = "d9";
        added.name = "新建";
        server.disk.space("zhangsan").dirs.add(added);
        pull((ListView) screens.find("mListView"));
        screens.settle(1000);
        assertTrue(rows().contains("新建"));
        server.disk.space("zhangsan").dirs.remove(added);

        assertTrue(screens.tap("工作"));
        assertEquals("[展览方案.pdf]", rows().toString());
        // A title may carry a bracketed suffix, as the root's does with its usage, so everything
        // from the first "(" on is cut before comparing.
        assertEquals("工作", ((TextView) screens.find("title")).getText().toString().replaceAll("\\(.*", ""));
    }

    @Test
    public void uploadALocalFileWithinTheQuotaAndTheSizeCap() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        RandomAccessFile big = new RandomAccessFile(new File(root, "录像.mp4"), "rw");
        // setLength makes a sparse file one byte over OnlineDiskUtils.maxFileSize without writing
        // its contents, enough to trip the size cap.
        big.setLength(OnlineDiskUtils.maxFileSize + 1);
        big.close();
        openDisk("zhangsan", "zs123456");

        // the device's Download and Pictures folders are under the storage root the browser starts at
        chooseLocalFile("Download", "章程.pdf");
        assertEquals("文件上传保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(rows().contains("章程.pdf"));
        Disk.Space space = server.disk.space("zhangsan");
        // The content is read back from the cloud file store under the uid that the space lists
        // for the name, which shows that the uploaded bytes arrived unchanged.
        assertEquals("federation rules", new String(server.cloud.files.get(uid(space, "章程.pdf")).bytes, "UTF-8"));

        // The oversized file sits at the storage root, where the browser starts, so a single tap
        // reaches it.
        chooseLocalFile("录像.mp4");
        assertEquals("文件大小超出限制，无法上传", ShadowToast.getTextOfLatestToast());

        long limit = space.sizeLimit;
        // Only 4 bytes of quota are left, which is less than red.jpg, so that upload is refused;
        // the pull-to-refresh before the choice makes the app read the list and space again after
        // the change.
        space.sizeLimit = space.used() + 4;
        pull((ListView) screens.find("mListView"));
        screens.settle(1000);
        chooseLocalFile("Pictures", "red.jpg");
        assertEquals("网盘空间不足", ShadowToast.getTextOfLatestToast());
        // Put back for the rest of the run; start() would also rebuild it for the next test.
        space.sizeLimit = limit;
    }

    @Test
    public void queuedPictureUploadsStayInTheDbAndAreRetriedOrDeleted() throws Exception {
        Disk.Space space = server.disk.space("zhangsan");
        long limit = space.sizeLimit;
        // With the quota equal to current use, any picture upload is over the limit, so both
        // picked pictures fail and stay listed with 超出网盘限制.
        space.sizeLimit = space.used();
        openDisk("zhangsan", "zs123456");

        // right_layout opens the upload menu and pan_upload_pic the picture picker; the picker's
        // button counts the picked pictures against a limit of 9, as in 完成(2/9).
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("pan_upload_pic"));
        screens.settle(1000);
        // tapWhenShown waits for the album to load its pictures before the first tap.
        assertTrue(AppSession.tapWhenShown(screens, "red.jpg"));
        assertTrue(screens.tap("green.jpg"));
        assertTrue(screens.tap("完成(2/9)"));
        screens.settle(3000);
        assertEquals("both refused by the quota", 2, count("超出网盘限制"));

        screens.tap("left_layout");
        // Leaving the disk and entering again makes the list reload, so the two failed rows shown
        // after this come from the app's stored upload queue, not from the screen that was left.
        assertTrue(screens.tap("more_file_layout"));
        screens.settle(1500);
        assertEquals("kept in the DB", 2, count("超出网盘限制"));
        // 删除 acts on the first failed row only, which leaves one.
        assertTrue(screens.tap("删除"));
        assertEquals(1, count("超出网盘限制"));

        space.sizeLimit = limit;
        // With the quota restored, 重试 resends the remaining picture; afterwards exactly one of
        // red.jpg and green.jpg is listed, the other having been deleted.
        assertTrue(screens.tap("重试"));
        screens.settle(3000);
        assertEquals(0, count("超出网盘限制"));
        assertEquals(1, count("red.jpg") + count("green.jpg"));

        // on a slow network 取消 stops the upload before the server has it all; 重试 sends it once
        assertTrue(host.device("slow"));
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("pan_upload_pic"));
        assertTrue(screens.tap("blue.jpg"));
        assertTrue(screens.tap("完成(1/9)"));
        // Waits up to 20 s, on the slow network, until some bytes have gone, so the cancel hits an
        // upload that is in progress, neither not started nor finished.
        AppSession.until(screens, "blue.jpg sent", 20000, () -> ((ProgressBar) screens.find("progressbar_file_upload")).getProgress() > 0);
        assertTrue("still uploading", screens.tap("tv_upload_cancle"));
        // Going back online before the checks lets the retry below run at normal speed.
        assertTrue(host.device("online"));
        assertNotNull(screens.find("tv_re_upload"));
        assertEquals(0, stored(space, "blue.jpg"));
        assertTrue(screens.tap("tv_re_upload"));
        // Done when the list shows the picture once and its retry control has gone; stored() then
        // shows that the server holds one copy, not two.
        AppSession.until(screens, "blue.jpg listed", 10000, () -> count("blue.jpg") == 1 && screens.find("tv_re_upload") == null);
        assertEquals(1, stored(space, "blue.jpg"));
    }

    /** How many files of the space have this name. */
    private static int stored(Disk.Space space, String name) {
        int count = 0;
        for (Disk.Item item : space.files) {
            // Duplicates count separately, so a cancelled attempt left on the server beside the
            // retried one would give 2.
            count += name.equals(item.name) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void createRenameMoveAndDeleteFoldersAndFiles() throws Exception {
        openDisk("zhangsan", "zs123456");
        Disk.Space space = server.disk.space("zhangsan");

        assertTrue(screens.tap("iv_file_create"));
        screens.tap("完成");
        // An empty name only raises this toast and leaves the dialog open, so the name is typed
        // into the same field next.
        assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast());
        screens.type("foldername", "归档");
        confirm("完成");
        assertTrue(rows().contains("归档"));
        assertTrue(screens.tap("iv_file_create"));
        screens.type("foldername", "归档");
        confirm("完成");
        // A second folder with an existing name is refused with this toast while its dialog stays
        // open, which the back below closes.
        assertEquals("文件名相同", ShadowToast.getTextOfLatestToast());
        screens.back();

        tapInRow("年度总结.txt", "iv_filemore");
        assertTrue(screens.tap("重命名"));
        screens.type("foldername", "年度总结2026");
        // The extension is kept on rename: the typed 年度总结2026 shows as 年度总结2026.txt in the list
        // below.
        confirm("完成");
        tapInRow("照片", "iv_filemore");
        assertTrue(screens.tap("重命名"));
        screens.type("foldername", "相册");
        confirm("完成");
        // Folders stay ahead of files, and the new folder 归档 comes after the renamed 相册.
        assertEquals("[工作, 相册, 归档, 会议纪要.doc, 年度总结2026.txt]", rows().toString());

        tapInRow("工作", "iv_filemore");
        assertTrue(screens.tap("移动"));
        assertTrue(screens.tap("工作"));
        confirm("移动到此");
        // A folder cannot be moved into itself; the two backs leave the move screens and return to
        // the disk list.
        assertEquals("不能移动到自己或自己的子文件夹中", ShadowToast.getTextOfLatestToast());
        screens.back();
        screens.back();
        tapInRow("会议纪要.doc", "iv_filemore");
        assertTrue(screens.tap("移动"));
        assertTrue(screens.tap("工作"));
        assertTrue(screens.tap("移动到此"));
        // The move asks for confirmation before it runs, with this message.
        assertEquals("确定移动到当前文件夹吗？", text("tv_message"));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1500);
        assertEquals("移动成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[工作, 相册, 归档, 年度总结2026.txt]", rows().toString());

        // 多选 turns on multi-select, in which a tap on a row toggles it instead of opening it.
        assertTrue(screens.tap("多选"));
        screens.tap("相册");
        screens.tap("年度总结2026.txt");
        assertTrue(screens.tap("移动"));
        assertTrue(screens.tap("工作"));
        confirm("移动到此");
        assertTrue(screens.tap("多选"));
        screens.tap("归档");
        confirm("删除");
        // The second multi-select deletes 归档, so only 工作 is left at the root.
        assertEquals("[工作]", rows().toString());
        assertTrue(screens.tap("工作"));
        // The moved folder and file join 工作's own 展览方案.pdf, with folders still first.
        assertEquals("[相册, 会议纪要.doc, 展览方案.pdf, 年度总结2026.txt]", rows().toString());
    }

    @Test
    public void aFileWithoutAnExtensionIsRenamedWhole() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // The name has no dot, so a rename must offer the whole name, not a part before an
        // extension.
        Files.write(new File(root, "备忘").toPath(), "周五交稿".getBytes("UTF-8"));
        openDisk("zhangsan", "zs123456");
        chooseLocalFile("备忘");
        assertTrue(rows().contains("备忘"));

        tapInRow("备忘", "iv_filemore");
        assertTrue(screens.tap("重命名"));
        // The rename field is prefilled with the full name.
        assertEquals("备忘", text("foldername"));
        screens.type("foldername", "备忘录");
        confirm("完成");
        assertTrue(rows().toString(), rows().contains("备忘录"));
    }

    @Test
    public void aFolderAloneMovedFromMultiSelectClosesTheMoveScreens() throws Exception {
        openDisk("zhangsan", "zs123456");
        assertTrue(screens.tap("多选"));
        screens.tap("照片");
        assertTrue(screens.tap("移动"));
        assertTrue(screens.tap("工作"));
        // A folder alone is moved from multi-select; the wait below passes only once the move
        // screens have closed and the disk list is on top again.
        confirm("移动到此");
        AppSession.until(screens, "back on the disk within 10 s", 10000, () -> screens.top() instanceof OnlineDiskActivity);
        assertEquals("[工作, 会议纪要.doc, 年度总结.txt]", rows().toString());
        assertTrue(screens.tap("工作"));
        assertTrue(rows().toString(), rows().contains("照片"));
    }

    @Test
    public void fileDetailDownloadsWithCancelThenOpens() throws Exception {
        openDisk("zhangsan", "zs123456");
        assertTrue(screens.tap("年度总结.txt"));
        assertTrue(screens.top() instanceof FileDetailActivity);
        assertEquals("创建者：张三", text("file_detail_creator_tv"));
        // The download and cancel controls are layouts reached by id, so they are clicked directly
        // instead of through a text tap.
        screens.find("file_detail_download_layout").performClick();
        assertNotNull("the progress shows", screens.find("file_detail_progressbar"));
        // The cancel comes straight after the start, while the progress bar is still shown.
        screens.find("file_detail_cancel_download_layout").performClick();
        screens.settle(1500);
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());

        assertTrue(screens.tap("下载"));
        screens.settle(1500);
        assertEquals("文件下载成功", ShadowToast.getTextOfLatestToast());
        // The downloaded file is looked up in DiskHelper's directory for the id of the FileVO that
        // the detail screen was started with.
        FileVO file = (FileVO) screens.top().getIntent().getSerializableExtra("file");
        assertEquals("年度总结：展览十二场。", new String(Files.readAllBytes(
                new File(DiskHelper.getFileDir(file.getId()), "年度总结.txt").toPath()), "UTF-8"));
        screens.find("file_detail_open_layout").performClick();
        // Robolectric records the started intent instead of launching it, so opening can be
        // checked as an ACTION_VIEW with the text/plain type for a .txt file.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void aFileLargerThanTheFreeStorageIsNotDownloaded() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        RandomAccessFile local = new RandomAccessFile(new File(root, "画册.pdf"), "rw");
        local.setLength(6000);
        local.close();
        openDisk("zhangsan", "zs123456");
        // The 6000-byte sparse file is uploaded first, so the server holds a copy to download.
        chooseLocalFile("画册.pdf");
        // one 4096-byte block is left free on the device
        ShadowStatFs.registerStats(root, 1000000, 1, 1);
        // 6000 bytes is more than the single 4096-byte block left free, so the download is refused
        // with 存储空间不足.
        assertTrue(screens.tap("画册.pdf"));
        assertTrue(screens.tap("下载"));
        screens.settle(1500);
        assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
    }

    private String text(String id) {
        return ((TextView) screens.find(id)).getText().toString();
    }

    /**
     * Taps the action, then the confirm dialog's button, and waits 1.5 s for the server call and
     * the list refresh.
     */
    private void confirm(String button) throws Exception {
        assertTrue(screens.tap(button));
        assertTrue(screens.tap("btn_confirm"));
        screens.settle(1500);
    }

    private void dump(String label) {
        StringBuilder out = new StringBuilder();
        if (screens.dialog() != null) {
            screens.print(screens.dialog().getWindow().getDecorView(), "", out);
            out.append("----\n");
        }
        screens.print(screens.top().getWindow().getDecorView(), "", out);
        System.out.println("DUMP " + label + " " + screens.top().getClass().getSimpleName() + " toast=" + ShadowToast.getTextOfLatestToast() + "\n" + out);
    }

    /** Taps the view of this id in the list row that shows text. */
    private void tapInRow(String text, String id) throws Exception {
        View row = screens.find(text);
        // Climbs from the view that shows the text until its parent is an AdapterView; that
        // ancestor is the row, so the id lookup below stays in this row rather than matching the
        // same id in another.
        while (!(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        // The id is resolved by name at run time through getIdentifier in the app's own package.
        row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName())).performClick();
        screens.settle(1000);
    }

    /** How many visible texts on the screen read text. */
    private int count(String text) {
        StringBuilder out = new StringBuilder();
        screens.print(screens.top().getWindow().getDecorView(), "", out);
        // The printed view tree quotes each text, so splitting on the quoted, regex-escaped text
        // counts exact matches only; limit -1 keeps trailing empty pieces. For example, two rows
        // reading 超出网盘限制 give three pieces, so the count is 2. Only the top activity is printed,
        // not a dialog.
        return out.toString().split("\"" + java.util.regex.Pattern.quote(text) + "\"", -1).length - 1;
    }

    /**
     * Opens the upload menu and then the local file browser, taps each path part in turn (folders
     * first, then the file), and allows 2 s for the upload.
     */
    private void chooseLocalFile(String... path) throws Exception {
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("pan_upload_file"));
        for (String name : path) {
            assertTrue(screens.tap(name));
        }
        screens.settle(2000);
    }

    /**
     * Returns the uid of the first file in the space with this name, or null when there is none;
     * tests use null to mean not stored.
     */
    private static String uid(Disk.Space space, String name) {
        for (Disk.Item item : space.files) {
            if (item.name.equals(name)) {
                return item.uid;
            }
        }
        return null;
    }

    @Test
    public void aSharedFolderCardBrowsesOpensAndSavesToMyFilesWithinTheQuota() throws Exception {
        logIn("lisi", "ls123456");
        // the share picker lists the recent chats, which arrive after the login
        assertTrue(screens.tap("btn_conversation"));
        // the list the login brings can be lost when LoginActivity releases the database while the
        // socket thread writes it (the app's own race); the reconnect after an unlock brings it again
        assertTrue(host.device("screen-off"));
        // Waits until the stub shows that lisi has no open IM connection left after the screen
        // went off.
        AppSession.until(screens, "closed at screen off", 10000, () -> server.im.connections("lisi").isEmpty());
        assertTrue(host.device("unlock"));
        AppSession.until(screens, "lisi's recent chats within 10 s", 10000, () -> screens.find("张三") != null);
        screens.tap("btn_information");
        screens.tap("left_layout");
        assertTrue(screens.tap("more_file_layout"));
        screens.settle(1500);
        assertTrue(screens.tap("iv_filemore")); // the first row: the folder 资料
        assertTrue(screens.tap("分享"));
        AppSession.until(screens, "the picker lists 张三 within 10 s", 10000, () -> screens.find("张三") != null);
        assertTrue(screens.tap("张三"));
        // The share count is noted first, so the wait below can tell when a new share has arrived.
        int shares = server.disk.shares.size();
        assertTrue(screens.tap("btn_confirm")); // 共享给：张三
        AppSession.until(screens, "shared within 10 s", 10000, () -> server.disk.shares.size() > shares);
        // The newest share is the last one in the list, and it must name lisi's folder d3.
        Disk.Share shared = server.disk.shares.get(server.disk.shares.size() - 1);
        assertEquals("lisi d3", shared.owner + " " + shared.dirId);
        // Goes back screen by screen until the main tabs are on top, to reach the chat list.
        while (!(screens.top() instanceof com.neusoft.snap.activities.MainTabActivity)) {
            screens.back();
        }
        screens.tap("btn_conversation");
        assertTrue(screens.tap("张三"));
        screens.settle(1500);
        Disk.Space mine = server.disk.space("lisi");
        // 20 bytes of headroom is less than either file, so both saves below are refused with
        // 超出网盘限制.
        mine.sizeLimit = mine.used() + 20;
        assertTrue(screens.tap("资料")); // the folder card
        assertTrue(screens.top() instanceof ShareFolderActivity);
        assertEquals("[临帖, 书法作品目录.txt]", rows().toString());
        assertTrue(screens.tap("临帖"));
        assertEquals("[兰亭序.txt]", rows().toString());
        assertTrue(screens.tap("兰亭序.txt"));
        assertEquals("创建者：李四", text("file_detail_creator_tv"));
        assertTrue(screens.tap("保存到我的文件"));
        assertEquals("超出网盘限制", ShadowToast.getTextOfLatestToast());
        screens.back();
        screens.back();

        // 选择 turns on selection in the shared folder, so the file can be saved without opening it.
        assertTrue(screens.tap("选择"));
        screens.tap("书法作品目录.txt");
        assertTrue(screens.tap("保存到我的文件"));
        assertEquals("超出网盘限制", ShadowToast.getTextOfLatestToast());
        // 1000 bytes of headroom then fits 书法作品目录.txt, and the save reports one file.
        mine.sizeLimit = mine.used() + 1000;
        assertTrue(screens.tap("保存到我的文件"));
        assertEquals("转存成功1个文件!", ShadowToast.getTextOfLatestToast());
        assertNotNull(uid(mine, "书法作品目录.txt"));
    }

    @Test
    public void theDiskAsAPickerHandsTheChosenFileToTheCallerAndClosesItsScreens() throws Exception {
        logIn("zhangsan", "zs123456");
        final List<FileVO> chosen = new ArrayList<FileVO>();
        // The static callback receives the picked files and the disk activities opened for
        // picking; finishing those activities should leave the caller on top, which the last
        // assertion checks.
        OnlineDiskUtils.setCallback(new OnlineDiskSelectCallback() {
            @Override
            public void onSelect(List<FileVO> files, List<Activity> activities) {
                chosen.addAll(files);
                OnlineDiskUtils.finishActivities(activities);
            }
        });
        Activity caller = screens.top();
        // panSendMode makes the disk act as a picker; path id "0" with the name 我的文件 starts it at
        // the root, where 工作 is listed.
        caller.startActivity(new Intent(caller, OnlineDiskActivity.class).putExtra(OnlineDiskUtils.panSendMode, true)
                .putExtra(OnlineDiskUtils.currentPathId, "0").putExtra(OnlineDiskUtils.currentPathName, "我的文件"));
        screens.settle(1500);
        assertTrue(AppSession.tapWhenShown(screens, "工作"));
        // In picker mode a tap on a file hands it to the callback instead of opening its detail.
        assertTrue(screens.tap("展览方案.pdf"));
        screens.settle(1000);

        assertEquals(1, chosen.size());
        assertEquals("展览方案.pdf", chosen.get(0).getName());
        assertEquals(uid(server.disk.space("zhangsan"), "展览方案.pdf"), chosen.get(0).getUid());
        assertTrue("the disk screens are closed", screens.top() == caller);
    }

    @Test
    public void aChatPairsFilesUploadOpenAndOnlyOwnFilesAreManaged() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        Files.write(new File(root, "议程.txt").toPath(), "上午开幕".getBytes("UTF-8"));
        logIn("zhangsan", "zs123456");
        Activity chat = screens.top();
        // Opens the files shared between lisi and zhangsan; the stub keeps them in the space named
        // "lisi,zhangsan".
        chat.startActivity(new Intent(chat, GroupFileActivity.class).putExtra(OnlineDiskUtils.targetUserId, "lisi")
                .putExtra(OnlineDiskUtils.personalId, "zhangsan").putExtra(OnlineDiskUtils.msgType, "user")
                .putExtra(OnlineDiskUtils.currentPathId, "0").putExtra(OnlineDiskUtils.currentPathName, "共享文件"));
        screens.settle(1500);
        assertEquals("[合同.txt]", rows().toString());
        chooseLocalFile("议程.txt");
        assertEquals("文件上传保存成功", ShadowToast.getTextOfLatestToast());
        // Index 1 is the new upload, after the seeded 合同.txt at index 0.
        assertEquals("zhangsan", server.disk.space("lisi,zhangsan").files.get(1).creator);
        // 上传图片 asks the system's picture picker, which the device's album answers
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("pan_upload_pic"));
        assertTrue(screens.tap("blue.jpg"));
        AppSession.until(screens, "the picture uploaded within 10 s", 10000, () -> uid(server.disk.space("lisi,zhangsan"), "blue.jpg") != null);
        // on a slow network the title bar's 取消 stops an upload
        assertTrue(host.device("slow"));
        assertTrue(screens.tap("right_layout"));
        assertTrue(screens.tap("pan_upload_pic"));
        assertTrue(screens.tap("red.jpg"));
        // Waits up to 20 s on the slow network for the title bar's 取消 to appear while the picture
        // is on its way.
        AppSession.until(screens, "red.jpg on its way", 20000, () -> screens.find("取消") != null);
        assertTrue(screens.tap("取消"));
        assertTrue(host.device("online"));
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(server.disk.space("lisi,zhangsan"), "red.jpg"));

        assertTrue(screens.tap("合同.txt"));
        assertTrue(screens.tap("保存到我的文件"));
        assertEquals("已保存到我的文件", ShadowToast.getTextOfLatestToast());
        // Saving a chat file copies it into zhangsan's own space.
        assertNotNull(uid(server.disk.space("zhangsan"), "合同.txt"));
        screens.back();

        assertTrue(screens.tap("多选"));
        screens.tap("合同.txt");
        // lisi's file cannot be selected; a permission message is shown instead and confirmed
        // away.
        assertEquals("lisi's file", "你没有操作该文件的权限", text("tv_message"));
        screens.tap("btn_confirm");
        screens.tap("议程.txt");
        confirm("删除");
        // Only 議程.txt was deleted and red.jpg was cancelled, so the uploaded blue.jpg and lisi's
        // 合同.txt remain.
        assertEquals("[blue.jpg, 合同.txt]", rows().toString());
    }

    @Test
    public void aChatFileBubbleOpensItsDetailFromTheServerAndDownloads() throws Exception {
        logIn("zhangsan", "zs123456");
        Disk.Item contract = server.disk.space("lisi,zhangsan").files.get(0);
        // Starts the detail as a chat file bubble would, with the item's uid, id, size as text,
        // name, chat type and the two users.
        NetFileDetailActivity.start(screens.top(), contract.uid, contract.id, String.valueOf(contract.size),
                "合同.txt", "user", "zhangsan", "lisi");
        screens.settle(1500);
        assertTrue(screens.top() instanceof NetFileDetailActivity);
        assertEquals("最后修改时间：2026-06-01 12:00:00", text("file_detail_date_tv"));
        assertTrue(screens.tap("下载"));
        screens.settle(1500);
        assertEquals("文件下载成功", ShadowToast.getTextOfLatestToast());
        // The download lands in DiskHelper's directory for the item's id.
        assertEquals("合作合同草案", new String(Files.readAllBytes(
                new File(DiskHelper.getFileDir(contract.id), "合同.txt").toPath()), "UTF-8"));
    }

    /** Logs in from the main tabs and opens "mine", then the disk. */
    private void openDisk(String user, String password) throws Exception {
        logIn(user, password);
        screens.tap("btn_information");
        screens.tap("left_layout");
        assertTrue(screens.tap("more_file_layout"));
        // Gives the disk list 1.5 s to load before the test reads it.
        screens.settle(1500);
    }

    private void logIn(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
    }

    /** The names in the disk list, in order. */
    private List<String> rows() {
        // Reads the adapter rather than the visible child views, so rows scrolled off screen still
        // count; items that are not FileVO are left out.
        ListView list = (ListView) screens.find("mListView");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.neusoft.snap.vo.FileVO) {
                names.add(((com.neusoft.snap.vo.FileVO) item).getName());
            }
        }
        return names;
    }

    /** Drags the list down well past its header and lets go. */
    private static void pull(View view) {
        // One gesture with downTime t: down at y=10, twenty moves 10 ms apart that each add 30 px
        // (600*i/20), and up at y=610 at t+300; for example, move 10 is at y=310.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + 600 * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 610, 0));
    }
}
