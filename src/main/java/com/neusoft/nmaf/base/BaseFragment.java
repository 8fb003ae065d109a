/*
 * Gives fragments a base that, on creation, builds a loading dialog and, if the UI event manager
 * accepts this class, registers a dispatcher for its annotated handlers; onDestroy undoes both.
 * Once the activity exists, it looks up an optional network status view in the fragment's layout.
 * That view is shown while the network is down and is updated from NetworkStatusChanged events.
 */
package com.neusoft.nmaf.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.LoadingDialog;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventDispatcher;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.views.NetworkStatusView;

public class BaseFragment extends Fragment {

    /**
     * Holds the context passed to onAttach, so it is null until the fragment is attached.
     */
    protected Context context;

    protected UIEventDispatcher eventDispatcher = null;

    protected LoadingDialog loadingDialog = null;

    NetworkStatusView networkStatusView = null;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(getActivity());
        // Only classes the manager reports as able to handle UI events get a dispatcher; otherwise
        // eventDispatcher stays null and onDestroy skips unregistering.
        if (UIEventManager.getInstance().canHandleUIEvent(getClass())) {
            eventDispatcher = new UIEventDispatcher(this);
            UIEventManager.getInstance().register(eventDispatcher.getEventTypes(),
                    eventDispatcher);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lookup needs the fragment's view, so it runs here rather than in onCreate; layouts
        // without this id leave the field null, and every later visibility update is skipped.
        networkStatusView = (NetworkStatusView) getView().findViewById(R.id.network_status_view);
        if (networkStatusView != null) {
            setNetworkStatusVisible(NetworkUtils.isNetworkAvailable());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Unregistering mirrors the registration in onCreate, so the manager stops dispatching
        // events to a destroyed fragment.
        if (eventDispatcher != null) {
            UIEventManager.getInstance().unregister(eventDispatcher);
            eventDispatcher = null;
        }
        super.onDestroy();
    }

    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @UIEventHandler(UIEventType.NetworkStatusChanged)
    public void eventOnNetworkStatusChanged(UIEvent evt) {
        // The connected flag from the event drives the view: true hides it, false shows it.
        boolean connected = evt.getBoolean("connected");

        if (networkStatusView != null) {
            setNetworkStatusVisible(connected);
        }
    }

    // 网络断开时显示网络状态提示，连通时隐藏
    private void setNetworkStatusVisible(boolean visible) {
        if (!visible) {
            networkStatusView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden view takes no layout space.
            networkStatusView.setVisibility(View.GONE);
        }
    }
}
