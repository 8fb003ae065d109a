/*
 * Drives the pingan project screens end to end against the stub server. Each test logs in through
 * the shared base class and opens the project list, then taps and types by view id or shown text
 * and checks both the screen and the stub's store in server.pingan.projects. The first test
 * filters the list by launcher, edits an overdue stage so that a reason is demanded, ends that
 * stage and deletes the project. The second builds a project through its validation toasts, then
 * checks which user may end it. The private helpers wrap the date, person and stage popups in the
 * order the create form needs them.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.neusoft.snap.pingan.activity.CreateProjectActivity;
import com.neusoft.snap.pingan.activity.ModifyProjectActivity;
import com.neusoft.snap.pingan.activity.ProjectActivity;
import com.neusoft.snap.pingan.activity.ProjectListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The pingan project jobs, through the app's screens, against the stub server. */
public class ProjectJobTest extends PinganScreensBase {

    @Test
    public void projectsByStateDetailProgressAndDelete() throws Exception {
        logInAndOpen("zhangsan", "zs123456", ProjectListActivity.class);
        assertTrue(screens.find("民乐进社区") != null);
        // The launched-by-me filter must hide 民乐进社区, which the unfiltered list showed just above.
        assertTrue(screens.tap("project_list_launch"));
        screens.settle(1000);
        assertTrue("only the projects zhangsan launched", screens.find("民乐进社区") == null);

        assertTrue(screens.tap("春季书画展"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof ProjectActivity);
        assertEquals("李四;", text("pingan_activity_project_players"));
        assertEquals("王五;", text("pingan_activity_project_report_persion"));
        assertTrue(screens.tap("pingan_act_project_right_lin"));
        assertTrue(screens.top() instanceof ModifyProjectActivity);
        assertTrue(screens.find("延期原因") != null);
        // A save with progress but no reason is refused with the empty-reason toast, because this
        // stage is past its date, and the editor stays open.
        screens.type("pingan_activity_modify_project_progress", "已收到100幅");
        screens.tap("pingan_head_txt_right");
        assertEquals("the stage is past its date", "延迟原因不能为空", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_activity_modify_project_reason", "作者交稿晚");
        screens.tap("pingan_head_txt_right");
        screens.settle(1500);
        // A successful save returns to the list, not to the project, so the project is reopened to
        // see its new state and reason.
        assertTrue(screens.top() instanceof ProjectListActivity);
        assertTrue(screens.tap("春季书画展"));
        screens.settle(1500);
        assertEquals("延期", text("pingan_item_project_type"));
        assertEquals("张三 : 作者交稿晚", text("pingan_item_project_reason"));
        assertTrue(screens.tap("pingan_act_project_right_lin"));
        // The stage-end switch plus a save advances the project, and the stub checks below expect
        // currentStep 2.
        screens.tap("pingan_activity_modify_project_stage_end_switch");
        screens.tap("pingan_head_txt_right");
        screens.settle(1500);
        // tapWhenShown is used because the refreshed list may not yet show the row when the save
        // returns.
        assertTrue(AppSession.tapWhenShown(screens, "春季书画展"));
        screens.settle(1500);
        assertTrue("the first stage done, the second current", screens.find("完成") != null && screens.find("正在进行") != null);
        screens.back();
        // get(0) is taken to be 春季书画展, so this check rests on the order of the stub's seeded
        // projects.
        JsonObject project = server.pingan.projects.get(0).getAsJsonObject();
        assertEquals(2, project.get("currentStep").getAsInt());
        JsonObject stage = project.getAsJsonArray("stages").get(0).getAsJsonObject();
        assertEquals("已收到100幅", stage.get("progress").getAsString());
        assertEquals("作者交稿晚", stage.get("delayReason").getAsString());

        // Counting before the delete lets the check hold however many projects the stub started
        // with.
        int before = server.pingan.projects.size();
        // The first delete icon found in the rows is the one tapped, and the last assert shows
        // that it removed 春季书画展.
        assertTrue(screens.tap("pingan_item_project_list_delete_lin"));
        assertTrue(screens.tap("pop_delete_project_ok"));
        screens.settle(1000);
        assertEquals("删除项目成功", ShadowToast.getTextOfLatestToast());
        assertEquals(before - 1, server.pingan.projects.size());
        assertTrue(screens.find("春季书画展") == null);
    }

    @Test
    public void newProjectNeedsANameAndDatesThenIsCreatedWithStagesAndPeople() throws Exception {
        logInAndOpen("lisi", "ls123456", ProjectListActivity.class);
        assertTrue(screens.tap("pingan_head_right_lin"));
        assertTrue(screens.top() instanceof CreateProjectActivity);
        // The checks run in a fixed order, first the name and then the start time, so each toast
        // is checked after filling only the fields before it.
        screens.tap("pingan_head_txt_right");
        assertEquals("项目名称不能为空", ShadowToast.getTextOfLatestToast());
        screens.type("pingan_activity_create_project_project_name", "诗词大会");
        screens.tap("pingan_head_txt_right");
        assertEquals("开始时间不能为空", ShadowToast.getTextOfLatestToast());

        pickDate("pingan_activity_create_invite_start_time_lin", "2037-01-10");
        pickDate("pingan_activity_create_invite_end_time_lin", "2037-03-31");
        // The popup writes the picked date back to the form's start-time text in the same form.
        assertEquals("2037-01-10", text("pingan_activity_create_project_start_time"));
        pickPerson("pingan_activity_create_project_players_lin", "张三");
        pickPerson("pingan_activity_create_project_report_person_lin", "王五");
        addStage("征稿", "2037-01-31");
        assertTrue("the stage's delete icon", screens.find("删除") != null);
        // With a single stage the save is refused with a toast that mentions stages, and the
        // second stage added below lets it through.
        screens.tap("pingan_head_txt_right");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("阶段"));
        addStage("评审", "2037-02-28");
        screens.tap("pingan_head_txt_right");
        screens.settle(1500);
        assertTrue(screens.top() instanceof ProjectListActivity);
        // The created project is read as the last entry of the stub's list, so creation is
        // expected to append.
        JsonObject project = server.pingan.projects.get(server.pingan.projects.size() - 1).getAsJsonObject();
        assertEquals("诗词大会", project.get("projectName").getAsString());
        assertEquals("2037-03-31", project.get("endDate").getAsString());
        assertEquals(2, project.getAsJsonArray("stages").size());
        assertTrue(screens.find("诗词大会") != null);

        // the launcher may end it; a stage on time asks no reason
        editStage("诗词大会");
        assertTrue(screens.find("结束项目") != null && screens.find("pingan_activity_modify_project_end_switch") != null);
        assertTrue(screens.find("阶段完成") != null);
        // No reason field appears for a stage still within its date, unlike the overdue stage in
        // the other test.
        assertEquals(null, screens.find("pingan_activity_modify_project_reason"));
        // a reporter who did not launch it may not
        logInAndOpen("wangwu", "ww123456", ProjectListActivity.class);
        // wangwu was picked as the report person above, so he reaches the editor but gets no end
        // switch.
        editStage("诗词大会");
        assertEquals(null, screens.find("pingan_activity_modify_project_end_switch"));
    }

    /** Opens the project from the list and its current stage's editor. */
    private void editStage(String project) throws Exception {
        assertTrue(AppSession.tapWhenShown(screens, project));
        // The project screen loads its info after opening, so the edit row is polled for up to 5 s
        // before it is tapped.
        AppSession.until(screens, "the project's info within 5 s", 5000, () -> screens.find("pingan_act_project_right_lin") != null);
        assertTrue(screens.tap("pingan_act_project_right_lin"));
        assertTrue(screens.top() instanceof ModifyProjectActivity);
    }

    /** Opens the date popup from the row, sets its picker and saves it. */
    private void pickDate(String row, String date) throws Exception {
        assertTrue(screens.tap(row));
        // The date is typed into the popup's picker as text, and 确定 saves it to the row.
        assertTrue(screens.type("pop_date_select_date", date));
        assertTrue(screens.tap("确定"));
    }

    /** Picks one contact through the person screen's add tile. */
    private void pickPerson(String row, String name) throws Exception {
        assertTrue(screens.tap(row));
        // img_icon is the add tile on the person screen, and it opens the contact picker.
        assertTrue(screens.tap("img_icon"));
        assertTrue(screens.tap(name));
        // 确定(1) confirms a single selected contact on the picker, then 确定 saves it on the person
        // screen.
        assertTrue(screens.tap("确定(1)"));
        assertTrue(screens.tap("确定"));
    }

    /**
     * Fills the add-stage form with a name, a date through the same popup as pickDate, an aim made
     * of the name plus 完成 (征稿 gives 征稿完成) and progress 未开始, then saves back to the create screen.
     */
    private void addStage(String name, String date) throws Exception {
        assertTrue(screens.tap("pingan_activity_create_project_add_stage"));
        screens.type("pingan_activity_add_stage_name", name);
        pickDate("pingan_activity_add_stage_date", date);
        screens.type("pingan_activity_add_stage_aim", name + "完成");
        screens.type("pingan_activity_add_stage_progress", "未开始");
        assertTrue(screens.tap("保存"));
    }
}
