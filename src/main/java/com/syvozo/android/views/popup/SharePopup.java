/*
 * Offers share and post choices in a popup and reports which one was clicked. show builds the
 * popup and places it either centered or beside the anchor. onShow hides whichever buttons Info
 * turns off and wires the rest to onClick. A click stores the Action and then dismisses, and the
 * caller's dismiss listener reads getResult, which stays null if no button was clicked.
 */
package com.syvozo.android.views.popup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.syvozo.R;
import com.syvozo.android.FontsOverride;

public class SharePopup extends CommonPopup implements View.OnClickListener {
    public enum Action {
        Share, Post
    }

    /**
     * Flags that onShow reads; a false flag removes that button from the layout.
     */
    public static class Info {
        public boolean showShareButton;
        public boolean showPostButton;

        public Info(boolean showShareButton, boolean showPostButton) {
            super();
            this.showShareButton = showShareButton;
            this.showPostButton = showPostButton;
        }
    }

    private Info info;
    private Button shareBtn;
    private Button postBtn;
    private Action popupAction;

    public Info getInfo() {
        return info;
    }

    public Action getResult() {
        return popupAction;
    }

    public SharePopup(Info info, View anchorView, PopupWindow.OnDismissListener listener) {
        super(anchorView, listener);

        this.info = info;

        ViewGroup layout = (ViewGroup) setContentView(R.layout.popup_share);

        shareBtn = (Button) layout.findViewById(R.id.popupShareBtn);
        shareBtn.setTypeface(FontsOverride.appTypeface);
        postBtn = (Button) layout.findViewById(R.id.popupPostBtn);
        postBtn.setTypeface(FontsOverride.appTypeface);
    }

    @Override
    protected void onShow() {
        super.onShow();
        // A null Info leaves both buttons as inflated, with no click listener.
        if (info != null) {
            initButton(shareBtn, info.showShareButton);
            initButton(postBtn, info.showPostButton);
        }
    }

    private void initButton(Button button, boolean oneMoreCondition) {
        if (oneMoreCondition) {
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    public static SharePopup show(Info info, View anchorView,
            boolean centered, PopupWindow.OnDismissListener listener) {
        SharePopup popup = new SharePopup(info, anchorView, listener);
        // centered chooses on-screen centering instead of placing the popup beside the anchor.
        if (centered) {
            popup.showCentered();
        } else {
            popup.showNearAnchor();
        }
        return popup;
    }

    @Override
    public void onClick(View v) {
        // Any view other than shareBtn counts as Post, and the action is set before dismiss so
        // that the dismiss listener can read it.
        if (v == shareBtn) {
            popupAction = Action.Share;
        } else {
            popupAction = Action.Post;
        }
        dismiss();
    }
}
