/*
 * Defines the view side of the certification state screen: the calls the presenter may make to
 * show messages, the department state list and a loading indicator.
 */
package com.neusoft.snap.certify.MemCertifyState;

import com.neusoft.androidlib.mvp.BaseView;
import com.neusoft.snap.certify.MemCertifyState.vo.WenlianDeptInfoEntity;

import java.util.List;

/**
 * 用户认证状态
 */
public interface MemCertifyStateContract {

    interface IView extends BaseView {

        /**
         * 消息提示
         */
        void showMessage(String message);

        /**
         * 显示认证状态
         */
        void showCertifyStates(List<WenlianDeptInfoEntity> deptInfos);

        /**
         * 显示加载框
         */
        void showLoading(boolean pullToRefresh);

        /**
         * 隐藏加载框
         */
        void hideLoading(boolean pullToRefresh);

    }

}
