/*
 * Presents a bottom-anchored action menu for one official-account article and carries out the
 * chosen action. The caller sets the article and, optionally, a CollectListener before the
 * fragment is shown. onCreateDialog inflates the layout, looks up the four clickable views and
 * routes all of their clicks to onClick. onClick then opens the account detail screen, forwards
 * the article as a chat message through forwardArticle, or passes the article's id and time to the
 * listener, and afterwards dismisses the fragment.
 */
package com.neusoft.snap.utils.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.officialAccounts.OfficialAccountDetailActivity;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.OfficialAccountsMsgVO;

/**
 * 展示公共帐号菜单列表
 *
 */
public class OfficialAccountMenuDialog extends DialogFragment implements View.OnClickListener {

    private TextView cancelView;
    private TextView forwardView;
    private TextView collectView;
    private Button cancelButton;
    /**
     * Checked on every click; while it is null, onClick ignores all four views, so even the cancel
     * button leaves the dialog open.
     */
    private OfficialAccountsMsgVO article;

    /**
     * Optional; without it the collect entry only dismisses the menu.
     */
    private CollectListener collectListener;

    public void setCollectListener(CollectListener collectListener) {
        this.collectListener = collectListener;
    }

    public void setArticle(OfficialAccountsMsgVO article) {
        this.article = article;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.share_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View decorView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_official_account, null);
        dialog.setContentView(decorView);
        dialog.setCanceledOnTouchOutside(true);

        // bindViews must run before bindClicks, because bindClicks dereferences the fields that
        // bindViews fills in.
        bindViews(decorView);
        bindClicks();

        // Anchoring at the bottom with MATCH_PARENT width spans the dialog across the screen;
        // setAttributes must be called for the changed params to take effect.
        Window dialogWind = dialog.getWindow();
        WindowManager.LayoutParams attributes = dialogWind.getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWind.setAttributes(attributes);

        return dialog;
    }

    private void bindClicks() {
        this.cancelView.setOnClickListener(this);
        this.forwardView.setOnClickListener(this);
        this.collectView.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
    }

    private void bindViews(View decorView) {
        this.cancelView = (TextView) decorView.findViewById(R.id.off_account_show_account);
        this.forwardView = (TextView) decorView.findViewById(R.id.off_account_forward);
        this.collectView = (TextView) decorView.findViewById(R.id.off_account_collection);
        this.cancelButton = (Button) decorView.findViewById(R.id.off_account_cancle);
    }

    @Override
    public void onClick(View v) {
        if (article != null) {
            switch (v.getId()) {
                case R.id.off_account_show_account:
                    Intent intent = new Intent(getActivity(), OfficialAccountDetailActivity.class);
                    intent.putExtra("id", article.getPubAccountId());
                    startActivity(intent);
                    break;
                case R.id.off_account_forward:
                    forwardArticle();
                    break;
                case R.id.off_account_collection:
                    if (collectListener != null) {
                        collectListener.onCollect(article.getArticleId(), "public_account_article", article.getTime());
                    }
                    break;
            }
            // The cancel button has no case, so a click on it only reaches this dismissal.
            // dismissAllowingStateLoss also works after the activity has saved its state, where
            // plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    }

    /**
     * 消息转发
     */
    private void forwardArticle() {
        // Serialises the article to JSON as the content of a file bean tagged with the same source
        // string the collect listener receives. It nests that bean in a base bean and then a body
        // bean, and passes the body to ContactHelper with both middle arguments null.
        ReceivedMessageBodyBean receivedMessageBodyBean = new ReceivedMessageBodyBean();
        ReceivedMessageBaseBean receivedMessageBaseBean = new ReceivedMessageBaseBean();
        ReceivedMessageFileBean receivedMessageFileBean = new ReceivedMessageFileBean();
        receivedMessageFileBean.setFrom("public_account_article");
        receivedMessageFileBean.setContent(JsonUtils.toJson(article));
        receivedMessageBaseBean.setFmfb(receivedMessageFileBean);
        receivedMessageBodyBean.setMessage(receivedMessageBaseBean);
        ContactHelper.forwardMessageToContacts(getActivity(), null, null, receivedMessageBodyBean);
    }

    /**
     * 展示公共帐号 dialog 的收藏监听器
     *
     */
    public interface CollectListener {
        /**
         * Called from onClick with the article id, the fixed tag "public_account_article" and the
         * article time.
         */
        void onCollect(String id, String from, long time);
    }

}
