/*
 * Edits one stage of a project and posts the changes to the server. initViews fills the form from
 * intent extras and decides whether a delay reason is required, recording that in isDelay. The
 * save button checks text lengths and that reason before submitUpdate sends the request. Two
 * switches, read through isOpen(), choose whether the whole project is ended and whether the
 * current stage is finished, and submitUpdate turns them into status codes. On a zero response
 * code the activity returns RESULT_OK with a toast message for the caller and finishes.
 */
package com.neusoft.snap.pingan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:编辑项目页面
 */
public class ModifyProjectActivity extends NmafFragmentActivity {

    /**
     * Built once per instance from CommonUtils.sessionKey as it stands when the activity is
     * constructed.
     */
    String updateUrl = CommonUtils.sessionKey + "mobile/project/update";
    private SnapSwitchButton endSwitch,stageEndSwitch;
    private TextView endText,stageEndText,dateText,stageText;
    private EditText reasonEdit,aimEdit,progressEdit;
    private String projectId;  //点击项目行获取的id
    private String currentStep;  //当前阶段步骤
    /**
     * Set in initViews when a delay reason is required; the save button then insists on a
     * non-empty reason under 500 characters.
     */
    private boolean isDelay = false; //判断是否延期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_modify_project);
        initViews();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.pingan_head_txt_tittle)).setText("编辑项目");
        findViewById(R.id.pingan_head_txt_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        stageText = (TextView)findViewById(R.id.pingan_activity_modify_project_stage);
        endText = (TextView)findViewById(R.id.pingan_activity_modify_project_end_txt);
        endSwitch = (SnapSwitchButton)findViewById(R.id.pingan_activity_modify_project_end_switch);
        stageEndText = (TextView)findViewById(R.id.pingan_activity_modify_project_stage_end_txt);
        stageEndSwitch = (SnapSwitchButton)findViewById(R.id.pingan_activity_modify_project_stage_end_switch);
        stageText = (TextView)findViewById(R.id.pingan_activity_modify_project_stage);
        reasonEdit = (EditText)findViewById(R.id.pingan_activity_modify_project_reason);
        aimEdit = (EditText)findViewById(R.id.pingan_activity_modify_project_aim);
        progressEdit = (EditText)findViewById(R.id.pingan_activity_modify_project_progress);
        dateText = (TextView)findViewById(R.id.pingan_activity_modify_project_date);
        Intent intent = getIntent();
        currentStep = intent.getStringExtra("step");
        // The end-project row is shown only when launch is 0; a missing extra defaults to 1 and
        // keeps the row hidden.
        int launch = intent.getIntExtra("launch",1);
        if(launch == 0){
            findViewById(R.id.pingan_activity_modify_project_end_lin).setVisibility(View.VISIBLE);
            findViewById(R.id.pingan_activity_modify_project_end_view).setVisibility(View.VISIBLE);
        }
        stageText.setText(intent.getStringExtra("name"));
        dateText.setText(intent.getStringExtra("date"));
        projectId = intent.getStringExtra("id");
        String date = intent.getStringExtra("date");
        Log.e("目标进度",intent.getStringExtra("aim")+"      "+intent.getStringExtra("progress"));
        // The aim and progress extras must be present: getStringExtra returns null for a missing
        // extra, and calling toString() on null throws.
        aimEdit.setText(intent.getStringExtra("aim").toString());
        progressEdit.setText(intent.getStringExtra("progress").toString());
        // isDelayMan defaults to 1 when absent, so a stored reason is offered for editing only
        // when the caller passes 0 explicitly.
        int isDelayMan = intent.getIntExtra("isDelayMan",1);
        String reason = intent.getStringExtra("reason");
        Log.e("获取的delay信息","isDelayMan:"+isDelayMan+"  reason:"+reason+"原因");
        // isDelayed returns false once the expected date has passed, so this branch means no
        // reason is on record and the stage is overdue, which makes a reason mandatory; reason
        // must not be null here.
        if(reason.length() == 0 && !isDelayed(date)){
            Log.e("是否延期",""+(!isDelayed(date)));
            isDelay = true;
            findViewById(R.id.pingan_activity_modify_project_reason_lin).setVisibility(View.VISIBLE);
            reasonEdit.setVisibility(View.VISIBLE);
        }
        // A reason already on record is prefilled for editing when isDelayMan is 0, and it remains
        // mandatory.
        if(reason.length() > 0 && isDelayMan == 0){
            isDelay = true;
            findViewById(R.id.pingan_activity_modify_project_reason_lin).setVisibility(View.VISIBLE);
            reasonEdit.setVisibility(View.VISIBLE);
            reasonEdit.setText(reason);
        }
        // date must be non-null here and in isDelayed, which splits it.
        Log.e("项目阶段的预计时间",date);
        // Both switches start closed; each click listener flips its switch and writes 是 or 否 into
        // the matching label.
        endSwitch.showClosed();
        stageEndSwitch.showClosed();
        endSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(endSwitch.isOpen()){
                    endSwitch.setSwitchOpen(false);
                    endText.setText("否");
                }else{
                    Log.e("结束项目", "关闭情况下打开");
                    endSwitch.setSwitchOpen(true);
                    endText.setText("是");
                }
            }
        });
        stageEndSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(stageEndSwitch.isOpen()){
                    stageEndSwitch.setSwitchOpen(false);
                    stageEndText.setText("否");
                }else{
                    stageEndText.setText("是");
                    stageEndSwitch.setSwitchOpen(true);
                }
            }
        });
        // Save checks run in order: target under 250 characters, then progress under 250, then the
        // delay reason when isDelay is set. The first failure shows its toast and stops. Lengths
        // are measured after trimming, so surrounding spaces don't count.
        findViewById(R.id.pingan_head_txt_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(aimEdit.getText().toString().trim().length() < 250){
                    if(progressEdit.getText().toString().trim().length() < 250){
                        if(isDelay){
                            Log.e("延期","isDelay:"+isDelay);
                            // The reason must be non-empty after trimming and shorter than 500
                            // characters; e.g. a reason of only spaces trims to length 0 and is
                            // rejected.
                            if(reasonEdit.getText().toString().trim().length() > 0 ){
                                if(reasonEdit.getText().toString().trim().length() < 500){
                                    Log.e("延期","Reason:"+reasonEdit.getText().toString());
                                    submitUpdate();
                                }else{
                                    Toast.makeText(getApplicationContext(), "延迟原因长度超过500,请重新登录", Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getApplicationContext(), "延迟原因不能为空", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Log.e("没有延期","isDelay:"+isDelay);
                            submitUpdate();
                        }
                    }else{
                        Toast.makeText(getApplicationContext(), "阶段进度不能超过250个字", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "阶段目标不能超过250个字", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //预计日期(yyyy-MM-dd)早于今天时返回false
    private boolean isDelayed(String date){
        // Compares year, then month, then day as integers from the dash-separated parts of date
        // and today, and the first field that differs decides. For example, expected month 5 and
        // today's month 6 in the same year gives false without looking at the day, while equal
        // dates give true. Both strings need three integer parts, or the array access or parseInt
        // throws.
        boolean delay = true;
        String[] date1 = date.split("-");
        String today = CommonUtils.getTodayDate();
        String[] date2 = today.split("-");
        if(Integer.parseInt(date2[0]) > Integer.parseInt(date1[0])) {  //今年大于预计结束年份
            delay = false; //延期
        }else if(Integer.parseInt(date2[0]) == Integer.parseInt(date1[0])) {  //今年等于结束年份
            if(Integer.parseInt(date2[1]) > Integer.parseInt(date1[1])) {    //今月 大于 结束月份
                delay = false; //延期
            }else if(Integer.parseInt(date2[1]) == Integer.parseInt(date1[1])){   //今月 等于 结束月份
                if(Integer.parseInt(date2[2]) > Integer.parseInt(date1[2])){   //今日 大于 结束日期
                    delay = false; //延期
                }
            }
        }
        return delay;
    }

    /**
     * Sends proId and currentStep from the intent along with the form fields. With the end switch
     * closed, the project status is 1 and the reason text is sent untrimmed; with it open, the
     * status is 3 and the reason is sent empty. stageFinish is 1 or 0 from the stage switch, and
     * target and progress are trimmed.
     */
    private void submitUpdate() {
        RequestParams params = new RequestParams();
        params.put("proId",projectId);
        params.put("currentStep",currentStep);
        if(!endSwitch.isOpen()){
            params.put("projectStatus",1);
            params.put("delayReason",reasonEdit.getText().toString());
        }else{
            params.put("projectStatus",3);
            params.put("delayReason","");
        }
        if(stageEndSwitch.isOpen()){
            params.put("stageFinish",1);
        }else{
            params.put("stageFinish",0);
        }
        params.put("target",aimEdit.getText().toString().trim());
        params.put("progress",progressEdit.getText().toString().trim());
        Log.e("修改项目",updateUrl+"  原因："+reasonEdit.getText().toString());
        ApiClient.getClient().request(updateUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                Log.e("数据返回", response.toString());
                try {
                    // The response is reparsed from its string form, and its code is read as a
                    // string and tested with CommonUtils.isZero.
                    JSONObject jObj = new JSONObject(response.toString());
                    String code = jObj.getString("code");
                    if (CommonUtils.isZero(code)) {
                        Intent intent = new Intent();
                        // The toast text tells the caller which action succeeded, based on the end
                        // switch's state when the response arrives.
                        if(!endSwitch.isOpen()){
                            intent.putExtra("toast","编辑项目成功");
                        }else{
                            intent.putExtra("toast","终止项目成功");
                        }
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "编辑项目失败,请重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing or unreadable code is only printed; the user sees no message and
                    // the screen stays open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // A network or server failure keeps the form open with its contents so the user
                // can retry.
                Toast.makeText(getApplicationContext(), "后台异常, 修改项目失败,请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
