/*
 * Lets the user edit a group's name and posts it to the "group/edit/name" endpoint, reporting
 * success or failure. A `Handler` created on the main thread receives every UI update, so the text
 * watcher, HTTP callbacks and the group-change topic listener all post message codes to it instead
 * of touching views directly. `onCreate` builds the views, loads the group id and name from the
 * intent, and only then registers the topic listener, whose topic depends on `groupId`. The finish
 * button starts hidden and appears after any text change.
 */
package com.neusoft.snap.activities.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImManager;
import com.neusoft.nmaf.im.ImTopicListener;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.ToastUtils;

import org.json.JSONObject;

/**
 * 消息模块 -- 修改群名称
 *
 */
public class RenameGroupActivity extends NmafFragmentActivity {

  private EditText groupNameEdit;
  private TextView titleView;
  private TextView finishButton;
  private ImageView backButton;
  private Button clearButton;

  private ConfirmDialog confirmDialog;

  private ImManager groupChatManager;

  private ImManager imManager = ImManager.getInstance();;
  private String groupId = "";
  private String groupName = "";

  private boolean hasTextChanged = false;

  /**
   * Codes: 1 runs `onRenameDone`, 2 and 3 open save/exit confirmations, 4 shows the finish button,
   * and 5 shows a tip dialog whose text is carried in `msg.obj`.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 1:
        onRenameDone();
        break;

      case 2:
        // 显示是否保存修改确认对话框，值true表示保存
        showConfirmDialog("确定更改群聊名称吗？", true);
        break;

      case 3:
        // 显示是否退出修改确认对话框，值false表示退出
        showConfirmDialog("确定退出修改吗？", false);
        break;

      case 4:
        // 群名称修改后，显示完成按钮
        finishButton.setVisibility(View.VISIBLE);
        break;

      case 5:
        // 显示群信息变化提示对话框
        String tip = (String) msg.obj;
        showGroupChangeInfoDialog(tip);
        break;

      default:
        break;
      }
    }


  };

  /**
   * `getTopic` reads `groupId` each time it is called, so the listener must be registered only
   * after `initGroupInfo` has set it.
   */
  private ImTopicListener topicListener = new ImTopicListener() {

    @Override
    public String getTopic() {
      return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
    }

    @Override
    public void onStringMessage(String response) {
    }

    @Override
    public void onMessage(ImMessage message) {

      String currentUserID = UserConfigManager.getInstance().getCurrentUser()
          .getUserId();

      // Messages for other groups' topics are ignored.
      if (!message.getTopic().equals(
          Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr()
              + groupId)) {
        return;
      }

      String type = message.getBody().getType();
      String value = message.getBody().getValue();

      // The tip depends on the change type. "dissolved" reports dissolution. "user" reports
      // removal when the value is the current user's id, and a member change otherwise, including
      // a blank value. "name" only reports when the value is non-empty, and other types are
      // ignored.
      if (type.equals("dissolved")) { // 群聊解散
        // 在RenameGroupActivity页面显示提示Dialog

        String tip = getString(R.string.title_group_dissolved);
        Message msg = handler.obtainMessage(5, tip);
        handler.sendMessage(msg);

      } else if (type.equals("user")) { // 群成员变化

        String tip;
        if (StringUtils.isBlank(value)) {
          tip = getString(R.string.title_group_member_changed);
        } else if (ContactHelper.isSelfId(value)) {
          tip = getString(R.string.title_group_removed);
        } else {
          tip = getString(R.string.title_group_member_changed);
        }
        // 在RenameGroupActivity页面显示提示Dialog
        Message msg = handler.obtainMessage(5, tip);
        handler.sendMessage(msg);

      } else if (type.equals("name")) { // 群名变化

        if (!value.isEmpty()) {
          String tip = getString(R.string.title_gruop_name_changed);
          Message msg = handler.obtainMessage(5, tip);
          handler.sendMessage(msg);
        }
      }

    }

  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.rename_group_activity);

