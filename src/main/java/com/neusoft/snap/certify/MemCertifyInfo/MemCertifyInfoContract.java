/*
 * Declares the calls the certification presenter makes back into its screen: toasts, dictionary
 * lists for pickers, and the submission result dialog.
 */
package com.neusoft.snap.certify.MemCertifyInfo;

import com.neusoft.androidlib.mvp.MvpView;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyDataResVo;

public interface MemCertifyInfoContract {

    interface MemCertifyInfoView extends MvpView {

        void showMessage(String message);

        void showCertifyData(String code, CertifyDataResVo dataResVo);

        void showResultDialog(String message);
    }
}
