/*
 * Each layout action becomes one call on the AdController given at construction. Only
 * ENTER_FULL_SCREEN passes the playback position on, and any type not listed reaches the default
 * branch and does nothing.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.CustomLayoutActionListener;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;

/**
 * Carries out the actions of an inline custom layout on its controller. Switches on the action
 * type, like FullScreenAdController.onAction.
 */
public class ContainerListener implements CustomLayoutActionListener {
    public final AdController controller;

    public ContainerListener(AdController controller) {
        this.controller = controller;
    }

    @Override
    public void onAction(CustomLayoutAction action, int position) {
        switch (action.type) {
            case RESUME:
                this.controller.onHostResume();
                break;
            case CLICK:
                this.controller.onClick();
                break;
            case ENTER_FULL_SCREEN:
                this.controller.enterFullScreen(null, position);
                break;
            case TOGGLE_SOUND:
                // Reads the current sound state and sets its opposite, so two taps in a row
                // restore the original setting.
                this.controller.setSoundOn(!this.controller.isSoundOn());
                break;
            case REPLAY:
                this.controller.onReplay();
                break;
            case CLOSE:
                this.controller.onClose();
                break;
            case OPEN_URL:
                // An OPEN_URL action that carries no URL is dropped rather than passed to the
                // controller.
                if (action.url != null) {
                    this.controller.openUrl(action.url);
                }
                break;
            default:
                break;
        }
    }
}