    initViews();
    // Group info must be read before registering, because `getTopic` builds the topic from
    // `groupId`.
    initGroupInfo();
    //注册群信息变化监听
    groupChatManager = ImManager.getInstance();
    groupChatManager.registerSubscriber(topicListener);
  }

  public void initViews() {
    groupNameEdit = (EditText) findViewById(R.id.groupname);
    groupNameEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {

        // Fires for programmatic `setText` as well as typing, so `initGroupInfo` has to cancel the
        // resulting show-button message.
        hasTextChanged = true; // 标记群名是否修改

        handler.sendEmptyMessage(4);

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    titleView = (TextView) findViewById(R.id.edit_info_title);
    finishButton = (TextView) findViewById(R.id.finishbtn);
    backButton = (ImageView) findViewById(R.id.goBack);
    clearButton = (Button) findViewById(R.id.button_clear);

    clearButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Clearing counts as a text change, so the finish button appears and a later finish tap
        // hits the empty-name check.
        groupNameEdit.setText("");
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Back leaves without any confirmation, even with unsaved edits.
        finish();


      }
    });

    finishButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // 群名称为空时提示填写，否则直接调用修改接口

        String tempGroupName = groupNameEdit.getText().toString();

        // An empty name only shows a toast, and no request is sent.
        if (tempGroupName == null || tempGroupName.isEmpty()) {
          Toast.makeText(RenameGroupActivity.this, "请填写群聊名称",
              Toast.LENGTH_SHORT).show();
          return;
        }

        String newGroupName = groupNameEdit.getText().toString();

        RequestParams params = new RequestParams();
        params.put("discussionGroupId", groupId);
        params.put("discussionGroupName", newGroupName);
        String url = ApiUrls.getImUrl()
            + "group/edit/name";
        final Context context = SnapApplication
            .appContext;
        ImHelper.getHttpClient().post(context, url, params,
            new JsonResponseHandler() {

              @Override
              public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                Log.i("snap_im", "update_group_name:" + response);

                // Any success callback posts code 1, whatever the response body contains.
                handler.sendEmptyMessage(1);
              }

              @Override
              public void onFailure(Throwable e, String errorResponse) {
                super.onFailure(e, errorResponse);
                // On failure the user only gets a toast, and the edited text stays in the field
                // for another try.
                ToastUtils.showToast(RenameGroupActivity.this, "修改群聊名称失败");
              }
        });

      }
    });
  }

  // 初始化群聊对应的群号和当前群名称
  private void initGroupInfo() {
    // 获取群聊ID和显示群名称
    groupId = getIntent().getStringExtra("groupId");
    // `getStringExtra` returns null when an extra is missing, so `groupId` may be null here.
    groupName = getIntent().getStringExtra("groupName");
    // 显示群名称
    groupNameEdit.setText(groupName);

    // 群名称未改时，完成按钮隐藏
    handler.removeMessages(4);
    // `setText` above queued code 4 through the watcher. Removing it before it runs keeps the
    // finish button hidden until the user really edits.
    finishButton.setVisibility(View.INVISIBLE);
  }

  // 修改群名称完成后操作
  private void onRenameDone() {
  }

  // 显示修改群聊名称确认框，弹窗参数值为true表示确认后调用修改接口，为false表示确认后退出页面
  private void showConfirmDialog(String showMsg, final boolean isRename) {
    // A fresh dialog is built on each call and replaces the previous reference.
    confirmDialog = new ConfirmDialog(this);
    confirmDialog.setMessage(showMsg);
    confirmDialog.setTitle(R.string.confirm_tip);
    confirmDialog.setOnConfirmListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        confirmDialog.dismiss();
        // Confirming a rename sends the same request as the finish button, but without a failure
        // callback.
        if (isRename) {

          String newGroupName = groupNameEdit.getText().toString();

          RequestParams params = new RequestParams();
          params.put("discussionGroupId", groupId);
          params.put("discussionGroupName", newGroupName);
          String url = ApiUrls.getImUrl() + "group/edit/name";
          final Context context = SnapApplication.appContext;
          ImHelper.getHttpClient().post(context, url, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
              super.onSuccess(response);
              Log.i("snap_im", "update_group_name:" + response);

              handler.sendEmptyMessage(1);
            }
          });

        } else {
          finish();
        }
      }
    });
    if (!confirmDialog.isShowing()) {
      confirmDialog.show();
    }
  }

  @Override
  protected void onDestroy() {
    // 取消群信息变化监听
    groupChatManager.unregisterSubscriber(topicListener);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // The system back key also finishes directly, skipping the exit confirmation.
    finish();
  }
}
