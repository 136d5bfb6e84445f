/*
 * Base fragment that builds its root view once through the subclass's createView and keeps it
 * across view teardown, forwards events to a host activity that implements BaseFragmentCallback,
 * and implements the MVP view calls with a progress dialog, toasts and a confirm dialog. onAttach
 * captures the callback, onCreate reads the arguments and the application context, onCreateView
 * reuses the cached root view, onDestroyView detaches it from its parent, and onDestroy drops it.
 */
package com.dortarex.mixin.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.integral.activity.MyVipActivity;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;
import com.dortarex.mixin.utils.IDialogCallBack;

/**
 * Base class for Fragments
 */
public abstract class BaseFragment extends Fragment implements BaseMvpView {

    public AppContext appContext;

    private BaseFragmentCallback callback;

    public View rootView;

    private String className = this.getClass().getSimpleName();

    protected Bundle args;

    protected ProgressDialog progressDialog;

    /**
     * Instantiates clz through its no-argument constructor by reflection; if that fails the
     * exception is logged and null is returned, so callers must check. The cast to T is unchecked,
     * so a wrong type surfaces as ClassCastException at the caller's assignment.
     */
    public static <T extends Fragment> T newFragment(Class clz, Bundle args) {
        Fragment fragment = null;
        try {
            fragment = (Fragment) clz.newInstance();
        } catch (IllegalAccessException e) {
            Logger.e(e.toString());
        } catch (java.lang.InstantiationException e) {
            Logger.e(e.toString());
        }
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return (T) fragment;
    }

    /**
     * Notify activity for events
     *
     * @param msgId: message type
     * @param data:  message data as Object for flexibility
     */
    public void notifyActivity(int msgId, Object data) {
        // Events are dropped silently when the host activity does not implement
        // BaseFragmentCallback, since callback then stays null.
        if (callback != null) {
            className = this.getClass().getSimpleName();
            callback.onCallback(className, msgId, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseFragmentCallback) {
            callback = (BaseFragmentCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.args = getArguments();
        // showToast reads appContext, so it must not be called before onCreate.
        this.appContext = AppContext.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If rootView is null, create root view for this fragment;
        // If rootView is not null, use and re-use previously constructed rootView views
        if (rootView == null) {
            rootView = createView(inflater, container, savedInstanceState);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Remove root view from its parent, if exists
        ViewGroup parent = null;
        // Detaching the kept root view lets onCreateView hand the same view to a new container;
        // adding a view that still has a parent throws IllegalStateException.
        if (rootView != null && (parent = (ViewGroup) rootView.getParent()) != null) {
            parent.removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        // The cached root view is released only here, so between onDestroyView and onDestroy the
        // fragment still holds it.
        rootView = null;
        super.onDestroy();
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void showProgress(int pResId) {
        // Each call builds a new dialog and overwrites progressDialog, so hideProgress dismisses
        // only the most recent one.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(pResId));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showCount(int resId) {
        // Resolves the string resource and shows it through the same confirm dialog as
        // showMessage.
        final String content = getActivity().getString(resId);
        showMessage(content);
    }

    @Override
    public void showMessage(String content) {
        ((BaseActivity) getActivity()).showConfirmCancelDialog(getActivity(), null, content, new IDialogCallBack() {
            @Override
            public void onResult(Object result) {
                MyVipActivity.start(getActivity());
            }
        }, null);
    }

    @Override
    public void showStatus(int resId) {
        // Needs an attached activity, since getActivity() is dereferenced directly.
        Toast.makeText(getActivity().getApplicationContext(),
                getString(resId),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

}
