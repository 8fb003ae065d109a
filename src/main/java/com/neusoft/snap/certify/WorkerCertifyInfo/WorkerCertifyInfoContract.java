/*
 * Defines the view callbacks the presenter calls: toast messages, the list of dictionary entries
 * for the picker, and the submit result message.
 */
package com.neusoft.snap.certify.WorkerCertifyInfo;

import com.neusoft.androidlib.mvp.MvpView;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyInfoVo;

import java.util.List;

public interface WorkerCertifyInfoContract {

    public interface WorkerCertifyInfoView extends MvpView {

        void showToast(String info);

        void showCertifyTypes(List<CertifyInfoVo> listTypes);

        void showSubmitResult(String message);
    }
}
